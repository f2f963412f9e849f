/*
 * Names the entities a claim's core bill can come from, each by its entity number with a Chinese
 * label and a resource key. getName on a constant resolves the label from the fi-cas-common
 * bundle, and the static getName maps an entity number back to that label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 认领核心单据类型 (the entity of a claim's core bill)
 */
public enum ClaimCoreBillTypeEnum {

    FINARBILL("ar_finarbill", "财务应收单", "ClaimCoreBillTypeEnum_0"),
    SALORDER("sm_salorder", "销售订单", "ClaimCoreBillTypeEnum_1"),
    SALCONTRACT("conm_salcontract", "销售合同", "ClaimCoreBillTypeEnum_2"),
    PAYBILL("cas_paybill", "付款单", "ClaimCoreBillTypeEnum_3"),
    GLREIMBILL("fr_glreim_paybill", "报销付款单", "ClaimCoreBillTypeEnum_4"),
    GLREIMRECBILL("fr_glreim_recbill", "报销收款单", "ClaimCoreBillTypeEnum_5"),
    REPAYMENTBILL("er_repaymentbill", "还款单", "ClaimCoreBillTypeEnum_6");

    private final String value;

    private final String text;

    private final String textKey;

    ClaimCoreBillTypeEnum(String value, String text, String textKey) {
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
        // Matches the exact entity number in declaration order, so an unlisted entity such as
        // cas_recbill, or null, falls through to null.
        for (ClaimCoreBillTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}
