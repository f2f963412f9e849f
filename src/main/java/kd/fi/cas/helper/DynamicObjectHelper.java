package kd.fi.cas.helper;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象赋值 (setting fields of data objects by name, whatever the case of the name: field
 * names are lower case, so "bankCheckFlag" sets bankcheckflag).
 */
public class DynamicObjectHelper {

    public static void setValue(DynamicObject obj, String property, Object value) {
        // The English locale keeps the lower-casing the same under any default locale. Under some
        // locales an "I" would not lower to "i".
        obj.set(property.toLowerCase(Locale.ENGLISH), value);
    }

    /** Sets the field only while it is empty. */
    public static void setValueIfAbsent(DynamicObject obj, String property, Object value) {
        String name = property.toLowerCase(Locale.ENGLISH);
        // Empty follows CasHelper.isEmpty. A zero Long and blank text get overwritten, while an
        // Integer 0 is kept.
        if (CasHelper.isEmpty(obj.get(name))) {
            obj.set(name, value);
        }
    }

    /** Cuts a text field to the length of a text field ({@link CasHelper#TEXT_MAX_LENGTH}). */
    public static void subStringPropMaxLenth(DynamicObject obj, String property) {
        String name = property.toLowerCase(Locale.ENGLISH);
        String text = obj.getString(name);
        // Null and short texts are left untouched.
        if (text != null && text.length() > CasHelper.TEXT_MAX_LENGTH) {
            obj.set(name, text.substring(0, CasHelper.TEXT_MAX_LENGTH));
        }
    }
}
