/*
 * Maps the settlement type categories to the numeric string codes stored in settlementtype; the
 * codes run 1 to 8 and then jump to 14.
 */
package kd.fi.cas.enums;

/**
 * 结算方式类别 (the settlementtype code of a settlement type)
 */
public enum SettleMentTypeEnum {

    CHECK("1"),
    PROMISSORY("2"),
    DRAFT("3"),
    MONEY("4"),
    BUSINESS("5"),
    BANK("6"),
    CREDIT("7"),
    COLLECT("8"),
    VIRTUAL("14");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
