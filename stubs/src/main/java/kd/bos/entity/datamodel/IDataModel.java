// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    int createNewEntryRow(String entryName);

    void deleteEntryRow(String entryName, int rowIndex);
}
