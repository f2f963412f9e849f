// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * A time of day field.
 */
public class TimeProp extends FieldProp {

    public TimeProp(String name) {
        super(name);
    }
}
