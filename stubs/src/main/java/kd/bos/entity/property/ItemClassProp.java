// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A reference whose entity is named by another field of the row.
 */
public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }

    /** The entity its type field names in this row. */
    @Override
    public String getBaseEntityId(DynamicObject owner) {
        return owner.getString(typePropName);
    }
}
