// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The shape of a data entity: its name and the fields the form list declares. Values of fields
 * that are not declared are kept all the same, as plain values.
 */
public class DynamicObjectType implements IDataEntityType {

    private String name;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    /** Declares a plain field with the value it has until something sets it. */
    public DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        DynamicProperty property = new DynamicProperty(name);
        property.setDefaultValue(defaultValue);
        addProperty(property);
        return property;
    }
}
