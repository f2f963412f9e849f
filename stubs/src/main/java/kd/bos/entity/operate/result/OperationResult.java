// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * What an operation did: whether it went through, the bills it went through for (with their
 * numbers), how many bills it was run for, and the messages about the bills it failed for.
 */
public class OperationResult {

    private boolean success = true;

    private List<Object> successPkIds = new ArrayList<>();

    private int billCount;

    private String message;

    private boolean showMessage = true;

    private boolean needSign;

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    private final Map<Object, String> billNos = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** What the checks found wrong (an operation's checks add a result here). */
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Every message: the operation's own, then those of its checks. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>(allErrorInfo);
        for (ValidateResult result : validateResult.getValidateErrors()) {
            infos.addAll(result.getAllErrorInfo());
        }
        return infos;
    }

    /** The numbers of the bills it went through for, by primary key. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** Whether the operation stopped to ask for the person's signature first. */
    public boolean isNeedSign() {
        return needSign;
    }

    public void setNeedSign(boolean needSign) {
        this.needSign = needSign;
    }
}
