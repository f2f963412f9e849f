package kd.fi.cas.business.paywarning;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
        for (DynamicObject recBill : BusinessDataServiceHelper.load("cas_recbill", "id,billno,org,actrecamt",
                new QFilter[] {new QFilter("id", "in", recBillIds)})) {
            if (isWarned(recBill)) {
                warned.add(recBill);
            }
        }
        return warned;
    }

    /** Shows a warning on the plugin's view when the receipt bill being submitted is warned. */
    public static void submitValidate(DynamicObject recBill, AbstractFormPlugin plugin) {
        if (isWarned(recBill)) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
                "收款单%s的实收金额超过预警金额。", "RecWarningHelper_0", "fi-cas-business"), recBill.getString("billno")));
        }
    }

    private static boolean isWarned(DynamicObject recBill) {
        DynamicObject org = recBill.getDynamicObject("org");
        if (org == null) {
            return false;
        }
        String warnAmount = SystemParameterHelper.getParameterString(org.getLong("id"), WARN_PARAM);
        if (warnAmount == null || warnAmount.trim().isEmpty()) {
            return false;
        }
        return recBill.getBigDecimal("actrecamt").compareTo(new BigDecimal(warnAmount.trim())) > 0;
    }
}
