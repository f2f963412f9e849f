// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * Removes rows from the store; gives the number removed.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entityName, filters)) {
            pks.add(row.getPkValue());
        }
        return DataStore.delete(entityName, pks);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.delete(type.getName(), Arrays.asList(pks));
    }
}
