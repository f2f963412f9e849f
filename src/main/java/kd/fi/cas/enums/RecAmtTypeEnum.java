package kd.fi.cas.enums;

/**
 * 收款金额计算依据 (the values of the cs117 parameter)
 */
public enum RecAmtTypeEnum {

    /**
     * ACTAMT is 2 and RECEIVABLEAMT is 1, so declaration order does not follow the codes.
     */
    ACTAMT("2"),
    RECEIVABLEAMT("1");

    private final String value;

    RecAmtTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
