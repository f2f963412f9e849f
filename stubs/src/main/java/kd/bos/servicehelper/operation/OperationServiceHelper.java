// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;
import kd.bos.stub.Host;
import kd.bos.stub.TransDetailPosting;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * The host's standard operations on stored rows, as a form runs them: save writes the objects
 * (not one whose required field, marked "!" in the form list, is empty),
 * delete removes the rows, submit moves a saved bill (billstatus A) to submitted, unsubmit a
 * submitted one back to saved, audit a submitted one to audited, unaudit an audited one back to saved, pay an audited one to paid and
 * cancelpay a paid one back to audited. A bill in another status fails with an error for its id.
 * A flag operation sets or clears a flag field (see {@link #isFlagOperation}). pushandsave pushes
 * a row by the form list's conversion that names the operation, saves the bill made, links it to
 * its source (botp_link) and writes back the conversion's "writeback" fields (source field:
 * target field) to the source; deleting a bill so made clears them again. An operation the form
 * list gives a plugin runs that plugin, and one another module put behind an entity's key
 * ({@link #register}) runs that. Any other operation key succeeds and changes nothing. An
 * operation the host's "signoperations" parameter names first asks for a signature.
 */
public class OperationServiceHelper {

    private static final String SET = "set:";

    private static final String CLEAR = "clear:";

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
        String plugin = FormList.operationPlugin(entityName, operateKey);
        if (plugin != null) {
            return runPlugin(plugin, operateKey, entityName, pksOrObjects, option);
        }
        // A bill's form id (such as a change bill's) stands for the entity its form edits.
        entityName = FormList.entityId(entityName);
        OperationResult result = new OperationResult();
        if (needsSign(operateKey, option)) {
            result.setSuccess(false);
            result.setNeedSign(true);
            result.setSuccessPkIds(new ArrayList<>(Arrays.asList(pksOrObjects)));
            return result;
        }
        BiFunction<DynamicObject, OperateOption, String> own = OPERATIONS.get(entityName + "." + operateKey);
        List<Object> done = new ArrayList<>();
        for (Object item : pksOrObjects) {
            Object pk = DataStore.key(item);
            DynamicObject row = item instanceof DynamicObject && !onStoredRow(operateKey)
                ? (DynamicObject) item : DataStore.find(entityName, pk);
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
        return "delete".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey)
            || "audit".equals(operateKey) || "unaudit".equals(operateKey);
    }

    /**
     * Whether the operation waits for the person's signature: the host's parameter "signoperations"
     * (a bos_appparam row of app "bos", a comma-separated list of operation keys) names it, and the
     * option carries no signature ("signResult") yet.
     */
    private static boolean needsSign(String operateKey, OperateOption option) {
        if (option != null && option.tryGetVariableValue("signResult", new RefObject<>())) {
            return false;
        }
        for (DynamicObject param : DataStore.select("bos_appparam", new QFilter[] {new QFilter("app", "=", "bos"),
            new QFilter("key", "=", "signoperations")})) {
            if (Arrays.asList(param.getString("value").split(",")).contains(operateKey)) {
                return true;
            }
        }
        return false;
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
            undoWriteBack(entityName, row);
            return null;
        case "pushandsave":
            return pushAndSave(entityName, row);
        case "submit":
            return move(row, BillStatusEnum.SAVE, BillStatusEnum.SUBMIT);
        case "unsubmit":
            return move(row, BillStatusEnum.SUBMIT, BillStatusEnum.SAVE);
        case "audit":
            return move(row, BillStatusEnum.SUBMIT, BillStatusEnum.AUDIT);
        case "unaudit":
            return move(row, BillStatusEnum.AUDIT, BillStatusEnum.SAVE);
        case "pay":
            return move(row, BillStatusEnum.AUDIT, BillStatusEnum.PAY);
        case "cancelpay":
            return move(row, BillStatusEnum.PAY, BillStatusEnum.AUDIT);
        default:
            // An operation key with no case here succeeds in this stub without changing anything,
            // unlike the host, which rejects an operation the form does not define.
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

    private static String pushAndSave(String entityName, DynamicObject row) {
        String target = FormList.operationTarget(entityName, "pushandsave");
        if (target == null) {
            // Another product's pushandsave with nothing behind it here changes nothing.
            return null;
        }
        JSONObject writeBack = writeBack(entityName, target);
        for (DynamicObject bill : Host.convert(entityName, target, row.getPkValue())) {
            DataStore.save(bill);
            DynamicObject link = new DynamicObject(FormList.entityType("botp_link"));
            link.set("sourceentity", entityName);
            link.set("sourceid", row.getPkValue());
            link.set("targetentity", target);
            link.set("targetid", bill.getPkValue());
            DataStore.save(link);
            for (String field : writeBack.keySet()) {
                row.set(field, bill.get(writeBack.getString(field)));
            }
        }
        DataStore.save(row);
        return null;
    }

    /** The fields a conversion writes back to its source (source field: target field). */
    private static JSONObject writeBack(String source, String target) {
        JSONObject conversion = FormList.conversion(source, target);
        JSONObject fields = conversion == null ? null : conversion.getJSONObject("writeback");
        return fields == null ? new JSONObject() : fields;
    }

    /** Clears what the bill's making wrote back to its sources, and those links to it. */
    private static void undoWriteBack(String entityName, DynamicObject row) {
        for (DynamicObject link : DataStore.select("botp_link", new QFilter[] {
            new QFilter("targetentity", "=", entityName), new QFilter("targetid", "=", DataStore.key(row.getPkValue()))})) {
            JSONObject writeBack = writeBack(link.getString("sourceentity"), entityName);
            if (writeBack.isEmpty()) {
                continue;
            }
            DynamicObject source = DataStore.find(link.getString("sourceentity"), link.get("sourceid"));
            if (source != null) {
                writeBack.keySet().forEach(field -> source.set(field, null));
                DataStore.save(source);
            }
            DataStore.delete("botp_link", Collections.singletonList(link.getPkValue()));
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
