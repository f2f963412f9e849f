// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * A field holding a collection of rows of its item type.
 */
public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
