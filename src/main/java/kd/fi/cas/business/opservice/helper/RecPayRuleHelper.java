package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Posting rules (cas_recpayrule): per business type, rows (entryentity) with a name
 * (e_rulesname), a handle scheme (e_handlescheme), an optional condition (e_datafilter_TAG) and
 * the notice recipients (e_savenotifi_TAG); the orgs that use the rule sit in org_entry.u_org.
 */
public class RecPayRuleHelper {

    /**
     * The rule row that decides for a bank detail, for the use asked for: the first row of a rule
     * of the business type used by the detail's company whose condition (none, or its expression
     * over the detail's fields) holds for the detail. A "claim" use gets it only when it publishes
     * a claim notice (scheme "recv"). Null when no row applies.
     */
    public static DynamicObject getClaimInfoByMatchRule(Long detailId, String bizType, String use) {
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(detailId, "bei_transdetail_cas");
        // A detail that does not load matches no rule.
        if (detail == null) {
            return null;
        }
        for (DynamicObject rule : BusinessDataServiceHelper.load("cas_recpayrule", "id,biztype,org_entry,entryentity",
                new QFilter[] {new QFilter("biztype", "=", bizType), new QFilter("org_entry.u_org", "=", detail.getLong("company"))})) {
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                String condition = row.getString("e_datafilter_TAG");
                // Rows are tried in order, and a blank condition always holds, so the first row
                // without a condition ends the search.
                if (condition == null || condition.trim().isEmpty() || holds(condition, detailId)) {
                    // The first row that applies decides. For a claim use, a row with another
                    // scheme gives null, and later rows are not tried.
                    return !"claim".equals(use) || "recv".equals(row.getString("e_handlescheme")) ? row : null;
                }
            }
        }
        return null;
    }

    /** Whether a condition (a CRCondition as JSON) holds for the bank detail. */
    private static boolean holds(String condition, Long detailId) {
        String expression = SerializationUtils.fromJsonString(condition, CRCondition.class).getExpression();
        // The id filter limits the query to this detail, so the result says whether the detail
        // itself meets the expression.
        return QueryServiceHelper.exists("bei_transdetail_cas",
                new QFilter[] {new QFilter("id", "=", detailId), QFilter.of(expression)});
    }
}
