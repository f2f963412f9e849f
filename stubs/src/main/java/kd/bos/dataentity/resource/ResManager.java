// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/**
 * User texts: each comes back as its default text.
 */
public class ResManager {

    /** The default text; arguments given go into its String.format placeholders. */
    public static String loadKDString(String defaultText, String key, String project, Object... args) {
        // Ignores key and project; looks up no translation.
        return args == null || args.length == 0 ? defaultText : String.format(defaultText, args);
    }

    /** The default text with the arguments put in (String.format placeholders). */
    public static String loadResFormat(String defaultText, String key, String project, Object... args) {
        return String.format(defaultText, args);
    }

    public static LocaleString getLocaleString(String defaultText, String key, String project) {
        return new LocaleString(defaultText);
    }
}
