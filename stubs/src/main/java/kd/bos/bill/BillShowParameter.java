// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Opens a bill: a new one, or the stored one with this primary key. A list that opens it says
 * what for (its bill status).
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
