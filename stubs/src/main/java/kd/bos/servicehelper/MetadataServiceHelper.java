// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.FormList;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityId) {
        return FormList.entityType(entityId);
    }
}
