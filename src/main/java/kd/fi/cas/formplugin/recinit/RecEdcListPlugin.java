/*
 * Adds dialog and refresh handling around the list's stop and batch-add actions. Clicking
 * "tblstop" requires at least one selected row and then asks for confirmation; answering Yes
 * invokes the "stopedc" operation, and when it succeeds the list refreshes. When the "batchadd"
 * operation succeeds, cas_rec_edcadd opens as a modal form, and closing that form refreshes the
 * list through a close callback.
 */
package kd.fi.cas.formplugin.recinit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RecEdcListPlugin extends AbstractListPlugin {
	
	/**
	 * These callback ids link the batch-add form's close and the stop confirmation back to
	 * closedCallBack and confirmCallBack.
	 */
	private static final String KEY_BATCHADD_CALLBACK = "KEY_BATCHADD_CALLBACK";
	
	private static final String CONFIRM_STOP_CALLBACK = "CONFIRM_STOP_CALLBACK";
	
	private static Log logger = LogFactory.getLog(RecEdcListPlugin.class);
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if("tblstop".equals(key)) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection results = billList.getSelectedRows();
            // With nothing selected, a tip is shown and no confirmation dialog appears.
            if (results.size() <= 0)
            {
                this.getView().showTipNotification(
                		ResManager.loadKDString("请选择要执行的数据!",
            					"PaymentBillList_0", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // The stop operation is not invoked here; it runs only from confirmCallBack after the
            // user answers Yes.
            this.getView().showConfirm(ResManager.loadKDString("是否停用所选记录？", "PaymentBillEdit_23_3",
					"fi-cas-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener(CONFIRM_STOP_CALLBACK, this));
		}
	}
	
	/**
	 * 操作后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		switch (operateKey) {
		case "batchadd":
			if (operationResult.isSuccess()) {
				FormShowParameter para = new FormShowParameter();
				para.setFormId("cas_rec_edcadd");
				// The close callback makes closedCallBack refresh the list after the batch-add
				// form closes.
				para.setCloseCallBack(new CloseCallBack(this, KEY_BATCHADD_CALLBACK));
				para.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(para);
			}
			break;
		case "stopedc":
			if (operationResult.isSuccess()) {
				// Refreshing only after a successful stop makes the list show the updated records.
				this.getView().invokeOperation("refresh");
			}
			break;
		}
	}
	
	@Override  
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);  
        String id = messageBoxClosedEvent.getCallBackId();  
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes answer to this specific confirmation triggers stopedc; No or any other
        // callback id does nothing.
        if (id.equals(CONFIRM_STOP_CALLBACK) && MessageBoxResult.Yes.equals(result)) {
        	this.getView().invokeOperation("stopedc");
        }
    }
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The refresh runs every time the batch-add form closes, whether or not anything was saved
		// there.
		if(KEY_BATCHADD_CALLBACK.equals(actionId)) {
			this.getView().invokeOperation("refresh");
		}
	}
}
