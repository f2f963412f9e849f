// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * An open list of an entity's stored rows (a picker when opened as a lookup): the rows its filter
 * lets through, the rows a person selects, and the common filters with their starting values.
 */
public class ListView extends FormView implements IListView {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private List<Object> rows = new ArrayList<>();

    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public ListView(ListShowParameter showParameter, JSONObject meta, String entityId, FormView parent) {
        super(showParameter, meta, entityId, parent);
    }

    @Override
    protected void start() {
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        for (Object field : meta.getJSONArray("filters") == null ? new ArrayList<>() : meta.getJSONArray("filters")) {
            filterColumns.add(new CommonFilterColumn((String) field));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
        for (AbstractFormPlugin plugin : plugins) {
            ((AbstractListPlugin) plugin).filterContainerInit(args);
        }
        for (FilterColumn column : filterColumns) {
            log("filter " + column.getFieldName() + " = " + column.getDefaultValue());
        }
        refresh();
    }

    /** Reads the rows the list's filter lets through. */
    @Override
    public void refresh() {
        QFilter filter = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getFilter();
        rows = new ArrayList<>();
        for (DynamicObject row : DataStore.select(entityId, new QFilter[] {filter})) {
            rows.add(row.getPkValue());
        }
        log("rows " + rows + (filter == null ? "" : " where " + filter));
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public List<Object> getRows() {
        return rows;
    }

    /** A person's selection of rows by primary key. */
    public void select(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(DataStore.key(pk)));
        }
        log("selected " + Arrays.toString(selectedRows.getPrimaryKeyValues()));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected List<Object> targets() {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks;
    }
}
