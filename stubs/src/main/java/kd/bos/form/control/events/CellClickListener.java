// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
