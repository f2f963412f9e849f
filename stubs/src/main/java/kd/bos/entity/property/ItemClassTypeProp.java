// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * The field that names which entity an item class field refers to.
 */
public class ItemClassTypeProp extends FieldProp {

    public ItemClassTypeProp(String name) {
        super(name);
    }
}
