// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.basedata.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BillTypeQueryHelper {

    private BillTypeQueryHelper() {
    }

    /** The ids of the stored bill types (bos_billtype) whose billformid is the given bill form. */
    public static Long[] queryAllBillTypeID(String billFormId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_billtype", "id",
            new QFilter[] {new QFilter("billformid", "=", billFormId)});
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            DynamicObject row = rows.get(i);
            ids[i] = row.getLong("id");
        }
        return ids;
    }
}
