// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A plain field of an entity.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
