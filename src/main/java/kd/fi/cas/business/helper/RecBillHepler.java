package kd.fi.cas.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收款单帮助
 */
public class RecBillHepler {

    /** Whether a receipt bill already holds the draft (cdm_receivablebill) in its draftbill field. */
    public static boolean existsRecBill(long draftId) {
        // Any receipt bill counts, whatever its status, because the draft is matched on the
        // multi-reference's fbasedataid.
        return QueryServiceHelper.exists("cas_recbill", new QFilter[] {new QFilter("draftbill.fbasedataid", "=", draftId)});
    }
}
