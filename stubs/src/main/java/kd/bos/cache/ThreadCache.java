// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** Values kept for the current thread. */
public final class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }
}
