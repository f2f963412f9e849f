// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    String getPageId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    <T> T getService(Class<T> serviceType);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String text);

    void showTipNotification(String text, int milliseconds);

    void showErrorNotification(String text);

    void showOperationResult(OperationResult result);

    void showSuccessNotification(String text);

    void showSuccessNotification(String text, int milliseconds);

    void showMessage(String text);

    void showMessage(String text, String detail, MessageTypes type);

    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String text, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void refresh();

    void download(String url);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();
}
