// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * A long integer field.
 */
public class BigIntProp extends FieldProp {

    public BigIntProp(String name) {
        super(name);
    }
}
