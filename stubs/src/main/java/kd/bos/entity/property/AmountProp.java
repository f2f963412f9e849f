// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * An amount field.
 */
public class AmountProp extends DecimalProp {

    public AmountProp(String name) {
        super(name);
    }
}
