// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entry entity: the rows of a bill's grid.
 */
public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }
}
