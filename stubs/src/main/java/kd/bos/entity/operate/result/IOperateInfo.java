// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.operate.result;

/**
 * A message of an operation about one bill.
 */
public interface IOperateInfo {

    String getMessage();
}
