/*
 * Serves the list of payment and receipt information change bills: it limits the rows shown, runs
 * the "deliver" (hand-over) operation, and opens linked bills. setFilter keeps only bills where
 * the current user is the applicant or the alteration user, plus an optional serialized filter
 * passed by the caller and an sbilltype rule chosen by the "appid" parameter. For "deliver",
 * beforeDoOperation checks the single selected bill, then opens the cas_paychgdeliver form as a
 * modal dialog; closedCallBack matches the returned action id, refreshes the list and reports
 * success. A click on the sourcebillno hyperlink opens the source bill, and beforeShowBill picks
 * one of three edit forms for each change bill.
 */
package kd.fi.cas.formplugin.changebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.ChgTypeEnum;
import kd.fi.cas.enums.SBillTypeEnum;
import kd.fi.cas.helper.CasHelper;

public class PayInfoChgList extends AbstractListPlugin implements HyperLinkClickListener {
	/**
	 * Action id shared by the CloseCallBack set in beforeDoOperation and the check in
	 * closedCallBack; if the two values differ, the list is not refreshed after a hand-over.
	 */
	private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This registration is what makes the grid send hyperlink clicks to
		// billListHyperLinkClick.
		BillList billlistap = this.getControl("billlistap");
		billlistap.addHyperClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String curAppId = getView().getFormShowParameter().getAppId();
		// The app id is compared only when it is present; only in app "tr" is the tblconfirm item
		// hidden.
		if (curAppId != null && curAppId.equals("tr")) {
			getView().setVisible(false, "tblconfirm");
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		Long userPK = Long.valueOf(RequestContext.get().getUserId());
        List<QFilter> filterList = new ArrayList<>();
        // The two conditions are OR-ed, so a row appears when the current user either applied for
        // it or altered it.
        QFilter filter =  new QFilter("applyuser", "=", userPK).or(new QFilter("alterationuser", "=", userPK));
        filterList.add(filter);
        String qFilterStr = (String)this.getView().getFormShowParameter().getCustomParam("qFilterStr");
        // The caller may pass an extra filter as a serialized string; it is rebuilt and added to
        // the list next to the user filter.
        if(StringUtils.isNotEmpty(qFilterStr)) {
        	QFilter qFilter = QFilter.fromSerializedString(qFilterStr);
        	filterList.add(qFilter);
        }
        
        String appId=(String)this.getView().getFormShowParameter().getCustomParam("appid");
        // Worked cases: appid "cas" or "fs" excludes SPAN bills; "fca" keeps only SPAN and
        // TRANSFER_SAME; any other value, null included, adds no sbilltype filter.
        if(!Objects.equals(appId,"cas")&&!Objects.equals(appId,"fs")){
            if(Objects.equals(appId,"fca")){
                filterList.add(new QFilter("sbilltype", "in", Arrays.asList(SBillTypeEnum.SPAN.getValue(),
                        SBillTypeEnum.TRANSFER_SAME.getValue())));
            }
        }else{
            filterList.add(new QFilter("sbilltype", "!=", SBillTypeEnum.SPAN.getValue()));
        }
        e.setCustomQFilters(filterList);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		if ("deliver".equals(key)) {
			BillList list = this.getView().getControl("billlistap");
			ListSelectedRowCollection lstCollection = list.getSelectedRows();
			// The operation is cancelled at once, so the platform's own deliver never runs; the
			// hand-over is done only through the modal form opened below.
			args.cancel = true;
			if (CasHelper.getSelectedRowSize(lstCollection) > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据转交", "PayInfoChgList_0", "fi-cas-formplugin"));
				return;
			}
			 Object id = lstCollection.get(0).getPrimaryKeyValue();
			 // Only the fields needed by the checks and by the dialog parameters are loaded.
			 DynamicObject paychgbill = BusinessDataServiceHelper.loadSingle(id, "cas_paychgbill","id,chgtype,billstatus,sourcebillid");
			 if(!"A".equals(paychgbill.get("billstatus"))){
				 this.getView().showTipNotification(ResManager.loadKDString("只能转交暂存的收款信息变更数据。", "PayInfoChgList_2", "fi-cas-formplugin"));
				 return;
			 }
			 // A bill must pass both checks, billstatus "A" and chgtype RECCHG, before it can be
			 // handed over.
			 if(!ChgTypeEnum.RECCHG.getValue().equals(paychgbill.getString("chgtype"))) {
				 this.getView().showTipNotification(ResManager.loadKDString("只能转交暂存的收款信息变更数据。", "PayInfoChgList_1", "fi-cas-formplugin"));
				 return;
			 }
			 
			 FormShowParameter showParameter = new FormShowParameter();
			 showParameter.setShowTitle(false);
			 StyleCss css = new StyleCss();
			 css.setWidth("700");
			 css.setHeight("400");
			 showParameter.getOpenStyle().setInlineStyleCss(css);
			 // The deliver form receives the change bill id and the id of its source bill.
			 showParameter.setCustomParam("id", id);
			 showParameter.setCustomParam("sourceId", paychgbill.getLong("sourcebillid"));
			 showParameter.setFormId("cas_paychgdeliver");
			 showParameter.getOpenStyle().setShowType(ShowType.Modal);
			 showParameter.setStatus(OperationStatus.ADDNEW);
			 showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHANGECHG_CALLBACK));
			 this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (KEY_CHANGECHG_CALLBACK.equals(e.getActionId())) {
			 // The list is refreshed every time the dialog closes, even when it was cancelled; the
			 // success tip (shown for 4000 ms) appears only when the returned map holds a
			 // messageId.
			 this.getView().invokeOperation("refresh");
			 @SuppressWarnings("unchecked")
			 Map<String, Object> data=(Map<String, Object>) e.getReturnData();
			 	if(null != data  && null != data.get("messageId")){
			 		 getView().showSuccessNotification(ResManager.loadKDString("转交成功", "PayInfoChgList_3", "fi-cas-formplugin"),4000);
			 	}
		}
		
	}

	/**
	 * Left empty; grid hyperlinks are handled in billListHyperLinkClick.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		BillList list = this.getView().getControl("billlistap");
		ListSelectedRowCollection lstCollection = list.getSelectedRows();
		 // The bill is taken from the first selected row of the list.
		 Object id = lstCollection.get(0).getPrimaryKeyValue();
		 DynamicObject paychgbill = BusinessDataServiceHelper.loadSingle(id, "cas_paychgbill","id,chgtype,billstatus,sourcebillid,sourcetype");
		 String key = evt.getFieldName();
		 if ("sourcebillno".equals(key)) {
			 evt.setCancel(true);
			 QFilter billno = new QFilter("id", "=", paychgbill.get("sourcebillid"));
			 String billType = paychgbill.getString("sourcetype");
			 // The source bill is looked up in the entity named by sourcetype to confirm it still
			 // exists; if nothing is found, a tip is shown instead of opening it in a new main
			 // tab.
			 DynamicObject[] ids = BusinessDataServiceHelper.load(billType, "id", new QFilter[] { billno });
			 if (ids.length < 1) {
				getView().showTipNotification(ResManager.loadKDString("此付款单数据未找到,请检查该付款单是否被删除.", "ClaimNoticeEditPlugin_2_1", "fi-cas-formplugin"));
			 }
			 else {
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId(billType);
					showParameter.setPkId(paychgbill.get("sourcebillid"));
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					getView().showForm(showParameter);
				} 
		 }
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		Long id = (Long) e.getParameter().getPkId();
		DynamicObject paychgbill = BusinessDataServiceHelper.loadSingle(id, "cas_paychgbill","id,chgtype,sourcetype");
		// Form choice: RECCHG with source cas_payapplybill goes to cas_paychgbill_payapply, RECCHG
		// with any other source goes to cas_paychgbill_recchg, and every other chgtype goes to
		// cas_paychgbill_paychg. The form id is set before super is called.
		if(ChgTypeEnum.RECCHG.getValue().equals(paychgbill.getString("chgtype"))) {
			if(paychgbill.getString("sourcetype").equals("cas_payapplybill")) {
				e.getParameter().setFormId("cas_paychgbill_payapply");
			}else {
				e.getParameter().setFormId("cas_paychgbill_recchg");
			}
		}else {
			e.getParameter().setFormId("cas_paychgbill_paychg");
		}
		super.beforeShowBill(e);
	}

}
