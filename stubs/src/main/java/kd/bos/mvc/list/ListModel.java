// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.orm.query.QFilter;

/**
 * The rows a list grid shows, read through its provider (the plain one unless a plugin sets
 * another).
 */
public class ListModel implements IListModel {

    private final String entityId;

    private ListDataProvider provider = new ListDataProvider();

    private DynamicObjectCollection data = new DynamicObjectCollection();

    public ListModel(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public void setProvider(ListDataProvider provider) {
        this.provider = provider;
    }

    /** Reads every row the filters let through, in this order, for these fields. */
    public DynamicObjectCollection load(List<QFilter> filters, String orderBy, List<String> fields) {
        provider.bind(entityId, filters, orderBy, fields);
        data = provider.getData(0, Integer.MAX_VALUE);
        return data;
    }

    public DynamicObjectCollection getData() {
        return data;
    }

    @Override
    public int getDataCount() {
        return data.size();
    }
}
