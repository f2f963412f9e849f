// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String callbackKey;

    private final Object[] urls;

    public UploadEvent(Object source, String callbackKey, Object[] urls) {
        super(source);
        this.callbackKey = callbackKey;
        this.urls = urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }
}
