// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/**
 * A list sets up its common filters; plugins change the columns (and their starting values).
 */
public class FilterContainerInitArgs {

    private final List<FilterColumn> commonFilterColumns;

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.filterContainerInitEvent = new FilterContainerInitEvent();
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    /** The same set-up as the filter panel sees it. */
    public class FilterContainerInitEvent {

        public List<FilterColumn> getCommonFilterColumns() {
            return commonFilterColumns;
        }
    }
}
