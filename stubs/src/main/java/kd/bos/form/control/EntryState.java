// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

/**
 * The state the client holds for a grid: the rows a person selected.
 */
public class EntryState {

    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
