// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/**
 * A form is about to open with this parameter (the source); a plugin may change it, or stop the
 * opening with a message.
 */
public class PreOpenFormEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    private String cancelMessage;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
