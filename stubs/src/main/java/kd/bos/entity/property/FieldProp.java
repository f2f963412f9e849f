// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field a form shows; the form list marks a required one with "!" before its kind.
 */
public class FieldProp extends DynamicProperty {

    private boolean mustInput;

    public FieldProp(String name) {
        super(name);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
