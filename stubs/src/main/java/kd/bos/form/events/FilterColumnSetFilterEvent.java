// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * A list reads its rows after a person set common filter values: the values by field.
 */
public class FilterColumnSetFilterEvent extends SetFilterEvent {

    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(List<QFilter> qFilters, Map<String, List<Object>> commonFilterValues) {
        super(qFilters);
        this.commonFilterValues = commonFilterValues;
    }

    public List<Object> getCommonFilterValue(String fieldName) {
        return commonFilterValues.get(fieldName);
    }
}
