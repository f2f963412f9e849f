// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

/**
 * Row operations on a form's entries.
 */
public interface IEntryOperate {

    int createNewEntryRow(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);
}
