// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.print.api.utils;

import com.alibaba.fastjson.JSON;

/** JSON text to and from objects. */
public final class SerializeUtils {

    private SerializeUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
