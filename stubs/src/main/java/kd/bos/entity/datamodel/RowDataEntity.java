// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An entry row with its index in the entry.
 */
public class RowDataEntity {

    private final int rowIndex;

    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
