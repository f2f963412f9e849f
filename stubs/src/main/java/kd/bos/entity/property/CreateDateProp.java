// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * The time a row was created.
 */
public class CreateDateProp extends DateTimeProp {

    public CreateDateProp(String name) {
        super(name);
    }
}
