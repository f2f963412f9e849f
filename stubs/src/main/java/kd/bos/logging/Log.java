// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.logging;

/**
 * Writes to standard error. A message may hold "{}" placeholders, filled in order with the
 * arguments; a Throwable is written with its stack trace.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void info(String format, Object... args) {
        write("INFO", fill(format, args));
    }

    public void error(String message) {
        write("ERROR", message);
    }

    public void error(String format, Object... args) {
        write("ERROR", fill(format, args));
    }

    public void error(String message, Throwable e) {
        write("ERROR", message);
        e.printStackTrace();
    }

    public void error(Throwable e) {
        error(String.valueOf(e), e);
    }

    private void write(String level, String message) {
        System.err.println(level + " " + name + ": " + message);
    }

    private static String fill(String format, Object... args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(format, from, at).append(arg);
            from = at + 2;
        }
        return out.append(format.substring(from)).toString();
    }
}
