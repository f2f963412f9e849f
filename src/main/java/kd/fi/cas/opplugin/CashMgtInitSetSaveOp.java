package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OrgHelper;

/**
 * 初始化设置保存 (saveinitset of cas_cashmgtinitset)
 *
 * Saves the setup, as the save it stands for does, and writes it (currency, rate table, period
 * type and start period, which is also the current period) into the init record
 * (cas_cashmgtinit) of each chosen org ("org"), made for an org that has none. The operation
 * succeeds with the init records' ids.
 */
public class CashMgtInitSetSaveOp extends AbstractOperationServicePlugIn {

    private static final String[] SET_FIELDS = {"standardcurrency", "exratetable", "periodtype", "startperiod"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> ids = new ArrayList<>();
        // The setup is saved first, so the values copied into each init record are the saved ones.
        for (DynamicObject setting : SaveServiceHelper.save(e.getDataEntities())) {
            for (Long orgId : OrgHelper.getIdList(setting.getDynamicObjectCollection("org"))) {
                // At most one init record per org is read, and an org with none gets a new one.
                DynamicObject init = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "id,org,standardcurrency,"
                    + "exratetable,periodtype,startperiod,currentperiod", new QFilter[] {new QFilter("org", "=", orgId)});
                if (init == null) {
                    init = BusinessDataServiceHelper.newDynamicObject("cas_cashmgtinit");
                    init.set("org", orgId);
                }
                for (String field : SET_FIELDS) {
                    init.set(field, setting.get(field));
                }
                // currentperiod goes back to the start period on every save, also for an org whose
                // init record already existed.
                init.set("currentperiod", setting.get("startperiod"));
                SaveServiceHelper.save(new DynamicObject[] {init});
                // An org chosen in two settings gets two ids here, one per save.
                ids.add(init.getPkValue());
            }
        }
        getOperationResult().setSuccessPkIds(ids);
    }
}
