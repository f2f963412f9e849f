// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

    /**
     * The value of the text; maps and lists come back as plain Java maps and lists, and a list,
     * set or array gives its whole numbers as long, as the host's ids are.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        T value = JSON.parseObject(text, type);
        if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
            return (T) plain(value);
        }
        if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            Arrays.setAll(items, i -> id(items[i]));
        }
        if (value instanceof Collection) {
            Collection<Object> items = (Collection<Object>) value;
            List<Object> longs = new ArrayList<>();
            items.forEach(item -> longs.add(id(item)));
            items.clear();
            items.addAll(longs);
        }
        return value;
    }

    /** A whole number as the long the host's ids are; another value as it is. */
    private static Object id(Object item) {
        return item instanceof Integer ? Long.valueOf((Integer) item) : item;
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(id(item))));
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<?> type) {
        return (List<T>) JSON.parseArray(text, type);
    }
}
