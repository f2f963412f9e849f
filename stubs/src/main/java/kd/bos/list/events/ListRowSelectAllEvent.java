// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list.events;

import java.util.EventObject;

/**
 * A person selected every row of a list.
 */
public class ListRowSelectAllEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
