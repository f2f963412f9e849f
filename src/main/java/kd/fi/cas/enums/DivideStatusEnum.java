package kd.fi.cas.enums;

/**
 * 清分状态 (the e_dividestatus of a receipt's divide rows)
 */
public enum DivideStatusEnum {

    /**
     * NORMAL is 0, apart from the two divide states 1 and 2.
     */
    NORMAL("0"),
    WAITDIVIDE("1"),
    YETDIVIDE("2");

    private final String value;

    DivideStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
