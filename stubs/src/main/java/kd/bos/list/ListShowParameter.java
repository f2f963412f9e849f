// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Opens the list of a bill (or base data) entity; as a lookup it is a picker.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    private boolean lookUp;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** Lists here are not isolated by the current org, so there is nothing to turn off. */
    public void setIsolationOrg(boolean isolationOrg) {
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
