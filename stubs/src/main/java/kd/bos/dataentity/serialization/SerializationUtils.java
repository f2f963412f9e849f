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

    /** The value of the text; maps and lists come back as plain Java maps and lists. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        T value = JSON.parseObject(text, type);
        return Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type) ? (T) plain(value) : value;
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<?> type) {
        return (List<T>) JSON.parseArray(text, type);
    }
}
