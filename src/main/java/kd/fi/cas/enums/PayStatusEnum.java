package kd.fi.cas.enums;

/**
 * 付款状态 (the entry_paystatus of a payment application's payment rows)
 */
public enum PayStatusEnum {

    /**
     * Codes 0 to 4 are strings in declaration order.
     */
    NOTPAYING("0"),
    PAYSCHEFUND("1"),
    PAYING("2"),
    PAYMENTSUCCESS("3"),
    CLANCEL("4");

    private final String value;

    PayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
