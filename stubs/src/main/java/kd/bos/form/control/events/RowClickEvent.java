// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A click on a row of a grid; the grid is the source.
 */
public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public RowClickEvent(Object source) {
        super(source);
    }
}
