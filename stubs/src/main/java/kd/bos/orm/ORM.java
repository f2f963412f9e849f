// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * Object reads of the store.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The first stored row that passes the filters, whole, or null. */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
