// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * A decimal number field.
 */
public class DecimalProp extends FieldProp {

    public DecimalProp(String name) {
        super(name);
    }
}
