// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Values for several entry rows at once: the fields, and per row one value for each field, in
 * the fields' order. A field may come with its values for the rows.
 */
public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();

    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public TableValueSetter addField(String field, Object... values) {
        int column = fields.size();
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            set(rows.get(i), column, values[i]);
        }
        return this;
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    private static void set(List<Object> row, int column, Object value) {
        while (row.size() <= column) {
            row.add(null);
        }
        row.set(column, value);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of a field in a row; a row without it gives null. */
    public Object getValue(int row, int column) {
        List<Object> values = rows.get(row);
        return column < values.size() ? values.get(column) : null;
    }
}
