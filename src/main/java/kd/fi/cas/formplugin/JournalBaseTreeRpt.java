package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.fi.cas.helper.OrgHelper;

/**
 * The account tree of a journal report: one node per account and currency, under a node per org
 * (or per currency, see {@link #showType}). An account node's id is
 * "currencyid-acctid-orgid-acctname", what the report's data plugin reads; a group node's id is
 * its accounts' ids joined by "%", so picking it shows all of them.
 */
public abstract class JournalBaseTreeRpt extends AbstractReportTreeDataPlugin {

    /** Accounts grouped by org. */
    public static final String SHOW_BY_ORG = "org";

    /** Accounts grouped by currency. */
    public static final String SHOW_BY_CURRENCY = "currency";

    /** The filter field holding the report's orgs. */
    protected String orgControlName = "org";

    /** How accounts are grouped: {@link #SHOW_BY_ORG} or {@link #SHOW_BY_CURRENCY}. */
    protected String showType = SHOW_BY_ORG;

    /** The orgs of the query's filter. */
    protected DynamicObjectCollection orgColl;

    /** The accounts picked in the filter, or null for every account of the orgs. */
    protected DynamicObjectCollection acctColl;

    /** Whether closed accounts are shown. */
    protected boolean isContainClosed;

    /**
     * The accounts to show, one row per account and currency: id, acctname, acctnumber, orgid,
     * orgname, currencyid, currencyname.
     */
    public abstract DynamicObjectCollection getAcctPlainColl();

    /** The top nodes (nodeId null) with their accounts, or the accounts of the group node given. */
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String nodeId) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        orgColl = filter.getDynamicObjectCollection(orgControlName);
        isContainClosed = filter.getBoolean("iscontainclosed");
        // Currencies picked in the filter narrow the accounts, as the report form's node string does.
        DynamicObjectCollection currencyColl = filter.getDynamicObjectCollection("currency");
        // A null collection means no currency condition. An empty id list drops every account.
        List<Long> currencyIds = currencyColl == null ? null : OrgHelper.getIdList(currencyColl);
        // Linked maps keep the groups in the order their first account arrives.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        Map<String, String> groupTexts = new LinkedHashMap<>();
        boolean byCurrency = SHOW_BY_CURRENCY.equals(showType);
        for (DynamicObject acct : getAcctPlainColl()) {
            if (currencyIds != null && !currencyIds.contains(acct.getLong("currencyid"))) {
                continue;
            }
            String key = acct.getString(byCurrency ? "currencyid" : "orgid");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(acct);
            // The group takes the name of its last account, so all accounts in one group should
            // carry the same name.
            groupTexts.put(key, acct.getString(byCurrency ? "currencyname" : "orgname"));
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            StringBuilder groupId = new StringBuilder();
            for (DynamicObject acct : group.getValue()) {
                // Every account id ends with '%': two accounts a and b give "a%b%", trailing '%'
                // included.
                groupId.append(accountNodeId(acct)).append('%');
            }
            TreeNode groupNode = new TreeNode(null, groupId.toString(), groupTexts.get(group.getKey()));
            for (DynamicObject acct : group.getValue()) {
                // Under a currency group the currency name would repeat, so only the account name
                // shows.
                String text = acct.getString("acctname") + (byCurrency ? "" : " " + acct.getString("currencyname"));
                groupNode.addChild(new TreeNode(groupNode.getId(), accountNodeId(acct), text));
            }
            // Every group is built on each call. A nodeId that matches no group returns an empty
            // list.
            if (nodeId == null) {
                nodes.add(groupNode);
            } else if (nodeId.equals(groupNode.getId())) {
                return groupNode.getChildren();
            }
        }
        return nodes;
    }

    /** The key of a query run by this tree (the class and the step). */
    protected String getAlgoKey(String step) {
        return getClass().getName() + "." + step;
    }

    private static String accountNodeId(DynamicObject acct) {
        // For example, currency 1, account 20, org 3 and name "Main" give "1-20-3-Main".
        return acct.getString("currencyid") + '-' + acct.getString("id") + '-' + acct.getString("orgid") + '-'
            + acct.getString("acctname");
    }
}
