// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/**
 * The grid of a list form.
 */
public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
