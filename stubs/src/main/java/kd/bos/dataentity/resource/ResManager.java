// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/**
 * User texts: each comes back as its default text.
 */
public class ResManager {

    public static String loadKDString(String defaultText, String key, String project, Object... args) {
        return defaultText;
    }

    /** The default text with the arguments put in (String.format placeholders). */
    public static String loadResFormat(String defaultText, String key, String project, Object... args) {
        return String.format(defaultText, args);
    }

    public static LocaleString getLocaleString(String defaultText, String key, String project) {
        return new LocaleString(defaultText);
    }
}
