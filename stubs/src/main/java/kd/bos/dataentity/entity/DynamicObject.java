// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.DataStore;

/**
 * One data entity: values by field name. A reference field may hold the referred row's id; it is
 * read from the store the first time it is asked for. A dotted name walks through references.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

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

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && "id".equals(rest) ? head : null;
        }
        Object value = values.get(name);
        DynamicProperty property = type.getProperty(name);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.find(((BasedataProp) property).getBaseEntityId(), value);
            values.put(name, value);
        } else if (property instanceof DynamicCollectionProperty && value == null) {
            value = new DynamicObjectCollection(
                ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this);
            values.put(name, value);
        }
        return value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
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
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + ": " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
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

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
