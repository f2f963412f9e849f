/*
 * Cash-journal variant of the journal tree report, with org as its org filter control name. query
 * reads the selected cash accounts and the show type from the report filter and then leaves tree
 * building to JournalBaseTreeRpt. getAcctPlainColl supplies the flat list of cash accounts with
 * their org and currency ids and names. It uses the selected accounts when there are any, and
 * otherwise all accounts of the orgs in orgColl.
 */
package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;

public class CashJournalTreeRpt extends JournalBaseTreeRpt {

    public CashJournalTreeRpt() {
        this.orgControlName = "org";
    }

    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String nodeId) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        // Keeps the selected accounts for getAcctPlainColl; showType is replaced only when the
        // filter holds a non-null value, otherwise the current one stays.
        acctColl = filterInfo.getDynamicObjectCollection("accountcash");
        String showtype = filterInfo.getString("showType");
        if (showtype != null) {
            showType = showtype;
        }
        return super.query(queryParam, nodeId);
    }

    @Override
    public DynamicObjectCollection getAcctPlainColl() {
        QFilter filter;
        // Explicitly selected accounts take precedence over the org list.
        if (acctColl != null) {
            filter = new QFilter("id", "in", OrgHelper.getIdList(acctColl));
        } else {
            filter = new QFilter("org", "in", OrgHelper.getIdList(orgColl));
        }
        // Unless closed accounts are included, only accounts with close status "0" are returned.
        if (!isContainClosed) {
            filter = filter.and(new QFilter("closestatus", "=", "0"));
        }
        DynamicObjectCollection acctPlainColl =
            QueryServiceHelper.query(getAlgoKey("getAcctPlainColl"), "cas_accountcash",
                "id," + "name as acctname," + "number as acctnumber," + "org.id as orgid," + "org.name as orgname,"
                    + "currency.fbasedataid.id as currencyid," + "currency.fbasedataid.name as currencyname",
                filter.toArray(), null);
        return acctPlainColl;
    }
}
