// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * Reads a list's rows: the stored rows of the list's entity that pass its filters, in the list's
 * order ("path [desc], ...", as the store orders rows). A plugin may give the list its own
 * provider to change the rows.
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
        List<DynamicObject> rows = DataStore.select(entityId, filters.toArray(new QFilter[0]), orderBy, -1);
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
}
