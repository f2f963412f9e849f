package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 往来类型 (the payer or payee type: the entity a payer or payee refers to)
 */
public enum AsstActTypeEnum {

    SUPPLIER("bd_supplier", "供应商", "AsstActTypeEnum_0"),
    CUSTOMER("bd_customer", "客户", "AsstActTypeEnum_1"),
    EMPLOYEE("bos_user", "职员", "AsstActTypeEnum_2"),
    COMPANY("bos_org", "公司", "AsstActTypeEnum_3"),
    /**
     * OTHER's value is a plain code, while the other four values are entity names.
     */
    OTHER("other", "其他", "AsstActTypeEnum_4");

    private final String value;

    private final String text;

    private final String textKey;

    AsstActTypeEnum(String value, String text, String textKey) {
        this.value = value;
        this.text = text;
        this.textKey = textKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks the text up again under textKey in fi-cas-common on every call.
     */
    public String getName() {
        return ResManager.loadKDString(text, textKey, "fi-cas-common");
    }

    /** The text of the constant with this value, or null when none has it. */
    public static String getName(String value) {
        // A null or unknown value matches no constant, so the method returns null instead of
        // throwing.
        for (AsstActTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}
