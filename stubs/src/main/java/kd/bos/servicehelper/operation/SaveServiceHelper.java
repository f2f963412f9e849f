// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;

/**
 * Writes objects to the store; new objects and rows get ids.
 */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object dataEntity : dataEntities) {
            DataStore.save((DynamicObject) dataEntity);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    /** The save operation (whatever the form calls its key, run by its plugin if it has one) on the objects. */
    public static OperationResult saveOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        String key = FormList.operationPlugin(entityName, operateKey) == null ? "save" : operateKey;
        return OperationServiceHelper.executeOperate(key, entityName, dataEntities, option);
    }
}
