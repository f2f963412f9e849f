package kd.fi.cas.enums;

/**
 * 现金盘点结果 (the checkresult code of a cash count)
 */
public enum CashcheckresultEnum {

    /**
     * Codes 0 to 3 are strings in declaration order; they are not ordinals.
     */
    FOR_INVENTORY("0"),
    INVENTORY_PROFIT("1"),
    BALANCE_OF_ACCOUNT("2"),
    INVENTORY_LOSSES("3");

    private final String value;

    CashcheckresultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
