// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Why an operation failed for one bill.
 */
public class OperateErrorInfo implements IOperateInfo {

    private ErrorLevel level;

    private Object pkValue;

    private String message;

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The message, as the module's logs of a failed operation show it. */
    @Override
    public String toString() {
        return message;
    }
}
