// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * SQL over the store's rows: table t_ENTITY is the entity ENTITY, column fNAME its field NAME
 * (fid the id). It reads the shapes the module runs: "select COLUMNS from TABLE [where C]" and
 * "update TABLE set COLUMN = VALUE, ... [where C]", where C joins with "and" comparisons
 * "COLUMN op VALUE" and "COLUMN [not] in (VALUE, ...)". A value is a number, a 'text' or "?",
 * which takes the next parameter.
 */
public class DB {

    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*");

    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)(?:\\s+where\\s+(.+?))?\\s*");

    private static final Pattern COMPARE = Pattern.compile("(?is)\\s*(\\w+)\\s*(=|!=|<>|<=|>=|<|>)\\s*(.+?)\\s*");

    private static final Pattern IN = Pattern.compile("(?is)\\s*(\\w+)\\s+(not\\s+)?in\\s*\\((.*)\\)\\s*");

    private static final Pattern AND = Pattern.compile("(?i)\\s+and\\s+");

    private static final Pattern COMMA = Pattern.compile("\\s*,\\s*");

    public static long genLongId(String tableName) {
        return DataStore.newId();
    }

    public static long genGlobalLongId() {
        return DataStore.newId();
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, new Object[0]);
    }

    /** Runs an update: every row that passes the where clause gets the values and is saved. */
    public static void execute(DBRoute route, String sql, Object[] params) {
        Matcher update = UPDATE.matcher(sql);
        if (!update.matches()) {
            throw new UnsupportedOperationException("SQL: " + sql);
        }
        Iterator<Object> values = Arrays.asList(params == null ? new Object[0] : params).iterator();
        List<Object[]> sets = new ArrayList<>();
        for (String item : COMMA.split(update.group(2))) {
            Matcher set = COMPARE.matcher(item);
            if (!set.matches() || !"=".equals(set.group(2))) {
                throw new UnsupportedOperationException("SQL: " + sql);
            }
            sets.add(new Object[] {field(set.group(1)), value(set.group(3), values)});
        }
        for (DynamicObject row : DataStore.select(entity(update.group(1)), where(update.group(3), values, sql))) {
            for (Object[] set : sets) {
                String name = (String) set[0];
                row.set(name, like(row.get(name), set[1]));
            }
            DataStore.save(row);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** Runs a select: one row of the named columns per row that passes the where clause. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Matcher select = SELECT.matcher(sql);
        if (!select.matches()) {
            throw new UnsupportedOperationException("SQL: " + sql);
        }
        Iterator<Object> values = Arrays.asList(params == null ? new Object[0] : params).iterator();
        String[] columns = COMMA.split(select.group(1).trim());
        Field[] fields = new Field[columns.length];
        for (int i = 0; i < columns.length; i++) {
            fields[i] = new Field(columns[i], DataType.AnyType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entity(select.group(2)), where(select.group(3), values, sql))) {
            Object[] out = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                out[i] = DataStore.value(row, field(columns[i]));
            }
            rows.add(out);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static QFilter[] where(String clause, Iterator<Object> values, String sql) {
        if (clause == null) {
            return new QFilter[0];
        }
        List<QFilter> filters = new ArrayList<>();
        for (String condition : AND.split(clause.trim())) {
            Matcher in = IN.matcher(condition);
            Matcher compare = COMPARE.matcher(condition);
            if (in.matches()) {
                List<Object> items = new ArrayList<>();
                for (String item : COMMA.split(in.group(3).trim())) {
                    if (!item.isEmpty()) {
                        items.add(value(item, values));
                    }
                }
                filters.add(new QFilter(field(in.group(1)), in.group(2) == null ? "in" : "not in", items));
            } else if (compare.matches()) {
                filters.add(new QFilter(field(compare.group(1)), compare.group(2), value(compare.group(3), values)));
            } else {
                throw new UnsupportedOperationException("SQL: " + sql);
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The entity of a table: t_cas_bankstatement is cas_bankstatement. */
    private static String entity(String table) {
        String name = table.toLowerCase(Locale.ENGLISH);
        return name.startsWith("t_") ? name.substring(2) : name;
    }

    /** The field of a column: fischeck is ischeck, fid is id. */
    private static String field(String column) {
        String name = column.toLowerCase(Locale.ENGLISH);
        return name.startsWith("f") ? name.substring(1) : name;
    }

    private static Object value(String text, Iterator<Object> params) {
        String value = text.trim();
        if ("?".equals(value)) {
            return params.next();
        }
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        if ("null".equalsIgnoreCase(value)) {
            return null;
        }
        return value.contains(".") ? new BigDecimal(value) : (Object) Long.valueOf(value);
    }

    /** A value written to a field, of the kind the field holds now (a flag stays a boolean). */
    private static Object like(Object current, Object value) {
        if (current instanceof Boolean && value != null) {
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (current instanceof BigDecimal && value != null) {
            return new BigDecimal(value.toString());
        }
        if (current instanceof String && value != null) {
            return value.toString();
        }
        return value;
    }
}
