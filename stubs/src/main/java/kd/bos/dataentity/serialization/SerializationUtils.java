// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * JSON texts of plain values.
 */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** A map or list comes back as plain maps and array lists, as callers cast them. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
            return (T) plain(JSON.parse(text));
        }
        return JSON.parseObject(text, type);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<?> type) {
        return (List<T>) JSON.parseArray(text, type);
    }
}
