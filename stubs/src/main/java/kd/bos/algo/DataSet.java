// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.stub.Expressions;

/**
 * An in-memory row set. Operations return new data sets; the rows are read through
 * {@link #iterator()} (from the start each time) or through {@link #hasNext()} and {@link #next()}
 * (one cursor). Expression texts are evaluated by {@link Expressions} over a row's columns.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;

    private final List<Row> rows = new ArrayList<>();

    private int cursor;

    public DataSet(RowMeta rowMeta, Collection<Object[]> values) {
        this.rowMeta = rowMeta;
        for (Object[] row : values) {
            rows.add(new Row(rowMeta, Arrays.copyOf(row, rowMeta.getFields().length)));
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return new ArrayList<>(rows).iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, values());
    }

    /** Groups rows by the fields (all rows in one group when none is given); see {@link GroupbyDataSet}. */
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    /** The rows of both sets, with this set's columns; the other's columns are taken by position. */
    public DataSet union(DataSet other) {
        List<Object[]> values = values();
        values.addAll(other.values());
        return new DataSet(rowMeta, values);
    }

    /** Sorted by the fields, each "name" or "name desc"; rows that tie keep their order. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = index(parts[0]);
            Comparator<Object[]> byField = (a, b) -> compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        List<Object[]> values = values();
        values.sort(order);
        return new DataSet(rowMeta, values);
    }

    /** The rows with the same values in every column only once. */
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] row : values()) {
            seen.add(Arrays.asList(row));
        }
        List<Object[]> values = new ArrayList<>();
        seen.forEach(row -> values.add(row.toArray()));
        return new DataSet(rowMeta, values);
    }

    /** The given columns: each a column name or "expression as alias" (or "expression alias"). */
    public DataSet select(String... items) {
        String[][] parsed = new String[items.length][];
        int[] indexes = new int[items.length];
        Field[] fields = new Field[items.length];
        for (int i = 0; i < items.length; i++) {
            parsed[i] = selectItem(items[i]);
            indexes[i] = rowMeta.getFieldIndex(parsed[i][0]);
            fields[i] = indexes[i] < 0 ? new Field(parsed[i][1], DataType.AnyType)
                : new Field(parsed[i][1], rowMeta.getFields()[indexes[i]].getDataType());
        }
        List<Object[]> values = new ArrayList<>();
        for (Row row : rows) {
            Object[] out = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                out[i] = indexes[i] >= 0 ? row.get(indexes[i]) : Expressions.evaluate(parsed[i][0], name -> column(row, name));
            }
            values.add(out);
        }
        return new DataSet(new RowMeta(fields), values);
    }

    /** The rows with one more column, the expression's value on each row. */
    public DataSet addField(String expression, String alias) {
        List<Object[]> values = new ArrayList<>();
        for (Row row : rows) {
            values.add(append(row.values(), Expressions.evaluate(expression, name -> column(row, name))));
        }
        return new DataSet(withField(alias), values);
    }

    /** The rows with one more column holding nothing. */
    public DataSet addNullField(String name) {
        List<Object[]> values = new ArrayList<>();
        for (Row row : rows) {
            values.add(append(row.values(), null));
        }
        return new DataSet(withField(name), values);
    }

    /** The rows with one more column: the running sum of the field, row by row. */
    public DataSet addBalanceField(String field, String alias) {
        int index = index(field);
        BigDecimal balance = BigDecimal.ZERO;
        List<Object[]> values = new ArrayList<>();
        for (Row row : rows) {
            BigDecimal value = Row.toBigDecimal(row.get(index));
            balance = value == null ? balance : balance.add(value);
            values.add(append(row.values(), balance));
        }
        return new DataSet(withField(alias), values);
    }

    List<Row> rows() {
        return rows;
    }

    int index(String name) {
        int index = rowMeta.getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no column " + name);
        }
        return index;
    }

    private List<Object[]> values() {
        List<Object[]> values = new ArrayList<>();
        for (Row row : rows) {
            values.add(row.values().clone());
        }
        return values;
    }

    private RowMeta withField(String name) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFields().length + 1);
        fields[fields.length - 1] = new Field(name, DataType.AnyType);
        return new RowMeta(fields);
    }

    private static Object[] append(Object[] values, Object value) {
        Object[] out = Arrays.copyOf(values, values.length + 1);
        out[values.length] = value;
        return out;
    }

    private Object column(Row row, String name) {
        int index = rowMeta.getFieldIndex(name);
        return index < 0 ? null : row.get(index);
    }

    /** Values in order: empty first, then numbers, dates or texts. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Row.toBigDecimal(a).compareTo(Row.toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A select item as {expression, alias}. */
    static String[] selectItem(String item) {
        String[] parts = item.trim().split("(?i)\\s+as\\s+|\\s+(?=[A-Za-z_]\\w*$)");
        return new String[] {parts[0].trim(), parts[parts.length - 1].trim()};
    }
}
