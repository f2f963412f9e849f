package kd.fi.cas.enums;

/**
 * 匹配关系 (the relation of a matching plan row)
 */
public enum MatchPlanEnum {

    /**
     * Each value is its constant's name in lower case.
     */
    EQUALS("equals"),
    DIFF("diff"),
    LIKE("like"),
    LIKERIGHT("likeright"),
    LIKEBOTH("likeboth");

    private final String value;

    MatchPlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
