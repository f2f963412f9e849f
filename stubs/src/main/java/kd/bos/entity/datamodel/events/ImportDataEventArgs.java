// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * A bill's data was filled from an import.
 */
public class ImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
