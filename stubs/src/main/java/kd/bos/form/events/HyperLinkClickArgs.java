// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

/**
 * A link click in a list; a plugin may cancel what the list does with it.
 */
public class HyperLinkClickArgs {

    private final HyperLinkClickEvent hyperLinkClickEvent;

    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
