package kd.fi.cas.enums;

/**
 * 变更类型 (the chgtype of a payment information change bill)
 */
public enum ChgTypeEnum {

    /**
     * Only this change type has a constant; its value is the name in lower case.
     */
    RECCHG("recchg");

    private final String value;

    ChgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
