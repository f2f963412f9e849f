// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * Flat reads of the store: one row of the selected items per stored row (per entry row when an
 * entry field is selected); see {@link DataStore#query}. An algorithm key only names the read.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return DataStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return DataStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return DataStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return DataStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.find(entityName, pk) != null;
    }

    /** The same rows as {@link #query(String, String, QFilter[], String)}, as a data set. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, orderBys, -1);
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            columns.add(property.getName());
        }
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            // Every column is typed AnyType here, whatever its property holds, unlike the
            // platform, whose data set gives each field its property's type.
            fields[i] = new Field(columns.get(i), DataType.AnyType);
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] out = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                out[i] = row.get(columns.get(i));
            }
            values.add(out);
        }
        return new DataSet(new RowMeta(fields), values);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entityName, filters, orderBys, top)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
        return queryPrimaryKeys(entityName, filters, orderBys, top);
    }
}
