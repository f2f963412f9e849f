package kd.fi.cas.formplugin.common;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * The base of the module's bill list plugins (payment, agent payment and payment application
 * lists).
 */
public abstract class AbstractCasBillListPlugin extends AbstractListPlugin {

    /** The rows a person selected in the list. */
    protected ListSelectedRowCollection getSelectedRows() {
        // The cast holds only when the plugin sits on a list view; on any other view it throws
        // ClassCastException.
        return ((IListView) getView()).getSelectedRows();
    }
}
