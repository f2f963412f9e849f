// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * A person searched with the common filters of a list: the values by field and the main orgs.
 */
public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, List<Object>> currentCommonFilter;

    private final transient List<Long> selectMainOrgIds;

    private final transient SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues,
        Map<String, List<Object>> currentCommonFilter, List<Long> selectMainOrgIds) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
        this.selectMainOrgIds = selectMainOrgIds;
        this.searchClickEvent = new SearchClickEvent(filterValues, selectMainOrgIds);
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /**
     * The search as the filter panel sends it: under "customfilter" one condition per field, each
     * with "FieldName" and "Value" lists. A plugin's change to it counts for the search.
     */
    public static class SearchClickEvent {

        private final Map<String, List<Map<String, List<Object>>>> filterValues;

        private final FilterModel filterModel;

        SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues, List<Long> selectMainOrgIds) {
            this.filterValues = filterValues;
            this.filterModel = new FilterModel(selectMainOrgIds);
        }

        public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
            return filterValues;
        }

        public FilterModel getFilterModel() {
            return filterModel;
        }
    }

    /** The filter panel's state: the main orgs selected. */
    public static class FilterModel {

        private final List<Long> selectedMainOrgIds;

        FilterModel(List<Long> selectedMainOrgIds) {
            this.selectedMainOrgIds = selectedMainOrgIds;
        }

        public List<Long> getSelectedMainOrgIds() {
            return selectedMainOrgIds;
        }
    }
}
