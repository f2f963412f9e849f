/*
 * Drives a confirmation dialog over the auto-match results ("cas_autocalresult") that share one
 * operation number, passed in the "thisOpnumber" custom parameter and re-read by each handler,
 * since the plugin keeps no fields. On new data the number is handed to LoadCalResultDataHelper.
 * The list shows only that number's results, and the labels count matched and unmatched ones. OK
 * marks the transaction details of unmatched results as accounted and returns them to the parent.
 * On close, that number's results are deleted on a background thread.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.opservice.helper.LoadCalResultDataHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;

import org.apache.commons.lang.StringUtils;

public class OperationConfirmPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	/**
	 * Adds the OK and Cancel button clicks, the toolbar item clicks and this plugin as the list's
	 * hyperlink listener, so that hyperLinkClick receives clicks on linked list cells.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok","btncancel");
		addItemClickListeners("advcontoolbarap");
		BillList list = (BillList)this.getControl("billlistap");
		list.addHyperClickListener(this);
	}

	@Override
	public void initialize() {
		super.initialize();
		BillList list = (BillList)this.getControl("billlistap");
		// Sorts by number, then rule name, so rows of one result stay together.
		list.setOrderBy("number,rulename");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
		QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
		// Restricts the list to this operation's results; a missing parameter filters on number =
		// null.
		list.setFilter(numberFilter);

		// The "type" parameter is read when the columns are built, and the column visibility
		// follows from it.
		list.addCreateListColumnsListener(new CreateListColumnsListener() {
			@Override
			public void createListColumns(BeforeCreateListColumnsArgs args) {
				List<IListColumn> listColumns = args.getListColumns();
				FormShowParameter formShowParameter = getView().getFormShowParameter();
				String type = (String)formShowParameter.getCustomParam("type");
				for(IListColumn column : listColumns){
					String key = column.getListFieldKey();
					// With type "pay" the receipt columns (amount, rectype*) are hidden; with any
					// other type, null included, the payment columns (payamount, paytype*) are
					// hidden instead.
					if("amount".equals(key) || key.startsWith("rectype")) {
						if("pay".equals(type)) {
							column.setVisible(0);
						}
					}
					if("payamount".equals(key) || key.startsWith("paytype")) {
						if(!"pay".equals(type)) {
							column.setVisible(0);
						}
					}

				}
			}
		});
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String fieldName = e.getFieldName();
		// Only the "num" column opens a bill; other hyperlink fields are ignored.
		if("num".equals(fieldName)) {
			BillList list = (BillList)this.getControl("billlistap");
			int rowIndex = e.getRowIndex();

			Object focusRowPkId = list.getFocusRowPkId();
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cas_autocalresult");
			DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
			// The parity of the clicked row index picks the entry: row 4 gives entry 0, row 3
			// gives entry 1, read from the focused result's entry collection.
			DynamicObject bizDO = col.get(rowIndex%2);

			String billId = bizDO.getString("billid");

			// The helper derives, from the entry, the form id used to open the business bill.
			String billFlag = LoadCalResultDataHelper.getBizBillType(bizDO);
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId(billFlag);
			showParameter.setPkId(billId);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);

		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
		// Runs once when the dialog's data is created, before afterBindData counts the results.
		LoadCalResultDataHelper.loadCalResultData(thisOpnumber);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Fills the labels and the OK button state from the results stored for this number.
		changeTitle();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
		// An empty number skips the deletion, so no filter on a blank number is issued.
		if(!CasHelper.isEmpty(thisOpnumber)) {
			// 在关闭窗口前 清楚掉相关值
			asynDelThisOpData(thisOpnumber);

		}
	}

	/**
	 * Deletes every "cas_autocalresult" row with the given number on a pool thread that carries
	 * the request context, so closing the dialog does not wait for the delete.
	 */
	public void asynDelThisOpData(Object thisOpnumber) {
		ThreadPools.executeOnceIncludeRequestContext("delThisOpNumber", () -> {
			QFilter thisOpnumberFilter = new QFilter("number", "=", thisOpnumber);
			DeleteServiceHelper.delete("cas_autocalresult", new QFilter[] { thisOpnumberFilter });
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		Map<String, Object> returnData = new HashMap<>();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		switch(key) {
			case "btnok":
				String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
				QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
				// Only the status and the entry bill ids are needed to find the details to
				// confirm.
				DynamicObject[] objs =  BusinessDataServiceHelper.load("cas_autocalresult",
						"id,matchstatus,entryentity,entryentity.billid,entryentity.record", new QFilter[] { numberFilter });
				// With no stored results the dialog neither returns data nor closes.
				if(!CasHelper.isEmpty(objs) && objs.length > 0){
					ArrayList<String> detailIds = new ArrayList<>();
					for(DynamicObject obj : objs) {
						String matchStatus = obj.getString("matchstatus");
						// Only unmatched results, and only when "opflag" is "confirm", add the
						// bill id of their first entry.
						if(ResultSaveAutoMatchStatus.UNMATCH.getValue().equals(matchStatus)) {
							String opflag = (String)formShowParameter.getCustomParam("opflag");
							if("confirm".equals(opflag)) {
								DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
								DynamicObject detail = col.get(0);
								String detailId = detail.getString("billid");
								detailIds.add(detailId);
							}
						}

					}
					// When nothing was collected, an empty map is still returned and the dialog
					// closes.
					if(!CasHelper.isEmpty(detailIds) && detailIds.size() > 0) {
						DynamicObjectType billType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
						DynamicObject[] transbills = BusinessDataServiceHelper.load(detailIds.toArray(),billType);
						// The loaded detail objects are updated and saved, then put into the map
						// under "successPkIds" as objects, not as ids.
						receredOp("recered", transbills, billType);
						returnData.put("successPkIds", transbills);
					}
					this.getView().returnDataToParent(returnData);
					this.getView().close();
				}
				break;

			case "btncancel":
				// Cancel hands back an empty map, so the parent gets no "successPkIds".
				this.getView().returnDataToParent(returnData);
				this.getView().close();
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		// Sets the batch size option to "0" for every operation run from this form.
		op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
		String operateKey = op.getOperateKey();
		switch(operateKey) {
			case "confirmmatch":
				BillList list = (BillList)this.getControl("billlistap");
				ListSelectedRowCollection rows = list.getSelectedRows();
				// Passes the selected primary keys as one comma-joined string, for example keys
				// 101 and 102 become "101,102".
				op.getOption().setVariableValue("selectedRowsData", StringUtils.join(rows.getPrimaryKeyValues(), ","));
				break;
			default:
				break;
		}
		// Does the same as the previous switch, for cancelmatch.
		switch(operateKey) {
			case "cancelmatch":
				BillList list = (BillList)this.getControl("billlistap");
				ListSelectedRowCollection rows = list.getSelectedRows();
				op.getOption().setVariableValue("selectedRowsData", StringUtils.join(rows.getPrimaryKeyValues(), ","));
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		BillList list = (BillList)this.getControl("billlistap");
		String key = evt.getOperateKey();
		// Only a successful operation clears the selection and reloads the list, and the counts in
		// the labels are then recalculated.
		if("confirmmatch".equals(key) && evt.getOperationResult().isSuccess()) {
			// 清除所选
			list.clearSelection();
			// 刷新
			list.refresh();
			changeTitle();
			this.getView().showSuccessNotification(ResManager.loadKDString("匹配成功!", "OperationConfirmPlugin_0",
					"fi-cas-formplugin", new Object[0]));
		}
		if("cancelmatch".equals(key) && evt.getOperationResult().isSuccess()) {
			// 清除所选
			list.clearSelection();
			// 刷新
			list.refresh();
			changeTitle();
			this.getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功!", "OperationConfirmPlugin_1",
					"fi-cas-formplugin", new Object[0]));
		}
	}

	/**
	 * "recered" moves only Pending details to ACCOUNTED with way CONFIRM and clears the rule name.
	 * "cancelrecered" moves only ACCOUNTED details back to Pending and clears the way. Any other
	 * name changes nothing. In every case all the given details are saved.
	 */
	private void receredOp(String opName, DynamicObject[] transdetails, DynamicObjectType type) {
		if ("recered".equals(opName)) {
			for (DynamicObject transdetail : transdetails) {
				if (ReceredtypeEnum.Pending.getValue().equals(transdetail.getString("receredtype"))) {
					transdetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
					transdetail.set("receredway", ReceredWayEnum.CONFIRM.getValue());
					transdetail.set("rulename", null);
				}
			}
		} else if ("cancelrecered".equals(opName)) {
			for (DynamicObject transdetail : transdetails) {
				if (ReceredtypeEnum.ACCOUNTED.getValue().equals(transdetail.getString("receredtype"))) {
					transdetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
					transdetail.set("receredway", null);
				}
			}
		}
		Throwable error = null;
		// Saves in a new transaction, separate from any caller transaction. A failed save marks
		// the rollback and rethrows. An error from closing after a failure is added as suppressed,
		// so the save error is the one thrown.
		TXHandle tx = TX.requiresNew();
		try {
			BusinessDataServiceHelper.save(type, transdetails);
		} catch (Throwable ex) {
			error = ex;
			tx.markRollback();
			throw ex;
		} finally {
			if (tx != null) {
				if (error != null) {
					try {
						tx.close();
					} catch (Throwable closeError) {
						error.addSuppressed(closeError);
					}
				} else {
					tx.close();
				}
			}
		}
	}

	/**
	 * Writes the four summary labels and enables OK only while unmatched results remain.
	 */
	private void changeTitle() {
		Label label1 = this.getControl("labelap");
		Label label2 = this.getControl("labelap1");
		Label label3 = this.getControl("labelap3");
		Label label4 = this.getControl("labelap5");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
		QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
		DynamicObject[] objs =  BusinessDataServiceHelper.load("cas_autocalresult", "id,matchstatus", new QFilter[] { numberFilter });
		// With no results the labels and the OK button keep their previous state.
		if(!CasHelper.isEmpty(objs) && objs.length > 0) {
			int size = objs.length;
			int count_matched = 0;
			int count_nomatch = 0;
			for(DynamicObject obj : objs) {
				String matchStatus = obj.getString("matchstatus");
				// Results with any other status count toward the total only: with 5 results, 2
				// matched and 3 unmatched, the labels show 5, 2 and 3.
				if(ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(matchStatus)) {
					count_matched ++;
				} else if(ResultSaveAutoMatchStatus.UNMATCH.getValue().equals(matchStatus))
					count_nomatch ++ ;
			}
			// Both values come from the caller as strings and are shown as given.
			String selectedSize = (String)formShowParameter.getCustomParam("selectedSize");
			String alreadyEntered = (String)formShowParameter.getCustomParam("alreadyEntered");
			String text1 = String.format(ResManager.loadKDString("所选的%1$s条记录中，%2$s条已入账成功", "OperationConfirmPlugin_2", "fi-cas-formplugin", new Object[0]) + "，", selectedSize,alreadyEntered);
			String text2 = String.format(ResManager.loadKDString("另外%s条可进行自动匹配", "OperationConfirmPlugin_3", "fi-cas-formplugin", new Object[0]) + "，", size);
			String text3 = String.format(ResManager.loadKDString("请进行确认匹配，已匹配%s条", "OperationConfirmPlugin_4", "fi-cas-formplugin", new Object[0]) + "，", count_matched);
			String text4 = String.format(ResManager.loadKDString("将对剩余%s条记录确认已入账。", "OperationConfirmPlugin_5", "fi-cas-formplugin", new Object[0]), count_nomatch);
			label1.setText(text1);
			label2.setText(text2);
			label3.setText(text3);
			label4.setText(text4);
			// The unmatched count is compared as text with "0", so OK is disabled only when no
			// unmatched result is left.
			Boolean flag = !"0".equals(count_nomatch+"");
			this.getView().setEnable(flag, "btnok");
		}
	}

}
