package kd.fi.cas.enums;

/**
 * 智能匹配状态 (the smartmatch flag of a bank detail and the matchstatus of a match result)
 */
public enum MatchStatusEnum {

    /**
     * The same 0 and 1 codes serve both the detail flag and the match result.
     */
    UNSMARTMATCH("0"),
    SMARTMATCH("1");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
