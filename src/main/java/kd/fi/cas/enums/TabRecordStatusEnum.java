package kd.fi.cas.enums;

/**
 * 入账页签 (the recordbotn value of a workbench's record tabs)
 */
public enum TabRecordStatusEnum {

    /**
     * 0 is the not-recorded tab and 1 the recorded one.
     */
    NORECORD("0"),
    ALRECORD("1");

    private final String value;

    TabRecordStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
