// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.operate;

/**
 * A bill's status codes: A saved, B submitted, C audited.
 */
public enum EnumBillStatus {
    A, B, C
}
