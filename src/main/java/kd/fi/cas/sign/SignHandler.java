package kd.fi.cas.sign;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.operate.SignOperateCallback;
import kd.fi.cas.business.sign.PayChgReviewExecutor;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 签名处理
 *
 * Runs business that may need the user's signature first. When the cash parameter
 * {@value #KEY_SIGN} (org 0: every org) is on, the first run asks the client for a signature and
 * the executors run on the sign answer (the invoker's signCallback); otherwise they run at once.
 * Their error messages are kept for the invoker.
 */
public class SignHandler {

    /** Cash parameter: confirming payment info changes needs the user's signature. */
    private static final String KEY_SIGN = "paychgsign";

    /**
     * The same text as the parameter key; it names this signing in the client callback.
     */
    private static final String CALLBACK_ID = "paychgsign";

    private final IFormView view;

    private final ISignInvoker invoker;

    private final boolean isInit;

    private final PayChgReviewExecutor[] executors;

    /**
     * Collects over every run of execute, so a second run on the same handler adds to the first's
     * messages.
     */
    private final List<String> errors = new ArrayList<>();

    public SignHandler(IFormView view, ISignInvoker invoker, boolean isInit, PayChgReviewExecutor[] executors) {
        this.view = view;
        this.invoker = invoker;
        this.isInit = isInit;
        this.executors = executors;
    }

    /** Runs the executors; true when a signing is pending and runs them on its answer. */
    public boolean sign() {
        // Only the first run may ask for a signature; the run on the answer (isInit false) goes
        // straight to the executors.
        if (isInit && SystemParameterHelper.getParameterBoolean(0L, KEY_SIGN)) {
            new SignOperateCallback(view, invoker::signCallback, OperateOption.create(),
                ClientCallback.SignClientType.Secondry, CALLBACK_ID).sign(new OperationResult());
            // Nothing has run yet; the executors run only when the sign answer comes.
            return true;
        }
        execute();
        return false;
    }

    /** Runs the executors once the user has signed. */
    public void signCallback(SignCallbackEvent evt) {
        execute();
    }

    /** The executors' error messages, one a line; empty when all went through. */
    public String getErrorMessage() {
        return String.join("\n", errors);
    }

    private void execute() {
        for (PayChgReviewExecutor executor : executors) {
            String error = executor.execute();
            // Null or empty text means the executor went through; a failing executor never stops
            // the ones after it.
            if (error != null && !error.isEmpty()) {
                errors.add(error);
            }
        }
    }
}
