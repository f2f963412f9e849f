// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

/**
 * A picture on a form, shown from its url; a person may upload another.
 */
public class Image extends Control {

    private String url;

    private final List<UploadListener> uploadListeners = listeners();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        log("url = " + url);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A person uploads a picture. */
    public void upload(String callbackKey, Object[] urls, List<Map<String, Object>> attachInfos) {
        log("upload " + callbackKey + " " + Arrays.toString(urls));
        UploadListener.fire(uploadListeners, this, callbackKey, urls, attachInfos);
    }
}
