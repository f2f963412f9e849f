// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base of a bill form's plugins: adds the events of a bill's data (loading a stored bill,
 * entry rows added and deleted, imports).
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }
}
