// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;
import kd.bos.stub.Host;

/**
 * The grid of a list: the stored rows of its entity that its filters let through, the rows a
 * person selects and the row in focus. In a list form it is the list's own grid; in another form
 * the form list names its entity and columns under "lists" (key: {"entity", "columns"}).
 */
public class BillList extends Control {

    private QFilter filter;

    private String orderBy;

    private final ListFilterParameter filterParameter = new ListFilterParameter();

    private ListModel listModel;

    private List<IListColumn> columns;

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private int focusRow = -1;

    private boolean shown;

    private final List<HyperLinkClickListener> hyperLinkListeners = listeners();

    private final List<ListRowClickListener> rowClickListeners = listeners();

    private final List<Consumer<EventObject>> clearSelectionListeners = listeners();

    private final List<Consumer<ListRowSelectAllEvent>> selectAllListeners = listeners();

    private final List<CreateListColumnsListener> createColumnsListeners = listeners();

    /** The entry of an embedded list in its form's "lists", or null in a list form. */
    private JSONObject embedded() {
        JSONObject form = FormList.form(getView().getFormShowParameter().getFormId());
        JSONObject lists = form == null ? null : form.getJSONObject("lists");
        return getView() instanceof ListView || lists == null ? null : lists.getJSONObject(getKey());
    }

    public String getEntityId() {
        if (getView() instanceof ListView) {
            return ((ListView) getView()).getEntityId();
        }
        if (embedded() == null) {
            throw new IllegalStateException("the form list names no entity for the list " + getKey());
        }
        return embedded().getString("entity");
    }

    public MainEntityType getEntityType() {
        return FormList.entityType(getEntityId());
    }

