/*
 * Sets how bank transaction details were posted: it loads the named details, writes the same
 * receredway value on each, then saves them all in one call.
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 交易明细入账方式
 */
public class ReceredWayHelper {

    /** Records how the bank details were posted (receredway, a ReceredWayEnum value). */
    public static void setReceredWay(Object[] detailIds, String receredWay) {
        // Only id and receredway are loaded, and an id that matches no detail yields no row.
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,receredway",
            new QFilter[] {new QFilter("id", "in", detailIds)});
        for (DynamicObject detail : details) {
            detail.set("receredway", receredWay);
        }
        SaveServiceHelper.save(details);
    }
}
