// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.FormList;

/**
 * Entity types from the form list.
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityId) {
        return FormList.entityType(entityId);
    }

    /** An operation's metadata: its key and the permission item it needs (named as the key). */
    public static Map<String, Object> getDataEntityOperate(String entityId, String operateKey) {
        Map<String, Object> operate = new HashMap<>();
        operate.put("key", operateKey);
        operate.put("permission", operateKey);
        return operate;
    }
}
