/*
 * Lists the bill statuses by the one-letter code stored in billstatus, A through J. Each status
 * also has a Chinese label and a resource key, and getName resolves the label through ResManager
 * in the fi-cas-common bundle.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态 (the billstatus code of the module's bills)
 */
public enum BillStatusEnum {

    SAVE("A", "暂存", "BillStatusEnum_0"),
    SUBMIT("B", "已提交", "BillStatusEnum_1"),
    AUDIT("C", "已审核", "BillStatusEnum_2"),
    PAY("D", "已付款", "BillStatusEnum_3"),
    BEING("E", "付款中", "BillStatusEnum_4"),
    REFUND("F", "已退款", "BillStatusEnum_5"),
    RENOTE("G", "已退票", "BillStatusEnum_6"),
    CHARGEBANK("H", "已冲销", "BillStatusEnum_7"),
    DEAD("I", "已作废", "BillStatusEnum_8"),
    DRAFTING("J", "开票中", "BillStatusEnum_9");

    private final String value;

    private final String text;

    private final String textKey;

    BillStatusEnum(String value, String text, String textKey) {
        this.value = value;
        this.text = text;
        this.textKey = textKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The label is not cached, so every call goes back to ResManager.
     */
    public String getName() {
        return ResManager.loadKDString(text, textKey, "fi-cas-common");
    }
}
