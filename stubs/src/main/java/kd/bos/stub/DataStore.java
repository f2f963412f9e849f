// Stand-in for the host platform: the in-memory store behind the query and save helpers.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Rows by entity id, each a {@link DynamicObject} with its "id"; references are kept as ids.
 * Readers get copies, so a row changes only when it is saved again.
 */
public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private static long lastId = 100000L;

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern PATH = Pattern.compile("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*");

    private DataStore() {
    }

    public static void reset() {
        TABLES.clear();
        lastId = 100000L;
    }

    public static long newId() {
        return ++lastId;
    }

    /** Loads a run's data: entity id to rows, references given by id, entries as row lists. */
    public static void load(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                save(toObject(FormList.entityType(entity), (JSONObject) row));
            }
        }
    }

    /**
     * An object from its text in the run's data form: references by id, multi-references as id
     * lists, entries as row lists, numbers of amount and decimal fields as BigDecimal.
     */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String name : json.keySet()) {
            DynamicProperty property = type.getProperty(name);
            if (property instanceof MulBasedataProp) {
                for (Object id : json.getJSONArray(name)) {
                    obj.getDynamicObjectCollection(name).addNew().set(MulBasedataProp.BASEDATA_ID, id);
                }
            } else if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                for (Object row : json.getJSONArray(name)) {
                    obj.getDynamicObjectCollection(name).add(toObject(itemType, (JSONObject) row));
                }
            } else if (property != null && property.getDefaultValue() instanceof Integer && json.get(name) instanceof Number) {
                // An integer field keeps an int, an amount or decimal field a BigDecimal, as the host reads them.
                obj.set(name, json.getIntValue(name));
            } else if (property instanceof DecimalProp && json.get(name) != null) {
                obj.set(name, new BigDecimal(json.get(name).toString()));
            } else if (property instanceof BigIntProp && json.get(name) instanceof String && json.getString(name).matches("\\d+")) {
                // A long (an id) column holds a long, though the data gives its digits as a text.
                obj.set(name, Long.valueOf(json.getString(name)));
            } else {
                obj.set(name, plainValue(json.get(name)));
            }
        }
        return obj;
    }

    /**
     * A value of the data text as the store keeps it: whole numbers as long (most are ids, which
     * the host reads as long) and "yyyy-MM-dd[ HH:mm[:ss]]" texts as dates.
     */
    public static Object plainValue(Object value) {
        if (value instanceof JSONArray) {
            return new ArrayList<>((JSONArray) value);
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && DATE.matcher((String) value).matches()) {
            return date((String) value);
        }
        return value;
    }

    /** The date of a "yyyy-MM-dd[ HH:mm[:ss]]" text, as a run's data and actions give it. */
    public static Date date(String text) {
        String format = text.length() == 10 ? "yyyy-MM-dd" : text.length() == 16 ? "yyyy-MM-dd HH:mm" : DATE_TIME;
        try {
            return new SimpleDateFormat(format).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The text of a date as the run's data gives it in full ("yyyy-MM-dd HH:mm:ss"). */
    public static String text(Date date) {
        return new SimpleDateFormat(DATE_TIME).format(date);
    }

    /** The text of an object in the run's data form (see {@link #toObject}). */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        DynamicObject copy = obj.copy(true);
        for (Map.Entry<String, Object> entry : copy.values().entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                boolean references = copy.getDataEntityType().getProperty(name) instanceof MulBasedataProp;
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(references ? row.values().get(MulBasedataProp.BASEDATA_ID) : toJson(row));
                }
                value = rows;
            }
            json.put(name, value instanceof Date ? text((Date) value) : value);
        }
        return json;
    }

    /** The store's key of a primary key value: numbers as long, anything else as text. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    /** Whether a primary key stands for no stored row yet: none, or 0. */
    public static boolean isEmptyId(Object pk) {
        return key(pk) == null || Long.valueOf(0L).equals(key(pk));
    }

    private static Map<Object, DynamicObject> table(String entity) {
        Map<String, String> view = FormList.entryView(entity);
        return view == null ? TABLES.computeIfAbsent(FormList.tableOf(entity), k -> new LinkedHashMap<>())
            : entryRows(entity, view);
    }

    /**
     * The rows of a view of an entry's rows, made from the stored rows each time: an entry row's
     * id and the entry fields the view reads. Rows written to such a view are not kept.
     */
    private static Map<Object, DynamicObject> entryRows(String entity, Map<String, String> view) {
        String[] entry = FormList.tableOf(entity).split("\\.");
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject owner : table(entry[0]).values()) {
            for (DynamicObject entryRow : owner.getDynamicObjectCollection(entry[1])) {
                DynamicObject row = new DynamicObject(FormList.entityType(entity));
                row.set("id", entryRow.getPkValue());
                view.forEach((field, source) -> row.set(field, entryRow.get(source)));
                rows.put(key(row.getPkValue()), row);
            }
        }
        return rows;
    }

    /** A copy of a stored row, read as the entity asked for (a view reads another's rows). */
    private static DynamicObject read(DynamicObject row, String entity) {
        DynamicObject copy = row.copy(false);
        if (copy.getDataEntityType().getName().equals(entity)) {
            return copy;
        }
        DynamicObject typed = new DynamicObject(FormList.entityType(entity));
        for (Map.Entry<String, Object> value : copy.values().entrySet()) {
            typed.set(value.getKey(), value.getValue());
        }
        return typed;
    }

    /** A copy of the row with this id, or null. */
    public static DynamicObject find(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : read(row, entity);
    }

    /** Copies of the rows that pass every filter (a filter may be null). */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        return select(entity, filters, null, -1);
    }

    /**
     * Copies of the rows that pass every filter, sorted by orderBy ("path [asc|desc], ...", may
     * be null), at most top of them (all when top is negative).
     */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = read(row, entity);
            if (passes(filters, copy, null, null)) {
                rows.add(copy);
            }
        }
        rows.sort(order(orderBy, row -> path -> values(row, path, null, null)));
        return top < 0 || top >= rows.size() ? rows : new ArrayList<>(rows.subList(0, top));
    }

    /** The first value a field path reaches in a row, or null. */
    public static Object value(DynamicObject row, String path) {
        return first(values(row, path, null, null));
    }

    /**
     * An order of rows by "path [asc|desc], ...": empty values first, then numbers, dates or
     * texts; rows that tie keep their order. paths gives the values of a path in a row.
     */
    private static <T> Comparator<T> order(String orderBy, Function<T, Function<String, List<Object>>> paths) {
        Comparator<T> order = (a, b) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return order;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<T> byPath = (a, b) -> compare(first(paths.apply(a).apply(parts[0])), first(paths.apply(b).apply(parts[0])));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byPath.reversed() : byPath);
        }
        return order;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * Writes the object under its entity, giving it and its rows ids where they have none; a
     * flag given as text ("1", "0", "true") is kept as a boolean, as the host keeps it.
     */
    public static DynamicObject save(DynamicObject obj) {
        giveIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), obj.copy(true));
        return obj;
    }

    /** Gives the object and its rows ids where they have none, and their text flags boolean values. */
    private static void giveIds(DynamicObject obj) {
        Object pk = key(obj.getPkValue());
        if (isEmptyId(pk)) {
            pk = newId();
        } else if (pk instanceof Long) {
            lastId = Math.max(lastId, (Long) pk);
        }
        obj.set("id", pk);
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    giveIds(row);
                }
            } else if (((DynamicProperty) property).getDefaultValue() instanceof Boolean
                && obj.values().get(property.getName()) instanceof String) {
                obj.set(property.getName(), obj.getBoolean(property.getName()));
            }
        }
    }

    public static int delete(String entity, Collection<Object> pks) {
        int count = 0;
        for (Object pk : pks) {
            count += table(entity).remove(key(pk)) == null ? 0 : 1;
        }
        return count;
    }

    private static boolean passes(QFilter[] filters, DynamicObject row, String entry, DynamicObject entryRow) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> values(row, path, entry, entryRow))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every value a field path reaches in a row: through references, and through entry or
     * multi-reference rows, which give one value each. With an entry bound to one of its rows,
     * that entry gives only that row. A field of an entry may be named without the entry, and a
     * path may start with the entity's own name ("er_repaymentbill.repaymententry.id").
     */
    static List<Object> values(DynamicObject row, String path, String entry, DynamicObject entryRow) {
        List<Object> current = Collections.singletonList(row);
        String[] names = ownPath(row.getDataEntityType().getName(), path).split("\\.");
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                if (!(value instanceof DynamicObject)) {
                    next.add(value != null && "id".equals(name) ? value : null);
                    continue;
                }
                DynamicObject obj = (DynamicObject) value;
                String owner = i == 0 && !obj.containsProperty(name) ? entryOf(obj.getDataEntityType(), name) : null;
                boolean last = i == names.length - 1;
                if (i == 0 && entry != null && name.equals(entry)) {
                    next.add(entryRow);
                } else if (i == 0 && entry != null && entry.equals(owner)) {
                    next.add(entryRow == null ? null : entryRow.get(name));
                } else if (owner != null) {
                    for (DynamicObject item : obj.getDynamicObjectCollection(owner)) {
                        next.add(item.get(name));
                    }
                } else if (obj.get(name) instanceof DynamicObjectCollection) {
                    boolean references = obj.getDataEntityType().getProperty(name) instanceof MulBasedataProp;
                    for (DynamicObject item : obj.getDynamicObjectCollection(name)) {
                        next.add(references && last ? item.get(MulBasedataProp.BASEDATA_ID) : item);
                    }
                } else {
                    // A reference to no stored row reads as null; a filter still sees its id.
                    Object read = obj.get(name);
                    Object kept = obj.values().get(name);
                    next.add(read == null && kept != null && !(kept instanceof DynamicObject) ? kept : read);
                }
            }
            current = next;
        }
        List<Object> plain = new ArrayList<>();
        for (Object value : current) {
            plain.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return plain;
    }

    /** The path without the entity's own name it may start with. */
    private static String ownPath(String entity, String path) {
        return path.startsWith(entity + ".") ? path.substring(entity.length() + 1) : path;
    }

    /** The entry of this type that declares the field, or null. */
    public static String entryOf(DynamicObjectType type, String field) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return property.getName();
            }
        }
        return null;
    }

    /**
     * Flat rows of the selected items, sorted by orderBy (see {@link #select(String, QFilter[],
     * String, int)}) and at most top of them (all when negative). An item is "path" or
     * "item alias" ("item as alias"); a column is keyed by the alias or the path. An item that
     * is not a path is an expression over the row's paths ("debitamount-creditamount", "0").
     * Selecting a field of an entry, or of a multi-reference's rows, gives one row per such row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = FormList.entityType(entity);
        DynamicObjectType resultType = new DynamicObjectType(entity);
        List<String[]> items = new ArrayList<>();
        String entry = null;
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+|\\s+(?=[A-Za-z_]\\w*$)");
            String head = ownPath(entity, parts[0].trim()).split("\\.")[0];
            if (entry == null && PATH.matcher(parts[0].trim()).matches()) {
                // A multi-reference walked through its rows ("currency.fbasedataid.id") gives one
                // row per referred row, as an entry does.
                boolean referredRows = type.getProperty(head) instanceof MulBasedataProp
                    && parts[0].trim().startsWith(head + "." + MulBasedataProp.BASEDATA_ID);
                entry = type.getProperty(head) instanceof EntryProp || referredRows ? head
                    : type.getProperty(head) == null ? entryOf(type, head) : null;
            }
            items.add(new String[] {parts[0].trim(), parts[parts.length - 1].trim()});
            resultType.addProperty(new DynamicProperty(parts[parts.length - 1].trim()));
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = read(row, entity);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(copy.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (passes(filters, copy, entry, entryRow)) {
                    found.add(new Object[] {copy, entryRow});
                }
            }
        }
        String bound = entry;
        found.sort(order(orderBy, pair -> path -> values((DynamicObject) pair[0], path, bound, (DynamicObject) pair[1])));
        DynamicObjectCollection result = new DynamicObjectCollection(resultType, null);
        for (Object[] pair : found.subList(0, top < 0 ? found.size() : Math.min(top, found.size()))) {
            DynamicObject out = result.addNew();
            for (String[] item : items) {
                out.set(item[1], item(item[0], (DynamicObject) pair[0], bound, (DynamicObject) pair[1]));
            }
        }
        return result;
    }

    private static Object item(String item, DynamicObject row, String entry, DynamicObject entryRow) {
        if (PATH.matcher(item).matches()) {
            return first(values(row, item, entry, entryRow));
        }
        return Expressions.evaluate(item, name -> first(values(row, name, entry, entryRow)));
    }
}
