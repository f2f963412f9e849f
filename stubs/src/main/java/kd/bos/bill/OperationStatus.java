// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.bill;

/**
 * How a form is opened: a new object, the stored one to change, or the stored one to look at.
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
