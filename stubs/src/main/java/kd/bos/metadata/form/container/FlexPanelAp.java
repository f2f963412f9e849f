// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.metadata.form.container;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of a flex panel a plugin adds to a form at run time.
 */
public class FlexPanelAp {

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    /** The control's metadata as a container's addControls takes it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("key", key);
        control.put("type", "flexpanel");
        return control;
    }
}
