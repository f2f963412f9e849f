// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.entity;

/**
 * A stored multi-language text field's value.
 */
public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
