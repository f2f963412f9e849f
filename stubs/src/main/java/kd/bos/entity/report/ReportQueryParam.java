// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

/**
 * What a report query runs with: its filter.
 */
public class ReportQueryParam {

    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
