// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.cache;

/**
 * A cache of an app's values by key.
 */
public interface IAppCache {

    void put(String key, Object value);

    /** Keeps the value; values here last for the run, whatever their time to live. */
    void put(String key, Object value, int timeToLive);

    <T> T get(String key, Class<T> type);
}
