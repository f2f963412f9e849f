// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A field that refers to a row of another entity by its id.
 */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The entity the field refers to in this row (an item class field's depends on the row). */
    public String getBaseEntityId(DynamicObject owner) {
        return baseEntityId;
    }
}
