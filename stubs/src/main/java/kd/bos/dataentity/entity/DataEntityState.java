// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.entity;

/**
 * What the host tracks about an entity's changes.
 */
public class DataEntityState {

    private boolean bizChanged;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }
}
