// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

/**
 * Texts of data entities and results, as JSON: an object in the run's data form (see
 * {@link DataStore#toJson}), anything else as its bean properties.
 */
public class DataEntitySerializer {

    public static String serializerToString(Object value) {
        return value instanceof DynamicObject ? DataStore.toJson((DynamicObject) value).toJSONString() : JSON.toJSONString(value);
    }

    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        return serializerToString(value);
    }

    /** The object of that type a text holds. */
    public static Object deSerializerFromString(String text, IDataEntityType type) {
        return DataStore.toObject((DynamicObjectType) type, JSON.parseObject(text));
    }
}
