// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * The data of an open form: one object of the form's entity, with its entries and the row of
 * each entry a person works on.
 */
public interface IDataModel extends IEntryOperate {

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void setValue(String name, Object value, int rowIndex, int parentRowIndex);

    void setItemValueByNumber(String name, String number, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex, int parentRowIndex);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    int[] appendEntryRow(String entryName, int rowIndex, int count);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryRows(String entryName, int[] rowIndexs);

    void deleteEntryData(String entryName);

    void setEntryRowTop(String entryName, int[] rowIndexs);

    void setEntryRowBottom(String entryName, int[] rowIndexs);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    void updateCache();

    Object getContextVariable(String name);
}
