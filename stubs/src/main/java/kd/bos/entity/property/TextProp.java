// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * A text field.
 */
public class TextProp extends FieldProp {

    public TextProp(String name) {
        super(name);
    }

    private int maxLenth;

    /** The most characters the field holds as the form list declares it; 0: no limit. */
    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
