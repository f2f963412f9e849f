/*
 * Receipt-recording workbench for bank transaction details (bei_transdetail_cas), built as a list
 * plugin on WorkbenchList. The hidden field recordbotn holds the current tab, either awaiting
 * recording or recorded. Each toolbar action reads it to reject rows from the wrong tab. Toolbar
 * clicks reach itemClick, which loads the rows selected in billlistap and checks permission
 * against cas_intelrec. Each click then records, auto-matches, confirms or cancels. Several paths
 * pass a fresh id to AutoMatchHelper and later read cas_autocalresult by that id. Modal results
 * come back through closedCallBack, and viewCard fills the four summary cards.
 */
package kd.fi.cas.formplugin.workbench;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.enums.MatchStatusEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.enums.TabRecordStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecWorkbenchPlugin extends WorkbenchList {
    /**
     * Logger used by cancelEnter when the same-name rule helper throws.
     */
    private static Log logger=LogFactory.getLog(RecWorkbenchPlugin.class);
    /**
     * Callback id that confirmCallBack compares against the id of a closed message box.
     */
    private static final String CONFIRM_CLICK_CALLBACK="CONFIRM_CLICK_CALLBACK";

	/**
	 * Entity whose operation metadata supplies the permission item that both checkOpPerm overloads
	 * check.
	 */
	private final static String CAS_INTELREC = "cas_intelrec";
    private static final Log LOGGER =LogFactory.getLog(RecWorkbenchPlugin.class);
	/**
	 * Card panel keys that viewCard redraws after it writes new counts and amounts into the model.
	 */
	private static final String[] staticCardFields = {"accounted_panel", "noaccounted_panel", "all_panel", "rec_panel"};

    @Override
	public void initialize() {
		super.initialize();
		FilterContainer filterContainer=this.getControl("filtercontainerap");
		filterContainer.setEntityId("bei_transdetail_cas");
		filterContainer.setTitle(new LocaleString(ResManager.loadKDString("收款入账中心","RecWorkbenchPlugin_0", "fi-cas-formplugin", new Object[0])));
    }

    @Override
	public void registerListener(EventObject e) {
		// Registers rec_panel so its clicks reach click(), then attaches the tab listener that
		// keeps recordbotn in step with the selected tab.
		super.registerListener(e);
		this.addClickListeners(new String[]{"rec_panel"});
		tabChange();
	}

	/**
	 * Maps the norecord and alrecord tab keys to their TabRecordStatusEnum values in recordbotn.
	 * Any other tab key leaves the field as it was. Setting the field fires propertyChanged, which
	 * refreshes the list, so changing tabs reloads the rows.
	 */
	private void tabChange(){
		Tab tab = this.<Tab>getControl("recordstatustab");
		tab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(TabSelectEvent tabSelectEvent) {
				String tabKey = tabSelectEvent.getTabKey();
				if ("norecord".equals(tabKey)) {
					getModel().setValue("recordbotn", TabRecordStatusEnum.NORECORD.getValue());
				}
				if ("alrecord".equals(tabKey)) {
					getModel().setValue("recordbotn", TabRecordStatusEnum.ALRECORD.getValue());
				}
			}
		});
	}

    @Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if ("recedbillnumber".equals(fieldName)){
			// Cancelling stops the default hyperlink handling, so only the receipt bill form below
			// is opened.
			args.setCancel(true);
			BillList list = this.<BillList>getControl("billlistap");
			Object focusRowPkId = list.getFocusRowPkId();
			DynamicObject transdetail = BusinessDataServiceHelper.loadSingle(focusRowPkId, "bei_transdetail_cas", "id,recedbillnumber");
			String recBillNo = transdetail.getString("recedbillnumber");
			if (!StringUtils.isEmpty(recBillNo)) {
				QFilter qFilter = new QFilter("billno", "=", recBillNo);
				DynamicObject recbillDo = BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billstatus", new QFilter[]{qFilter});
				if (!CasHelper.isEmpty(recbillDo)) {
					BillShowParameter showParameter = new BillShowParameter();
					String billstatus = recbillDo.getString("billstatus");
					// A receipt bill in any status other than SAVE opens read-only. A saved bill
					// keeps the default status and stays editable.
					if (!BillStatusEnum.SAVE.getValue().equals(billstatus)){
						showParameter.setStatus(OperationStatus.VIEW);
					}
					showParameter.setFormId("cas_recbill");
					showParameter.setPkId(recbillDo.getPkValue());
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(showParameter);
				}
			}
		}
	}

    @Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getModel().setValue("progtext",ResManager.loadKDString("已入账","RecWorkbenchPlugin_1", "fi-cas-formplugin", new Object[0]));
		getModel().setValue("progtext1",ResManager.loadKDString("待入账","RecWorkbenchPlugin_2", "fi-cas-formplugin", new Object[0]));
		getModel().setValue("progtext2",ResManager.loadKDString("全部","RecWorkbenchPlugin_3", "fi-cas-formplugin", new Object[0]));
		getModel().setValue("progtext3",ResManager.loadKDString("在途收款单","RecWorkbenchPlugin_4", "fi-cas-formplugin", new Object[0]));

	}

    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key =  e.getProperty().getName();
		switch (key) {
			case "recordbotn":
				this.refreshList();
				break;
			default:
				break;
		}
	}

    @Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId=messageBoxClosedEvent.getCallBackId();
		if(messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)&&callBackId.equals(CONFIRM_CLICK_CALLBACK)){
		}
	}

	/**
	 * Opens formId as a modal with a close callback whose action id is callBackBtn. The dohand
	 * action passes cas_recbizinfo as both values, and closedCallBack matches that id to run hand
	 * recording.
	 */
	public void showForm(String formId,String callBackBtn){
		FormShowParameter fsp=new FormShowParameter();
		fsp.setFormId(formId);
		CloseCallBack callBack=new CloseCallBack(this,callBackBtn);
		fsp.setCloseCallBack(callBack);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(fsp);
	}

	/**
	 * 权限检查
	 * @param operKey 操作key
	 * @param operKeyName 操作key对应的操作名称
	 * @param transdetails 交易明细
	 */
	private void checkOpPerm(String operKey, String operKeyName, DynamicObject[] transdetails){
		if (CasHelper.isEmpty(transdetails)) {
			return;
		}
		// The permission item comes from the operation metadata of operKey on cas_intelrec, not
		// from the workbench entity itself.
		Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate(CAS_INTELREC, operKey);
		Object permission = operateMetaMap.get("permission");
		boolean hasPerm = true;
		Set<Long> orgIds = new HashSet<>(transdetails.length);
		for (DynamicObject transdetail : transdetails) {
			orgIds.add(transdetail.getDynamicObject("company").getLong("id"));
		}
		for (Long org : orgIds) {
			// String concatenation turns the metadata value into text. A missing permission entry
			// becomes the text "null".
			hasPerm = PermissionHelper.checkCurrentUserPermission(org, CAS_INTELREC, permission + "");
			if (!hasPerm) {
				break;
			}
		}
		if(!hasPerm){
			throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有%s的权限！","RecWorkbenchPlugin_5", "fi-cas-formplugin", new Object[0]),operKeyName));
		}
	}

	/**
	 * 权限检查
	 */
	private void checkOpPerm(String operKey, String operKeyName){
		Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate(CAS_INTELREC, operKey);
		Object permission = operateMetaMap.get("permission");
		long orgid = RequestContext.get().getOrgId();
		boolean hasPerm = PermissionHelper.checkCurrentUserPermission(orgid, CAS_INTELREC, permission + "");
		if(!hasPerm){
			throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有%s的权限！","RecWorkbenchPlugin_5", "fi-cas-formplugin", new Object[0]),operKeyName));
		}
	}

	private void refreshList(){
		// Clears the selection before refreshing, so keys of rows that vanish from the new page
		// are not carried into the next action.
		BillList billList = this.<BillList>getControl("billlistap");
		billList.clearSelection();
		billList.refresh();
	}

    @Override
	public void itemClick(ItemClickEvent evt){
		super.itemClick(evt);
		String operateKey=evt.getItemKey();
		BillList list = this.<BillList>getControl("billlistap");
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		// A fresh global id per click. The auto-match helper stores its results under it, and the
		// handlers reload cas_autocalresult by number with this id to see which details matched in
		// this click.
		String thisOpnumber = DB.genGlobalLongId() + "";
		ListShowParameter showPara=new ListShowParameter();
		switch (operateKey){
			case "refresh":
				this.refreshList();
				break;
			case  "dorule":
				ruleEnter(selectedRows, thisOpnumber);
				break;
			case  "dohand":
				// Hand recording happens in two steps. Here the rows are checked and the
				// business-info modal opens. The actual bill generation runs in closedCallBack
				// when that modal returns, using the selection as it is at that time.
				if (selectedRows.isEmpty()) {
					return;
				}
				DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
				DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), type);
				// Permission is checked before the tab test, so a user without the right gets the
				// exception even on the recorded tab.
				this.checkOpPerm("dohand", ResManager.loadKDString("手工入账","RecWorkbenchPlugin_28", "fi-cas-formplugin", new Object[0]), transDetails);
				Object recordbotn = getModel().getDataEntity().get("recordbotn");
				if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)){
					getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。","RecWorkbenchPlugin_7", "fi-cas-formplugin", new Object[0]));
					return;
				}
				showForm("cas_recbizinfo", "cas_recbizinfo");
				break;
			case  "automatch":
				matchEnter(selectedRows, thisOpnumber);
				break;
			case  "cancelmatch":
				cancelMatch(list, selectedRows);
				break;
			case  "matchrulesetting":
				// Match rule settings have no selected rows, so the single-organization overload
				// is used.
				checkOpPerm(operateKey, ResManager.loadKDString("匹配规则设置","RecWorkbenchPlugin_31", "fi-cas-formplugin", new Object[0]));
				showPara.setBillFormId("cas_smartmatch");
				showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showPara);
				break;
			case "rulesetting":
				showPara.setBillFormId("cas_recpayrule");
				showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showPara);
				break;
			case "recered":
				confirmEnter(selectedRows,thisOpnumber);
				break;

			case "cancelrecered":
				cancelEnter(selectedRows);
				break;
			default:break;
		}
    }

	/**
	 * Undoes recording for rows on the recorded tab. Hand-linked rows go through cancelHandlinK
	 * and are saved at once. The other rows must have receipt bills still in SAVE status. Those
	 * bills and their BOTP links are deleted, claim center bills go back to claimed, and the
	 * details are reset to pending. Any check that fails shows a tip and returns before the
	 * receipt bills are deleted.
	 */
	private void cancelEnter(ListSelectedRowCollection selectedRows) {
		if (selectedRows.isEmpty()) {
			return;
		}
		Object recordbotn = getModel().getDataEntity().get("recordbotn");
		if (TabRecordStatusEnum.NORECORD.getValue().equals(recordbotn)){
			getView().showTipNotification(ResManager.loadKDString("只有“已入账”状态的交易明细才能进行取消入账。","RecWorkbenchPlugin_8", "fi-cas-formplugin", new Object[0]));
			return;
		}
		Object[] selectedPks = selectedRows.getPrimaryKeyValues();
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
		DynamicObject[] detailArr = BusinessDataServiceHelper.load(selectedPks, type);
		this.checkOpPerm("cancelrecered", ResManager.loadKDString("取消入账","RecWorkbenchPlugin_34", "fi-cas-formplugin", new Object[0]), detailArr);

		List<Object> detailIds = new ArrayList<>(selectedRows.size());
		List<Object> claimNos = new ArrayList<>();
		Map<String, String> detailMap = new HashMap<>();
		Set<String> claimBillnoSet = new HashSet<>();
		// Sorts each detail into one of two lookups. Rows with both a claim notice number and a
		// recorded bill number are found by receipt billno. All other rows are found by the
		// receipt bill's sourcebillid. detailMap keeps receipt billno to detail billno, for error
		// messages.
		for (DynamicObject detail : detailArr) {
			String flag = detail.getString("smartmatch");
			String claimBillno = detail.getString("claimnoticebillno");
			String recNumber = detail.getString("recedbillnumber");
			if (CasHelper.isNotEmpty(claimBillno) && CasHelper.isNotEmpty(recNumber)) {
				claimNos.add(recNumber);
				detailMap.put(recNumber, detail.getString("billno"));
			}else{
				detailIds.add(detail.getPkValue());
			}
			// Auto-matched rows must be undone through cancelMatch instead. The return sits inside
			// the loop, so it aborts before any receipt bill is loaded or any row changes.
			if (MatchStatusEnum.SMARTMATCH.getValue().equals(flag)){
				String billno = detail.getString("billno");
				String format = String.format(ResManager.loadKDString("操作失败！交易明细（编号：%s）不是经入账操作的记录。只有通过“按规则入账”或“手工入账”或“确认已入账”操作成功的交易明细，才能取消入账。","RecWorkbenchPlugin_9", "fi-cas-formplugin", new Object[0]), billno);
				getView().showTipNotification(format);
				return;
			}
		}
		// Every loaded detail lands in exactly one of the two lists, so with at least one detail
		// the combined OR filter is non-null.
		QFilter filter=null;
		if (detailIds.size()>0){
			filter= new QFilter("sourcebillid", "in", detailIds);
		}
		if (claimNos.size()>0){
			if (filter != null) {
				filter=filter.or(new QFilter("billno", "in", claimNos));
			}else{
				filter=new QFilter("billno", "in", claimNos);
			}
		}
		DynamicObject[] businessBillArr = BusinessDataServiceHelper.load("cas_recbill", "id,billstatus,billno,org,bankcheckflag,bankcheckflag_tag,sourcebillid,sourcebilltype", new QFilter[]{filter});

		ArrayList<Object> recbills=new ArrayList<>(selectedRows.size());
		List<DynamicObject> transDetails=new ArrayList<>(selectedRows.size());
		List<Object> businessBillIds=new ArrayList<>(selectedRows.size());
		Boolean ishandlink=false;//是否是手工关联的流水
		Boolean exitsChangeBill =false;
		for(DynamicObject transbill:detailArr){
		// Hand-linked rows are fully cancelled and saved inside cancelHandlinK before any of the
		// checks below run. A later early return leaves those rows already cancelled.
		if(transbill.getBoolean("ishandlink")) {
			cancelHandlinK(transbill);
			ishandlink=true;
		}
		else {
			Object scrpkValue = transbill.getPkValue();
			for (DynamicObject businessBill : businessBillArr) {
				// Bills whose source type is cas_claimcenterbill are not compared by sourcebillid.
				// The isClaim test alone admits them to the inner block.
				boolean isClaim="cas_claimcenterbill".equals(businessBill.getString("sourcebilltype"));
				Object sourcebillid = businessBill.get("sourcebillid");
				if (scrpkValue.toString().equals(sourcebillid.toString())||isClaim) {
					if(isClaim){
						// Finds any change-type claim bill on this detail's claim notice number.
						// One hit sets exitsChangeBill, which stops the whole cancel after the
						// loop.
						QFilter claimno = new QFilter("claimno", "=", transbill.getString("claimnoticebillno"));
						QFilter qFilter = new QFilter("claimtype", "=", ClaimTypeEnum.CHANGE.getValue());
						DynamicObject[] cas_claimbills = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{claimno, qFilter});
						if(cas_claimbills.length>0){
							exitsChangeBill=true;
						}
					}
					businessBillIds.add(businessBill.getPkValue());
					String billstatus = businessBill.getString("billstatus");
					// Any receipt bill past SAVE stops the whole cancel. For claim bills the
					// message names the detail found through detailMap by receipt billno;
					// otherwise it names this detail.
					if (!BillStatusEnum.SAVE.getValue().equalsIgnoreCase(billstatus)) {
						String billno = transbill.getString("billno");
						String format = String.format(ResManager.loadKDString("操作失败！交易明细（编号：%s）生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。", "RecWorkbenchPlugin_10", "fi-cas-formplugin", new Object[0]), isClaim?detailMap.get(businessBill.getString("billno")):billno);
						getView().showTipNotification(format);
						return;
					}
					if(isClaim){
						claimBillnoSet.add(transbill.getString("claimnoticebillno"));
					}
					recbills.add(businessBill.getPkValue());
				}
			}
			// These resets are only in memory. They reach the database at the saveInNewTransaction
			// call near the end, and are lost if an earlier check returns.
			transbill.set("recedbilltype", null);
			transbill.set("recedbillnumber", null);
			transbill.set("receredtype", ReceredtypeEnum.Pending.getValue());
			transbill.set("isreced", false);
			transDetails.add(transbill);
		}
	}
		//如果有收款变更单需要先处理收款变更
		if(exitsChangeBill){
			this.refreshList();
			getView().showSuccessNotification(ResManager.loadKDString("该交易明细已经发生了收款业务变更操作,请先进行收款业务变更处理。", "RecWorkbenchPlugin_42", "fi-cas-formplugin", new Object[0]));
			return;
		}
		try {
			// Failures of the same-name rule cleanup are only logged and do not stop the cancel.
			DealCasSameTransAndRuleNameHelper.dealCancleRuleSameNameTrans(transDetails,"cas_recbill");
		}
		catch (Exception e) {
			logger.error(e);
		}
		// When every row was hand-linked, the method returns here. Otherwise the other rows in the
		// same selection are posted back and saved below.
		if(ishandlink && transDetails.isEmpty()){
			this.refreshList();
			getView().showSuccessNotification(ResManager.loadKDString("取消入账成功!", "PassivePayWorkbenchPlugin_6", "fi-cas-formplugin", new Object[0]));
			return;
		}
		//判断是否是经未认领入账的
		if(checkUnClaimData(claimBillnoSet)){
			getView().showTipNotification(ResManager.loadKDString("经未认领入账的数据,请到认领中心取消入账。", "RecWorkbenchPlugin_40", "fi-cas-formplugin", new Object[0]));
			return;
		}
			// businessBillIds and recbills are filled together, so they hold the same receipt bill
			// ids. The BOTP links of each bill are removed before the bills themselves are
			// deleted.
			if (!CasHelper.isEmpty(recbills)&&recbills.size()>0) {
				for (Object businessBillPKId : businessBillIds) {
					CasBotpHelper.deleteRation(businessBillPKId, new String[]{"cas_recbill"});
				}
	        	IDataEntityType iDataEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");
	            BusinessDataServiceHelper.delete(iDataEntityType,recbills.toArray());
        	}
            // Claim center bills behind the cancelled claim-based rows return to the claimed
            // status, so they can be recorded again.
            if (claimBillnoSet.size()>0){
				DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
						"id,claimstatus", new QFilter[]{new QFilter("billno", "in", claimBillnoSet)});
				for (DynamicObject claimBill : claimBills) {
					claimBill.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
				}
				SaveServiceHelper.save(claimBills);
			}
			// The reset details are saved through saveInNewTransaction, separately from the
			// receipt bill deletion above.
			saveInNewTransaction(() -> BusinessDataServiceHelper.save(type, transDetails.toArray()));
		getView().showSuccessNotification(ResManager.loadKDString("取消入账成功!", "RecWorkbenchPlugin_11", "fi-cas-formplugin", new Object[0]));
			BillList list = this.<BillList>getControl("billlistap");
			list.clearSelection();
			this.refresh();
	}

	/**
	 * Undoes a hand link for one detail. BFTrackerServiceHelper finds its target bills under
	 * bei_intelrec. Only exchange, receipt and payment bills are handled: the detail's bank check
	 * flag is removed from each bill's flag list, acttradedate is cleared or recomputed, and the
	 * matching bank journals are updated. Then the detail returns to pending, its links to those
	 * bill types are deleted, and the detail, journals and bills are saved. Target types other
	 * than these three are skipped, and their links are kept.
	 */
	private void cancelHandlinK(DynamicObject detail) {
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("bei_intelrec",new Long[]{(Long)detail.getPkValue()});
		List<String>entityKeys =new ArrayList<>();
		// Flattens the target ids of all bill types into one set, so one query loads every bank
		// journal created from any of them.
		Set<Long> collect = targetBills.entrySet().stream().map(o1 -> o1.getValue()).flatMap(o -> o.stream()).collect(Collectors.toSet());
		DynamicObject[] bankjournals =BusinessDataServiceHelper.load("cas_bankjournal","id,bankcheckflag,bankcheckflag_tag,batchno,sourcebillid,tracedate,accountbank,creditamount,currency", new QFilter[]{new QFilter("sourcebillid", "in", collect)});
		HashMap<String,DynamicObject[]> toSaveBussData=new HashMap<>();
		String bankcheckflag=detail.getString("bankcheckflag");
		Boolean isEndBill = false;
		Long accountBankId = (Long) detail.getDynamicObject("accountbank").getPkValue();
		Long currencyId = (Long) detail.getDynamicObject("currency").getPkValue();
		BigDecimal buyAmount = BigDecimal.ZERO;
		for(Map.Entry<String, HashSet<Long>> stringHashSetEntry : targetBills.entrySet()){
			String key=stringHashSetEntry.getKey();
			// MessageDigest.isEqual is used only as a byte-array equality test between the target
			// entity key and the enum values.
			if(MessageDigest.isEqual(key.getBytes(),SourceBillTypeEnum.EXCHANGEBILL.getValue().getBytes())||
					MessageDigest.isEqual(key.getBytes(),SourceBillTypeEnum.RECBILL.getValue().getBytes())||
					MessageDigest.isEqual(key.getBytes(),SourceBillTypeEnum.PAYBILL.getValue().getBytes())){
				entityKeys.add(key);
				DynamicObjectType type = EntityMetadataCache.getDataEntityType(key);
				DynamicObject[] bussBills= BusinessDataServiceHelper.load(stringHashSetEntry.getValue().toArray(),type);
				for(int i=0;i<bussBills.length;i++) {
					DynamicObject bussBill=bussBills[i];
					// Exchange bills keep the flag list in buybankcheckflag alone. Other bills use
					// the bankcheckflag_tag and bankcheckflag pair.
					if(MessageDigest.isEqual(key.getBytes(),SourceBillTypeEnum.EXCHANGEBILL.getValue().getBytes())){
						String sellingbankcheckflag=bussBill.getString("buybankcheckflag");
						sellingbankcheckflag=dealBankcheckflag(bankcheckflag,sellingbankcheckflag);
						bussBill.set("buybankcheckflag", sellingbankcheckflag);
						//回写资金交易日期
						Set<Long> srcBillByDestBill = CasBotpHelper.getSrcBillByDestBill((Long) bussBill.getPkValue(), SourceBillTypeEnum.EXCHANGEBILL.getValue(), "bei_transdetail_cas");
						// The actual trade date is cleared only when this detail is the exchange
						// bill's single source.
						if(CasHelper.isNotEmpty(srcBillByDestBill)&&srcBillByDestBill.size()==1&&srcBillByDestBill.contains((Long) detail.getPkValue())){
							bussBill.set("acttradedate",null);
						}
						buyAmount = bussBill.getBigDecimal("buyamount");
						//同时更新日记账
						if (bankjournals.length>0) {
							for(int k=0;k<bankjournals.length;k++) {
								Long sourcebillid = bankjournals[k].getLong("sourcebillid");
								if (sourcebillid.compareTo((Long)bussBill.getPkValue()) == 0) {
									Long accountbankjournal = (Long) bankjournals[k].getDynamicObject("accountbank").getPkValue();
									Long currencyjournal = (Long) bankjournals[k].getDynamicObject("currency").getPkValue();
									BigDecimal creditamount = bankjournals[k].getBigDecimal("creditamount");
									// A journal row is updated only when its account and currency
									// equal the detail's, the buy amount is non-zero, and the buy
									// amount equals the journal's credit amount. For example,
									// 500.00 against a credit of 500.00 is updated; 500.00 against
									// 300.00 is left as it is.
									if (accountbankjournal.compareTo(accountBankId) == 0 && currencyjournal.compareTo(currencyId) == 0 && buyAmount.compareTo(BigDecimal.ZERO) != 0 && buyAmount.compareTo(creditamount) == 0){
										bankjournals[k].set("bankcheckflag",CasHelper.subFlag(sellingbankcheckflag));
										bankjournals[k].set("bankcheckflag_tag", sellingbankcheckflag);
										bankjournals[k].set("tracedate",null);
									}
								}
							}
						}
					}else {
						String bussbankcheckflag=bussBill.getString("bankcheckflag_tag");
						bussbankcheckflag=dealBankcheckflag(bankcheckflag,bussbankcheckflag);
						// bankcheckflag_tag keeps the full list, and bankcheckflag gets
						// CasHelper.subFlag of it. The journals below receive the same pair.
						bussBill.set("bankcheckflag",CasHelper.subFlag(bussbankcheckflag));
						bussBill.set("bankcheckflag_tag", bussbankcheckflag);
						//回写资金交易日期
						Set<Long> srcBillByDestBill = CasBotpHelper.getSrcBillByDestBill((Long) bussBill.getPkValue(), key, "bei_transdetail_cas");
						// Reset for each bill, so one bill's end state does not clear tracedate on
						// the journals of the next bill.
						isEndBill =false;
						Date bizdate =null;
						// When this detail is one of several sources, the trade date becomes the
						// latest bizdate among the remaining sources, skipping null dates. For
						// example, remaining dates D1 < D2 give D2. When it is the only source,
						// the date is cleared and the bill counts as fully unlinked.
						if(CasHelper.isNotEmpty(srcBillByDestBill)&&srcBillByDestBill.size()>0&&srcBillByDestBill.contains((Long) detail.getPkValue())){
							if (srcBillByDestBill.size()==1){
								bussBill.set("acttradedate",null);
								isEndBill =true;
							} else {
								srcBillByDestBill.remove(detail.getPkValue());
								DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,bizdate", new QFilter[]{new QFilter("id", "in", srcBillByDestBill)});
								bizdate = Arrays.stream(ids).map(o1 -> o1.getDate("bizdate")).filter(o1 -> CasHelper.isNotEmpty(o1)).
										reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
								bussBill.set("acttradedate",bizdate);
							}
						}
						//同时更新日记账
						if (bankjournals.length>0){
							for(int k=0;k<bankjournals.length;k++){
								Long sourcebillid = bankjournals[k].getLong("sourcebillid");
								if (sourcebillid.compareTo((Long)bussBill.getPkValue()) == 0) {
									bankjournals[k].set("bankcheckflag",CasHelper.subFlag(bussbankcheckflag));
									bankjournals[k].set("bankcheckflag_tag", bussbankcheckflag);
									// A recomputed bizdate becomes the journal's tracedate, and
									// isEndBill clears it. When the detail is not among the bill's
									// sources, both tests fail and tracedate is left as it was.
									if(CasHelper.isNotEmpty(bizdate)){
										bankjournals[k].set("tracedate",bizdate);
									}
									if(isEndBill){
										bankjournals[k].set("tracedate",null);
									}
								}
							}
						}
					}
				}
				toSaveBussData.put(key,bussBills);
			}
		}
		detail.set("ishandlink",false);
		detail.set("receredtype",ReceredtypeEnum.Pending.getValue());
		// Only the entity keys processed above are unlinked, so links from this detail to other
		// bill types remain.
		CasBotpHelper.deleteRation(detail.getPkValue(),entityKeys.toArray(new String[entityKeys.size()]));
		SaveServiceHelper.save(new DynamicObject[]{detail});
		//同时更新日记账
		SaveServiceHelper.save(bankjournals);
		for (Map.Entry<String, DynamicObject[]> stringEntry : toSaveBussData.entrySet()) {
			SaveServiceHelper.save(stringEntry.getValue());
		}
	}

	/**
	 * Returns true as soon as any claim center bill whose billno is in the set is marked
	 * isunclaim. Returns false when none is marked or no bill is found.
	 */
	private Boolean checkUnClaimData(Set<String> claimBillnoSet) {
		DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
				"id,claimstatus,isunclaim", new QFilter[]{new QFilter("billno", "in", claimBillnoSet)});
		Boolean isunclaim=false;
		if(claimBills.length>0){
			for(DynamicObject claimBill:claimBills){
				isunclaim = claimBill.getBoolean("isunclaim");
				if(isunclaim){
					return isunclaim;
				}
			}
		return isunclaim;
		}
		return isunclaim;
	}

	/**
	 * Marks awaiting rows as recorded without generating receipt bills. Rows with a claim notice
	 * are removed from the selection and reported as errors. The company parameter cs115, which
	 * must have the same value for every selected company, then picks the path. When true, a
	 * hand-selection modal opens. When false, rows are auto-matched and the unmatched rows are
	 * marked recorded directly.
	 */
	private void confirmEnter(ListSelectedRowCollection selectedRows,String thisOpnumber) {

		if (selectedRows.isEmpty() || selectedRows.size() == 0) {
			return;
		}
		Object recordbotn = getModel().getDataEntity().get("recordbotn");
		if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)){
			getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行确认已入账操作。","RecWorkbenchPlugin_12", "fi-cas-formplugin", new Object[0]));
			return;
		}
		Boolean errorFlag = Boolean.FALSE;
		OperationResult result=new OperationResult();
		result.setBillCount(selectedRows.getPrimaryKeyValues().length);
		DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
		this.checkOpPerm("recered", ResManager.loadKDString("确认已入账","RecWorkbenchPlugin_33", "fi-cas-formplugin", new Object[0]), transDetails);
		if(transDetails != null && transDetails.length > 0){
			for(DynamicObject transDetail : transDetails){
				if(CasHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))){
					result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(), String.format(ResManager.loadKDString("已进行通知认领，请取消通知后再执行操作！交易明细（编号：%s）入账失败", "RecWorkbenchPlugin_38", "fi-cas-formplugin", new Object[0]),transDetail.getString("billno"))));
					// removeIf changes the list's own selection collection, so later reads of
					// selectedRows no longer include this row.
					selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
					errorFlag = Boolean.TRUE;
				}
			}
		}

		Object[] selectedPks = new Object[selectedRows.size()];
		for (int i = 0; i < selectedRows.size(); i++) {
			ListSelectedRow row = selectedRows.get(i);
			selectedPks[i] = row.getPrimaryKeyValue();
		}

		// Collects the distinct cs115 values of the selected companies. For example, one company
		// with true and one with false gives two values and the operation stops with a tip.
		Set<Boolean> isEnable = Arrays.stream(transDetails).map(o -> {
			Long company = (Long) (o.getDynamicObject("company").getPkValue());
			return SystemParameterHelper.getParameterBoolean(company, "cs115");
		}).collect(Collectors.toSet());

		Set<Object> accountbank = new HashSet<>(10);
		Set<Object> currency = new HashSet<>(10);
		if (isEnable.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("所选数据组织不一致,或者未开启手工关联,请检查","RecWorkbenchPlugin_43", "fi-cas-formplugin", new Object[0]));
			return;
		}
		// Hand-selection path. It needs no claim-notice errors and a single bank account and
		// currency. It opens cas_handselectbill with those ids, the first detail's company, the
		// selected keys and the summed credit amount. The outcome returns under action id
		// reccallback.
		if (isEnable.contains(true)){
			if (errorFlag){
				this.getView().showTipNotification(ResManager.loadKDString("已进行通知认领，请取消通知后再执行操作！","RecWorkbenchPlugin_44", "fi-cas-formplugin", new Object[0]));
				return;
			}
			//对所选的交易明细的银行账户、币别进行校验
			if (transDetails.length > 0) {
				accountbank = Arrays.stream(transDetails).map(o -> o.getDynamicObject("accountbank").getPkValue()).collect(Collectors.toSet());
				currency = Arrays.stream(transDetails).map(o -> o.getDynamicObject("currency").getPkValue()).collect(Collectors.toSet());
				// All selected rows must share one bank account and one currency, since the modal
				// receives just one of each.
				if (accountbank.size() != 1 || currency.size() != 1) {
					this.getView().showTipNotification(ResManager.loadKDString("所选交易明细的银行账户或币别不一致，请重新选择。","RecWorkbenchPlugin_45", "fi-cas-formplugin", new Object[0]));
					return;
				}
			}
			// Sums the credit amounts of all loaded details. For example, 100.00 and 250.50 give
			// 350.50.
			BigDecimal totalamount = Arrays.stream(transDetails).map(o -> o.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
			FormShowParameter fsp=new FormShowParameter();
			fsp.setFormId("cas_handselectbill");
			fsp.setCustomParam("type","rec");
			fsp.setCustomParam("selectId",selectedPks);
			if (accountbank != null) {
				Iterator<Object> accountbankIt = accountbank.iterator();
				if(accountbankIt.hasNext()) {
					fsp.setCustomParam("accountbank", accountbankIt.next());
				}
			}
			fsp.setCustomParam("orgId", transDetails[0].getDynamicObject("company").getPkValue());
			if (currency != null) {
				Iterator<Object> currencyIt = currency.iterator();
				if(currencyIt.hasNext()) {
					fsp.setCustomParam("currency", currencyIt.next());
				}
			}
			fsp.setCustomParam("totalamount", totalamount);
			CloseCallBack callBack=new CloseCallBack(this,"reccallback");
			fsp.setCloseCallBack(callBack);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
		}
		else {
			// Without a match nothing waits for confirmation, so every remaining row is marked
			// recorded at once through receredOp.
			boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.REC,thisOpnumber);
			if(!isHasMatch){
				//如果没有匹配的数据，则直接确认已入账。
				DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
				DynamicObject[] transbills = BusinessDataServiceHelper.load(selectedPks, type);
				this.receredOp("recered", transbills, type);
				result.setSuccess(true);
				result.setSuccessPkIds(Arrays.asList(selectedPks));
				if (errorFlag) {
					this.showOperationResultMulti(result, ResManager.loadKDString("确认已入账","RecWorkbenchPlugin_39", "fi-cas-formplugin", new Object[0]), false);
					this.refreshList();
				} else {
					getView().showSuccessNotification(ResManager.loadKDString("确认已入账成功!","RecWorkbenchPlugin_13", "fi-cas-formplugin", new Object[0]));
					this.refreshList();
				}
				BillList list = this.<BillList>getControl("billlistap");
				list.clearSelection();
				this.refresh();
			}else{
				// The first entry of each auto-match result saved under this click's id names a
				// matched detail. Rows not named are confirmed directly. For example, five
				// selected with two matched gives three confirmed now, and alreadyEntered "3" is
				// passed to the confirmation modal that lists the matched pair.
				QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
				DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult", "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});
				Set<Object> remainDetailIds = new HashSet<>();
				Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);
				for(DynamicObject automatchresultsave:automatchresultsaves){
					DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
					// billid is parsed to Long, so the membership test below holds only when the
					// selected primary keys are Long values too.
					Long billid =  Long.valueOf(((DynamicObject) entryentity.get(0)).getString("billid"));
					successDetailIds.add(billid);
				}
				for(Object object : selectedPks){
					if (!successDetailIds.contains(object)){
						remainDetailIds.add(object);
					};
				}
				if (!CasHelper.isEmpty(remainDetailIds) && remainDetailIds.size() >= 1) {
					DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
					DynamicObject[] transbills = BusinessDataServiceHelper.load(remainDetailIds.toArray(), type);
					this.receredOp("recered", transbills, type);
				}
				result.setSuccess(true);
				result.setSuccessPkIds(Arrays.asList(selectedPks));
				if (errorFlag) {
					this.showOperationResultMulti(result, ResManager.loadKDString("确认已入账","RecWorkbenchPlugin_13_1", "fi-cas-formplugin", new Object[0]), false);
					this.refreshList();
				} else {
					getView().showSuccessNotification(ResManager.loadKDString("确认已入账成功!","RecWorkbenchPlugin_13", "fi-cas-formplugin", new Object[0]));
					this.refreshList();
				}
				FormShowParameter fsp=new FormShowParameter();
				fsp.setFormId("cas_operationconfirm");
				fsp.setCustomParam("opflag","confirm");
				fsp.setCustomParam("thisOpnumber",thisOpnumber);
				fsp.setCustomParam("selectedSize",selectedRows.size()+"");
				if(remainDetailIds != null && remainDetailIds.size() > 0){
					fsp.setCustomParam("alreadyEntered",remainDetailIds.size()+"");
				}else{
					fsp.setCustomParam("alreadyEntered","0");
				}
				CloseCallBack callBack=new CloseCallBack(this,"confirm");
				fsp.setCloseCallBack(callBack);
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(fsp);
			}
		}
	}

	/**
	 * Reverses auto-matching for recorded rows whose smartmatch status is SMARTMATCH. Each detail
	 * goes back to pending and unmatched. The linked receipt bill loses its bank check flags, and
	 * its trade date is recomputed from its sources. Bills that were auto-received and paid get
	 * the cancelrec operation. Bank journals created from those bills take the bill's flags, and
	 * the details are saved last.
	 */
	private void cancelMatch(BillList list, ListSelectedRowCollection selectedRows) {
		if (selectedRows.isEmpty()) {
			return;
		}
		Object recordbotn = getModel().getDataEntity().get("recordbotn");
		if (TabRecordStatusEnum.NORECORD.getValue().equals(recordbotn)){
			getView().showTipNotification(ResManager.loadKDString("只有“已入账”状态的交易明细才能进行取消匹配。","RecWorkbenchPlugin_14", "fi-cas-formplugin", new Object[0]));
			return;
		}
		Object[] selectedPks = new Object[selectedRows.size()];
		for (int i = 0; i < selectedRows.size(); i++) {
			ListSelectedRow row = selectedRows.get(i);
			selectedPks[i] = row.getPrimaryKeyValue();
		}
		// Loads only the fields the reset and the permission check need, including company.
		QFilter IdFilter = new QFilter("id", "in", selectedPks);
		DynamicObject[] detailArr = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,billno,oppunit,description,creditamount,recedbillnumber,autorecorpay,receredtype,smartmatch,company,recedbilltype", new QFilter[]{IdFilter});
		this.checkOpPerm("cancelmatch", ResManager.loadKDString("取消匹配","RecWorkbenchPlugin_30", "fi-cas-formplugin", new Object[0]), detailArr);
		List<String> billnoIds=new ArrayList<>(detailArr.length);
		for(DynamicObject detail:detailArr){
			String flag= detail.getString("smartmatch");
			String recedbillnumber= detail.getString("recedbillnumber");
			billnoIds.add(recedbillnumber);
			// Every row must be auto-matched. The first one that is not aborts before anything is
			// changed.
			if (!MatchStatusEnum.SMARTMATCH.getValue().equals(flag)){
				String billno = detail.getString("billno");
				String format = String.format(ResManager.loadKDString("操作失败！交易明细（编号：%s）不是已自动匹配记录。只有自动匹配的记录，才能取消匹配。","RecWorkbenchPlugin_15", "fi-cas-formplugin", new Object[0]), billno);
				getView().showTipNotification(format);
				return;
			}
		}
		//单据收款单
		QFilter filter = new QFilter("billno", "in", billnoIds);
		DynamicObject[] businessBillArr = BusinessDataServiceHelper.load("cas_recbill", "id,billno,billstatus,bankcheckflag,bankcheckflag_tag,payeedate,acttradedate", new QFilter[]{filter});
		List<Object> cancelBusinessBills=new ArrayList<>(businessBillArr.length);
		Date bizdate = null;
		for (DynamicObject transactionDetail : detailArr) {
			String recedbillnumber = transactionDetail.getString("recedbillnumber");
			for (DynamicObject businessBill : businessBillArr) {
				String billno = businessBill.getString("billno");
				// Links detail and receipt bill by billno equal to the detail's recorded bill
				// number, so a detail with no number matches no bill.
				if (billno.equals(recedbillnumber)) {
					String status = businessBill.getString("billstatus");
					boolean autorecorpay = transactionDetail.getBoolean("autorecorpay");
					transactionDetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                    transactionDetail.set("smartmatch", MatchStatusEnum.UNSMARTMATCH.getValue());
					transactionDetail.set("recedbillnumber", null);
                    transactionDetail.set("autorecorpay", false);
					transactionDetail.set("recedbilltype",null);
					//单据对账标识
					businessBill.set("bankcheckflag",null);
					businessBill.set("bankcheckflag_tag",null);
					//回写业务日期
					Set<Long> srcBillByDestBill = CasBotpHelper.getSrcBillByDestBill((Long) businessBill.getPkValue(), "cas_recbill", "bei_transdetail_cas");
					if (CasHelper.isNotEmpty(srcBillByDestBill)&&srcBillByDestBill.size()>0) {
						DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,bizdate", new QFilter[]{new QFilter("id", "in", srcBillByDestBill)});
						// Latest bizdate among the bill's source transaction details. It also
						// becomes the journal tracedate in the loop further down.
						bizdate = Arrays.stream(ids).map(o -> o.getDate("bizdate")).reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
					}
					businessBill.set("acttradedate",bizdate);
					// Only auto-received bills already in PAY status need cancelrec. Other bills
					// keep their status and only lose their flags.
					if (autorecorpay && BillStatusEnum.PAY.getValue().equals(status)) {
						cancelBusinessBills.add(businessBill.getPkValue());
					}
				}
			}
		}
		// Saved before cancelrec, so the operation works on bills that already hold the cleared
		// flags and dates.
		SaveServiceHelper.save(businessBillArr);
		//自动收款且已收款的单据执行取消收款
		if (cancelBusinessBills.size()>0){
			OperateServiceHelper.execOperate("cancelrec", "cas_recbill",
					cancelBusinessBills.toArray(), OperateOption.create(), true);
		}
		//日记账辅助匹配的单据
		Map<String,String> map=new HashMap<>(businessBillArr.length);
		for (DynamicObject bill : businessBillArr) {
			map.put(bill.getString("billno"),bill.getString("bankcheckflag_tag"));
		}
		List<DynamicObject>jornals=new ArrayList<>(1);
		for(Map.Entry<String, String> billnoAndCheck : map.entrySet()){
			QFilter billnoQfilter= new QFilter("sourcebillnumber", "=", billnoAndCheck.getKey());
			QFilter billTypeQfilter= new QFilter("sourcebilltype", "=", "cas_recbill");
			//按单据更新后的匹配标识更新日记账
			DynamicObject journal = BusinessDataServiceHelper.loadSingle("cas_bankjournal", "id,bankcheckflag,bankcheckflag_tag,batchno,tracedate", new QFilter[]{billnoQfilter,billTypeQfilter});
			if(CasHelper.isNotEmpty(journal)){
				journal.set("bankcheckflag", CasHelper.subFlag(billnoAndCheck.getValue()));
				journal.set("bankcheckflag_tag",billnoAndCheck.getValue());
				journal.set("batchno", billnoAndCheck.getValue());
				journal.set("tracedate", bizdate);
				jornals.add(journal);
			}
		}
		if(jornals.size()>0){
			DynamicObject[] temp=new DynamicObject[jornals.size()];
			DynamicObject[] res=jornals.toArray(temp);
			SaveServiceHelper.save(res);
		}
		// The details are saved last, in their own transaction, after the bills, the cancelrec
		// operation and the journals.
		saveInNewTransaction(() -> {
			SaveServiceHelper.save(detailArr);
			LOGGER.info("交易明细跨应用保存成功: ");
		});
		list.clearSelection();
		this.refresh();
		getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功!","RecWorkbenchPlugin_16", "fi-cas-formplugin", new Object[0]));
	}

	/**
	 * Runs auto-matching only and shows the result modal, without recording anything itself. Rows
	 * with a claim notice are dropped silently. The action stops with a tip when none remain or
	 * when nothing matched.
	 */
	private void matchEnter(ListSelectedRowCollection selectedRows,String thisOpnumber) {
		if (selectedRows.isEmpty()) {
			return;
		}
		Object recordbotn = getModel().getDataEntity().get("recordbotn");
		if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)){
			getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。","RecWorkbenchPlugin_17", "fi-cas-formplugin", new Object[0]));
			return;
		}
		DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
		this.checkOpPerm("automatch", ResManager.loadKDString("自动匹配","RecWorkbenchPlugin_29", "fi-cas-formplugin", new Object[0]), transDetails);
		if(transDetails != null && transDetails.length > 0){
			for(DynamicObject transDetail : transDetails){
				if(CasHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))){
					selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
				}
			}
		}
		if(EmptyUtil.isEmpty(selectedRows)){
			getView().showTipNotification(ResManager.loadKDString("选择的所有数据都已进行通知认领，请取消通知后再执行操作！","RecWorkbenchPlugin_41", "fi-cas-formplugin", new Object[0]));
			return;
		}
		Object[] selectedPks = new Object[selectedRows.size()];
		for (int i = 0; i < selectedRows.size(); i++) {
			ListSelectedRow row = selectedRows.get(i);
			selectedPks[i] = row.getPrimaryKeyValue();
		}
		// The helper stores its matches under thisOpnumber. cas_automatchresult receives the same
		// id to show them, plus the selection size.
		boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.REC,thisOpnumber);
		if(!isHasMatch){
			getView().showTipNotification(ResManager.loadKDString("无自动匹配结果。可能是未配置自动匹配规则，或根据规则未匹配到业务单据。","RecWorkbenchPlugin_18", "fi-cas-formplugin", new Object[0]));
			return;
		}else{
			FormShowParameter fsp=new FormShowParameter();
			fsp.setFormId("cas_automatchresult");
			fsp.setCustomParam("thisOpnumber",thisOpnumber);
			fsp.setCustomParam("selectedSize",selectedRows.size()+"");
			CloseCallBack callBack=new CloseCallBack(this,"cas_automatchresult");
			fsp.setCloseCallBack(callBack);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
		}

	}

	/**
	 * Generates receipt bills by rule. Rows with a claim notice are reported as errors and
	 * removed. The rest are auto-matched under thisOpnumber. Each unmatched row runs genrecbill on
	 * its own, and the matched rows go to a confirmation modal. Errors and successes are gathered
	 * in one OperationResult.
	 */
	private void ruleEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
		if (selectedRows.isEmpty()) {
			return;
		}
		Object recordbotn = getModel().getDataEntity().get("recordbotn");
		if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)){
			getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。","RecWorkbenchPlugin_19", "fi-cas-formplugin", new Object[0]));
			return;
		}
		Boolean errorFlag = Boolean.FALSE;
		OperationResult result=new OperationResult();
		// The bill count is the selection before the claim-notice rows are removed, so those rows
		// count in the total and as failures.
		result.setBillCount(selectedRows.getPrimaryKeyValues().length);
		DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
		this.checkOpPerm("dorule", ResManager.loadKDString("按规则入账","RecWorkbenchPlugin_27", "fi-cas-formplugin", new Object[0]), transDetails);
		if(transDetails != null && transDetails.length > 0){
			for(DynamicObject transDetail : transDetails){
				if(CasHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))){
					result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(), String.format(ResManager.loadKDString("已进行通知认领，请取消通知后再执行操作！交易明细（编号：%s）入账失败", "RecWorkbenchPlugin_38", "fi-cas-formplugin", new Object[0]),transDetail.getString("billno"))));
					selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
					errorFlag = Boolean.TRUE;
				}
			}
		}
		Object[] selectedPks = selectedRows.getPrimaryKeyValues();
		boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.REC,thisOpnumber);
		if(!isHasMatch) {
			List<Object> succIdList=new ArrayList<>();
			for (Object pk : selectedPks) {
				try {
					// One genrecbill call per key, so one failing row records its message and the
					// loop goes on. succIdList is shared and set again on the result after each
					// success.
					OperateServiceHelper.execOperate("genrecbill", "bei_transdetail_cas", new Object[]{pk}, OperateOption.create());
					succIdList.add(pk);
					result.setSuccess(true);
					result.setSuccessPkIds(succIdList);
				}catch (Exception ee){
					errorFlag = Boolean.TRUE;
					result.addErrorInfo(getOperateErrorInfo(pk,ee.getMessage()));
				}
			}
			if (errorFlag) {
				this.showOperationResultMulti(result, ResManager.loadKDString("入账","RecWorkbenchPlugin_37", "fi-cas-formplugin", new Object[0]), false);
				// The list is refreshed unless every row failed. For example, a count of 4 with 4
				// errors leaves the list as it is.
				if (result.getBillCount()!=result.getAllErrorInfo().size()) {
					this.refreshList();
				}
			} else {
				getView().showSuccessNotification(ResManager.loadKDString("按规则入账成功!","RecWorkbenchPlugin_20", "fi-cas-formplugin", new Object[0]));
				this.refreshList();
			}
		}else{
			QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
			DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult", "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});
			Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);
			Set<Object> remainDetailIds = new HashSet<>();
			for(DynamicObject automatchresultsave:automatchresultsaves){
				DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
				Long billid =  Long.valueOf(((DynamicObject) entryentity.get(0)).getString("billid"));
				successDetailIds.add(billid);
			}
			for(Object selectedPk : selectedPks){
				if (!successDetailIds.contains(selectedPk)){
					remainDetailIds.add(selectedPk);
				}
			}
			FormShowParameter fsp=new FormShowParameter();
			List<Object> succIdList=new ArrayList<>();
			if (remainDetailIds != null && remainDetailIds.size() > 0){
				for (Object pk : remainDetailIds) {
					try {
						OperateServiceHelper.execOperate("genrecbill", "bei_transdetail_cas", new Object[]{pk}, OperateOption.create());
						succIdList.add(pk);
						result.setSuccess(true);
						result.setSuccessPkIds(succIdList);
					}catch (Exception ee){
						errorFlag = Boolean.TRUE;
						result.addErrorInfo(getOperateErrorInfo(pk,ee.getMessage()));
					}
				}
			}

			if (errorFlag) {
				// In the matched path the total becomes the rows left after claim-notice removal,
				// which the title with a pending count expects.
				result.setBillCount(selectedPks.length);
				this.showOperationResultMulti(result, ResManager.loadKDString("入账","RecWorkbenchPlugin_37", "fi-cas-formplugin", new Object[0]), true);
				if (result.getBillCount()!=result.getAllErrorInfo().size()) {
					this.refreshList();
				}
			}
			// Refreshes as soon as any row got a receipt bill, even if the error dialog was shown
			// too.
			if (result.getSuccessPkIds().size() > 0){
				this.refreshList();
			}
			fsp.setFormId("cas_enterconfirm");
			fsp.setCustomParam("opflag","rule");
			fsp.setCustomParam("thisOpnumber",thisOpnumber);
			// selectedSize, successIds and failIds let cas_enterconfirm report the counts next to
			// the matched rows it lists.
			fsp.setCustomParam("selectedSize",selectedRows.size()+"");
			fsp.setCustomParam("successIds",result.getSuccessPkIds().size()+"");
			fsp.setCustomParam("failIds",result.getAllErrorInfo().size()+"");
			CloseCallBack callBack=new CloseCallBack(this,"cas_enterconfirm");
			fsp.setCloseCallBack(callBack);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
		}
	}

    @Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String operateKey=source.getKey();
		if(operateKey.equals("rec_panel")){
			List<QFilter> qFilters=new ArrayList<>();
			QFilter filter= new QFilter("billstatus", "in", new String[]{
					BillStatusEnum.SAVE.getValue(),
					BillStatusEnum.SUBMIT.getValue(),
					BillStatusEnum.AUDIT.getValue(),
					BillStatusEnum.BEING.getValue()
			});
			filter.and(new QFilter("sourcebilltype", "=", "bei_transdetail"));
			qFilters.add(filter);
			qFilters.add(getListQfilter());
			this.showHyperList(qFilters,"cas_recbill");
		}

    }

	/**
	 * Opens entity's list in a new main tab. The organizations, formatted date range and status
	 * list go in as custom params, and the given filters are applied through LspWapper.
	 */
	private void showHyperList(List<QFilter> qFilters,String entity) {
		ListShowParameter listShowParameter = new ListShowParameter();
		List<Object>statuList=new ArrayList<>();
		statuList.add(BillStatusEnum.SAVE.getValue());
		statuList.add(BillStatusEnum.SUBMIT.getValue());
		statuList.add(BillStatusEnum.AUDIT.getValue());
		statuList.add(BillStatusEnum.BEING.getValue());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Both dates are formatted as yyyy-MM-dd text to fit the bizdate custom parameter.
		List<String> dataRange=Arrays.asList(dateFormat.format(getSelectedBeginDate()),dateFormat.format(getSelectedEndDate()));
		Map<String, Object> customParams=new HashMap<>();
		customParams.put("isopenbyhyperlink", Boolean.TRUE);
		customParams.put("org.id", getSelectedOrgPks());
		customParams.put("bizdate", dataRange);
		customParams.put("billstatus", statuList);
		listShowParameter.setCustomParams(customParams);
		listShowParameter.setBillFormId(entity);
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		LspWapper lspWapper=new LspWapper(listShowParameter);
		lspWapper.coverFilters(qFilters);
		lspWapper.setStyleWithParentView(this.getView());
		this.getView().showForm(listShowParameter);
	}

	/**
	 * Limits the list to the selected bank accounts and to bizdate between the selected begin and
	 * end dates, both ends included.
	 */
	private QFilter getListQfilter() {
		QFilter filter = new QFilter("accountbank", "in", getSelectedAccountPks());
		filter.and(new QFilter("bizdate", ">=", getSelectedBeginDate()));
		filter.and(new QFilter("bizdate", "<=", getSelectedEndDate()));
		return filter;
	}

	@Override
	protected void viewCard() {
		getNumberFormatter();
		List<Long> accountPks = getSelectedAccountPks();
		Date beginDate = getSelectedBeginDate();
		Date endDate = getSelectedEndDate();
		if(accountPks == null || beginDate == null || endDate == null){
			return;
		}
		RecWorkbenchDataCenter workbenchDataCenter=new RecWorkbenchDataCenter(accountPks, beginDate, endDate);
		// Clears progentry before the cards are filled again.
		getModel().deleteEntryData("progentry");
		BillSummaryInfo recedTransdetailInfo = workbenchDataCenter.getRecedTransdetailInfo();
		IDataModel model=getModel();
		DecimalFormat df=getNumberFormatter();
		model.setValue("accounted_num",recedTransdetailInfo.getCount());
		model.setValue("accounted_amount",df.format(recedTransdetailInfo.getAmount()));
		BillSummaryInfo unrecedTransdetailInfo = workbenchDataCenter.getUnrecedTransdetailInfo();
		model.setValue("noaccounted_num",unrecedTransdetailInfo.getCount());
		model.setValue("noaccounted_amount",df.format(unrecedTransdetailInfo.getAmount()));
		BillSummaryInfo allTransdetailInfo = workbenchDataCenter.getAllTransdetailInfo();
		model.setValue("all_num",allTransdetailInfo.getCount());
		model.setValue("all_amount",df.format(allTransdetailInfo.getAmount()));
		BillSummaryInfo recBillInfo = workbenchDataCenter.getRecBillInfo();
		model.setValue("rec_count",recBillInfo.getCount());
		model.setValue("rec_amount",df.format(recBillInfo.getAmount()));
		String[] cardfields = staticCardFields;
		for (int i = 0; i < cardfields.length; i++) {
			this.getView().updateView(cardfields[i]);
		}
	}

	/**
	 * Precision comes from the currency with primary key 1. It is replaced by the organization's
	 * base currency only when exactly one organization is selected and passes isInitEnable. A
	 * precision of 2 gives the pattern "##,##0.00", which shows 1234567.5 as "1,234,567.50".
	 */
	private DecimalFormat getNumberFormatter(){
		int amtprecision=2;
		DynamicObject cur = BusinessDataServiceHelper.loadSingle(1, "bd_currency");
		amtprecision = cur.getInt("amtprecision");
		if(selectedOrgIdList.size()==1&& SystemStatusCtrolHelper.isInitEnable(Long.parseLong(selectedOrgIdList.get(0).toString()))){
			DynamicObject currency = OrgHelper.getBaseCurrency(Long.parseLong(selectedOrgIdList.get(0).toString()));
			amtprecision = currency.getInt("amtprecision");
		}
		StringBuilder stringBuilder=new StringBuilder();
		for(int i=0;i<amtprecision;i++){
			stringBuilder.append('0');
		}
		String format = stringBuilder.toString();
		return new DecimalFormat("##,##0."+format);
	}

	/**
	 * recered moves pending rows to ACCOUNTED, and cancelrecered moves ACCOUNTED rows back to
	 * pending. Rows in any other state are left as they are. All given rows are saved in a new
	 * transaction either way.
	 */
	private void receredOp(String opName,DynamicObject[] transdetails,DynamicObjectType type){
		if ("recered".equals(opName)) {
			for (DynamicObject transdetail : transdetails) {
				if (ReceredtypeEnum.Pending.getValue().equals(transdetail.getString("receredtype")))
					transdetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
			    }
		}else if("cancelrecered".equals(opName)){
			for (DynamicObject transdetail : transdetails) {
				if (ReceredtypeEnum.ACCOUNTED.getValue().equals(transdetail.getString("receredtype")))
					transdetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
			}
		}
		saveInNewTransaction(() -> BusinessDataServiceHelper.save(type, transdetails));
	}

    @Override
	public void closedCallBack(ClosedCallBackEvent args) {
		super.closedCallBack(args);
		String actionId=args.getActionId();
		if(StringUtils.equals(actionId,"cas_recbizinfo")){
			// An empty map means the modal closed without input, so nothing is recorded.
			Map returnData = (HashMap)args.getReturnData();
			if(CasHelper.isEmpty(returnData)){
				return;
			}
			OperationResult result=new OperationResult();
			BillList list = this.<BillList>getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			result.setBillCount(selectedRows.getPrimaryKeyValues().length);
			// Reads the list's selection as it is now, not as it was when the modal opened, and
			// drops rows that have a claim notice.
			DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
			if (transDetails!=null&&transDetails.length>0){
				for(DynamicObject transDetail:transDetails){
					if(CasHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))){
						result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(), String.format(ResManager.loadKDString("已进行通知认领，请取消通知后再执行操作！交易明细（编号：%s）入账失败", "RecWorkbenchPlugin_38", "fi-cas-formplugin", new Object[0]),transDetail.getString("billno"))));
						selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
					}
				}
			}
			Object[] selectedPks = selectedRows.getPrimaryKeyValues();
			OperateOption operateOption = OperateOption.create();
			// The modal's input is serialized to JSON and passed to every genrecbill call as the
			// returnDataByOpHand option variable.
			String returnDataStr = SerializationUtils.toJsonString(returnData);
			operateOption.setVariableValue("returnDataByOpHand", returnDataStr);
			String thisOpnumber = DB.genGlobalLongId() + "";
			boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.REC,thisOpnumber);
			if (!isHasMatch){
				Boolean errorFlag = Boolean.FALSE;
				// Claim-notice rows were removed, so fewer keys remain than the bill count. The
				// error dialog must then show even if every genrecbill succeeds.
				if (selectedPks.length != result.getBillCount()) {
					errorFlag = Boolean.TRUE;
				}
				List<Object> succIdList=new ArrayList<>();
				for (Object pk : selectedPks) {
					try {
						OperateServiceHelper.execOperate("genrecbill", "bei_transdetail_cas", new Object[]{pk}, operateOption);
						succIdList.add(pk);
						result.setSuccess(true);
						result.setSuccessPkIds(succIdList);
					}catch (Exception ee){
						errorFlag = Boolean.TRUE;
						result.addErrorInfo(getOperateErrorInfo(pk,ee.getMessage()));
					}
				}
				if (errorFlag) {
					this.showOperationResultMulti(result, ResManager.loadKDString("入账","RecWorkbenchPlugin_37", "fi-cas-formplugin", new Object[0]), false);
					this.refreshList();
				} else {
					getView().showSuccessNotification(ResManager.loadKDString("手工入账成功!","RecWorkbenchPlugin_21", "fi-cas-formplugin", new Object[0]));
					this.refreshList();
				}
			}else{
				QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
				DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult", "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});
				Set<Object> remainDetailIds = new HashSet<>();
				Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);
				for(DynamicObject automatchresultsave:automatchresultsaves){
					DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
					Long billid =  Long.valueOf(((DynamicObject) entryentity.get(0)).getString("billid"));
					successDetailIds.add(billid);
				}
				for(Object object : selectedPks){
					if (!successDetailIds.contains(object)){
						remainDetailIds.add(object);
					};
				}
				FormShowParameter fsp=new FormShowParameter();

				Boolean errorFlag = Boolean.FALSE;
				List<Object> succIdList=new ArrayList<>();
				for (Object pk : remainDetailIds) {
					try {
						OperateServiceHelper.execOperate("genrecbill", "bei_transdetail_cas", new Object[]{pk}, operateOption);
						succIdList.add(pk);
						result.setSuccess(true);
						result.setSuccessPkIds(succIdList);
					}catch (Exception ee){
						errorFlag = Boolean.TRUE;
						result.addErrorInfo(getOperateErrorInfo(pk,ee.getMessage()));
					}
				}
				if (errorFlag) {
					result.setBillCount(selectedPks.length);
					this.showOperationResultMulti(result, ResManager.loadKDString("入账","RecWorkbenchPlugin_37", "fi-cas-formplugin", new Object[0]), true);
					this.refreshList();
				}
				this.refreshList();
				fsp.setFormId("cas_enterconfirm");
				// opflag hand and handparam let the confirmation form repeat hand recording with
				// the same business info.
				fsp.setCustomParam("opflag","hand");
				fsp.setCustomParam("handparam",returnDataStr);
				fsp.setCustomParam("thisOpnumber",thisOpnumber);
				fsp.setCustomParam("selectedSize",selectedRows.size()+"");
				fsp.setCustomParam("successIds",result.getSuccessPkIds().size()+"");
				fsp.setCustomParam("failIds",result.getAllErrorInfo().size()+"");
				CloseCallBack callBack=new CloseCallBack(this,"cas_enterconfirm");
				fsp.setCloseCallBack(callBack);
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(fsp);
			}
		}else {
			// Runs for every action id other than cas_recbizinfo, so the branches below always
			// follow a list refresh.
			this.refreshList();
		}
		// Reports the confirmation form's outcome. successPkIds triggers a short success note, and
		// operateResultMap drives a message. For example, totalCount 5 with successCount 3 gives a
		// title with 2 failures and the joined error lines.
		if(StringUtils.equals(actionId,"cas_enterconfirm")){
			Object returnData = args.getReturnData();
			if(CasHelper.isEmpty(returnData)){
				return;
			}
			Object successPkIds = ((HashMap) returnData).get("successPkIds");
			if(!CasHelper.isEmpty(successPkIds)){
				this.getView().showSuccessNotification(ResManager.loadKDString("入账成功!已对剩余记录生成收款单。","RecWorkbenchPlugin_22", "fi-cas-formplugin", new Object[0]),Integer.valueOf(3000));
			}
			Object operateResult = ((HashMap) returnData).get("operateResultMap");
			if(!CasHelper.isEmpty(operateResult)){
				Map<String, Object> operateResultMap = (Map<String, Object>) operateResult;
				List<String> allErrorInfoList = (List<String>) operateResultMap.get("allErrorInfoList");
				// The counts must come back as Integer values for these casts to int.
				int totalCount = (int) operateResultMap.get("totalCount");
				int successCount = (int) operateResultMap.get("successCount");
				String title = String.format(ResManager.loadKDString("共%1$s张单据，入账成功%2$s张，失败%3$s张", "RecWorkbenchPlugin_23", "fi-cas-formplugin", new Object[0]), totalCount, successCount, totalCount - successCount);
				StringBuilder detailInfo = new StringBuilder();
				for(String allErrorInfo : allErrorInfoList){
					detailInfo.append(allErrorInfo);
				}
				getView().showMessage(title, detailInfo.toString(), MessageTypes.Default);
			}
		}else if(StringUtils.equals(actionId,"confirm")){
			Object returnData = args.getReturnData();
			if(CasHelper.isEmpty(returnData)){
				return;
			}
			Object successPkIds = ((HashMap) returnData).get("successPkIds");
			if(!CasHelper.isEmpty(successPkIds)){
				this.getView().showSuccessNotification(ResManager.loadKDString("入账成功!已对剩余记录确认已入账。","RecWorkbenchPlugin_24", "fi-cas-formplugin", new Object[0]),Integer.valueOf(3000));
			}
		}else if(StringUtils.equals(actionId,"reccallback")){
			Object returnDatalink = args.getReturnData();
			if(CasHelper.isEmpty(returnDatalink)){
				return;
			}
			// Any non-empty flag from cas_handselectbill counts as a successful hand link and
			// refreshes the list.
			Object confirmSuccessPkIds = ((HashMap) returnDatalink).get("flag");
			if(!CasHelper.isEmpty(confirmSuccessPkIds)){
				this.refreshList();
				this.getView().showSuccessNotification(ResManager.loadKDString("手工关联入账成功!","RecWorkbenchPlugin_46", "fi-cas-formplugin", new Object[0]),Integer.valueOf(4000));
			}
		}
    }

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		OperateOption option = operate.getOption();
		option.setVariableValue("batchop_batchsize", String.valueOf(0));
    }

	/**
	 * Opens bos_operationresult as a modal. The serialized result is stored in the page cache
	 * under "operationresult". The title carries the counts, the body shows the first five error
	 * messages in an HTML div, and hasMore is set when there are more than five.
	 */
	private void showOperationResultMulti(OperationResult operationResult, String operateName, boolean isHasMatch) {
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", operateName);
		HashMap<Object, Object> pkNumbers = new HashMap<>();
		// Bill numbers are passed only when something succeeded and the result carries numbers.
		// Otherwise pkNumbers stays empty.
		if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty() && !operationResult.getBillNos().isEmpty()) {
			pkNumbers.putAll(operationResult.getBillNos());
		}
		parameters.setCustomParam("pkNumbers", pkNumbers);
		IPageCache pageCache = this.getPageCache();
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
		pageCache.put("operationresult", serialResult);
		// 显示操作失败原因
		int totalCount = operationResult.getBillCount();
		int successCount = operationResult.getSuccessPkIds().size();
		int errorCount = operationResult.getAllErrorInfo().size();
		String title = "";
		// Without matching, every non-success counts as a failure. With matching, the errors are
		// counted separately and the rest are pending confirmation. For example, 6 total, 2
		// succeeded and 1 error give 3 pending.
		if (!isHasMatch){
			title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张", "RecWorkbenchPlugin_25", "fi-cas-formplugin", new Object[0]), operationResult.getBillCount(), StringUtils.isBlank(operateName) ? "" : operateName, successCount, operationResult.getBillCount() - successCount);
		}else{
			title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张，待入账确认%5$s张", "RecWorkbenchPlugin_26", "fi-cas-formplugin", new Object[0]), totalCount, StringUtils.isBlank(operateName) ? "" : operateName, successCount,errorCount, totalCount - successCount - errorCount);
		}
		parameters.setCustomParam("title", title);
		StringBuilder buf = new StringBuilder();
		buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		int len = errorInfos.size();
		for (int i = 0; i < 5 && i < len; i++) {
			buf.append(errorInfos.get(i).getMessage()).append("<br/>");
		}
		parameters.setCustomParam("hasMore", errorInfos.size() > 5);
		parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim()); //错误信息
		this.getView().showForm(parameters);
	}

	/**
	 * Wraps a key and message as an Error-level entry for OperationResult.addErrorInfo.
	 */
	public  OperateErrorInfo getOperateErrorInfo(Object pk, String meg) {
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setLevel(ErrorLevel.Error);
		operateErrorInfo.setPkValue(pk);
		operateErrorInfo.setMessage(meg);
		return operateErrorInfo;
	}

	/**
	 * Removes detailFlag from a comma-separated bank check flag list. "A" with detail "A" gives
	 * null, "A,B" gives "B", and "B,A" gives "B". A null list, or one not holding the flag, comes
	 * back unchanged.
	 */
	private String dealBankcheckflag(String detailFlag,String bussFlag){
		if(bussFlag!=null) {
			if (bussFlag.equals(detailFlag)) {//去掉对账标识
				return null;
			} else if (bussFlag.startsWith(detailFlag)) {
				return bussFlag.replace(detailFlag + ",", "");
			} else if (bussFlag.contains(detailFlag)) {
				return bussFlag.replace("," + detailFlag, "");
			}
		}
		return bussFlag;
	}
}
