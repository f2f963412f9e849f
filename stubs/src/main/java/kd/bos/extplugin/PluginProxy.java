// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.extplugin;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Calls the extensions registered for an extension point. None are registered here, so nothing
 * is replaced and the caller's own behaviour stands.
 */
public final class PluginProxy<T> {

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>();
    }

    /** Calls each registered extension and gives back their results: none here. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return Collections.emptyList();
    }
}
