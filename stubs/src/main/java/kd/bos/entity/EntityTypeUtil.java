// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.FormList;

/**
 * The fields of an entity a filter can name: every declared field of the header and its entries,
 * and the number and name of each reference. Captions are the field names.
 */
public class EntityTypeUtil {

    /**
     * The header's fields, each entry's fields as "entry.field", and for a reference its number,
     * name and the plain fields its entity declares ("accountbank.bankaccountnumber").
     */
    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                for (IDataEntityProperty field : ((EntryProp) property).getItemType().getProperties()) {
                    addFilterField(fields, property.getName() + ".", field);
                }
            } else {
                addFilterField(fields, "", property);
            }
        }
        return fields;
    }

    private static void addFilterField(List<FilterField> fields, String prefix, IDataEntityProperty property) {
        if (property instanceof EntryProp) {
            return;
        }
        String name = prefix + property.getName();
        fields.add(new FilterField(name, property, new LocaleString(name)));
        if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
            fields.add(new FilterField(name + ".number", property, new LocaleString(name + ".number")));
            fields.add(new FilterField(name + ".name", property, new LocaleString(name + ".name")));
            for (IDataEntityProperty field : FormList.entityType(((BasedataProp) property).getBaseEntityId()).getProperties()) {
                if (!(field instanceof BasedataProp) && !(field instanceof DynamicCollectionProperty)) {
                    fields.add(new FilterField(name + "." + field.getName(), field, new LocaleString(name + "." + field.getName())));
                }
            }
        }
    }

    /** One column per field: "fieldName" and "fieldCaption". */
    public List<Map<String, Object>> createFilterColumns(MainEntityType entityType, boolean onlyDbField) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String name : names(entityType)) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", name);
            column.put("fieldCaption", name);
            columns.add(column);
        }
        return columns;
    }

    /** Full field names: each field, and a reference's number and name. */
    private static List<String> names(MainEntityType entityType) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getAllFields().values()) {
            if (property instanceof EntryProp) {
                continue;
            }
            names.add(property.getName());
            if (property instanceof BasedataProp) {
                names.add(property.getName() + ".number");
                names.add(property.getName() + ".name");
            }
        }
        return names;
    }
}
