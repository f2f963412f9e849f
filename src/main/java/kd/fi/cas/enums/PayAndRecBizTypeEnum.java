package kd.fi.cas.enums;

/**
 * 收付款业务类型 (the biztype code of a receiving or payment type)
 */
public enum PayAndRecBizTypeEnum {

    /**
     * Codes are three-digit strings and not consecutive; compare them with equals.
     */
    FUNDS_DOWN("107"),
    SETTLCENTER_COLLECT("109"),
    TRANSFER_SAME("202"),
    CASH_ACCESS("203"),
    FUNDS_UP("207"),
    FUNDS_ALLOCATE("208");

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
