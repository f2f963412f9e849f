package kd.fi.cas.enums;

/**
 * 入账方式 (the receredway of a bank detail)
 */
public enum ReceredWayEnum {

    /**
     * Each value is its constant's name in lower case.
     */
    RULE("rule"),
    HAND("hand"),
    HANDMATCH("handmatch"),
    CONFIRM("confirm");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
