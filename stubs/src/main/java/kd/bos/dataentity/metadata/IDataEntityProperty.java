// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
