// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

/**
 * A bar of items (buttons) on a form; an item may upload files.
 */
public class Toolbar extends Control {

    private final List<UploadListener> uploadListeners = listeners();

    /** Every plugin of the form hears the form's item clicks (FormView.clickItem), so none is added. */
    public void addItemClickListener(ItemClickListener listener) {
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A person uploads files through an item of the bar. */
    public void upload(String callbackKey, Object[] urls, List<Map<String, Object>> attachInfos) {
        log("upload " + callbackKey + " " + Arrays.toString(urls));
        UploadListener.fire(uploadListeners, this, callbackKey, urls, attachInfos);
    }
}
