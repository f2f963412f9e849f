package kd.fi.cas.enums;

/**
 * 调拨类型 (the transfertype of a transfer application)
 */
public enum TransferTypeEnum {

    /**
     * A and B are string codes; compare them with equals against transfertype.
     */
    MAIN_TRANSFER("A"),
    SAME_TRANSFER("B");

    private final String value;

    TransferTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
