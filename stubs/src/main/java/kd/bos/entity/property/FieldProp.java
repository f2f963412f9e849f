// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field a form shows. The form list declares no required fields, so none is required here.
 */
public class FieldProp extends DynamicProperty {

    public FieldProp(String name) {
        super(name);
    }

    public boolean isMustInput() {
        return false;
    }
}
