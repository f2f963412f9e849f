// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.plugin;

/**
 * The log of one imported file: what went wrong with its rows.
 */
public class ImportLogger {

    /** A message about an imported row. */
    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
