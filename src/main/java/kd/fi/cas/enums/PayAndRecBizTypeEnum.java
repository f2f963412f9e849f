package kd.fi.cas.enums;

/**
 * 收付款业务类型 (the biztype code of a receiving or payment type)
 */
public enum PayAndRecBizTypeEnum {

    FUNDS_DOWN("107"),
    FUNDS_UP("207");

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
