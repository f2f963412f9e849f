// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * An operation (the source) is about to run on these list rows; a plugin may cancel it, with a
 * message the form then shows.
 */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    /** Plugins set it directly or through setCancel. */
    public boolean cancel;

    private String cancelMessage;

    private transient ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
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

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
