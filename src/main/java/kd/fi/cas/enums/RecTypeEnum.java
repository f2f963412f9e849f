package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收款业务类型 (the biztype of a receipt bill: the constant's name is the stored value)
 */
public enum RecTypeEnum {

    /**
     * The constant names themselves are stored, so they keep their mixed case.
     */
    SalesRec("销售收款", "RecTypeEnum_0"),
    OtherRec("其他收款", "RecTypeEnum_1");

    private final String text;

    private final String textKey;

    RecTypeEnum(String text, String textKey) {
        this.text = text;
        this.textKey = textKey;
    }

    /** The text of the constant with this name, or null when none has it. */
    public static String getName(String type) {
        // Matches on name() with case sensitivity, so "salesrec" or null returns null.
        for (RecTypeEnum item : values()) {
            if (item.name().equals(type)) {
                return ResManager.loadKDString(item.text, item.textKey, "fi-cas-common");
            }
        }
        return null;
    }
}
