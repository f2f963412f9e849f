// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;

public interface UploadListener {

    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    /** The events of one upload, in the order the host sends them. */
    static void fire(List<UploadListener> listeners, Object source, String callbackKey, Object[] urls,
        List<Map<String, Object>> attachInfos) {
        BeforeUploadEvent before = new BeforeUploadEvent(source, attachInfos);
        listeners.forEach(l -> l.beforeUpload(before));
        UploadEvent evt = new UploadEvent(source, callbackKey, urls);
        listeners.forEach(l -> l.upload(evt));
        listeners.forEach(l -> l.afterUpload(evt));
    }
}
