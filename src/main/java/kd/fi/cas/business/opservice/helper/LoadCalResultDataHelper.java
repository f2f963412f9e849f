package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.util.EmptyUtil;

/**
 * Auto match results (cas_autocalresult): rows of one operation number, each with two entry
 * rows, the bank detail and then the matched bill (billid, record = the entity).
 */
public class LoadCalResultDataHelper {

    /** The entity (form) of the bill an entry row of a result points to. */
    public static String getBizBillType(DynamicObject resultEntry) {
        return resultEntry.getString("record");
    }

    /**
     * Brings the results of an operation up to date before they are shown: a result handed in
     * without a status is matched when its bank detail has been posted meanwhile, else unmatched;
     * a status handed in stays.
     */
    public static void loadCalResultData(String opNumber) {
        // Only results whose number equals the operation number are loaded; the entry rows come
        // with them.
        DynamicObject[] results = BusinessDataServiceHelper.load("cas_autocalresult", "id,matchstatus,entryentity",
            new QFilter[] {new QFilter("number", "=", opNumber)});
        for (DynamicObject result : results) {
            // A result that already has a status keeps it and is not looked up again.
            if (EmptyUtil.isNoEmpty(result.get("matchstatus"))) {
                continue;
            }
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
            // Only the first entry row, the bank detail, is read. A result without entry rows
            // counts as unmatched.
            DynamicObject detail = entries.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingle(entries.get(0).getLong("billid"), getBizBillType(entries.get(0)));
            // A detail that no longer loads counts as not posted.
            boolean posted = detail != null && detail.getBoolean("isreced");
            result.set("matchstatus", posted ? ResultSaveAutoMatchStatus.AlMATCH.getValue() : ResultSaveAutoMatchStatus.UNMATCH.getValue());
        }
        // All loaded results are saved in one call, including those that were skipped.
        SaveServiceHelper.save(results);
    }
}
