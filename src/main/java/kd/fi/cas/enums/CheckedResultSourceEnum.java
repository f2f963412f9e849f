/*
 * Lists where a bank journal or bank statement row came from, by its stored source code. Each
 * source has a Chinese label and a resource key, which getName loads through ResManager.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对账记录来源 (the source code of a bank journal or bank statement row)
 */
public enum CheckedResultSourceEnum {

    ENTER_BYHAND("1", "手工录入", "CheckedResultSourceEnum_0"),
    BILL_PRODUCE("2", "单据生成", "CheckedResultSourceEnum_1"),
    STANDARD_IMPORT("3", "标准导入", "CheckedResultSourceEnum_2"),
    VOUCHER_ACCOUNT("4", "凭证登账", "CheckedResultSourceEnum_3"),
    /**
     * Codes skip 5, so from here on the code and the resource key suffix differ: this constant has
     * code 6 but key CheckedResultSourceEnum_4.
     */
    BNKK_TRANSDOWNLOAD("6", "银企下载", "CheckedResultSourceEnum_4"),
    INNER_FIN_DOWNLOAD("7", "内部金融下载", "CheckedResultSourceEnum_5"),
    INTRODUCE_BYHAND("8", "手工引入", "CheckedResultSourceEnum_6"),
    ADD_BYHAND("9", "手工新增", "CheckedResultSourceEnum_7");

    private final String value;

    private final String text;

    private final String textKey;

    CheckedResultSourceEnum(String value, String text, String textKey) {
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
