// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.entity;

/**
 * A text in the user's language; here one text.
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
