// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * A bill is about to be filled from an import.
 */
public class InitImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}
