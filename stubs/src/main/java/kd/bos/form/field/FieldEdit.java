// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/**
 * The control that edits a field of the form's entity (its key is the field's name).
 */
public class FieldEdit extends Control {

    /** The field this control edits, in the header or in an entry. */
    public IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntityType().findProperty(getKey());
    }

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        log("must input = " + mustInput);
    }

    /** Whether the field must be filled, as a plugin set it last. */
    public boolean isMustInput() {
        return mustInput;
    }

    /**
     * Only logged in this stub; the platform changes the caption the form shows for the field.
     */
    public void setCaption(LocaleString caption) {
        log("caption = " + caption);
    }

    /** Enables or disables the field in one row of its entry (row 0 for a header field). */
    public void setEnable(String styleKey, boolean enable, int row) {
        ((FormView) getView()).setEnable(enable, row, getKey());
    }
}
