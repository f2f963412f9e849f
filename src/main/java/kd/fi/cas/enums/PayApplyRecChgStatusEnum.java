package kd.fi.cas.enums;

/**
 * 收款信息变更状态 (the e_chgstatus of a payment application row)
 */
public enum PayApplyRecChgStatusEnum {

    /**
     * 0 means no change is in progress, and 1 means one is under way.
     */
    NOCHG("0"),
    CHGING("1");

    private final String value;

    PayApplyRecChgStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
