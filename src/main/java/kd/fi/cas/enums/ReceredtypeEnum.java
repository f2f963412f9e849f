package kd.fi.cas.enums;

/**
 * 入账状态 (the receredtype of a bank detail)
 */
public enum ReceredtypeEnum {

    /**
     * Codes are 0 and 3; values 1 and 2 have no constant here.
     */
    Pending("0"),
    ACCOUNTED("3");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
