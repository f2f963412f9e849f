// Stand-in for the host platform: reads the module's form list (forms.json on the class path).
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;

/**
 * The form list: "entities" gives each entity's declared fields (a text names the referred entity,
 * a one-item list a multi-reference, an object an entry with its own fields, a text
 * "combo:value=caption;value=caption" a combo with its items, a text "itemclass:typefield" a
 * reference to the entity that the row's type field names, "!" before a kind a required field,
 * "text", "date", "amount", "decimal", "integer", "bigint" (a long) or "boolean" a plain field,
 * the texts, numbers and flags starting at "", 0 and false ("boolean:true" a flag starting true,
 * "multilangtext" a text in several languages, an OrmLocaleValue), a kind with "?" ("amount?")
 * one that starts and clears empty, "textarea:n" a text of at most n characters, and "rate" an
 * exchange rate starting at 1 (on the header filled from the bill's rate table); an entity
 * declared as another entity's id is a second view of that entity's rows, one declared
 * "entity.entry:field=entryfield,field" a view of that entry's rows (their ids and the fields
 * named, each read from the entry field it names or its own), one declared as a list of another
 * entity's id and fields has that entity's fields and these;
 * "forms" gives each form id its entity, kind, plugins, controls, operations (a standard
 * operation, or the class of an operation plugin) and list;
 * "conversions" each conversion ("source>target") its plugins and field mapping, "imports" each
 * entity's import plugins, "services" the class of each service this module offers others.
 */
public final class FormList {

    private static final JSONObject LIST = read();

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private static final String COMBO = "combo:";

    private static final String ITEM_CLASS = "itemclass:";

    private static final String REQUIRED = "!";

    private static final String TEXT_AREA = "textarea:";

    private static final String EMPTY = "?";

    private FormList() {
    }

