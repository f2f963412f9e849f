package kd.fi.cas.enums;

/**
 * 智能匹配业务类型 (the entity whose bills a bank detail is matched with)
 */
public enum MatchBizTypeEnum {

    /**
     * These are the same six entity names as AutoMatchBillTypeEnum, with receipts listed first.
     */
    REC("cas_recbill"),
    PAY("cas_paybill"),
    AGENTPAY("cas_agentpaybill"),
    TRANSUP("fca_transupbill"),
    TRANSDOWN("fca_transdownbill"),
    TRANSHANDLE("ifm_transhandlebill");

    private final String value;

    MatchBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
