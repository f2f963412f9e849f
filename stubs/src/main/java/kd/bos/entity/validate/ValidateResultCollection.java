// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * What an operation's checks found wrong, check by check.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** The number of messages of every check. */
    public int errorSize() {
        int size = 0;
        for (ValidateResult result : validateErrors) {
            size += result.getAllErrorInfo().size();
        }
        return size;
    }

    /** The bills (by primary key) some check found wrong. */
    public Set<Object> getErrorDataIndexs() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ValidateResult result : validateErrors) {
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                pks.add(info.getPkValue());
            }
        }
        return pks;
    }
}
