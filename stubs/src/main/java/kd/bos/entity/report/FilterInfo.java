// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The filter of a report query: the values of the report form's filter fields when the query
 * ran, plus the items plugins add. A multi-reference field gives the referred rows.
 */
public class FilterInfo {

    private final DynamicObject source;

    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    private Map<String, List<Object>> otherEntryFilter = new HashMap<>();

    /** The filter of the report form's data, a copy taken when the query runs. */
    public FilterInfo(DynamicObject source) {
        this.source = source;
    }

    /** The item of a field: one a plugin added, else one with the form's value, kept from then on. */
    public FilterItemInfo getFilterItem(String propName) {
        return items.computeIfAbsent(propName, name -> new FilterItemInfo(name, formValue(name)));
    }

    private Object formValue(String name) {
        Object value = source.containsProperty(name) ? source.get(name) : null;
        boolean references = source.getDataEntityType().getProperty(name) instanceof MulBasedataProp;
        if (value instanceof DynamicObjectCollection && references) {
            DynamicObjectCollection referred = new DynamicObjectCollection();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                if (item.getDynamicObject(MulBasedataProp.BASEDATA_ID) != null) {
                    referred.add(item.getDynamicObject(MulBasedataProp.BASEDATA_ID));
                }
            }
            // Nothing chosen reads as no value, as the journal reports' "all accounts" branches expect.
            return referred.isEmpty() ? null : referred;
        }
        return value;
    }

    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(propName, value));
    }

    public Object getValue(String propName) {
        return getFilterItem(propName).getValue();
    }

    public String getString(String propName) {
        Object value = getValue(propName);
        return value == null ? null : value.toString();
    }

    /** A number's int value; empty gives 0. */
    public int getInt(String propName) {
        Object value = getValue(propName);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().isEmpty() ? 0 : new BigDecimal(value.toString()).intValue();
    }

    public boolean getBoolean(String propName) {
        Object value = getValue(propName);
        return value instanceof Boolean ? (Boolean) value
            : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    /** The report here has no common filter panel, so no entity has a common filter. */
    public QFilter getCommFilter(String entityId) {
        return null;
    }

    /** The rows of the report form's other entries (a custom sort, ...), by entry. */
    public void setOtherEntryFilter(Map<String, List<Object>> otherEntryFilter) {
        this.otherEntryFilter = otherEntryFilter;
    }

    public Map<String, List<Object>> getOtherEntryFilter() {
        return otherEntryFilter;
    }
}
