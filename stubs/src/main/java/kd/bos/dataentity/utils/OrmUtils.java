// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * Copies of data entities.
 */
public class OrmUtils {

    /** A deep copy with every field; with clearPk the copy and its rows have no ids. */
    public static Object clone(Object dataEntity, IDataEntityType type, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = ((DynamicObject) dataEntity).copy(false);
        if (clearPk) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", null);
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                obj.getDynamicObjectCollection(property.getName()).forEach(OrmUtils::clearIds);
            }
        }
    }
}
