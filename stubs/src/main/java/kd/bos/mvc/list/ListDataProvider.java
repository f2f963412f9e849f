// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * Reads a list's rows: the stored rows of the list's entity that pass its filters, in the list's
 * order ("field [desc], ..."). A plugin may give the list its own provider to change the rows.
 */
public class ListDataProvider {

    private String entityId;

    private List<QFilter> filters = new ArrayList<>();

    private String orderBy;

    private List<String> fields = new ArrayList<>();

    /** What the list asks for (its rows' fields are those its columns show); set before it reads. */
    void bind(String entityId, List<QFilter> filters, String orderBy, List<String> fields) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
        this.fields = fields;
    }

    /** The filters the list reads with. */
    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    /** The rows from start on, at most limit of them; the rows' type has the fields the list shows. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = DataStore.select(entityId, filters.toArray(new QFilter[0]));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        DynamicObjectType type = new DynamicObjectType(entityId);
        for (String field : fields) {
            type.addProperty(new DynamicProperty(field));
        }
        DynamicObjectCollection data = new DynamicObjectCollection(type, null);
        for (int i = start; i < rows.size() && i - start < limit; i++) {
            data.add(rows.get(i));
        }
        return data;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> by = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
            boolean descending = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            order = order.thenComparing(descending ? by.reversed() : by);
        }
        return order;
    }

    /** Empty values first; references by their ids; numbers, dates and texts as such. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = a instanceof DynamicObject ? DataStore.key(a) : a;
        Object y = b instanceof DynamicObject ? DataStore.key(b) : b;
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }
}
