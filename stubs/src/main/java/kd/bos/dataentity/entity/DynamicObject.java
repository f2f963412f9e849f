// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.DataStore;

/**
 * One data entity: values by field name. A reference field may hold the referred row's id; it is
 * read from the store the first time it is asked for. A dotted name walks through references,
 * unless the entity holds a value under the whole name (as a query row does).
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public void set(String name, Object value) {
        String key = declared(name);
        DynamicProperty property = type == null ? null : type.getProperty(key);
        // A text in several languages holds an OrmLocaleValue, whatever text it is given.
        if (value instanceof String && property != null && property.getDefaultValue() instanceof OrmLocaleValue) {
            value = new OrmLocaleValue((String) value);
        }
        values.put(key, value);
    }

    /** The declared field a name stands for: field names are not case sensitive. */
    private String declared(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property != null) {
            return property.getName();
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return name;
    }

    public Object get(String fieldName) {
        String name = declared(fieldName);
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && "id".equals(rest) ? head : null;
        }
        DynamicProperty property = type.getProperty(name);
        Object value = values.get(name);
        if (property == null && value == null && name.endsWith("_id")
            && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            // A reference's id under "<field>_id", as the host keeps it beside the reference.
            Object referred = values.get(name.substring(0, name.length() - 3));
            return referred instanceof DynamicObject ? ((DynamicObject) referred).getPkValue() : referred;
        }
        // A field not set reads its starting value; a text field reads "" whenever it is empty.
        if (value == null && property != null && property.getDefaultValue() != null
            && (!values.containsKey(name) || property instanceof TextProp)) {
            return property.getDefaultValue();
        }
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            // A reference to no stored row reads as null but keeps its id.
            DynamicObject referred = DataStore.find(((BasedataProp) property).getBaseEntityId(this), value);
            if (referred != null) {
                values.put(name, referred);
            }
            return referred;
        } else if (value == null) {
            value = collection(property, name);
        }
        return value;
    }

    /** The value of the type's property at this index (in declared order). */
    public Object get(int propertyIndex) {
        return get(type.getProperties().get(propertyIndex).getName());
    }

    /** A collection field's rows, made empty the first time it is asked for. */
    private Object collection(DynamicProperty property, String name) {
        if (!(property instanceof DynamicCollectionProperty)) {
            return null;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(
            ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this);
        values.put(name, rows);
        return rows;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return DataStore.date(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int propertyIndex) {
        return (DynamicObject) get(propertyIndex);
    }

    /** The rows of a collection field; a name the type does not declare gets plain rows. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && type.getProperty(name) == null && name.indexOf('.') < 0) {
            value = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A text field's value as a locale string. */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    /** The values as held, references as set (the stand-in's own, for the store's texts). */
    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * A deep copy, for the store. With idsOnly, references are kept as the referred rows' ids, as
     * the store keeps them.
     */
    public DynamicObject copy(boolean idsOnly) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copied.add(row.copy(idsOnly));
                }
                value = copied;
            } else if (idsOnly && value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    /**
     * Two objects of base data stand for the same row when they have its entity and id, as the
     * host reads one row once per load; other objects are only equal to themselves.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(type instanceof BasedataEntityType) || !(other instanceof DynamicObject) || getPkValue() == null) {
            return false;
        }
        DynamicObject that = (DynamicObject) other;
        return type.getName().equals(that.type.getName()) && DataStore.key(getPkValue()).equals(DataStore.key(that.getPkValue()));
    }

    @Override
    public int hashCode() {
        return type instanceof BasedataEntityType && getPkValue() != null
            ? (type.getName() + DataStore.key(getPkValue())).hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
