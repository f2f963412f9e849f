// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.operate;

/**
 * An operation run on a form.
 */
public interface IEntityOperate {

    /** Whether the form skips reading its data again after the operation. */
    void setCancelRefresh(boolean cancelRefresh);
}
