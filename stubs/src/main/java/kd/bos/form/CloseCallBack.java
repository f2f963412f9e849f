// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

/**
 * Whom a shown form reports to when it closes: a plugin's closedCallBack, with this action id.
 */
public class CloseCallBack {

    private final Object plugin;

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    /** The callback reaches the plugin whichever control it names, so the key is not kept. */
    public void setControlKey(String controlKey) {
    }
}
