/*
 * Lists the nine rows of a cash count in order, with the value being the row index as a string
 * from 0 to 8. Each row has a Chinese label and a resource key. getName on a constant loads its
 * label from the fi-cas-common bundle, and the static getName finds the constant by code and
 * returns its label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 现金盘点项目 (the rows of a cash count, the value being the row index)
 */
public enum CashVerificationEnum {

    CASH_DAILY_BALANCE("0", "现金日记账余额", "CashVerificationEnum_0"),
    CASH_ADD_NO_PAYMENT_IN_ACCOUNT("1", "加：已记账未付款", "CashVerificationEnum_1"),
    CASH_ADD_YES_PAYMENT_NO_ACCOUNT("2", "加：未记账已收款", "CashVerificationEnum_2"),
    CASH_MINUS_NO_PAYMENT_IN_ACCOUNT("3", "减：已记账未收款", "CashVerificationEnum_3"),
    CASH_MINUS_YES_PAYMENT_NO_ACCOUNT("4", "减：未记账已付款", "CashVerificationEnum_4"),
    CASH_ADJUST_BALANCE("5", "调整后余额", "CashVerificationEnum_5"),
    CASH_REAL_CASH("6", "实点现金", "CashVerificationEnum_6"),
    CASH_INVENTORY_SURPLUS("7", "盘盈", "CashVerificationEnum_7"),
    CASH_DISH_DEFICIENT("8", "盘亏", "CashVerificationEnum_8");

    private final String value;

    private final String text;

    private final String textKey;

    CashVerificationEnum(String value, String text, String textKey) {
        this.value = value;
        this.text = text;
        this.textKey = textKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(text, textKey, "fi-cas-common");
    }

    /** The text of the constant with this value, or null when none has it. */
    public static String getName(String value) {
        // Scans values() in declaration order, and item.value is the receiver of equals, so a null
        // code matches nothing and returns null. For example, "5" returns the adjusted-balance
        // label and "9" returns null.
        for (CashVerificationEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}
