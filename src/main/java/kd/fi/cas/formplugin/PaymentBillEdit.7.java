package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PayBillListPlugnHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FormUtils;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

	private boolean isBeConfirmOK = false;

	/**
	 * trackdown opens downstream bills in edit status only when the bill's settlement type is one
	 * of these.
	 */
	private List<String> settleTypes = Arrays.asList(SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue(), SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue());

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();

		// Read once here and shared by the recbook and endorse branches; only recbook also rejects
		// a closed account.
		DynamicObject payerAcctBank = (DynamicObject) this.getDynamicObject("payeracctbank");
		//跟踪下游
		if ("trackdown".equals(operateKey)) {
			DynamicObject settleType = (DynamicObject)this.getDynamicObject("settletype");
			if (settleType != null) {
				String settlementtype = settleType.getString("settlementtype");
				if(EmptyUtil.isNoEmpty(settlementtype) && settleTypes.contains(settlementtype)){
					op.getOption().setVariableValue("botp_track_edit_status", "true");
				}
			}
		} else if ("save".equals(operateKey) && !(boolean) getModel().getValue("issupplecontract") || "submit".equals(operateKey)
				|| "submitandnew".equals(operateKey) || "beforesubmit".equals(operateKey)
				|| "beforesubmitnew".equals(operateKey)) {

			// && binds tighter than ||, so save runs this only when issupplecontract is false,
			// while submit, submitandnew, beforesubmit and beforesubmitnew run it whatever that
			// flag holds; nothing here runs once isBeConfirmOK is true.
			if(!isBeConfirmOK){
				storeFields();
			}

		}
		else if("refundsave".equals(operateKey)){
			Long rebillid = (Long)getView().getFormShowParameter().getCustomParam("rebillid");
			DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid,"cas_recbill");
			BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
			DynamicObjectCollection payEntrys = getModel().getEntryEntity("entry");
			BigDecimal refundamtTotal = payEntrys.stream().map(o -> o.getBigDecimal("e_refundamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// The refund rows must add up to exactly the receipt's actual amount. compareTo
			// ignores scale, so 500.00 against rows of 300 and 200.00 passes, while 300 and 199.99
			// throws and the save stops.
			if(actrecamt.compareTo(refundamtTotal) != 0){
				throw new KDBizException(ResManager.loadKDString("退款金额合计与收款单金额不相等","PaymentBillEdit_19","fi-cas-formplugin",new Object[0]));
			}
			FormOperate operate = (FormOperate) args.getSource();
			// The receipt id reaches the operation as a JSON string option, beside the fixed
			// billtype.
			operate.getOption().setVariableValue("rebillid", SerializationUtils.toJsonString(getView().getFormShowParameter().getCustomParam("rebillid")));
			operate.getOption().setVariableValue("billtype", "cas_paybill");

		} else if("recbook".equals(operateKey)){


			DynamicObject accountBank = this.getDynamicObject("payeracctbank");
			if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))){
				throw new KDBizException(String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]),
						accountBank.getString("number")));
			}

			if(payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)){
				throw new KDBizException(ResManager.loadKDString("内部账户请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business", new Object[0]));
			}
			// 收款人冻结时不允许该操作
			if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(getModel().getDataEntity()))) {
				throw new KDBizException(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
			}

			String msg = WriteBackServiceImpl.getInstance().validate(getModel().getDataEntity(), WriteBackOperateEnum.RECBOOKVALIDATE,
					PaymentDisposeConsumer.class, (String)getModel().getValue("sourcebilltype"));
			if (EmptyUtil.isNoEmpty(msg)) {
				throw new KDBizException(msg);
			}
			
		} else if("endorse".equals(operateKey)){ 
			
			if(payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)){
				throw new KDBizException(ResManager.loadKDString("内部账户请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business", new Object[0]));
			}
			// 收款人冻结时不允许该操作
			if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(getModel().getDataEntity()))) {
				throw new KDBizException(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
			}
			
			String msg = WriteBackServiceImpl.getInstance().validate(getModel().getDataEntity(), WriteBackOperateEnum.ENDORSEVALIDATE,
					PaymentDisposeConsumer.class,  (String)getModel().getValue("sourcebilltype"));
			if (EmptyUtil.isNoEmpty(msg)) {
				throw new KDBizException(msg);
			}
		} else if ("pay".equals(operateKey)) {
			// An empty draftids means no drafts were passed in with this pay call.
			String draftIds = (String)op.getOption().getVariableValue("draftids", "");
			if (StringUtils.isEmpty(draftIds)) {
				DynamicObject orgData = (DynamicObject)this.getValue("org");
				Long pkValue = (Long)orgData.getPkValue();
				boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(
					pkValue, "cs122");
				DynamicObject data = getModel().getDataEntity(true);
				// With parameter cs122 on and drafts needed, pay is cancelled and the selection
				// form opens modally; its close reaches this plugin under CALLBACK_SELECTDRAFT.
				if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(data)) {
					//需要选票时打开选票界面
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setAppId("cas");
					showParameter.setFormId("cas_payment_selectdraft");
					showParameter.setCustomParam("payBillId", data.getPkValue());
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SELECTDRAFT"));
					this.getView().showForm(showParameter);
					args.setCancel(true);
				} else if (!DraftHelper.isAllPayDrafBill((DynamicObjectCollection) getModel().getValue("draftbill")) && !(Boolean) getModel().getValue("feepay")) {
					String payConfirm = (String)op.getOption().getVariableValue("payConfirm", "");
					//未经二次确认时执行支付
					if (StringUtils.isEmpty(payConfirm)) {
						// A non-empty payConfirm marks a call that has already had its second
						// confirmation, so this is skipped.
						pay(args);
					}
				}
			}
		}
		if ("submit".equals(operateKey)) {
			// Rows with no e_payableamt are dropped before submit.
			FormUtils.deleteEmptyRows(getModel(), new String[]{"e_payableamt"});
		}
		// 存在结算记录时，无法执行反审核、退单、作废、删除、支付的操作
		if (Arrays.asList("unaudit",
				"chargeback",
				"invalid",
				"delete",
				"pay").contains(operateKey)
				&& PayBillHepler.getViewSettle(getModel().getDataEntity()).size() > 0) {
			// This check runs after every branch above, so their exceptions come first; any
			// settlement record cancels these operations, and the %s is filled with an empty
			// string.
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s已存在结算记录，导致操作失败。如需继续执行操作，请先反结算。","PaymentBillList_36","fi-cas-formplugin",new Object[0]), ""));
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();

		if (id.equals("CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			String billno = (String) getModel().getValue("billno");
			DynamicObject payObj = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,billno", new QFilter[]{new QFilter("billno", "=", billno)});

			// Here cancelpay runs only when cancelPayCheckSettle returns false.
			if(!cancelPayCheckSettle(payObj)){
				this.getView().invokeOperation("cancelpay");
			}
		}

		if (id.equals("CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			this.getView().invokeOperation("cancelpay");
		}
		if (id.equals("CONFIRM_DEL_CALLBACK")) {
			OperateOption option = OperateOption.create();
			// Delete runs only on Yes and then carries delrecpay=1; any other answer leaves the
			// bill as it is.
			if (MessageBoxResult.Yes.equals(res)) {
				option.setVariableValue("delrecpay", "1");
				this.getView().invokeOperation("delete", option);
			}
		}
		if ("clearPaymentTypeConfirm".equals(id) && MessageBoxResult.Yes.equals(res)) {
			// Yes clears the header payment type and the one on every row.
			getModel().setValue("paymenttype", null);
			for(int i = 0; i < getModel().getEntryRowCount("entry"); ++i) {
				setValue("e_paymenttype", null , i);
			}
		}
		if ("clearPaymentTypeConfirm".equals(id) && MessageBoxResult.Cancel.equals(res)) {
			// Cancel sets multipaymenttype back to true.
			setValue("multipaymenttype", Boolean.valueOf(true));
		}
	}

	/**
	 * 保存、提交前按单据入口整理分录字段
	 */
	private void storeFields() {
		IBillModel model = (IBillModel) getModel();
		String entrance = (String) model.getValue("entrance");

		if (PaymentTypeEnum.OTR.name().equals(entrance)) {
			DynamicObject paymentType = (DynamicObject) model.getValue("paymenttype");
			// For a manual OTR bill whose payment type is not partial payment, the rebate,
			// core-bill, lock and settlement fields are cleared on every row.
			if (paymentType != null && !paymentType.getBoolean("ispartpayment")) {
				// 手工新增，判断入口对应收付款类型为非部分返利
				int count = model.getEntryRowCount("entry");
				for (int i = 0; i < count; i++) {
					setValue("e_discountamt", null, i);
					setValue("e_discountlocamt", null, i);
					setValue("e_corebilltype", null, i);
					setValue("e_corebillno", null, i);
					setValue("e_corebillentryseq", null, i);
					setValue("e_lockamt", null, i);
					setValue("e_unlockamt", null, i);
					setValue("e_settledamt", null, i);
					setValue("e_unsettledamt", null, i);
				}
			}
		} else if (PaymentTypeEnum.SYN.name().equals(entrance)
				|| PaymentTypeEnum.CASH.name().equals(entrance) || PaymentTypeEnum.SPAN.name().equals(entrance)) {
			// 同步的新增，默认填充第一行
			int count = model.getEntryRowCount("entry");
			// Row 0 must exist before it is filled below, so an empty entry gets one new row
			// first.
			if (count < 1)
			{
				// 分录为空时新增一行
				this.getView().updateView("entry");
				this.getView().invokeOperation("newentry");
			}
			// Only row 0 takes the header amount and fund-flow item; other rows stay as they are.
			this.setValue("e_payableamt", this.getBigDecimal("actpayamt"), 0);
			this.setValue("e_fundflowitem", getValue("fundflowitem"), 0);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs arg) {
		super.afterDoOperation(arg);
		AbstractOperate op = (AbstractOperate) arg.getSource();
		OperationResult operationResult = arg.getOperationResult();
		String key = op.getOperateKey();
		if ("copyentryrow".equals(key)) {
			EntryGrid entry = getControl("entry");
			// With no row selected this returns before calculateAmt, and the toolbar and label
			// refresh at the end is skipped too.
			if(entry.getSelectRows().length == 0){
				this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作","PaymentBillEdit_12","fi-cas-formplugin",new Object[0]));
				return;
			}
			calculateAmt();
		}else if("beforesubmit".equals(key)){
			IDataModel model = (IDataModel) getModel();
			// With an entrusting org set, the payer bank, its labels and the settlement type are
			// cleared, even when the operation failed.
			if (!CasHelper.isEmpty((Object)model.getValue("entrustorg"))){
				// 付款银行、付款银行账户、结算方式置空
				model.setValue("payeracctbank", null);
				model.setValue("payerbank", null);
				((Label)this.getControl("payerbanknumv")).setText("");
				((Label)this.getControl("payerbanknamev")).setText("");
				model.setValue("settletype", null);
			}

			if(arg.getOperationResult().isSuccess()){
				DynamicObject company = (DynamicObject) model.getValue("org");
				boolean isNotCheckBeBankNumb = SystemParameterHelper.getParameterBoolean(company.getLong("id"),"cs125");
				// Bank-enterprise payment needs a receiving bank number unless cs125 is on or the
				// type is cross; returning here also skips the chained submit and the toolbar
				// refresh.
				if(isBeiBePay() && CasHelper.isEmpty(this.getString("recbanknumber")) && !isNotCheckBeBankNumb && !isCrossTranType()){
					getView().showTipNotification(String.format(ResManager.loadKDString("单号%s的付款单支付渠道为银企互联，收款行行号不能为空，请补充。",
									"PaymentBillEdit_29","fi-cas-formplugin",new Object[0]),
							getModel().getValue("billno")));
					return;
				}

				List<Object> pks = arg.getOperationResult().getSuccessPkIds();
				if(!EmptyUtil.isEmpty(pks)){
					// Submit follows only when at least one bill saved.
					this.getView().invokeOperation("submit");
				}
			}
		} else if ("newentry".equals(key)) {
			// 新增行默认新增一个付款类型，默认为单据头的付款类型
			settleOrg(false);
			boolean multipaymenttype = this.getModel().getDataEntity().getBoolean("multipaymenttype");
			DynamicObject paymenttype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("paymenttype");
			if(!multipaymenttype){
				// The new row is the last one; it takes the header payment type only when
				// multipaymenttype is off.
				int index = getModel().getEntryRowCount("entry") - 1;
				this.getModel().setValue("e_paymenttype",paymenttype,index);
			}
		} else if("refundsave".equals(key) && arg.getOperationResult().isSuccess()){
			IFormView parentView = this.getView().getParentView();
			parentView.close();
			this.getView().sendFormAction(parentView);
			// The parent view is closed and this returns early, so the toolbar refresh below does
			// not run.
			return;
		} else if("delete".equals(key) && arg.getOperationResult().isSuccess()){
			IFormView view = this.getView();
			view.close();
			this.getView().sendFormAction(view);
		} else if("pay".equals(key) || "cancelpay".equals(key)){
			String message = arg.getOperationResult().getMessage();
			// A failed pay shows the status as AUDIT again and a failed cancelpay shows PAY again,
			// except when the failure is the voucher-not-checked error.
			if(!arg.getOperationResult().isSuccess() && !new CasErrorCode().VOUCHER_NOT_CHECK().getMessage().equals(message)){
				this.getModel().setValue("billstatus","pay".equals(key) ?BillStatusEnum.AUDIT.getValue(): BillStatusEnum.PAY.getValue());
			}
			//币别转换操作后，更新UI
			if("pay".equals(key) && (Boolean)getValue("isdiffcur")){
				this.getView().updateView("dpamt");//理论金额
				this.getView().updateView("agreedrate");//约定汇率
				this.getView().updateView("dplocalamt");//理论本位币金额
				this.getView().updateView("lossamt");//汇兑损益金额
				this.getView().updateView("billstatus");//单据状态
				this.getView().updateView("exchangerate");//汇率
				this.getView().updateView("dpexchangerate");//适用汇率

				this.getView().updateView("localamt");//本位币金额
				this.getView().updateView("paydate");//支付日期
				this.getView().updateView("feeactbank");//手续费扣款银行
				this.getView().updateView("feecurrency");//手续费币别
				this.getView().updateView("singlestream");//是否单边因私流水

				this.getView().updateView("fee");//手续费

				for(int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
					this.getView().updateView("e_payablelocamt",i);//应付本位币金额
					this.getView().updateView("e_discountlocamt",i);//返利抵用本位币金额
					this.getView().updateView("e_localamt",i);//本位币金额
				}

			}
			this.getView().updateView("draftbill");//支票/汇票信息
			//操作成功后刷新
			if(arg.getOperationResult().isSuccess()){
				// Only a successful pay or cancelpay reloads the bill.
				this.getView().invokeOperation("refresh", OperateOption.create());
			}
		} else if ("chargebacknoreason".equals(key)) {

			String reason = ResManager.loadKDString("自动退单","PaymentBillList_37","fi-cas-formplugin",new Object[0]);
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			Map<String, Object> data = new HashMap<>(16);
			data.put("billid", successPkIds);
			data.put("reason", reason);
			data.put("operateKey","chargeback");
			PayBillListPlugnHelper.closeCallBack("CALLBACK_CHARGEBACK", this.getView(), data);

		} else if("save".equals(key) && arg.getOperationResult().isSuccess() || "submit".equals(key) && arg.getOperationResult().isSuccess()){
			this.getView().updateView("entrustorg");
			this.getView().updateView("totalpayamt");//本次付款总金额
			this.getView().updateView("multipaymenttype");
			this.getView().updateView("paymenttype");
			for(int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
				this.getView().updateView("e_lockAmt",i);
				this.getView().updateView("e_unlockAmt",i);
				this.getView().updateView("e_paymenttype",i);
			}
		} else if("unaudit".equals(key)) {
			this.getView().invokeOperation("refresh", OperateOption.create());
		}
		PaymentBillPluginHelper.fillToolBar(this, this.getModel(), this.getView());
		ctrChangeLableVisible();
		//设置排程付款新增修改状态
		PaymentBillPluginHelper.isSchePayEditable(this, getModel());
	}

	private boolean isCrossTranType(){

		DynamicObject dentify = (DynamicObject) this.getValue("paymentidentify");
		// False only when paymentidentify is set and its type is "0"; an empty paymentidentify
		// counts as cross.
		if(null != dentify && "0".equals(dentify.getString("type"))){
			return false;
		}
		return true;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		try {
			BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
			String billStatus = (String) getModel().getValue("billstatus");
			// The unsaved-changes prompt stays only for a bill in SAVE status opened outside view
			// mode.
			if(!BillStatusEnum.SAVE.getValue().equals(billStatus) || billShowParameter.getStatus() == OperationStatus.VIEW) {
				e.setCheckDataChange(false);
			}
		} catch (Exception e1) {

		}
	}
}
