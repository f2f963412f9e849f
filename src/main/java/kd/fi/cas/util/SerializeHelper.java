package kd.fi.cas.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;

/**
 * 数据包序列化 (a bill as text, to pass it through a page cache or to another form)
 */
public class SerializeHelper {

    public static String serializeDynamicObj(DynamicObject dataEntity) {
        return DataEntitySerializer.serializerToString(dataEntity);
    }

    /** The bill of that entity the text holds. */
    public static DynamicObject deserializeDynamicObj(String entityName, String text) {
        // Needs the entity the bill was serialized from; its metadata gives the property types the
        // text is read by.
        return (DynamicObject) DataEntitySerializer.deSerializerFromString(text,
                EntityMetadataCache.getDataEntityType(entityName));
    }
}
