package kd.fi.cas.enums;

/**
 * 合并状态 (the mergestatus of a claim notice)
 */
public enum MergeStatusEnum {

    /**
     * Codes 0 to 2 are strings in declaration order.
     */
    UNMARGE("0"),
    ALMARGE("1"),
    MARFED("2");

    private final String value;

    MergeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
