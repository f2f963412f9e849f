package kd.fi.cas.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 实体元数据工具
 */
public class EntityMetadataUtils {

    /** The field of the entity's header, else of one of its entries; null when it has none. */
    public static DynamicProperty getProperty(MainEntityType entityType, String fieldKey) {
        // The header wins when the header and an entry both have a field of that key.
        DynamicProperty property = entityType.getProperty(fieldKey);
        if (property != null) {
            return property;
        }
        EntryProp entry = entryHolding(entityType, fieldKey);
        // Only the first entry holding the key counts, in the entity's property order.
        return entry == null ? null : entry.getDynamicCollectionItemPropertyType().getProperty(fieldKey);
    }

    public static DynamicProperty getProperty(String entityKey, String fieldKey) {
        // The entity's metadata is read from the cache by its key on each call.
        return getProperty(EntityMetadataCache.getDataEntityType(entityKey), fieldKey);
    }

    /** Whether the field belongs to one of the entity's entries rather than its header. */
    public static boolean isEntryField(MainEntityType entityType, String fieldKey) {
        // False for a key of neither, and for a key in both the header and an entry.
        return entityType.getProperty(fieldKey) == null && entryHolding(entityType, fieldKey) != null;
    }

    /** The entity's (first) entry, or null when it has none. */
    public static EntryProp getEntryProp(MainEntityType entityType) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                return (EntryProp) property;
            }
        }
        return null;
    }

    private static EntryProp entryHolding(MainEntityType entityType, String fieldKey) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(fieldKey) != null) {
                return (EntryProp) property;
            }
        }
        return null;
    }
}
