// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.orm.query;

/**
 * The comparison operators of {@link QFilter}.
 */
public final class QCP {

    public static final String equals = "=";

    public static final String not_equals = "!=";

    public static final String in = "in";

    public static final String not_in = "not in";

    public static final String is_null = "is null";

    private QCP() {
    }
}
