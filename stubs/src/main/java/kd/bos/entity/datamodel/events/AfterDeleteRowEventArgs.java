// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Rows were deleted from an entry.
 */
public class AfterDeleteRowEventArgs {

    private final EntryProp entryProp;

    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
