// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.bill;

import java.util.function.Consumer;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

/**
 * The data of an open bill or base data object.
 */
public class BillModel extends FormDataModel implements IBillModel {

    /** Whether an import fills the bill (FormView.importBill), not a person or a plugin. */
    private boolean fromImport;

    public BillModel(FormView view, DynamicObjectType type, Consumer<PropertyChangedArgs> changed) {
        super(view, type, changed);
    }

    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }
}
