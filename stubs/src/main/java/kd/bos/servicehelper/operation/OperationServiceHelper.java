// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.stub.DataStore;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * The host's standard operations on stored rows, as a form runs them: save writes the objects,
 * delete removes the rows, submit moves a saved bill (billstatus A) to submitted, audit a
 * submitted one to audited, and unaudit an audited one back to saved. A bill in another status
 * fails with an error for its id. A flag operation sets or clears a flag field (see
 * {@link #isFlagOperation}). Any other operation key succeeds and changes nothing.
 */
public class OperationServiceHelper {

    private static final String SET = "set:";

    private static final String CLEAR = "clear:";

    /** The operation on the rows given by id, or on the objects given (saved as they are). */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pksOrObjects, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> done = new ArrayList<>();
        for (Object item : pksOrObjects) {
            Object pk = DataStore.key(item);
            DynamicObject row = item instanceof DynamicObject && "save".equals(operateKey)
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
            return isFlagOperation(operateKey) ? flag(row, flagField(operateKey), operateKey.startsWith(SET)) : null;
        }
    }

    /**
     * Whether the operation sets ("set:field") or clears ("clear:field") a flag of the bill, as
     * finishing or undoing an init does; the form list maps such operations.
     */
    public static boolean isFlagOperation(String operateKey) {
        return operateKey.startsWith(SET) || operateKey.startsWith(CLEAR);
    }

    /** The flag a flag operation moves. */
    public static String flagField(String operateKey) {
        return operateKey.substring(operateKey.indexOf(':') + 1);
    }

    /** Sets or clears the flag; a bill whose flag is so already fails, as a status move does. */
    private static String flag(DynamicObject row, String field, boolean value) {
        if (row.getBoolean(field) == value) {
            return "The bill's " + field + " is " + (value ? "set" : "clear") + " already.";
        }
        row.set(field, value);
        DataStore.save(row);
        return null;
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
