package kd.fi.cas.enums;

/**
 * 收付规则业务类型 (the biztype of a receiving and payment rule)
 */
public enum BizTypeEnum {

    /**
     * Only the rec business type has a constant here.
     */
    REC("rec");

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
