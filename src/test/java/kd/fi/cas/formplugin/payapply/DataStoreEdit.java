package kd.fi.cas.formplugin.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

/** Changes one field of a stored row, as data set up between a test's steps. */
final class DataStoreEdit {

    private DataStoreEdit() {
    }

    /**
     * Saves the row back at once, so views opened afterwards read the new value.
     */
    static void set(String entity, Object pk, String field, Object value) {
        DynamicObject row = DataStore.find(entity, pk);
        row.set(field, value);
        DataStore.save(row);
    }
}
