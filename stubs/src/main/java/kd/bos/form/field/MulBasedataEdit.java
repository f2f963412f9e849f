// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;

/**
 * A field referring to several rows: its picker lets a person choose several, and all the rows
 * chosen become the field's value.
 */
public class MulBasedataEdit extends BasedataEdit {

    @Override
    protected void prepare(ListShowParameter parameter) {
        parameter.setMultiSelect(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        if (data instanceof ListSelectedRowCollection) {
            List<Object> pks = new ArrayList<>();
            for (ListSelectedRow row : (ListSelectedRowCollection) data) {
                pks.add(row.getPrimaryKeyValue());
            }
            getView().getModel().setValue(getKey(), pks, getRow());
        }
    }
}
