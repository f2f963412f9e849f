package kd.fi.cas.formplugin.common;

import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The base of the module's bill edit plugins: the host's bill events plus the short field reads
 * and writes of {@link FormModelAccess}, and the bill's opening org.
 */
public abstract class BillEditPlugin extends AbstractBillPlugIn implements FormModelAccess {

    /**
     * The bank account field whose opening org stands for the bill's opening org when the bill's
     * org has no company; null when the bill has none.
     */
    protected String recPayAccount() {
        return null;
    }

    /**
     * Sets the opening org ("openorg"): the company of the bill's org; without one, the opening
     * org of the account in {@link #recPayAccount()} when it is an accounting org; else empty.
     */
    protected void setOpenOrg() {
        DynamicObject org = getDynamicObject("org");
        // Without an org, openorg is left as it is, not cleared.
        if (org == null) {
            return;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg((Long) org.getPkValue());
        // The company of the org wins even when an account field is set.
        if (company != null && !company.isEmpty()) {
            setValue("openorg", company.get("id"));
            return;
        }
        String accountField = recPayAccount();
        DynamicObject account = accountField == null ? null : getDynamicObject(accountField);
        DynamicObject openOrg = account == null ? null : account.getDynamicObject("openorg");
        if (openOrg != null) {
            // Reads fisaccounting fresh from bos_org rather than from the account's loaded opening
            // org.
            DynamicObject accounting = QueryServiceHelper.queryOne("bos_org", "fisaccounting",
                new QFilter[] {new QFilter("id", "=", openOrg.getPkValue())});
            if (accounting != null && accounting.getBoolean("fisaccounting")) {
                setValue("openorg", openOrg);
                return;
            }
        }
        // Every other case clears openorg, so a value from an earlier org does not remain.
        setValue("openorg", null);
    }
}
