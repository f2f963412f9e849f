// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Rows are about to be deleted from an entry; a plugin may cancel it.
 */
public class BeforeDeleteRowEventArgs {

    private final EntryProp entryProp;

    private final int[] rowIndexs;

    private boolean cancel;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
