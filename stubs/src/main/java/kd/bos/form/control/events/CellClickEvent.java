// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A click on a cell of a grid; the grid is the source.
 */
public class CellClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    public CellClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
