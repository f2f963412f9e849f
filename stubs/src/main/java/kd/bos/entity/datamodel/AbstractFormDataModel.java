// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

/**
 * The base of a form's data: adds the batch row creation a grid filled in one go uses.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    /** Adds one entry row per row of the setter, with its values, and returns their indexes. */
    public abstract int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter);
}
