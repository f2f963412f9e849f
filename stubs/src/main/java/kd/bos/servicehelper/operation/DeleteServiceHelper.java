// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entityName, filters)) {
            pks.add(row.getPkValue());
        }
        return DataStore.delete(entityName, pks);
    }
}
