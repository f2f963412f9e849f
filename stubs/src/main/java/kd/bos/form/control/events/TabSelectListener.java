// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
