package kd.fi.cas.enums;

/**
 * 银行账户状态 (the acctstatus code of a bank account)
 */
public enum BankAcctStatusEnum {

    /**
     * Only the freeze and closed codes have constants here.
     */
    FREEZE("freeze"),
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
