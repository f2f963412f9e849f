package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.util.DateUtils;

/**
 * A list data provider that runs a step before each query: {@link #before()} reads the query's
 * date range (dateFilterBegin / dateFilterEnd) and its orgs ({@link #getOrgIds(QFilter)} may
 * narrow them), then {@link #doProcess()} does the list's own work (e.g. creating the records the
 * list shows). The query then reads with the filters set by {@link #setFilterList(List)}, or the
 * list's own ones, less the date conditions, limited to those orgs.
 */
public abstract class BeforeQueryListDataProvider extends ListDataProvider {

    private static final Log logger = LogFactory.getLog(BeforeQueryListDataProvider.class);

    /** This provider's page: set once, it tags what one page of the list works with. */
    protected final String pageId = UUID.randomUUID().toString().replace("-", "");

    /** The first and last day of the query's date conditions, or null. */
    protected Date dateFilterBegin;

    protected Date dateFilterEnd;

    private List<QFilter> filterList;

    private String clazzName;

    /** The org condition the query is limited to, once {@link #before()} has worked it out. */
    private QFilter orgFilter;

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // Runs on every page read, so doProcess runs again for each page and the range and orgs
        // are worked out afresh.
        before();
        List<QFilter> filters = new ArrayList<>();
        for (QFilter filter : currentFilters()) {
            // Date conditions never reach the rows query. The list's org condition is swapped for
            // orgFilter only when one was worked out.
            if ((orgFilter == null || !isOrgFilter(filter)) && !isDateFilter(filter)) {
                filters.add(filter);
            }
        }
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        setQFilters(filters);
        DynamicObjectCollection data = super.getData(start, limit);
        logger.info((clazzName == null ? getClass().getSimpleName() : clazzName) + " rows from " + start + ": "
            + data.size());
        return data;
    }

    /** Reads the date range and the orgs of the query, then runs {@link #doProcess()}. */
    public void before() {
        // Reset on each run so a range or org set from an earlier query does not carry over.
        dateFilterBegin = null;
        dateFilterEnd = null;
        orgFilter = null;
        QFilter queryOrgFilter = null;
        for (QFilter filter : currentFilters()) {
            if (isOrgFilter(filter)) {
                // With several org conditions, the last one wins.
                queryOrgFilter = filter;
            } else if (isDateFilter(filter)) {
                for (Date date : dates(filter.getValue())) {
                    // Begin is the earliest and end the latest date over every date condition. For
                    // example, a range holding two days gives its first day as begin and its
                    // second as end.
                    dateFilterBegin = dateFilterBegin == null || date.before(dateFilterBegin) ? date : dateFilterBegin;
                    dateFilterEnd = dateFilterEnd == null || date.after(dateFilterEnd) ? date : dateFilterEnd;
                }
            }
        }
        List<Long> orgIds = getOrgIds(queryOrgFilter);
        // An org condition still limits the query even when getOrgIds returns no ids. A subclass
        // may also supply orgs when the query names none.
        if (queryOrgFilter != null || !orgIds.isEmpty()) {
            orgFilter = new QFilter("org", "in", orgIds);
        }
        doProcess();
    }

    /** The list's own work before it reads its rows. */
    public void doProcess() {
    }

    /** The orgs the query's org condition names (none: an empty list); a list may narrow them. */
    protected List<Long> getOrgIds(QFilter filter) {
        List<Long> orgIds = new ArrayList<>();
        if (filter != null) {
            for (Object value : values(filter.getValue())) {
                // Numbers and texts both go through their string form; a non-numeric value throws
                // NumberFormatException.
                orgIds.add(Long.valueOf(String.valueOf(value)));
            }
        }
        return orgIds;
    }

    /** The filters the query reads with, instead of the list's own ones. */
    protected void setFilterList(List<QFilter> filterList) {
        this.filterList = filterList;
    }

    /** The name the provider's queries are logged under. */
    protected void setClazzName(String clazzName) {
        this.clazzName = clazzName;
    }

    private List<QFilter> currentFilters() {
        return filterList != null ? filterList : getQFilters();
    }

    /** A date condition gives the query's date range, not a condition on the rows. */
    private static boolean isDateFilter(QFilter filter) {
        // Any property ending in "date" in any case counts, e.g. "bizdate" or "bookDate".
        return filter.getProperty() != null && filter.getProperty().toLowerCase().endsWith("date");
    }

    private static boolean isOrgFilter(QFilter filter) {
        // The condition may name the org field or its id.
        return "org".equals(filter.getProperty()) || "org.id".equals(filter.getProperty());
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            // A collection is copied, an array is wrapped, a null value gives an empty list, and
            // any other value becomes a one-item list.
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        List<Object> values = new ArrayList<>();
        if (value != null) {
            values.add(value);
        }
        return values;
    }

    /** The dates a condition's value holds (dates, or texts starting "yyyy-MM-dd"). */
    private static List<Date> dates(Object value) {
        List<Date> dates = new ArrayList<>();
        for (Object item : values(value)) {
            if (item instanceof Date) {
                dates.add((Date) item);
            } else if (item != null && item.toString().matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                dates.add(DateUtils.stringToDate(item.toString().substring(0, 10), "yyyy-MM-dd"));
            }
        }
        return dates;
    }
}
