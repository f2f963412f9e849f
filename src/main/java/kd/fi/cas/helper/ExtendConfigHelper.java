package kd.fi.cas.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 扩展配置 (switches of the cash-management app that hold for every org: app parameters of "cas"
 * for org 0).
 */
public class ExtendConfigHelper {

    /**
     * Whether setting up the init (base currency) is enough for an org to work, without finishing
     * the init (key "isinitonlyset").
     */
    public static boolean isInitOnlySet() {
        return isOn("isinitonlyset");
    }

    /** Whether balances come from the balance model (key "usebalancemodel"). */
    public static boolean useBalanceModel() {
        return isOn("usebalancemodel");
    }

    private static boolean isOn(String key) {
        // Org 0 holds the values that apply to every org.
        Object value = SystemParamServiceHelper.getAppParameter("cas", null, 0L, key);
        // "1" or "true" in any case means on. A missing parameter means off.
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }
}
