package kd.fi.cas.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 界面录入
 */
public class ViewInputHelper {

    /** Builds the filter of a reference field's picker when it opens. */
    public interface F7FilterBuilder {

        QFilter build(BeforeF7SelectEvent event);
    }

    /**
     * Sets a value of an entry row without firing change events and without marking the data
     * changed, for values shown for display only.
     */
    public static void setValWithoutDataChanged(IDataModel model, String field, Object value, int row) {
        // The dirty flag is saved before the change and restored after it. beginInit and endInit
        // keep the set from firing change events, so the form's saved state is unaffected.
        boolean changed = model.getDataChanged();
        model.beginInit();
        model.setValue(field, value, row);
        model.endInit();
        model.setDataChanged(changed);
    }
}
