// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

/**
 * The data of an open bill.
 */
public interface IBillModel extends IDataModel {
}
