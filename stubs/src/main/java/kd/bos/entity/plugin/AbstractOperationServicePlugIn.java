// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * A plugin of an operation that runs on the server: the form list names it for the operation's
 * key ("operations": {key: class}). The host gives it the operation's option, which its caller
 * reads back afterwards, and the result, whose success keys it may set.
 */
public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    private OperationResult operationResult;

    /** Binds the plugin to the operation it runs in (the host's part). */
    public void bind(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** The operation's work on its objects, inside its transaction. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
