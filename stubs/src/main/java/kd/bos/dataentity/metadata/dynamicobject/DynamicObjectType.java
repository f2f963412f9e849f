// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shape of a data entity: its name and the fields the form list declares. Values of fields
 * that are not declared are kept all the same, as plain values.
 */
public class DynamicObjectType {

    private String name;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
