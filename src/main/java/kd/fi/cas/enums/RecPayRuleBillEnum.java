/*
 * Lists the bills a receiving and payment rule row can act on, by the code stored in e_handlebill.
 * These are the receipt bill, the payment bill, an upstream bill and a downstream bill, each with
 * a label that getName loads through ResManager.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收付规则处理单据 (the e_handlebill of a receiving and payment rule row)
 */
public enum RecPayRuleBillEnum {

    RECVBILL("recbill", "收款单", "RecPayRuleBillEnum_0"),
    UPBILL("upbill", "上游单据", "RecPayRuleBillEnum_1"),
    PAYBILL("paybill", "付款单", "RecPayRuleBillEnum_2"),
    DOWNBILL("downbill", "下游单据", "RecPayRuleBillEnum_3");

    private final String value;

    private final String text;

    private final String textKey;

    RecPayRuleBillEnum(String value, String text, String textKey) {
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
