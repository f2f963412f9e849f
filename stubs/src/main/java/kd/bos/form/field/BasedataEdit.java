// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A reference field. A click its listeners let through opens the picker (F7) list of the referred
 * entity; the row picked there becomes the field's value. In an entry it works on the entry's
 * current row.
 */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = listeners();

    private int row = -1;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** No filter is set on a control here; pickers are filtered through their list parameter. */
    public QFilter getQFilter() {
        return null;
    }

    /** The entry row the picker was opened for (-1: a header field). */
    protected int getRow() {
        return row;
    }

    @Override
    public void click() {
        if (!beforeClick()) {
            return;
        }
        IDataModel model = getView().getModel();
        IDataEntityProperty property = getProperty();
        row = property.getParent() instanceof EntryType
            ? model.getEntryCurrentRowIndex(((EntryType) property.getParent()).getName()) : -1;
        ListShowParameter parameter = ShowFormHelper.createShowListForm(baseEntityId(property, model), false);
        parameter.setCloseCallBack(new CloseCallBack(this, getKey()));
        prepare(parameter);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, parameter, row);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(evt);
        }
        if (!evt.isCancel()) {
            getView().showForm(parameter);
        }
    }

    /** Sets up the picker further before the listeners see it. */
    protected void prepare(ListShowParameter parameter) {
    }

    /** The entity the field refers to; for an item class field, the value of its type field. */
    private String baseEntityId(IDataEntityProperty property, IDataModel model) {
        if (property instanceof ItemClassProp) {
            return (String) model.getValue(((ItemClassProp) property).getTypePropName(), row);
        }
        return property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
            : ((BasedataProp) property).getBaseEntityId();
    }

    /** The picker closed: its first chosen row becomes the field's value. */
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
            getView().getModel().setValue(getKey(), ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue(), row);
        }
    }
}
