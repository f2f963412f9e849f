// Stand-in for the host platform: the in-memory store behind the query and save helpers.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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

    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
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
            } else {
                obj.set(name, json.get(name) instanceof JSONArray ? new ArrayList<>(json.getJSONArray(name)) : json.get(name));
            }
        }
        return obj;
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
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A copy of the row with this id, or null. */
    public static DynamicObject find(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : row.copy(false);
    }

    /** Copies of the rows that pass every filter (a filter may be null). */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = row.copy(false);
            if (passes(filters, copy, null, null)) {
                rows.add(copy);
            }
        }
        return rows;
    }

    /** Writes the object under its entity, giving it and its rows ids where they have none. */
    public static DynamicObject save(DynamicObject obj) {
        giveIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), obj.copy(true));
        return obj;
    }

    private static void giveIds(DynamicObject obj) {
        Object pk = key(obj.getPkValue());
        if (isEmptyId(pk)) {
            pk = newId();
        } else if (pk instanceof Long) {
            lastId = Math.max(lastId, (Long) pk);
        }
        obj.set("id", pk);
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    giveIds(row);
                }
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
     * that entry gives only that row. A field of an entry may be named without the entry.
     */
    static List<Object> values(DynamicObject row, String path, String entry, DynamicObject entryRow) {
        List<Object> current = Collections.singletonList(row);
        String[] names = path.split("\\.");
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
                    next.add(obj.get(name));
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

    /** The entry of this type that declares the field, or null. */
    public static String entryOf(DynamicObjectType type, String field) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return property.getName();
            }
        }
        return null;
    }

    /**
     * Flat rows of the selected paths ("path" or "path alias", keyed by the alias or the path).
     * Selecting a field of an entry gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = FormList.entityType(entity);
        List<String[]> items = new ArrayList<>();
        String entry = null;
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+(as\\s+)?");
            String head = parts[0].split("\\.")[0];
            if (entry == null) {
                entry = type.getProperty(head) instanceof EntryProp ? head
                    : type.getProperty(head) == null ? entryOf(type, head) : null;
            }
            items.add(new String[] {parts[0], parts[parts.length - 1]});
        }
        DynamicObjectType resultType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(resultType, null);
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = row.copy(false);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(copy.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (passes(filters, copy, entry, entryRow)) {
                    DynamicObject out = result.addNew();
                    for (String[] item : items) {
                        List<Object> found = values(copy, item[0], entry, entryRow);
                        out.set(item[1], found.isEmpty() ? null : found.get(0));
                    }
                }
            }
        }
        return result;
    }
}
