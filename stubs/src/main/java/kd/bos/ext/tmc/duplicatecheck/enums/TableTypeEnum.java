// Stand-in for another product: holds only the members this module calls.
package kd.bos.ext.tmc.duplicatecheck.enums;

/** Which table of a bill: its header or its entry rows. */
public enum TableTypeEnum {
    HEAD,
    ENTRY
}
