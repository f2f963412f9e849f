// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * The grid that shows an entry's rows: the rows a person selected, and the column controls the
 * form list names for it.
 */
public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    private final List<Control> items = new ArrayList<>();

    private final List<HyperLinkClickListener> hyperClickListeners = listeners();

    private final List<EntryGridBindDataListener> dataBindListeners = listeners();

    private final List<CellClickListener> cellClickListeners = listeners();

    public int[] getSelectRows() {
        return selectRows;
    }

    /** A person selects these rows; the last one clicked becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = rows;
        log("selected rows " + Arrays.toString(rows));
        if (rows.length > 0) {
            focus(rows[rows.length - 1]);
        }
    }

    /** The row a person clicked or selected last becomes the entry's current row. */
    private void focus(int row) {
        IDataModel model = getView().getModel();
        if (model != null && model.getProperty(getKey()) instanceof EntryProp) {
            model.setEntryCurrentRowIndex(getKey(), row);
        }
    }

    public List<Control> getItems() {
        return items;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        log(fieldKey + " " + property + " = " + value);
    }

    /** Colours rows; null gives them back their usual colour. */
    public void setRowBackcolor(String color, int[] rows) {
        log("rows " + Arrays.toString(rows) + " colour " + color);
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        log(operationColumnKey + "[" + row + "] hides " + itemKeys);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** A person clicks the link a field shows in a row, which becomes the entry's current row. */
    public void hyperLinkClick(String fieldName, int row) {
        focus(row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        hyperClickListeners.forEach(l -> l.hyperLinkClick(evt));
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** The grid shows its rows; the view calls it when the form's data is bound. */
    public void bindData() {
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this);
        dataBindListeners.forEach(l -> l.entryGridBindData(evt));
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A person clicks, or double-clicks, a cell of a row, which becomes the entry's current row. */
    public void cellClick(int row, boolean doubleClick) {
        focus(row);
        CellClickEvent evt = new CellClickEvent(this, row);
        for (CellClickListener listener : cellClickListeners) {
            if (doubleClick) {
                listener.cellDoubleClick(evt);
            } else {
                listener.cellClick(evt);
            }
        }
    }
}
