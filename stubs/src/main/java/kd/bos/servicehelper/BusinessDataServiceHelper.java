// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;

/**
 * Whole objects from the store: every field is loaded, whatever the select list names.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entityName, filters);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(FormList.entityType(entityName));
    }
}
