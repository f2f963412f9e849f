// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list;

/**
 * A column of a list: the field it shows, and whether it shows.
 */
public interface IListColumn {

    String getListFieldKey();

    /** 0 hides the column; any other value shows it. */
    void setVisible(int visible);
}
