// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * A multi-line text field.
 */
public class TextAreaProp extends TextProp {

    public TextAreaProp() {
        super(null);
    }

    public TextAreaProp(String name) {
        super(name);
    }
}
