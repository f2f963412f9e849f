/*
 * Lists the claim business types by their stored code: pay, rec or recticket. Each has a Chinese
 * label and a resource key, which getName passes to ResManager in the fi-cas-common bundle.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 认领业务类型 (the businesstype of a claim bill)
 */
public enum BusinessTypeEnum {

    PAY("pay", "付款", "BusinessTypeEnum_0"),
    REC("rec", "收款", "BusinessTypeEnum_1"),
    RECTICKET("recticket", "收票", "BusinessTypeEnum_2");

    private final String value;

    private final String text;

    private final String textKey;

    BusinessTypeEnum(String value, String text, String textKey) {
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
