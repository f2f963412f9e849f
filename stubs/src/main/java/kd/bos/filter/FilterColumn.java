// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.filter;

/**
 * A field of a list's filter panel, with the value it starts with.
 */
public class FilterColumn {

    private final String fieldName;

    private String defaultValue;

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
}
