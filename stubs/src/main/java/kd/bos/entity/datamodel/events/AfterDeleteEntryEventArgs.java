// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Every row of an entry was deleted.
 */
public class AfterDeleteEntryEventArgs {

    private final EntryProp entryProp;

    public AfterDeleteEntryEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
