package kd.fi.cas.enums;

/**
 * 付款优先级 (the priority of a payment bill)
 */
public enum PriorityEnum {

    /**
     * Only the defer priority has a constant here.
     */
    DEFER("defer");

    private final String value;

    PriorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
