// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of a data set: values by column name (any case) or index, converted as asked.
 */
public class Row {

    private final RowMeta rowMeta;

    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int index = rowMeta.getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no column " + name);
        }
        return values[index];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Long getLong(String name) {
        BigDecimal value = toBigDecimal(get(name));
        return value == null ? null : value.longValue();
    }

    public Integer getInteger(String name) {
        BigDecimal value = toBigDecimal(get(name));
        return value == null ? null : value.intValue();
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + ": " + text, e);
        }
    }

    static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString();
        return text.isEmpty() ? null : new BigDecimal(text);
    }
}
