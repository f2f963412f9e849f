package kd.fi.cas.sign;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;
import kd.fi.cas.business.sign.PayChgReviewExecutor;

/**
 * 签名处理
 *
 * Runs business that may need the user's signature first. No signature service is behind this
 * module here, so no signature is asked for: sign() runs the executors at once, and a sign answer
 * runs them too. Their error messages are kept for the invoker.
 */
public class SignHandler {

    private final PayChgReviewExecutor[] executors;

    private final List<String> errors = new ArrayList<>();

    /** The view, the invoker and isInit would serve a signing, which is not asked for here. */
    public SignHandler(IFormView view, ISignInvoker invoker, boolean isInit, PayChgReviewExecutor[] executors) {
        this.executors = executors;
    }

    /** Runs the executors; true would mean a signing is pending and runs them later. */
    public boolean sign() {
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
            if (error != null && !error.isEmpty()) {
                errors.add(error);
            }
        }
    }
}
