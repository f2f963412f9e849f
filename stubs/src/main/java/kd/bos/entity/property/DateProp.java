// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * A date field.
 */
public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name);
    }
}
