package kd.fi.cas.formplugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * The check, on a form, that the bill's org may do cash business (its cash management init is
 * done or set up).
 */
public class InitCheckPluginHelper {

    /**
     * Whether the org may do cash business. If not (or no org is given), the buttons given are
     * disabled and, for an org, an error names it; false is returned.
     */
    public static boolean checkInitForPlugin(IFormView view, DynamicObject org, String... lockButtons) {
        // No org: the buttons are locked but no error is shown.
        if (org == null) {
            lock(view, lockButtons);
            return false;
        }
        // Only the org's "id" decides.
        if (SystemStatusCtrolHelper.isInitEnable(org.getLong("id"))) {
            return true;
        }
        lock(view, lockButtons);
        view.showErrorNotification(SystemStatusCtrolHelper.notFinishInitSetMsg(CasHelper.getLocalValue(org, "name")));
        return false;
    }

    private static void lock(IFormView view, String[] buttons) {
        // Buttons are optional. With none given, only the result and the error remain.
        if (buttons != null && buttons.length > 0) {
            view.setEnable(Boolean.FALSE, buttons);
        }
    }
}
