// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
