// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a field path. Conditions joined with and/or are read left to right. The store
 * tests it on a row through {@link #test(Function)}, which gives every value the path reaches.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> nests = new ArrayList<>();

    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ENGLISH);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a row passes: {@code values} gives the values a field path reaches in that row. */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = matchesSelf(values.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(values) : result || nests.get(i).test(values);
        }
        return result;
    }

    private boolean matchesSelf(List<Object> found) {
        List<Object> candidates = found.isEmpty() ? Collections.singletonList(null) : found;
        for (Object candidate : candidates) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (cp) {
        case "=":
            return value == null ? isNull(actual) : same(actual, value);
        case "!=":
        case "<>":
            return value == null ? !isNull(actual) : !same(actual, value);
        case ">":
            return !isNull(actual) && compare(actual, value) > 0;
        case ">=":
            return !isNull(actual) && compare(actual, value) >= 0;
        case "<":
            return !isNull(actual) && compare(actual, value) < 0;
        case "<=":
            return !isNull(actual) && compare(actual, value) <= 0;
        case "in":
            return in(actual);
        case "not in":
            return !in(actual);
        case "like":
            return !isNull(actual) && like(actual);
        case "not like":
            return isNull(actual) || !like(actual);
        case "is null":
            return isNull(actual);
        case "is not null":
            return !isNull(actual);
        default:
            throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object item : items(value)) {
            if (same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(String.valueOf(actual)).matches();
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean isNull(Object value) {
        Object plain = plain(value);
        return plain == null || "".equals(plain);
    }

    private static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        // A boolean column is never empty: no value reads as false.
        if (x instanceof Boolean || y instanceof Boolean) {
            return bool(x) == bool(y);
        }
        if (x == null || y == null) {
            return x == y;
        }
        BigDecimal m = number(x);
        BigDecimal n = number(y);
        if (m != null && n != null) {
            return m.compareTo(n) == 0;
        }
        return x.toString().equals(y.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        BigDecimal m = number(x);
        BigDecimal n = number(y);
        if (m != null && n != null) {
            return m.compareTo(n);
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        if (x instanceof Comparable && x.getClass().isInstance(y)) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    private static boolean bool(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            text.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        for (int i = 0; i < nests.size(); i++) {
            text.append(nestIsAnd.get(i) ? " and " : " or ").append(nests.get(i));
        }
        return text.toString();
    }
}
