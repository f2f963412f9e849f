// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * The fields of an entity a filter can name: every declared field of the header and its entries,
 * and the number and name of each reference. Captions are the field names.
 */
public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        for (String[] name : names(entityType)) {
            fields.add(new FilterField(name[0], entityType.findProperty(name[1]), new LocaleString(name[0])));
        }
        return fields;
    }

    /** One column per field: "fieldName" and "fieldCaption". */
    public List<Map<String, Object>> createFilterColumns(MainEntityType entityType, boolean onlyDbField) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String[] name : names(entityType)) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", name[0]);
            column.put("fieldCaption", name[0]);
            columns.add(column);
        }
        return columns;
    }

    /** Full field names with the field each one ends at. */
    private static List<String[]> names(MainEntityType entityType) {
        List<String[]> names = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getAllFields().values()) {
            if (property instanceof EntryProp) {
                continue;
            }
            names.add(new String[] {property.getName(), property.getName()});
            if (property instanceof BasedataProp) {
                names.add(new String[] {property.getName() + ".number", property.getName()});
                names.add(new String[] {property.getName() + ".name", property.getName()});
            }
        }
        return names;
    }
}
