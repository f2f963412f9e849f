// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;

/**
 * An open list of an entity's stored rows (a picker when opened as a lookup). Its grid
 * ("billlistap") shows the rows that its filter parameter, its filter panel's values and its
 * plugins' setFilter let through, read by its plugins' data provider if one sets it. A person
 * selects rows, searches with a filter panel field, and opens bills from rows.
 */
public class ListView extends FormView implements IListView {

    /** The key of a list's grid. */
    public static final String GRID = "billlistap";

    private static final String MAIN_ORG = "org.id";

    private final BillList grid = new BillList();

    private final List<FilterColumn> filterColumns = new ArrayList<>();

    /** The filter panel's values: "customfilter" to one {"FieldName": [field], "Value": values} per field. */
    private final Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();

    public ListView(ListShowParameter showParameter, JSONObject meta, String entityId, FormView parent) {
        super(showParameter, meta, entityId, parent);
        grid.bind(GRID, this);
        filterValues.put("customfilter", new ArrayList<>());
    }

    @Override
    protected void start() {
        // A list form's own fields (a workbench's currency or tab, say): the entity the list's
        // entry names, else none declared.
        createModel(meta.containsKey("entity") ? meta.getString("entity") : getFormShowParameter().getFormId());
        ((FormDataModel) getModel()).createNewData();
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.afterCreateNewData(e));
        listenToGrid();
        JSONArray filterFields = meta.getJSONArray("filters");
        for (Object field : filterFields == null ? new JSONArray() : filterFields) {
            filterColumns.add(new CommonFilterColumn((String) field));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
        listPlugins().forEach(p -> p.filterContainerInit(args));
        for (FilterColumn column : filterColumns) {
            log("filter " + column.getFieldName() + " = " + column.getDefaultValue());
            if (!column.startValues().isEmpty()) {
                setFilterValue(column.getFieldName(), column.startValues());
            }
        }
        logFilterItems();
        refresh();
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** The list plugins hear the grid's row clicks, link clicks and column making. */
    private void listenToGrid() {
        for (AbstractListPlugin plugin : listPlugins()) {
            grid.addListRowClickListener(plugin);
            // A plugin that listens to the grid itself hears each link click once.
            if (!(plugin instanceof HyperLinkClickListener && grid.hasHyperClickListener((HyperLinkClickListener) plugin))) {
                grid.addHyperClickListener(new HyperLinkClickListener() {
                    @Override
                    public void hyperLinkClick(HyperLinkClickEvent evt) {
                    }

                    @Override
                    public void billListHyperLinkClick(HyperLinkClickArgs args) {
                        plugin.billListHyperLinkClick(args);
                    }
                });
            }
            grid.addCreateListColumnsListener(plugin::beforeCreateListColumns);
        }
    }

    @Override
    public void request() {
        grid.clearListeners();
        super.request();
        listenToGrid();
    }

    private List<AbstractListPlugin> listPlugins() {
        return pluginsOf(AbstractListPlugin.class);
    }

    /** The list's grid under its key; other controls as the form list gives them. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return GRID.equals(key) ? (T) grid : super.getControl(key);
    }

    public BillList getGrid() {
        return grid;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The list's entry in the form list (columns, filters, controls). */
    public JSONObject getListMeta() {
        return meta;
    }

    /** The entry whose rows the list selects, or null for whole bills. */
    public String getSelectEntity() {
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        String entry = parameter.getListFilterParameter().getSelectEntity();
        return entry == null ? parameter.getSelectedEntity() : entry;
    }

    private void setFilterValue(String field, List<Object> values) {
        List<Map<String, List<Object>>> custom = filterValues.get("customfilter");
        custom.removeIf(item -> item.get("FieldName").contains(field));
        custom.add(condition(field, new ArrayList<>(values)));
    }

    /** One field's values as the filter panel sends them: {"FieldName": [field], "Value": values}. */
    private static Map<String, List<Object>> condition(String field, List<Object> values) {
        Map<String, List<Object>> condition = new LinkedHashMap<>();
        condition.put("FieldName", new ArrayList<>(Arrays.asList((Object) field)));
        condition.put("Value", values);
        return condition;
    }

    /** The filter panel's values by field. */
    private Map<String, List<Object>> commonFilterValues() {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (Map<String, List<Object>> item : filterValues.get("customfilter")) {
            values.put((String) item.get("FieldName").get(0), item.get("Value"));
        }
        return values;
    }

    /**
     * Reads the rows again: the filter parameter's filters and the filter panel's values go
     * through the plugins' filterColumnSetFilter and setFilter, the plugins may set a data provider,
     * then the grid reads the rows and each shown cell goes through packageData.
     */
    @Override
    public void refresh() {
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        List<QFilter> filters = parameter.getListFilterParameter().allFilters();
        QFilter mainOrg = null;
        for (Map.Entry<String, List<Object>> value : commonFilterValues().entrySet()) {
            String field = filterField(value.getKey());
            List<Object> values = new ArrayList<>();
            for (Object item : value.getValue()) {
                values.add(field.endsWith(".id") ? DataStore.key(item) : item);
            }
            QFilter filter = new QFilter(field, "in", values);
            filters.add(filter);
            mainOrg = MAIN_ORG.equals(value.getKey()) ? filter : mainOrg;
        }
        FilterColumnSetFilterEvent columnEvent =
            new FilterColumnSetFilterEvent(filters, commonFilterValues());
        listPlugins().forEach(p -> p.filterColumnSetFilter(columnEvent));
        SetFilterEvent e = new SetFilterEvent(columnEvent.getQFilters());
        e.setMainOrgQFilter(mainOrg);
        e.setOrderBy(parameter.getListFilterParameter().getOrderBy());
        listPlugins().forEach(p -> p.setFilter(e));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        if (providerArgs.getListDataProvider() != null) {
            grid.getListModel().setProvider(providerArgs.getListDataProvider());
        }
        List<QFilter> used = new ArrayList<>(e.getQFilters());
        if (e.getCustomQFilters() != null) {
            used.addAll(e.getCustomQFilters());
        }
        DynamicObjectCollection rows = grid.show(used, e.getOrderBy());
        log("rows " + grid.shown(rows, this::cell) + (used.isEmpty() ? "" : " where " + used));
    }

    /**
     * The field a filter panel value filters on: a reference's name or number column offering
     * items chooses the references by id. An id filter gets its ids as numbers.
     */
    private String filterField(String fieldName) {
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().equals(fieldName) && column instanceof CommonFilterColumn
                && !((CommonFilterColumn) column).getComboItems().isEmpty()
                && (fieldName.endsWith(".name") || fieldName.endsWith(".number"))) {
                return fieldName.substring(0, fieldName.lastIndexOf('.')) + ".id";
            }
        }
        return fieldName;
    }

    /** What a shown cell shows: the row's value of the column, through the plugins' packageData. */
    private Object cell(IListColumn column, DynamicObject row) {
        PackageDataEvent event = new PackageDataEvent(column, row, row.get(column.getListFieldKey()));
        listPlugins().forEach(p -> p.packageData(event));
        return event.getFormatValue();
    }

    /** Takes down the items of the filter panel's fields that a plugin gave items. */
    private void logFilterItems() {
        for (FilterColumn column : filterColumns) {
            List<ComboItem> items = column instanceof CommonFilterColumn
                ? ((CommonFilterColumn) column).getComboItems() : new ArrayList<>();
            if (items != null && !items.isEmpty()) {
                List<String> shown = new ArrayList<>();
                for (ComboItem item : items) {
                    shown.add(item.getValue() + "=" + item.getCaption());
                }
                log("filter " + column.getFieldName() + " items " + shown);
            }
        }
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The primary keys of the rows shown. */
    public List<Object> getRows() {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : grid.getListModel().getData()) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    /**
     * A person's search with one field of the filter panel: the request builds the panel again
     * (filterContainerInit), the plugins hear the search, the list reads again.
     */
    public void search(String fieldName, List<Object> values) {
        setFilterValue(fieldName, values);
        FilterContainerInitArgs init = new FilterContainerInitArgs(filterColumns);
        listPlugins().forEach(p -> p.filterContainerInit(init));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, filterValues,
            condition(fieldName, values), getSelectedMainOrgIds());
        listPlugins().forEach(p -> p.filterContainerSearchClick(args));
        log("search " + fieldName + " = " + values);
        logFilterItems();
        refresh();
    }

    /**
     * A person opens the picker of a filter panel field (a reference, "org.id"): the plugins'
     * filterContainerBeforeF7Select may narrow it; the ids of the rows it offers. The list's
     * "pickers" may name the picker form a field opens, which lists the rows of its entity.
     */
    public List<Object> openFilterPicker(String fieldName) {
        String reference = fieldName.split("\\.")[0];
        IDataEntityProperty property = FormList.entityType(entityId).getProperty(reference);
        String refEntity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : reference;
        JSONObject pickers = meta.getJSONObject("pickers");
        refEntity = pickers != null && pickers.containsKey(fieldName) ? pickers.getString(fieldName) : refEntity;
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName, refEntity);
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(event));
        List<Object> pks = new ArrayList<>();
        QFilter[] filters = event.getQfilters().toArray(new QFilter[0]);
        for (DynamicObject row : DataStore.select(FormList.entityId(refEntity), filters)) {
            pks.add(row.getPkValue());
        }
        log("picker " + fieldName + " offers " + pks);
        return pks;
    }

    /** The main orgs chosen in the filter panel. */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        List<Object> values = commonFilterValues().get(MAIN_ORG);
        for (Object value : values == null ? new ArrayList<>() : values) {
            ids.add((Long) DataStore.key(value));
        }
        return ids;
    }

    /** A person's selection of rows by primary key (entry row ids in a list of entry rows). */
    public void select(Object... pks) {
        grid.select(pks);
        log("selected " + Arrays.toString(grid.getSelectedRows().getPrimaryKeyValues()));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return grid.getSelectedRows();
    }

    /** Lets the plugins change how a bill opens from the list; false when one cancels it. */
    public boolean beforeShowBill(BillShowParameter parameter) {
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        listPlugins().forEach(p -> p.beforeShowBill(event));
        return !event.isCancel();
    }

    /**
     * A list's own operations: "new" opens a new bill, "copy" a copy of the first selected one,
     * "modify" and "view" the first selected one.
     */
    @Override
    protected void executeOther(String type, List<Object> pks) {
        if ("new".equals(type)) {
            grid.showBill(null, OperationStatus.ADDNEW);
        } else if ("copy".equals(type) && !pks.isEmpty()) {
            grid.showBill(pks.get(0), OperationStatus.ADDNEW, BillOperationStatus.COPY);
        } else if (("modify".equals(type) || "view".equals(type)) && !pks.isEmpty()) {
            grid.showBill(pks.get(0), "view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
        }
    }

    /** The rows the operation acts on: the selected ones, less those its plugins took out. */
    @Override
    protected List<Object> targets() {
        ListSelectedRowCollection rows = operationRows == null ? grid.getSelectedRows() : operationRows;
        return new ArrayList<>(Arrays.asList(rows.getPrimaryKeyValues()));
    }
}
