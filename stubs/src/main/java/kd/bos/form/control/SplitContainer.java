// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

/**
 * A container split in panels that can be hidden or folded.
 */
public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        log("panel " + direction + " hidden = " + hide);
    }

    public void setCollapse(String panelKey, boolean collapse) {
        log("panel " + panelKey + " folded = " + collapse);
    }
}
