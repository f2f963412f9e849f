package kd.fi.cas.enums;

/**
 * 匹配结果状态 (the matchstatus of a saved match result)
 */
public enum ResultSaveAutoMatchStatus {

    /**
     * 0 is unmatched and 1 is matched, both stored as strings.
     */
    UNMATCH("0"),
    AlMATCH("1");

    private final String value;

    ResultSaveAutoMatchStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
