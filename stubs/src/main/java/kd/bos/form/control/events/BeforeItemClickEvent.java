// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control.events;

/**
 * A click on a toolbar item, and the operation the item runs (null if none), before either
 * happens; a plugin may cancel both.
 */
public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    private final String operationKey;

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
