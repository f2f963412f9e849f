package kd.fi.cas.enums;

/**
 * 认领范围类型 (the claimtype of a claim notice's claimant rows)
 */
public enum ClaimAuthorityEnum {

    /**
     * Codes 1 to 4 are strings in declaration order.
     */
    USER("1"),
    USERGROUP("2"),
    USERORG("3"),
    ROLER("4");

    private final String value;

    ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
