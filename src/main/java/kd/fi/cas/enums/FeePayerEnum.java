package kd.fi.cas.enums;

/**
 * 手续费承担方 (the feepayer code of a payment)
 */
public enum FeePayerEnum {

    /**
     * The code is the two-digit string 02, so "2" does not match it.
     */
    REC("02");

    private final String value;

    FeePayerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
