/*
 * Names the transfer application entry fields that can be filled in one batch action. Each value
 * is the field key, and each label is loaded through ResManager by getName for display.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量填充字段 (the entry fields a transfer application fills in batch)
 */
public enum TransferBatchEnum {

    /**
     * Each value carries the e_ prefix of the entry's field keys, and the suffix of the label key
     * follows declaration order from 0 to 8.
     */
    PAYORG("e_payorg", "付款组织", "TransferBatchEnum_0"),
    SETTLEMENTTYPE("e_settlementtype", "结算方式", "TransferBatchEnum_1"),
    PAYERACCBANK("e_payeraccbank", "付款账号", "TransferBatchEnum_2"),
    PAYMENTCHANNEL("e_paymentchannel", "支付渠道", "TransferBatchEnum_3"),
    EXPECTDATE("e_expectdate", "期望付款日", "TransferBatchEnum_4"),
    PAYEEACCBANK("e_payeeaccbank", "收款账号", "TransferBatchEnum_5"),
    REMARK("e_remark", "备注", "TransferBatchEnum_6"),
    USAGE("e_usage", "用途", "TransferBatchEnum_7"),
    PAYEE("e_payee", "收款人", "TransferBatchEnum_8");

    private final String value;

    private final String text;

    private final String textKey;

    TransferBatchEnum(String value, String text, String textKey) {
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
}
