/*
 * Lists the payer types a claim can name, where each value is the entity number the payer refers
 * to, or the code other. Each type has a Chinese label and a resource key, which getName loads
 * from the fi-cas-common bundle.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 认领付款人类型 (the payer type of a claim: the entity it refers to)
 */
public enum ClaimPaymentTypeEnum {

    CUSTOMER("bd_customer", "客户", "ClaimPaymentTypeEnum_0"),
    SUPPLIER("bd_supplier", "供应商", "ClaimPaymentTypeEnum_1"),
    USER("bos_user", "人员", "ClaimPaymentTypeEnum_2"),
    ORG("bos_org", "组织", "ClaimPaymentTypeEnum_3"),
    OTHER("other", "其他", "ClaimPaymentTypeEnum_4");

    private final String value;

    private final String text;

    private final String textKey;

    ClaimPaymentTypeEnum(String value, String text, String textKey) {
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
