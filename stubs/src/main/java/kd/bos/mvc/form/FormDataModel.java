// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.DataStore;

/**
 * The data of a form: one object of the form's entity. A value that really changes is reported to
 * the form, which hands it to its plugins' propertyChanged. A reference set by id is read from
 * the store; an id the store does not hold leaves the field empty.
 */
public class FormDataModel implements IDataModel {

    private final DynamicObjectType type;

    private final Consumer<PropertyChangedArgs> changed;

    private DynamicObject dataEntity;

    public FormDataModel(DynamicObjectType type, Consumer<PropertyChangedArgs> changed) {
        this.type = type;
        this.changed = changed;
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
    }

    public void load(Object pk) {
        dataEntity = DataStore.find(type.getName(), pk);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return owner(name, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        DynamicProperty property = owner.getDataEntityType().getProperty(name);
        if (property == null) {
            property = new DynamicProperty(name);
        }
        Object oldValue = owner.get(name);
        Object newValue = convert(property, value);
        if (Objects.equals(ids(oldValue), ids(newValue))) {
            return;
        }
        owner.set(name, newValue);
        changed.accept(new PropertyChangedArgs(property,
            new ChangeData[] {new ChangeData(rowIndex, owner, oldValue, newValue)}));
    }

    private DynamicObject owner(String name, int rowIndex) {
        if (rowIndex < 0) {
            return dataEntity;
        }
        String entry = DataStore.entryOf(type, name);
        if (entry != null) {
            return getEntryRowEntity(entry, rowIndex);
        }
        throw new IllegalArgumentException("no entry declares " + name);
    }

    private static Object convert(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            return reference(((BasedataProp) property).getBaseEntityId(), value);
        }
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                ((MulBasedataProp) property).getDynamicCollectionItemPropertyType(), null);
            Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            for (Object item : items == null ? new ArrayList<>() : items) {
                rows.addNew().set(MulBasedataProp.BASEDATA_ID,
                    reference(((MulBasedataProp) property).getBaseEntityId(), item));
            }
            return rows;
        }
        return value;
    }

    private static DynamicObject reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return DataStore.find(entity, value);
    }

    /** What a value stands for when compared: a reference by its id, rows by their ids. */
    private static Object ids(Object value) {
        if (value instanceof DynamicObject) {
            return DataStore.key(value);
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(ids(row.get(MulBasedataProp.BASEDATA_ID)));
            }
            return ids;
        }
        return value;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        return getEntryEntity(entryName).get(rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        getEntryEntity(entryName).addNew();
        return getEntryEntity(entryName).size() - 1;
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        getEntryEntity(entryName).remove(rowIndex);
    }
}
