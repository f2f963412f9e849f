package kd.fi.cas.enums;

/**
 * 变更源单类型 (the sbilltype of a payment information change bill)
 */
public enum SBillTypeEnum {

    SPAN("span"),
    /**
     * The value transfersame has no underscore, unlike the constant's name.
     */
    TRANSFER_SAME("transfersame");

    private final String value;

    SBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
