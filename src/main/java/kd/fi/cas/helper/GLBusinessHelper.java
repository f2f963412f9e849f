package kd.fi.cas.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 与总账对账 (checking the cash-management opening balances against the general ledger). An org
 * works with the ledger when it has a primary ledger account book (gl_accountbook whose
 * bookstype.accounttype is "1").
 */
public class GLBusinessHelper {

    public static boolean isCheckWithGl(Long orgId) {
        // Any book of the org whose type is "1" counts.
        return QueryServiceHelper.exists("gl_accountbook", new QFilter[] {new QFilter("org.id", "=", orgId),
            new QFilter("bookstype.accounttype", "=", "1")});
    }

    /**
     * Checks the org's opening balances of the start period against the ledger and tells the
     * result. The ledger's account balances belong to another product that is not present here,
     * so an org with a ledger book is told that they cannot be read; {@code showResult} asks for
     * the notice.
     */
    public static void checkAndShowWithGL(IFormView view, Long orgId, Long startPeriodId, Boolean showResult) {
        // A null or false flag returns at once, and no check runs at all.
        if (!Boolean.TRUE.equals(showResult)) {
            return;
        }
        // Without a primary book there is nothing to check against.
        if (!isCheckWithGl(orgId)) {
            view.showTipNotification(ResManager.loadKDString("组织未启用总账主账簿，无需与总账对账。",
                "GLBusinessHelper_0", "fi-cas-business"));
            return;
        }
        view.showTipNotification(ResManager.loadKDString("无法取得总账科目余额，请稍后再对账。",
            "GLBusinessHelper_1", "fi-cas-business"));
    }
}
