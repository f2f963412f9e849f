/*
 * Form plugin whose operation-completion handler only delegates to the base class and adds nothing
 * of its own.
 */
package kd.fi.cas.formplugin.rec;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RecBillTest extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }
}
