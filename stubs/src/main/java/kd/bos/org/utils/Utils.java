// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.org.utils;

import java.util.List;

public final class Utils {

    private Utils() {
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
