package kd.fi.cas.enums;

/**
 * 现金付款业务类型 (the businesstype of a cash payment bill)
 */
public enum PayBusinessTypeEnum {

    /**
     * Only the cashout business type has a constant here.
     */
    CASHOUT("cashout");

    private final String value;

    PayBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
