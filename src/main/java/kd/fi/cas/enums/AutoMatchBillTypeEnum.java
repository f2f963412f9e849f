package kd.fi.cas.enums;

/**
 * 自动匹配单据类型 (the entity of a bill matched with a bank detail)
 */
public enum AutoMatchBillTypeEnum {

    /**
     * These are the same six entity names as MatchBizTypeEnum, listed in another order.
     */
    PAYBILL("cas_paybill"),
    AGENTPAYBILL("cas_agentpaybill"),
    RECBILL("cas_recbill"),
    TRANSUP("fca_transupbill"),
    TRANSDOWN("fca_transdownbill"),
    TRANSHANDLEBILL("ifm_transhandlebill");

    private final String value;

    AutoMatchBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
