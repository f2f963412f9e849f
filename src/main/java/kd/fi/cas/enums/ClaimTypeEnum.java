package kd.fi.cas.enums;

/**
 * 认领类型 (the claimtype of a claim bill)
 */
public enum ClaimTypeEnum {

    /**
     * Codes 1 to 4 are strings in declaration order.
     */
    CLAIM("1"),
    APPEAL("2"),
    CHANGE("3"),
    ADJUST("4");

    private final String value;

    ClaimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
