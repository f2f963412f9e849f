// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The files attached on a form, each described by a map (name, url, ...).
 */
public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    public void upload(List<Map<String, Object>> attachInfos) {
        attachments.addAll(attachInfos);
        log("attached " + names(attachInfos));
    }

    public void remove(Map<String, Object> attachInfo) {
        attachments.remove(attachInfo);
        log("removed " + attachInfo.get("name"));
    }

    private static List<Object> names(List<Map<String, Object>> attachInfos) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> info : attachInfos) {
            names.add(info.get("name"));
        }
        return names;
    }
}
