package kd.fi.cas.formplugin.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.cas.helper.CasHelper;

/**
 * Short reads and writes of the form's fields, shared by the module's edit plugin bases (bill
 * and dynamic forms). A row index names the row of the entry holding the field.
 */
public interface FormModelAccess {

    /**
     * Supplied by the host plugin; every default method reads and writes through it.
     */
    IDataModel getModel();

    default Object getValue(String key) {
        return getModel().getValue(key);
    }

    default Object getValue(String key, int rowIndex) {
        return getModel().getValue(key, rowIndex);
    }

    /** The field's value as text, null when empty. */
    default String getString(String key) {
        // Only null maps to null; empty text stays empty text.
        return toText(getValue(key));
    }

    default String getString(String key, int rowIndex) {
        return toText(getValue(key, rowIndex));
    }

    default DynamicObject getDynamicObject(String key) {
        // Throws ClassCastException when the field holds something other than a DynamicObject.
        return (DynamicObject) getValue(key);
    }

    default DynamicObject getDynamicObject(String key, int rowIndex) {
        return (DynamicObject) getValue(key, rowIndex);
    }

    /** An amount field's value; an empty amount counts as zero. */
    default BigDecimal getBigDecimal(String key) {
        return toAmount(getValue(key));
    }

    default BigDecimal getBigDecimal(String key, int rowIndex) {
        return toAmount(getValue(key, rowIndex));
    }

    /** The primary key of the row a reference field points at, null when the field is empty. */
    @SuppressWarnings("unchecked")
    default <T> T getPk(String key) {
        // T is unchecked: a mismatch with the real key type fails at the caller's assignment. A
        // non-reference value is returned as is.
        return (T) toPk(getValue(key));
    }

    @SuppressWarnings("unchecked")
    default <T> T getPk(String key, int rowIndex) {
        return (T) toPk(getValue(key, rowIndex));
    }

    default void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    default void setValue(String key, Object value, int rowIndex) {
        getModel().setValue(key, value, rowIndex);
    }

    /** Sets the field only while it is empty, so a value brought in (e.g. from a source bill) stays. */
    default void setValueIfAbsent(String key, Object value) {
        if (CasHelper.isEmpty(getValue(key))) {
            setValue(key, value);
        }
    }

    default void setValueIfAbsent(String key, Object value, int rowIndex) {
        if (CasHelper.isEmpty(getValue(key, rowIndex))) {
            setValue(key, value, rowIndex);
        }
    }

    static String toText(Object value) {
        return value == null ? null : value.toString();
    }

    static BigDecimal toAmount(Object value) {
        // Examples: "12.50" gives 12.50; null or "" gives 0. Text that is not a number throws
        // NumberFormatException.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Built from toString, so a Double 0.1 becomes exactly 0.1, not its binary expansion.
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    static Object toPk(Object value) {
        // A value that is already a key, not a DynamicObject, passes through unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
