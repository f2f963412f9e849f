// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.Expressions;

/**
 * A condition on a field path, or an expression over fields ({@link #of}). Conditions joined with
 * and/or are read left to right. The store tests it on a row through {@link #test(Function)},
 * which gives every value the path reaches. "ftlike" (full-text like) holds when the value
 * contains the text, ignoring case.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String EXPRESSION = "expr";

    private final String property;

    private final String cp;

    private Object value;

    private final List<QFilter> nests = new ArrayList<>();

    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ENGLISH);
        this.value = value;
    }

    /**
     * A condition written as an expression over field paths, such as "receiptamount <
     * totalallamount"; each "?" takes the next parameter.
     */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, EXPRESSION, params == null ? new Object[0] : params);
    }

    /** A comparison of two fields of the same row. */
    public static QFilter sqlExpress(String property, String cp, String otherProperty) {
        return of(property + " " + cp + " " + otherProperty);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    /** A condition that {@link #toSerializedString()} wrote. */
    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        Object value = json.get("value");
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"),
            value instanceof JSONArray ? ((JSONArray) value).toArray() : value);
        JSONArray nests = json.getJSONArray("nests");
        for (int i = 0; i < nests.size(); i++) {
            JSONObject nest = nests.getJSONObject(i);
            QFilter nested = fromJson(nest.getJSONObject("filter"));
            if (nest.getBooleanValue("and")) {
                filter.and(nested);
            } else {
                filter.or(nested);
            }
        }
        return filter;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toJson());
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value instanceof Collection || value instanceof Object[] ? items(value) : value);
        JSONArray nestList = new JSONArray();
        for (int i = 0; i < nests.size(); i++) {
            JSONObject nest = new JSONObject(true);
            nest.put("and", nestIsAnd.get(i));
            nest.put("filter", nests.get(i).toJson());
            nestList.add(nest);
        }
        json.put("nests", nestList);
        return json;
    }

    /** A copy with copies of its joined conditions. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (int i = 0; i < nests.size(); i++) {
            copy.nests.add(nests.get(i).copy());
            copy.nestIsAnd.add(nestIsAnd.get(i));
        }
        return copy;
    }

    /** Drops the conditions joined to this one. */
    public void clearNests() {
        nests.clear();
        nestIsAnd.clear();
    }

    /** Joins a condition with and; a null condition adds nothing. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(true);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins a condition with or; a null condition adds nothing. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(false);
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the value compared with. */
    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a row passes: {@code values} gives the values a field path reaches in that row. */
    public boolean test(Function<String, List<Object>> values) {
        // A number in place of a field ("1 = 1") stands for itself.
        List<Object> own = property.matches("\\d+") ? Collections.singletonList(Long.valueOf(property)) : null;
        boolean result = EXPRESSION.equals(cp) ? matchesExpression(values)
            : matchesSelf(own != null ? own : values.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(values) : result || nests.get(i).test(values);
        }
        return result;
    }

    private boolean matchesExpression(Function<String, List<Object>> values) {
        Object[] params = (Object[]) value;
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (char c : property.toCharArray()) {
            text.append(c == '?' ? "__p" + next++ : String.valueOf(c));
        }
        return Expressions.test(text.toString(), name -> {
            if (name.startsWith("__p")) {
                return params[Integer.parseInt(name.substring(3))];
            }
            List<Object> found = values.apply(name);
            return found.isEmpty() ? null : plain(found.get(0));
        });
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
        case "ftlike":
            return !isNull(actual) && actual.toString().toLowerCase(Locale.ENGLISH)
                .contains(String.valueOf(value).toLowerCase(Locale.ENGLISH));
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
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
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
            // An empty reference or number column holds 0 in the database: no value equals the
            // number 0 (not the text "0").
            Object other = x == null ? y : x;
            return x == y || other instanceof Number && number(other).signum() == 0;
        }
        if (x instanceof Date || y instanceof Date) {
            Date d = date(x);
            Date e = date(y);
            return d != null && e != null && d.getTime() == e.getTime();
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
        Date d = date(x);
        Date e = date(y);
        if (d != null && e != null) {
            return d.compareTo(e);
        }
        if (x instanceof Comparable && x.getClass().isInstance(y)) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    /** A date, or a "yyyy-MM-dd[ HH:mm:ss]" text read as the store reads one; else null. */
    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value == null ? "" : value.toString();
        return text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? DataStore.date(text) : null;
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
