// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * A click (or double click) on a list row: the row's index and the rows selected with it. A
 * double click opens the row's bill unless a plugin cancels it.
 */
public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    private final ListSelectedRowCollection listSelectedRowCollection;

    private boolean cancel;

    public ListRowClickEvent(Object source, int row, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.row = row;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public int getRow() {
        return row;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
