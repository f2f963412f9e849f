// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.DataStore;

/**
 * Removes rows from the store; gives the number removed.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.delete(type.getName(), Arrays.asList(pks));
    }
}
