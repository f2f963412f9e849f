// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;
import kd.bos.stub.TransDetailPosting;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * The host's standard operations on stored rows, as a form runs them: save writes the objects
 * (not one whose required field, as the form list's "required" names them, is empty),
 * delete removes the rows, submit moves a saved bill (billstatus A) to submitted, audit a
 * submitted one to audited, unaudit an audited one back to saved, pay an audited one to paid and
 * cancelpay a paid one back to audited. A bill in another status
 * fails with an error for its id. Any other operation key succeeds and changes nothing.
 */
public class OperationServiceHelper {

    /** Operations of another module on an entity's rows, by "entity.key": the error text, or null. */
    private static final Map<String, BiFunction<DynamicObject, OperateOption, String>> OPERATIONS = new HashMap<>();

    static {
        TransDetailPosting.register();
    }

    /** Puts an operation of another module behind an entity's operation key. */
    public static void register(String entityName, String operateKey, BiFunction<DynamicObject, OperateOption, String> operation) {
        OPERATIONS.put(entityName + "." + operateKey, operation);
    }

    /** The operation on the rows given by id, or on the objects given (saved as they are). */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pksOrObjects, OperateOption option) {
        // A bill's form id (such as a change bill's) stands for the entity its form edits.
        entityName = FormList.entityId(entityName);
        OperationResult result = new OperationResult();
        List<Object> done = new ArrayList<>();
        for (Object item : pksOrObjects) {
            Object pk = DataStore.key(item);
            DynamicObject row = item instanceof DynamicObject && !onStoredRow(operateKey)
                ? (DynamicObject) item : DataStore.find(entityName, pk);
            BiFunction<DynamicObject, OperateOption, String> own = OPERATIONS.get(entityName + "." + operateKey);
            String error = row == null ? "No stored row has the id " + pk + "."
                : own != null ? own.apply(row, option) : operate(operateKey, entityName, row);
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

    /** Whether the operation works on the stored row: save and other keys take an object as given. */
    private static boolean onStoredRow(String operateKey) {
        return "delete".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)
            || "unaudit".equals(operateKey);
    }

    /** Runs the operation on one row; the error text, or null when it went through. */
    private static String operate(String operateKey, String entityName, DynamicObject row) {
        switch (operateKey) {
        case "save":
            for (IDataEntityProperty field : row.getDataEntityType().getProperties()) {
                if (field instanceof FieldProp && ((FieldProp) field).isMustInput()
                    && (row.get(field.getName()) == null || "".equals(row.get(field.getName())))) {
                    return "The required field " + field.getName() + " is empty.";
                }
            }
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
        case "pay":
            return move(row, BillStatusEnum.AUDIT, BillStatusEnum.PAY);
        case "cancelpay":
            return move(row, BillStatusEnum.PAY, BillStatusEnum.AUDIT);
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
