/*
 * Lists the business bill entities that a bank detail or journal row can link to, each with its
 * entity number, a Chinese label and a resource key. Payment bills appear under four entity
 * numbers, one for each kind of payment bill. getName on a constant loads the label, and the
 * static getName maps an entity number to it.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务单据类型 (the entity of a business bill linked with a bank detail or journal)
 */
public enum SourceBillTypeEnum {

    PAYBILL("cas_paybill", "付款单", "SourceBillTypeEnum_0"),
    PAYBILL_SYNONYM("cas_paybill_synonym", "电子回单付款单", "SourceBillTypeEnum_1"),
    PAYBILL_SPAN("cas_paybill_spanmainpart", "跨主体付款单", "SourceBillTypeEnum_2"),
    PAYCASHBILL("cas_paybill_cash", "现金付款单", "SourceBillTypeEnum_3"),
    AGENTPAYBILL("cas_agentpaybill", "代发单", "SourceBillTypeEnum_4"),
    RECBILL("cas_recbill", "收款单", "SourceBillTypeEnum_5"),
    EXCHANGEBILL("cas_exchangebill", "外币兑换单", "SourceBillTypeEnum_6"),
    TRANSUPBILL("fca_transupbill", "资金上划单", "SourceBillTypeEnum_7"),
    TRANSDOWNBILL("fca_transdownbill", "资金下拨单", "SourceBillTypeEnum_8"),
    TRANSHANDLEBILL("ifm_transhandlebill", "内部结算单", "SourceBillTypeEnum_9"),
    DRAFTTRADEBILL("cdm_drafttradebill", "票据交易单", "SourceBillTypeEnum_10"),
    VOUCHER("gl_voucher", "凭证", "SourceBillTypeEnum_11");

    private final String value;

    private final String text;

    private final String textKey;

    SourceBillTypeEnum(String value, String text, String textKey) {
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
        // Uses an exact, case-sensitive match on the entity number. For example, cas_paybill_cash
        // yields the cash payment label, while null or an unlisted number yields null.
        for (SourceBillTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}
