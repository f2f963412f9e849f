// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.resource;

/**
 * User texts: each comes back as its default text.
 */
public class ResManager {

    public static String loadKDString(String defaultText, String key, String project, Object... args) {
        return defaultText;
    }
}
