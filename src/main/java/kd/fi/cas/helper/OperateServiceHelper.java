package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作服务
 *
 * Runs an operation of an entity on stored bills (given by id) or on bill objects, through the
 * host's operation service.
 */
public class OperateServiceHelper {

    /** Runs the operation; a failure is thrown with its messages. */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] data,
        OperateOption option) {
        // The host reports a failure in the result rather than throwing. This overload turns a
        // failure into an exception that carries every error and check message, so callers need
        // not check isSuccess.
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityName, data, option);
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    /** Runs the operation, answering its warnings as ignored when asked; a failure is left in the result. */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] data,
        OperateOption option, boolean ignoreWarn) {
        // The flag is written into the caller's option, so an option that is reused keeps it for
        // later operations.
        option.setVariableValue("ignorewarn", String.valueOf(ignoreWarn));
        return executeOperate(operateKey, entityName, data, option);
    }

    /** Runs the operation; a failure is left in the result. */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, Object[] data,
        OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, data, option);
    }

    /** Runs the operation; a failure is left in the result. */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] data,
        OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, data, option);
    }

    /**
     * The messages of a result's errors and failed checks, one a line, or its own message; empty
     * when there is no result.
     */
    public static String decodeErrorMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        if (result == null) {
            return "";
        }
        // Error and failed-check messages are collected first. The result's own message is used
        // only when there are none, so it never hides the detailed messages.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (messages.isEmpty() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return String.join("\n", messages);
    }
}
