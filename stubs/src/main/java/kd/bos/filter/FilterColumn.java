// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A field of a list's filter panel, with the value (or values) it starts with. Empty values
 * filter nothing.
 */
public class FilterColumn {

    private final String fieldName;

    private String defaultValue;

    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = new ArrayList<>(Arrays.asList(defaultValues));
    }

    /** The values the column starts with, leaving out empty ones. */
    public List<Object> startValues() {
        List<Object> values = new ArrayList<>();
        for (Object value : defaultValues.isEmpty() ? Arrays.asList((Object) defaultValue) : defaultValues) {
            if (value != null && !"".equals(value.toString())) {
                values.add(value);
            }
        }
        return values;
    }
}
