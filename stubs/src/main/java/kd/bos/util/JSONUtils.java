// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.Feature;

public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Reads JSON text as the given type. Objects inside it become LinkedHashMaps (keys in text
     * order) and arrays ArrayLists.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            Object plain = plain(JSON.parse(json, Feature.OrderedField));
            return type.isInstance(plain) ? (T) plain : JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