    private static JSONObject read() {
        try (InputStream in = FormList.class.getResourceAsStream("/forms.json")) {
            return JSON.parseObject(in, JSONObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("forms.json", e);
        }
    }

    /**
     * The type of an entity; one the list does not name has no declared fields. An entity that no
     * form edits, or that a basedata form edits, is basedata.
     */
    public static MainEntityType entityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, id -> {
            JSONObject form = form(id);
            MainEntityType type = form == null || "basedata".equals(form.getString("kind"))
                ? new BasedataEntityType(id) : new MainEntityType(id);
            declare(type, id == null ? null : fieldsOf(id));
            return type;
        });
    }

    /**
     * The declared fields of an entity: a second view of another entity's rows has that entity's
     * fields under its own name, a view of an entry's rows the kinds of the fields it reads, and an
     * entity declared as [entity, {fields}] that entity's fields and its own.
     */
    private static JSONObject fieldsOf(String entityId) {
        JSONObject entities = LIST.getJSONObject("entities");
        if (entities.get(entityId) instanceof JSONArray) {
            JSONObject fields = new JSONObject(true);
            fields.putAll(entities.getJSONObject(entities.getJSONArray(entityId).getString(0)));
            fields.putAll(entities.getJSONArray(entityId).getJSONObject(1));
            return fields;
        }
        Map<String, String> read = entryView(entityId);
        if (read == null) {
            return entities.getJSONObject(tableOf(entityId));
        }
        String[] entry = tableOf(entityId).split("\\.");
        JSONObject entryFields = entities.getJSONObject(entry[0]).getJSONObject(entry[1]);
        JSONObject fields = new JSONObject(true);
        read.forEach((field, source) -> fields.put(field, entryFields.get(source)));
        return fields;
    }

    /**
     * For an entity declared "entity.entry:field=entryfield,field", a view of that entry's rows:
     * each field of the view to the entry field it reads; for any other entity null.
     */
    public static Map<String, String> entryView(String entityId) {
        Object declared = LIST.getJSONObject("entities").get(entityId);
        String[] parts = declared instanceof String ? ((String) declared).split(":", 2) : new String[0];
        if (parts.length < 2) {
            return null;
        }
        Map<String, String> read = new LinkedHashMap<>();
        for (String field : parts[1].split(",")) {
            String[] names = field.split("=", 2);
            read.put(names[0], names[names.length - 1]);
        }
        return read;
    }

    private static void declare(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object field = fields.get(name);
            boolean required = field instanceof String && ((String) field).startsWith(REQUIRED);
            field = required ? ((String) field).substring(REQUIRED.length()) : field;
            if (field instanceof JSONArray) {
                type.addProperty(new MulBasedataProp(name, ((JSONArray) field).getString(0)));
            } else if (field instanceof JSONObject) {
                DynamicObjectType itemType = new EntryType(name);
                declare(itemType, (JSONObject) field);
                type.addProperty(new EntryProp(name, itemType));
            } else if (((String) field).startsWith(ITEM_CLASS)) {
                type.addProperty(new ItemClassProp(name, ((String) field).substring(ITEM_CLASS.length())));
            } else if (((String) field).startsWith(COMBO)) {
                ComboProp combo = new ComboProp(name, new ArrayList<>());
                comboItems(combo, ((String) field).substring(COMBO.length()));
                type.addProperty(combo);
            } else {
                type.addProperty(plainField(name, (String) field));
            }
            if (required) {
                ((FieldProp) type.getProperty(name)).setMustInput(true);
            }
        }
    }

    /** A plain field of the given kind with the value a new object has, else a reference. */
    private static DynamicProperty plainField(String name, String kind) {
        DynamicProperty property;
        if (kind.startsWith(TEXT_AREA)) {
            TextAreaProp text = new TextAreaProp(name);
            text.setMaxLenth(Integer.parseInt(kind.substring(TEXT_AREA.length())));
            text.setDefaultValue("");
            return text;
        }
        if (kind.endsWith(EMPTY)) {
            property = plainField(name, kind.substring(0, kind.length() - EMPTY.length()));
            property.setDefaultValue(null);
            return property;
        }
        switch (kind) {
            case "text":
                property = new TextProp(name);
                property.setDefaultValue("");
                return property;
            case "date":
                return new DateProp(name);
            case "amount":
                property = new AmountProp(name);
                property.setDefaultValue(BigDecimal.ZERO);
                return property;
            case "decimal":
                property = new DecimalProp(name);
                property.setDefaultValue(BigDecimal.ZERO);
                return property;
            case "multilangtext":
                // A text in several languages, read as the host reads one.
                property = new TextProp(name);
                property.setDefaultValue(new OrmLocaleValue(""));
                return property;
            case "rate":
                // An exchange rate starts as the rate of a currency to itself.
                property = new RateProp(name);
                property.setDefaultValue(BigDecimal.ONE);
                return property;
            case "integer":
                property = new FieldProp(name);
                property.setDefaultValue(0);
                return property;
            case "bigint":
                property = new BigIntProp(name);
                property.setDefaultValue(0L);
                return property;
            case "boolean":
            case "boolean:true":
                property = new FieldProp(name);
                property.setDefaultValue(kind.endsWith(":true"));
                return property;
            default:
                return new BasedataProp(name, kind);
        }
    }

    /** An exchange rate field ("rate"): on a bill's header it fills itself (FormDataModel). */
    public static final class RateProp extends DecimalProp {

        RateProp(String name) {
            super(name);
        }
    }

    /** Combo items "A=Caption;B=Caption"; the item marked "*A=Caption" is the default value. */
    private static void comboItems(ComboProp combo, String text) {
        for (String item : text.split(";")) {
            String[] parts = item.split("=", 2);
            String value = parts[0];
            if (value.startsWith("*")) {
                value = value.substring(1);
                combo.setDefaultValue(value);
            }
            combo.getComboItems().add(new ValueMapItem(value, new LocaleString(parts.length > 1 ? parts[1] : value)));
        }
    }

    /**
     * The entity whose rows this entity's rows are: an entity the list declares with another
     * entity's id (a second view of the same table) has that entity's rows, a view of an entry's
     * rows "entity.entry"; any other its own.
     */
    public static String tableOf(String entityId) {
        Object declared = LIST.getJSONObject("entities").get(entityId);
        return declared instanceof String ? ((String) declared).split(":", 2)[0] : entityId;
    }

    /** The entity a form edits: the one its entry names, else the entity of the same id. */
    public static String entityId(String formId) {
        JSONObject form = form(formId);
        return form == null || !form.containsKey("entity") ? formId : form.getString("entity");
    }

    /** The form's entry in the list, or null for a form the list does not hold. */
    public static JSONObject form(String formId) {
        return LIST.getJSONObject("forms").getJSONObject(formId);
    }

    /** Whether the form edits a bill or a base data object (its kind "bill" or "basedata"). */
    public static boolean isBill(String formId) {
        JSONObject form = form(formId);
        String kind = form == null ? null : form.getString("kind");
        return "bill".equals(kind) || "basedata".equals(kind);
    }

    /** The conversion from one entity to another ("conversions", keyed "source>target"), or null. */
    public static JSONObject conversion(String source, String target) {
        JSONObject conversions = LIST.getJSONObject("conversions");
        return conversions == null ? null : conversions.getJSONObject(source + ">" + target);
    }

    /**
     * The target entity of the conversion from this entity that the operation runs (a conversion
     * naming the operation under "operation"), or null.
     */
    public static String operationTarget(String source, String operation) {
        JSONObject conversions = LIST.getJSONObject("conversions");
        for (String key : conversions == null ? new ArrayList<String>() : conversions.keySet()) {
            if (key.startsWith(source + ">") && operation.equals(conversions.getJSONObject(key).getString("operation"))) {
                return key.substring(source.length() + 1);
            }
        }
        return null;
    }

    /** The import of an entity's bills ("imports", keyed by entity: its plugins), or null. */
    public static JSONObject imports(String entityId) {
        JSONObject imports = LIST.getJSONObject("imports");
        return imports == null ? null : imports.getJSONObject(entityId);
    }

    /** The class of this module's service "cloud.app.service" ("services"), or null. */
    public static String service(String name) {
        JSONObject services = LIST.getJSONObject("services");
        return services == null ? null : services.getString(name);
    }

    /**
     * The class of the operation plugin that does the work of a form's operation: the form's
     * "operations" map the key to a class name instead of a standard operation; else null.
     */
    public static String operationPlugin(String formId, String operateKey) {
        JSONObject form = form(formId);
        JSONObject operations = form == null ? null : form.getJSONObject("operations");
        String type = operations == null ? null : operations.getString(operateKey);
        return type != null && type.indexOf('.') > 0 ? type : null;
    }
}
