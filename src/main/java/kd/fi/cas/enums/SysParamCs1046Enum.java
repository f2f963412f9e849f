package kd.fi.cas.enums;

/**
 * 差异付款选项 (the items of the cs1046 and cs1047 parameters)
 */
public enum SysParamCs1046Enum {

    /**
     * The same items serve both cs1046 and cs1047.
     */
    DIFF("diff"),
    FEE("fee"),
    FOREIGN("foreign"),
    PAYDATE("paydate");

    private final String value;

    SysParamCs1046Enum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
