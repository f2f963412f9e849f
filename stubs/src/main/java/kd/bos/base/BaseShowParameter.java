// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/**
 * Opens a base data object: a new one, or the stored one with this primary key.
 */
public class BaseShowParameter extends BillShowParameter {
}
