// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.print.api.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;

/** JSON text to and from objects, read as SerializationUtils reads it (whole numbers in lists as long). */
public final class SerializeUtils {

    private SerializeUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return SerializationUtils.fromJsonString(json, type);
    }
}
