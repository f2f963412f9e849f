// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Fills the referred rows of data entities.
 */
public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
