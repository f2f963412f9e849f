// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.bill;

/**
 * What a bill is opened for from its list: a new bill, a stored one to change or look at, or a
 * copy of a stored one.
 */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, COPY
}
