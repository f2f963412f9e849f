package kd.fi.cas.enums;

/**
 * 银行账户分类 (the acctclassify code of a bank account)
 */
public enum AcctClassifyEnum {

    /**
     * Only this classification code has a constant; other stored codes have none.
     */
    I("I");

    private final String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
