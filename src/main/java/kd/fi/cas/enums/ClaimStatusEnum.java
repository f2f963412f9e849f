/*
 * Lists a claim notice's statuses by the code stored in claimstatus, 1 to 7, each with a Chinese
 * label and a resource key. getName on a constant loads its label, and the static getName turns a
 * stored code into that label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 认领状态 (the claimstatus of a claim notice)
 */
public enum ClaimStatusEnum {

    WAIT("1", "待认领", "ClaimStatusEnum_0"),
    PART("2", "部分认领", "ClaimStatusEnum_1"),
    CLAIMED("3", "已认领", "ClaimStatusEnum_2"),
    SURE("4", "已确认", "ClaimStatusEnum_3"),
    APPEAL("5", "申诉中", "ClaimStatusEnum_4"),
    REJECT("6", "申诉驳回", "ClaimStatusEnum_5"),
    CHANGE("7", "变更中", "ClaimStatusEnum_6");

    private final String value;

    private final String text;

    private final String textKey;

    ClaimStatusEnum(String value, String text, String textKey) {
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
        // Returns null for null and for any code outside 1 to 7, because the stored code is the
        // receiver of equals.
        for (ClaimStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}
