package kd.fi.cas.business.paywarning;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 收款预警: a receipt bill is warned when its actual amount exceeds the warning amount set for
 * its org (parameter cs_recwarnamt; no parameter, no warning).
 */
public class RecWarningHelper {

    private static final String WARN_PARAM = "cs_recwarnamt";

    /** The receipt bills among these that are warned. */
    public static List<DynamicObject> getResultByPkIds(List<Object> recBillIds) {
        List<DynamicObject> warned = new ArrayList<>();
        // Ids that load no bill are left out. Each loaded bill is checked against its own org's
        // parameter.
        for (DynamicObject recBill : BusinessDataServiceHelper.load("cas_recbill", "id,billno,org,actrecamt",
                new QFilter[] {new QFilter("id", "in", recBillIds)})) {
            if (isWarned(recBill)) {
                warned.add(recBill);
            }
        }
        return warned;
    }

    /**
     * Submits the receipt bill being edited; a warned one first shows the warning form, whose
     * answer reaches the plugin's closedCallBack as "beforeSubmit" (true: submit), as the list does.
     */
    public static void submitValidate(DynamicObject recBill, AbstractFormPlugin plugin) {
        // A bill that is not warned is submitted at once, with no form shown.
        if (!isWarned(recBill)) {
            plugin.getView().invokeOperation("submit");
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_recwarnmsg");
        parameter.setStatus(OperationStatus.VIEW);
        // The warning form is told that one bill was checked and one was warned.
        parameter.setCustomParam("sumAll", 1);
        parameter.setCustomParam("sumWarn", 1);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "beforeSubmit"));
        plugin.getView().showForm(parameter);
    }

    private static boolean isWarned(DynamicObject recBill) {
        DynamicObject org = recBill.getDynamicObject("org");
        // A bill without an org is never warned.
        if (org == null) {
            return false;
        }
        String warnAmount = SystemParameterHelper.getParameterString(org.getLong("id"), WARN_PARAM);
        // A blank parameter turns the warning off for that org.
        if (warnAmount == null || warnAmount.trim().isEmpty()) {
            return false;
        }
        // The amount must be strictly greater. With the parameter set to "1000", an amount of
        // 1000.00 is not warned and 1000.01 is. The trimmed parameter must parse as a number.
        return recBill.getBigDecimal("actrecamt").compareTo(new BigDecimal(warnAmount.trim())) > 0;
    }
}
