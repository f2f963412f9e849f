// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

/**
 * One value of a report's filter: the filter field and its value.
 */
public class FilterItemInfo {

    private final String propName;

    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
