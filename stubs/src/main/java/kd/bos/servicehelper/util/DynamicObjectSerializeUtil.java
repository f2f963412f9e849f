// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

/**
 * Data entities as JSON text in the run's data form (see {@link DataStore#toJson}): one object or
 * an array of them.
 */
public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        Object parsed = JSON.parse(text);
        JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            rows.add(parsed);
        }
        Object[] objects = new Object[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = DataStore.toObject(type, rows.getJSONObject(i));
        }
        return objects;
    }
}
