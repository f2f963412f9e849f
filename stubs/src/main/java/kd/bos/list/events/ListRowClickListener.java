// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list.events;

/**
 * Hears clicks on a list's rows.
 */
public interface ListRowClickListener {

    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
