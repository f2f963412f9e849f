// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/**
 * A list is about to open a bill (a new one or a row's): plugins may change how it opens, or
 * cancel it.
 */
public class BeforeShowBillFormEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final BillShowParameter parameter;

    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
