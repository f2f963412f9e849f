// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

import java.util.EventObject;

/**
 * The result of a signing: the callback id it was asked with, the client's answer and the text
 * signed.
 */
public class SignCallbackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient IFormView view;

    private final String callbackId;

    private final transient ClientMethodResult result;

    private final String clearText;

    public SignCallbackEvent(IFormView view, String callbackId, ClientMethodResult result, String clearText) {
        super(view);
        this.view = view;
        this.callbackId = callbackId;
        this.result = result;
        this.clearText = clearText;
    }

    public IFormView getView() {
        return view;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public ClientMethodResult getResult() {
        return result;
    }

    public String getClearText() {
        return clearText;
    }
}
