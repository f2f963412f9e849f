package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Posting rules (cas_recpayrule): per business type, rows (entryentity) with a name
 * (e_rulesname), a handle scheme (e_handlescheme), an optional condition (e_datafilter_TAG) and
 * the notice recipients (e_savenotifi_TAG); the orgs that use the rule sit in org_entry.u_org.
 */
public class RecPayRuleHelper {

    /**
     * The first rule row that applies to a bank detail for the use asked for (e.g. "claim"):
     * a row of a rule of the business type used by the detail's company. A row applies when it
     * has no condition; conditions are not evaluated here, so a row with one never applies.
     * Null when no row applies.
     */
    public static DynamicObject getClaimInfoByMatchRule(Long detailId, String bizType, String use) {
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(detailId, "bei_transdetail_cas");
        if (detail == null) {
            return null;
        }
        for (DynamicObject rule : BusinessDataServiceHelper.load("cas_recpayrule", "id,biztype,org_entry,entryentity",
                new QFilter[] {new QFilter("biztype", "=", bizType), new QFilter("org_entry.u_org", "=", detail.getLong("company"))})) {
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                String condition = row.getString("e_datafilter_TAG");
                if (condition == null || condition.trim().isEmpty()) {
                    return row;
                }
            }
        }
        return null;
    }
}