    public ListModel getListModel() {
        if (listModel == null) {
            listModel = new ListModel(getEntityId());
        }
        return listModel;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** Reads the rows again (in a list form, with the list's filter events); the log shows them. */
    public void refresh() {
        if (getView() instanceof ListView) {
            ((ListView) getView()).refresh();
        } else {
            log("rows " + shown(show(new ArrayList<>(), null), (column, row) -> row.get(column.getListFieldKey())));
        }
    }

    /**
     * How the log shows rows: each row's id and the cells of its visible columns, a cell showing
     * what cell gives for its column and row.
     */
    public List<String> shown(List<DynamicObject> rows, BiFunction<IListColumn, DynamicObject, Object> cell) {
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (IListColumn column : getColumns()) {
                if (((ListColumn) column).isVisible()) {
                    cells.add(column.getListFieldKey() + "=" + Host.display(cell.apply(column, row)));
                }
            }
            shown.add(row.getPkValue() + (cells.isEmpty() ? "" : " " + cells));
        }
        return shown;
    }

    public void refreshData() {
        refresh();
    }

    /**
     * Reads the rows that pass these filters and the grid's own, in this order (else the grid's);
     * a selection of rows no longer shown is dropped.
     */
    public DynamicObjectCollection show(List<QFilter> filters, String order) {
        List<QFilter> all = new ArrayList<>(filters);
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(filterParameter.allFilters());
        List<String> fields = new ArrayList<>();
        for (IListColumn column : getColumns()) {
            fields.add(column.getListFieldKey());
        }
        DynamicObjectCollection rows = getListModel().load(all, order == null ? orderBy : order, fields);
        shown = true;
        selectedRows.removeIf(row -> indexOf(row.getPrimaryKeyValue()) < 0);
        return rows;
    }

    /** The grid's columns: those the form list names, less the ones its listeners drop. */
    public List<IListColumn> getColumns() {
        if (columns == null) {
            JSONObject meta = getView() instanceof ListView
                ? ((ListView) getView()).getListMeta() : embedded();
            JSONArray names = meta == null ? null : meta.getJSONArray("columns");
            columns = new ArrayList<>();
            for (Object name : names == null ? new JSONArray() : names) {
                columns.add(new ListColumn((String) name));
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            createColumnsListeners.forEach(l -> l.createListColumns(args));
            columns = args.getListColumns();
        }
        return columns;
    }

    /** The rows shown; a list in a form shows its rows once a person first works in it. */
    private DynamicObjectCollection rows() {
        if (!shown && !(getView() instanceof ListView)) {
            show(new ArrayList<>(), null);
        }
        return getListModel().getData();
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows().size(); i++) {
            if (DataStore.key(rows().get(i).getPkValue()).equals(DataStore.key(pk))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A selected row with what the list shows of it. In a list of entry rows (a selected entity),
     * a key that is an entry row's id selects that row of its bill, a bill's id its first row.
     */
    private ListSelectedRow selectedRow(Object pk) {
        String entry = getView() instanceof ListView ? ((ListView) getView()).getSelectEntity() : null;
        for (DynamicObject row : rows()) {
            if (DataStore.key(row.getPkValue()).equals(DataStore.key(pk))) {
                DynamicObjectCollection entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
                return entryRows == null || entryRows.isEmpty() ? selectedRow(row, null, null)
                    : selectedRow(row, entry, entryRows.get(0).getPkValue());
            }
            if (entry != null) {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    if (DataStore.key(entryRow.getPkValue()).equals(DataStore.key(pk))) {
                        return selectedRow(row, entry, entryRow.getPkValue());
                    }
                }
            }
        }
        throw new IllegalArgumentException("list of " + getEntityId() + " shows no row " + pk);
    }

    private static ListSelectedRow selectedRow(DynamicObject row, String entry, Object entryPk) {
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setEntryEntityKey(entry);
        selected.setEntryPrimaryKeyValue(entryPk);
        selected.setBillNo(row.getString("billno"));
        selected.setName(row.getString("name"));
        selected.setBillStatus(row.getString("billstatus"));
        Object org = row.get("org");
        selected.setMainOrgId(org == null ? null : (Long) DataStore.key(org));
        return selected;
    }

    /** A person's selection of rows by primary key (or entry row id); the last one is in focus. */
    public void select(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(selectedRow(pk));
        }
        if (pks.length > 0) {
            focusRow = indexOf(selectedRows.get(pks.length - 1).getPrimaryKeyValue());
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects every row shown; the select-all listeners hear it. */
    public void selectAllRows() {
        selectedRows = new ListSelectedRowCollection();
        for (DynamicObject row : rows()) {
            selectedRows.add(selectedRow(row, null, null));
        }
        ListRowSelectAllEvent event = new ListRowSelectAllEvent(this);
        selectAllListeners.forEach(l -> l.accept(event));
    }

    /** Clears the selection; the clear-selection listeners hear it. */
    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        EventObject event = new EventObject(this);
        clearSelectionListeners.forEach(l -> l.accept(event));
    }

    public void focusCell(int rowIndex, String fieldKey) {
        focusRow = rowIndex;
    }

    public Object getFocusRowPkId() {
        return focusRow < 0 || focusRow >= rows().size() ? null : rows().get(focusRow).getPkValue();
    }

    /** The row in focus as a selected row, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object pk = getFocusRowPkId();
        return pk == null ? null : selectedRow(rows().get(focusRow), null, null);
    }

    /** Whether this listener hears the grid's link clicks already. */
    public boolean hasHyperClickListener(HyperLinkClickListener listener) {
        return hyperLinkListeners.contains(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addClearSelectionListener(Consumer<EventObject> listener) {
        clearSelectionListeners.add(listener);
    }

    public void addListRowSelectAllListeners(Consumer<ListRowSelectAllEvent> listener) {
        selectAllListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createColumnsListeners.add(listener);
    }

    /**
     * A person ticks these rows (primary keys) one after another: they are selected, the last in
     * focus, and the row-click listeners hear it with the selection.
     */
    public void tickRows(Object... pks) {
        select(pks);
        ListRowClickEvent event = new ListRowClickEvent(this, focusRow, selectedRows);
        rowClickListeners.forEach(l -> l.listRowClick(event));
        log("selected " + Arrays.toString(selectedRows.getPrimaryKeyValues()));
    }

    /** A person's double click on a row: it opens the row's bill unless a listener cancels it. */
    public void doubleClickRow(int rowIndex) {
        select(rows().get(rowIndex).getPkValue());
        ListRowClickEvent event = new ListRowClickEvent(this, rowIndex, selectedRows);
        rowClickListeners.forEach(l -> l.listRowDoubleClick(event));
        if (!event.isCancel()) {
            showBill(getFocusRowPkId());
        }
    }

    /** A person's click on a row's link: it opens the row's bill unless a listener cancels it. */
    public void clickHyperLink(String fieldName, int rowIndex) {
        select(rows().get(rowIndex).getPkValue());
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        try {
            for (HyperLinkClickListener listener : hyperLinkListeners) {
                listener.hyperLinkClick(event);
                listener.billListHyperLinkClick(args);
            }
        } catch (KDBizException e) {
            // A business error a plugin throws reaches the person as an error; no bill opens.
            getView().showErrorNotification(e.getMessage());
            return;
        }
        if (!args.isCancel()) {
            showBill(getFocusRowPkId());
        }
    }

    /** Opens a bill of the list's entity: the stored one with this key to change, or a new one (null). */
    public void showBill(Object pk) {
        showBill(pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }

    /** Opens a bill of the list's entity with this key (null: a new one) for this status. */
    public void showBill(Object pk, OperationStatus status) {
        showBill(pk, status, BillOperationStatus.valueOf(status.name()));
    }

    /** Opens a bill of the list's entity with this key for this status and bill status (a copy). */
    public void showBill(Object pk, OperationStatus status, BillOperationStatus billStatus) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getView() instanceof ListView
            ? ((ListView) getView()).getBillFormId() : getEntityId());
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.setBillStatus(billStatus);
        if (getView() instanceof ListView && !((ListView) getView()).beforeShowBill(parameter)) {
            return;
        }
        getView().showForm(parameter);
    }
}
