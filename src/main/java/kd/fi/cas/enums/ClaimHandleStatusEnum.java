package kd.fi.cas.enums;

/**
 * 认领处理状态 (the handlestatus of a claim bill)
 */
public enum ClaimHandleStatusEnum {

    /**
     * Only this handlestatus code has a constant; other codes have none.
     */
    NOTCLAIM("0");

    private final String value;

    ClaimHandleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
