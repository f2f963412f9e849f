// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * The app caches, one per region, for the run's life.
 */
public final class AppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new HashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String region) {
        Map<String, Object> values = REGIONS.computeIfAbsent(region, r -> new HashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void put(String key, Object value, int timeToLive) {
                values.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }
        };
    }

    /** Empties every region (a new run); a region got before still reads and writes it. */
    public static void clear() {
        REGIONS.values().forEach(Map::clear);
    }
}
