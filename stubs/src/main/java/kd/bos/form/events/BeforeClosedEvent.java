// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A form is about to close; plugins may say that unsaved changes need not be checked.
 */
public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
