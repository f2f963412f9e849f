// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * The type of a stored entity, as the form list declares it.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The database an entity lives in; here one store holds every entity. */
    public String getDBRouteKey() {
        return "store";
    }

    /** A field of the header or of an entry, or null. */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }

    /** The fields of the header and of its entries by name (a header field wins). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                for (IDataEntityProperty field : ((EntryProp) property).getItemType().getProperties()) {
                    fields.putIfAbsent(field.getName(), field);
                }
            }
        }
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
        }
        return fields;
    }
}
