package kd.fi.cas.enums;

/**
 * 我的认领状态 (the claimme and appealme filter values)
 */
public enum ClaimMeStatusEnum {

    /**
     * Only the value 1 has a constant; other filter values have none.
     */
    YESCLAIM("1");

    private final String value;

    ClaimMeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
