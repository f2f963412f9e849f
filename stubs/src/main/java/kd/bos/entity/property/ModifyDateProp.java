// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * The time a row was last changed.
 */
public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp(String name) {
        super(name);
    }
}
