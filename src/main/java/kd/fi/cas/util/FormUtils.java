package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

/**
 * 表单分录工具
 */
public class FormUtils {

    /**
     * The indexes of the rows, in the entry holding the fields, where every one of the fields is
     * empty. No rows when the model has no entry with the first field.
     */
    public static List<Integer> getEmptyRows(IDataModel model, String[] fields) {
        List<Integer> emptyRows = new ArrayList<>();
        // Only the first field decides the entry; the others are read from that entry's rows.
        String entry = entryOf(model, fields[0]);
        if (entry == null) {
            return emptyRows;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            boolean empty = true;
            for (String field : fields) {
                // Empty as EmptyUtil counts it, so a zero amount counts as empty too.
                if (EmptyUtil.isNoEmpty(row.get(field))) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                emptyRows.add(i);
            }
        }
        return emptyRows;
    }

    /** Deletes the rows where every one of the fields is empty. */
    public static void deleteEmptyRows(IDataModel model, String[] fields) {
        List<Integer> emptyRows = getEmptyRows(model, fields);
        // Looked up again; when it is null the list is empty, so deleteEntryRow never gets a null
        // entry.
        String entry = entryOf(model, fields[0]);
        // From the last row back, so the indexes of the rows still to delete stay right.
        for (int i = emptyRows.size() - 1; i >= 0; i--) {
            model.deleteEntryRow(entry, emptyRows.get(i));
        }
    }

    /**
     * The entry of the model's entity that holds the field: the one declaring it, else one whose
     * rows have a value for it, else the only entry.
     */
    private static String entryOf(IDataModel model, String field) {
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty property : model.getDataEntity().getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                entries.add((EntryProp) property);
            }
        }
        for (EntryProp entry : entries) {
            if (entry.getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return entry.getName();
            }
        }
        // Reached only when no entry declares the field; an entry without rows can never match
        // here.
        for (EntryProp entry : entries) {
            for (DynamicObject row : model.getEntryEntity(entry.getName())) {
                if (row.containsProperty(field)) {
                    return entry.getName();
                }
            }
        }
        // With several entries and no match the answer is null, and no rows are reported.
        return entries.size() == 1 ? entries.get(0).getName() : null;
    }
}
