// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field that refers to several rows of another entity: one item row per reference, with its
 * own "id" and the reference in "fbasedataid" (in that order).
 */
public class MulBasedataProp extends DynamicCollectionProperty {

    public static final String BASEDATA_ID = "fbasedataid";

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new DynamicProperty("id"));
        type.addProperty(new BasedataProp(BASEDATA_ID, baseEntityId));
        return type;
    }
}
