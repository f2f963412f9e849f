// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String text);

    void showTipNotification(String text, int milliseconds);

    void showErrorNotification(String text);

    void showSuccessNotification(String text);

    void showMessage(String text);

    void showConfirm(String text, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();
}
