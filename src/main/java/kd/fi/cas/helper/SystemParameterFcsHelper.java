package kd.fi.cas.helper;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 资金系统参数
 *
 * Reads an org's parameters of the fund application ("fcs"), such as "balancevalue", the balance
 * type that account balances are read with.
 */
public class SystemParameterFcsHelper {

    /** A text parameter; an empty text when it is not set. */
    public static String getParameterString(long orgId, String key) {
        // Reads the org-level view "08" of the fcs app. An unset value gives empty text, unlike
        // SystemParameterHelper.getParameterString, which gives null.
        Object value = SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("fcs").getId(), "08",
            orgId, key);
        return value == null ? "" : value.toString();
    }
}
