// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Opens a bill: a new one, or the stored one with this primary key.
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
