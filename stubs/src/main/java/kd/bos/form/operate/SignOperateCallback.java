// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.mvc.form.FormView;

/**
 * Asks the client to sign what an operation needs signed; once the running event is over, the
 * listener hears the result under the callback id. There is no signing device here: the person
 * signs and the signing succeeds.
 */
public class SignOperateCallback {

    private final IFormView view;

    private final SignCallbackLisenter listener;

    private final String callbackId;

    public SignOperateCallback(IFormView view, SignCallbackLisenter listener, OperateOption option,
        ClientCallback.SignClientType signClientType, String callbackId) {
        this.view = view;
        this.listener = listener;
        this.callbackId = callbackId;
    }

    public OperationResult sign(OperationResult operationResult) {
        String clearText = String.valueOf(operationResult.getSuccessPkIds());
        ((FormView) view).callClient("sign " + callbackId, () -> listener.signCallback(
            new SignCallbackEvent(view, callbackId, new ClientMethodResult(true, clearText), clearText)));
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
