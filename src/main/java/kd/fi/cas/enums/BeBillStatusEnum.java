package kd.fi.cas.enums;

/**
 * 银企支付状态 (the bankpaystatus code the bank interface reports)
 */
public enum BeBillStatusEnum {

    /**
     * This is the only bank status code with a constant; its value equals its name.
     */
    TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
