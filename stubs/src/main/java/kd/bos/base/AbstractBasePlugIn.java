// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * The base of a base data form's plugins.
 */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
