// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/**
 * A reference field. A click opens the picker (F7) list of the referred entity; the row picked
 * there becomes the field's value.
 */
public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    @Override
    public void click() {
        BasedataProp property =
            (BasedataProp) getView().getModel().getDataEntity().getDataEntityType().getProperty(getKey());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getBaseEntityId());
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, getKey()));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, parameter);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(evt);
        }
        if (!evt.isCancel()) {
            getView().showForm(parameter);
        }
    }

    /** The picker closed: its first chosen row becomes the field's value. */
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
            getView().getModel().setValue(getKey(), ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue());
        }
    }
}
