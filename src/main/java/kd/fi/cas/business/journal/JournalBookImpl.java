package kd.fi.cas.business.journal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;

/**
 * 登账: stores built journals and adds them to the balance model.
 */
public class JournalBookImpl {

    public void process(DynamicObject[] journals) {
        // Saved first, so a failing save stops before anything reaches the balance model log.
        SaveServiceHelper.save(journals);
        BalanceModelLogHelper.doBalanceModelLog(journals, OperateType.ADD);
    }
}
