// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * The host's standard operations on stored rows, as a form runs them: save writes the objects,
 * delete removes the rows, submit moves a saved bill (billstatus A) to submitted, audit a
 * submitted one to audited, and unaudit an audited one back to saved. A bill in another status
 * fails with an error for its id. An operation the form list gives a plugin runs that plugin; any
 * other operation key succeeds and changes nothing.
 */
public class OperationServiceHelper {

    /** The operation on the rows given by id, or on the objects given (saved as they are). */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pksOrObjects, OperateOption option) {
        String plugin = FormList.operationPlugin(entityName, operateKey);
        if (plugin != null) {
            return runPlugin(plugin, operateKey, entityName, pksOrObjects, option);
        }
        OperationResult result = new OperationResult();
        List<Object> done = new ArrayList<>();
        for (Object item : pksOrObjects) {
            Object pk = DataStore.key(item);
            DynamicObject row = item instanceof DynamicObject && !onStoredRow(operateKey)
                ? (DynamicObject) item : DataStore.find(entityName, pk);
            String error = row == null ? "No stored row has the id " + pk + "."
                : operate(operateKey, entityName, row);
            if (error == null) {
                done.add(row.getPkValue());
            } else {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setLevel(ErrorLevel.Error);
                info.setPkValue(pk);
                info.setMessage(error);
                result.addErrorInfo(info);
            }
        }
        result.setBillCount(pksOrObjects.length);
        result.setSuccessPkIds(done);
        result.setSuccess(done.size() == pksOrObjects.length);
        return result;
    }

    /**
     * An operation whose plugin does the work: it gets the objects (stored rows for ids) and the
     * option; the operation succeeds with the objects' keys unless the plugin sets others or adds
     * errors.
     */
    private static OperationResult runPlugin(String pluginClass, String operateKey, String entityName,
        Object[] pksOrObjects, OperateOption option) {
        DynamicObject[] objects = new DynamicObject[pksOrObjects.length];
        List<Object> pks = new ArrayList<>();
        for (int i = 0; i < pksOrObjects.length; i++) {
            objects[i] = pksOrObjects[i] instanceof DynamicObject
                ? (DynamicObject) pksOrObjects[i] : DataStore.find(entityName, pksOrObjects[i]);
            pks.add(objects[i].getPkValue());
        }
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(pks);
        AbstractOperationServicePlugIn plugin =
            (AbstractOperationServicePlugIn) FormShowParameter.newInstances(new JSONArray(Collections.singletonList(pluginClass))).get(0);
        plugin.bind(option, result);
        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, objects));
        result.setBillCount(objects.length);
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /** Whether the operation works on the stored row: save and other keys take an object as given. */
    private static boolean onStoredRow(String operateKey) {
        return "delete".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)
            || "unaudit".equals(operateKey);
    }

    /** Runs the operation on one row; the error text, or null when it went through. */
    private static String operate(String operateKey, String entityName, DynamicObject row) {
        switch (operateKey) {
        case "save":
            DataStore.save(row);
            return null;
        case "delete":
            DataStore.delete(entityName, Collections.singletonList(row.getPkValue()));
            return null;
        case "submit":
            return move(row, BillStatusEnum.SAVE, BillStatusEnum.SUBMIT);
        case "audit":
            return move(row, BillStatusEnum.SUBMIT, BillStatusEnum.AUDIT);
        case "unaudit":
            return move(row, BillStatusEnum.AUDIT, BillStatusEnum.SAVE);
        default:
            return null;
        }
    }

    private static String move(DynamicObject row, BillStatusEnum from, BillStatusEnum to) {
        if (!from.getValue().equals(row.getString("billstatus"))) {
            return "The bill's status " + row.getString("billstatus") + " does not allow this operation.";
        }
        row.set("billstatus", to.getValue());
        DataStore.save(row);
        return null;
    }
}
