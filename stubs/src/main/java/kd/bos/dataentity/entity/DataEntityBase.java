// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.entity;

/**
 * The base of data entities: each has a primary key.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
