// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * A date and time field.
 */
public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name) {
        super(name);
    }
}
