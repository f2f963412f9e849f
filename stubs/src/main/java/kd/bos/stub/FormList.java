// Stand-in for the host platform: reads the module's form list (forms.json on the class path).
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The form list: "entities" gives each entity's reference and entry fields (a text names the
 * referred entity, a one-item list a multi-reference, an object an entry with its own fields);
 * "forms" gives each form id its entity, kind, plugins, controls, operations and list.
 */
public final class FormList {

    private static final JSONObject LIST = read();

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private FormList() {
    }

    private static JSONObject read() {
        try (InputStream in = FormList.class.getResourceAsStream("/forms.json")) {
            return JSON.parseObject(in, JSONObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("forms.json", e);
        }
    }

    /** The type of an entity; one the list does not name has no declared fields. */
    public static MainEntityType entityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, id -> {
            MainEntityType type = new MainEntityType(id);
            declare(type, LIST.getJSONObject("entities").getJSONObject(id));
            return type;
        });
    }

    private static void declare(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object field = fields.get(name);
            if (field instanceof JSONArray) {
                type.addProperty(new MulBasedataProp(name, ((JSONArray) field).getString(0)));
            } else if (field instanceof JSONObject) {
                DynamicObjectType itemType = new DynamicObjectType(name);
                declare(itemType, (JSONObject) field);
                type.addProperty(new EntryProp(name, itemType));
            } else {
                type.addProperty(new BasedataProp(name, (String) field));
            }
        }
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
}
