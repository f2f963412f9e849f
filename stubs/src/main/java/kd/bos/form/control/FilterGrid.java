// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A grid where a person builds filter conditions over the fields of an entity.
 */
public class FilterGrid extends Control {

    private String entityNumber;

    private List<String> filterFieldKeys = new ArrayList<>();

    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        log("filter columns " + filterFieldKeys);
    }
}
