// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/**
 * Collection checks.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
