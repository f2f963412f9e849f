package kd.fi.cas.enums;

/**
 * 结算方式类别 (the settlementtype code of a settlement type)
 */
public enum SettleMentTypeEnum {

    CHECK("1"),
    PROMISSORY("2"),
    DRAFT("3"),
    BUSINESS("5"),
    BANK("6");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
