package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;

/**
 * The account tree of the bank journal report: the bank accounts of the orgs (or opening orgs)
 * of the filter, read as the report form reads them for its export of every account.
 */
public class BankJournalTreeRpt extends JournalBaseTreeRpt {

    private String queryOrgType;

    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String nodeId) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        // Set before super.query, which reads the orgs under orgControlName and calls
        // getAcctPlainColl with these values.
        queryOrgType = filterInfo.getString("queryorgtype");
        orgControlName = "openorg".equals(queryOrgType) ? "openorg" : "org";
        acctColl = filterInfo.getDynamicObjectCollection("accountbank");
        // When the filter has no showType, the grouping already held (by default, by org) stays.
        if (filterInfo.getString("showType") != null) {
            showType = filterInfo.getString("showType");
        }
        return super.query(queryParam, nodeId);
    }

    @Override
    public DynamicObjectCollection getAcctPlainColl() {
        return new BankJournalFormRpt().getAcctPlainColl(orgColl, acctColl, queryOrgType, isContainClosed);
    }
}
