// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The shape of a data entity.
 */
public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();
}
