// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * A text field.
 */
public class TextProp extends FieldProp {

    public TextProp(String name) {
        super(name);
    }

    /** The form list declares no lengths: 0, no limit. */
    public int getMaxLenth() {
        return 0;
    }
}
