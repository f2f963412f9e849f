// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/**
 * An operation a form runs, as its plugins see it before and after it runs.
 */
public abstract class AbstractOperate {

    private final String operateKey;

    private final OperateOption option;

    protected AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
