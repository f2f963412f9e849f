// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * A panel holding other controls: those the form list names for it and those a plugin adds.
 */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls built from their metadata ("key"), as FlexPanelAp.createControl gives it. */
    public void addControls(List<Map<String, Object>> controls) {
        List<String> added = new ArrayList<>();
        for (Map<String, Object> metadata : controls) {
            items.add(getView().getControl((String) metadata.get("key")));
            added.add((String) metadata.get("key"));
        }
        log("added " + added);
    }

    public void deleteControls(String... keys) {
        List<String> deleted = Arrays.asList(keys);
        items.removeIf(item -> deleted.contains(item.getKey()));
        log("deleted " + deleted);
    }
}
