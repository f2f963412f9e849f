package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付渠道 (the paymentchannel code of a payment)
 */
public enum PaymentChannelEnum {

    /**
     * Values are lower-case codes compared with equals, so a code that differs only in case does
     * not match.
     */
    COUNTER("counter", "柜台", "PaymentChannelEnum_0"),
    ONLINEBANK("onlinebank", "网上银行", "PaymentChannelEnum_1"),
    BEI("bei", "银企互联", "PaymentChannelEnum_2");

    private final String value;

    private final String text;

    private final String textKey;

    PaymentChannelEnum(String value, String text, String textKey) {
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
        // Lookup is by code; a null or unknown code returns null.
        for (PaymentChannelEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}
