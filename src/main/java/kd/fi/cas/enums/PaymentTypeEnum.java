package kd.fi.cas.enums;

/**
 * 付款入口 (the entrance of a payment bill: the constant's name is the stored value)
 */
public enum PaymentTypeEnum {

    /**
     * The stored entrance is name(), so renaming a constant no longer matches bills already
     * stored.
     */
    AP,
    ER,
    OTR,
    SYN,
    CASH,
    SPAN
}
