// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

/**
 * Whom a confirm box reports the answer to: a plugin's confirmCallBack, with this callback id.
 */
public class ConfirmCallBackListener {

    private final String callBackId;

    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
