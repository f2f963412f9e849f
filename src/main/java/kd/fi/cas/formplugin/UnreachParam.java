package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.DateUtils;

/**
 * The filter of an unreached-items report: the items not yet reconciled ("ischeck" false) of the
 * orgs (or opening orgs), accounts and currencies chosen, dated up to the end date less the aging
 * days.
 */
public class UnreachParam {

    private DynamicObjectCollection orgs;

    private DynamicObjectCollection openOrgs;

    private DynamicObjectCollection accbs;

    private DynamicObjectCollection currencys;

    private Date endDate;

    /** The date field the end date applies to ("bizdate" or "bookdate"); empty: the business date. */
    private String endDateType;

    /** Only items at least this many days older than the end date. */
    private int aging;

    /** "openorg": the orgs chosen are opening orgs; otherwise using orgs. */
    private String queryOrgType;

    public void setOrgs(DynamicObjectCollection orgs) {
        this.orgs = orgs;
    }

    public void setOpenOrgs(DynamicObjectCollection openOrgs) {
        this.openOrgs = openOrgs;
    }

    public void setAccbs(DynamicObjectCollection accbs) {
        this.accbs = accbs;
    }

    public void setCurrencys(DynamicObjectCollection currencys) {
        this.currencys = currencys;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setEndDateType(String endDateType) {
        this.endDateType = endDateType;
    }

    public void setAging(int aging) {
        this.aging = aging;
    }

    public void setQueryOrgType(String queryOrgType) {
        this.queryOrgType = queryOrgType;
    }

    /** The conditions on the report's source rows. */
    public QFilter[] getQFilter() {
        List<QFilter> filters = new ArrayList<>();
        // Items already reconciled never show.
        filters.add(new QFilter("ischeck", "=", Boolean.FALSE));
        // Only the org list matching the org type counts. An empty choice adds no org condition,
        // so every org passes.
        if ("openorg".equals(queryOrgType)) {
            if (!CasHelper.isEmpty(openOrgs)) {
                filters.add(new QFilter("openorg", "in", OrgHelper.getIdList(openOrgs)));
            }
        } else if (!CasHelper.isEmpty(orgs)) {
            filters.add(new QFilter("org", "in", OrgHelper.getIdList(orgs)));
        }
        if (!CasHelper.isEmpty(accbs)) {
            // Matched on the accountbank field whatever the source entity.
            filters.add(new QFilter("accountbank", "in", OrgHelper.getIdList(accbs)));
        }
        if (!CasHelper.isEmpty(currencys)) {
            filters.add(new QFilter("currency", "in", OrgHelper.getIdList(currencys)));
        }
        if (endDate != null) {
            // Any value but "bookdate", including null or empty, selects bizdate.
            String dateField = "bookdate".equals(endDateType) ? "bookdate" : "bizdate";
            // The end date moved back by the aging days and kept inclusive. For example, aging 30
            // keeps items dated 30 or more days before the end date.
            Date last = DateUtils.getDataFormat(DateUtils.getLastDay(endDate, aging), false);
            filters.add(new QFilter(dateField, "<=", last));
        }
        return filters.toArray(new QFilter[0]);
    }
}
