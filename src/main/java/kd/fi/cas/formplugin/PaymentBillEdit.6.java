package kd.fi.cas.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Edit plugin for the payment bill: it intercepts toolbar clicks, checks the settlement type
 * before paying, requests a signature before commitbe, and fills defaults after binding.
 */
public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener,SignCallbackLisenter {

	private static Log logger = LogFactory.getLog(PaymentBillEdit.class);

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String opKey = evt.getOperationKey();
		// A delete on a bill generated from cas_recbill is cancelled at once and replaced by a
		// confirm dialog. The answer comes back later under CONFIRM_DEL_CALLBACK, so that key must
		// match the callback handler.
		if ("delete".equals(opKey)) {
			if ("cas_recbill".equals(getString("sourcebilltype"))) {
				evt.setCancel(true);
				String billno = getString("billno");
				getView().showConfirm(
						String.format(ResManager.loadKDString("%s付款单由内部收付协同业务自动生成，是否确认删除？",
								"PaymentBillEdit_23", "fi-cas-formplugin"), billno),
						MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("CONFIRM_DEL_CALLBACK", this));
			}
		} else if ("pay".equals(opKey)) {
			DynamicObject dataEntity = getModel().getDataEntity();
			long orgDynId = dataEntity.getDynamicObject("org").getLong("id");
			// When cs122 is true for the organization, none of the three settlement-type blocks
			// below cancel the pay.
			boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(orgDynId, "cs122");
			String settleTypeKey = DraftHelper.getKey(dataEntity.get("settletype"));
			logger.info("selectDraftFlag is:" + selectDraftFlag + ",key:" + settleTypeKey);
			Boolean isdraft = (Boolean)SystemParameterHelper.getCdmParameterBoolean(orgDynId, "isdraft");
			Boolean ischeck = (Boolean)SystemParameterHelper.getCdmParameterBoolean(orgDynId, "ischeck");
			Boolean ispromissorynote = (Boolean)SystemParameterHelper.getCdmParameterBoolean(orgDynId, "ispromissorynote");
			if (!CasHelper.isEmpty(settleTypeKey)) {
				String typeName;
				// Only the parameter that matches the settlement type key is consulted. Any other
				// key lets the pay go ahead.
				switch (settleTypeKey) {
					case "isdraft":
						if ((isdraft == true) && (selectDraftFlag != true)) {
							//国际化
							typeName = ResManager.loadKDString("汇票", "DraftHelper_4", "fi-cas-common");
							cancelAndWarn(evt, dataEntity, typeName);
						}
						break;
					case "ischeck":
						if ((ischeck == true) && (selectDraftFlag != true)) {
							//国际化
							typeName = ResManager.loadKDString("支票", "DraftHelper_5", "fi-cas-common");
							cancelAndWarn(evt, dataEntity, typeName);
						}
						break;
					case "ispromissorynote":
						if ((ispromissorynote == true) && (selectDraftFlag != true)) {
							typeName = ResManager.loadKDString("本票", "DraftHelper_6", "fi-cas-common");
							cancelAndWarn(evt, dataEntity, typeName);
						}
						break;
					default:
						break;
				}
			}
		}

		// Runs beforecommitbe on the stored bill. The click is cancelled only when that operation
		// fails and asks for a secondary signature, which resumes under signbeforecommitbe.
		if ("commitbe".equals(opKey)) {
			OperateOption op = OperateOption.create();
			op.setVariableValue("ishasright", "true");
			OperationResult operationResult = OperationServiceHelper.executeOperate("beforecommitbe",
					"cas_paybill", new Object[] { getModel().getDataEntity().getPkValue() }, op);
			if (!operationResult.isSuccess()) {
				if (operationResult.isNeedSign()) {
					SignOperateCallback signOperate = new SignOperateCallback(getView(), this, op,
							ClientCallback.SignClientType.Secondry, "signbeforecommitbe");
					OperationResult ops = signOperate.sign(operationResult);
					evt.setCancel(true);
					if (!ops.isSuccess()) {
						logger.info(" beforecommitbe sign error ");
						if ((ops.isShowMessage()) && (EmptyUtil.isNoEmpty(ops.getMessage()))) {
							getView().showTipNotification(ops.getMessage());
						}
					}
				}
			}
		}
	}

/**
 * @description 关闭请求并提示
 **/
    private void cancelAndWarn(BeforeItemClickEvent evt, DynamicObject dataEntity, String typeName) {
                String msg = String.format(ResManager.loadKDString("%1$s :结算方式类别为%2$s的付款单不支持确认付款", "DraftHelper_7_1","fi-cas-common"), dataEntity.getString("billno"), typeName);
                evt.setCancel(true);
                getView().showTipNotification(msg);
            }

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The key is lower-cased, so every literal compared below must be lower case.
		String key = evt.getItemKey().toLowerCase();
		if ("bar_beforesubmit".equals(key)) {
			getView().invokeOperation("beforesubmit");
		} else if ("bar_cancelpay".equals(key)) {
			cancelPay();
		} else if ("viewsettle".equals(key)) {
			viewSettle();
		} else if ("bar_save".equals(key)) {
			getView().updateView("feeactbank");
			getView().updateView("feecurrency");
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Totals are recalculated so they never include a removed row.
		calculateAmt();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject org = getDynamicObject("org");
		InitCheckPluginHelper.checkInitForPlugin(getView(), org, new String[] { "bar_save", "bar_submit" });
		// 没有审批记录或未指定showConer时收起右侧面板
		DynamicObject paymentBill = getModel().getDataEntity();
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object showConer = customParams.get("showConer");
		List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper.getAllApprovalRecord(paymentBill.getPkValue().toString());
		//付款单带出付款单类型下分录指定的付款类型
		fillterEntryPaymentType();

		// The right panel is collapsed when there are no approval records or the caller passed no
		// showConer parameter.
		if ((CollectionUtils.isEmpty(workflowlist)) || (CasHelper.isEmpty(showConer))) {
			SplitContainer control = (SplitContainer) getControl("splitcontainerap");
			control.hidePanel(SplitDirection.right, true);
			control.setCollapse("splitpanelap1", true);
		}
		
		Long orgId = (Long)this.getPk("org");
		if (isBotpNew()) {
			setCrossPayValue();
			// If the organization is missing, binding stops here. Nothing below runs, including
			// the reset of the data-changed flag.
			if (orgId == null) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save","bar_submit","bar_beforesubmit"});
				this.getView().showErrorNotification(ResManager.loadKDString("请在上游单据维护付款组织来源再推付款单。", "PaymentBillEdit_7", "fi-cas-formplugin"));
				return;
			}
			DynamicObject cur = OrgHelper.getBaseCurrency(orgId);
			// Without a base currency the form is switched to view mode, and save, submit and most
			// actions are disabled or hidden.
			if (cur == null) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save","bar_submit","bar_beforesubmit"});
				this.getView().setVisible(false, new String[]{"bar_refund_save","bar_submitandnew","bar_del","bar_audit","bar_unaudit","bar_pay","bar_cancelpay","bar_commitbe","genvoucher","deletevoucher","copyentryrow"});
				this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
				this.getView().showErrorNotification(SystemStatusCtrolHelper.notFinishInitSetMsg(CasHelper.getLocalValue((DynamicObject)this.getDynamicObject("org"), "name")));
				return;
			}
			
			// setValueIfAbsent keeps values already pushed from the upstream bill.
			setValueIfAbsent("basecurrency", cur);
			DynamicObject payeracctbank = getDynamicObject("payeracctbank");
			if (payeracctbank != null) {
				setValueIfAbsent("payerbank", payeracctbank.getDynamicObject("bank"));
				setValueIfAbsent("openorg", payeracctbank.getDynamicObject("openorg"));
			}
			setNetBankAcctVisible();
			//设置现金流量项默认值
			DynamicObject paymentType = paymentBill.getDynamicObject("paymenttype");
			if (paymentType != null) {
				// The payment type is reloaded with only id and fundflowitem, which is all that
				// the cash flow default needs.
				paymentType = BusinessDataServiceHelper.loadSingleFromCache(paymentType.getPkValue(), "cas_paymentbilltype", "id,fundflowitem");
				fillFundflowItem(false, paymentType.getDynamicObject("fundflowitem"));
			}
			
		}
		
		if (null == getDynamicObject("exratetable")) {
			setDefaultExratetable(orgId);
		}

		PaymentBillPluginHelper.fillToolBar(this, getModel(), getView());
		setPayerInfo4Lb();
		// 改单前设置收款方信息
		changePayeeValue();
		// 设置改单列及页签隐藏显示
		ctrChangeLableVisible();
		// 设置是否币种可编辑
		setCurrencyEditable();
		// 设置be信息是否隐藏
		ctrBeInfoVisibility();
		// 不同币种先查询币别汇率， 然后再设置是否可编辑
		setExchangerateEditable();
		// 设置退款相关信息的隐藏显示
		ctrRefundInfoVisibility();
		DynamicObject accountBank = getDynamicObject("payeracctbank");
		setPaymentChannelValue(accountBank, Boolean.FALSE);
		// 设置是否显示异币种错误信息
		setDiffCurInfo();
		// 设置交易对手 国家/地区
		setCountryValue();
		// 设置异币种字段
		isDiffCurVisibility();
		// 设置网银导出BE字段
		isOnlinebankVisibility();
		//付款人编号 ，统一信用代码
		setPayerAndPayeeInfo(orgId);
		// 标记数据未修改
		getModel().setDataChanged(false);
		DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        if (Objects.nonNull(settleType)) {
            settletNumber(settleType);
		}else {
            this.getView().setVisible(Boolean.FALSE,new String[]{"draftbill"});
		}
		showBalance();
		showRBalance();

	}

	/**
	 * Aligns the header payment type with the entry payment types. With two or more distinct entry
	 * types, multipaymenttype becomes true and an empty header gets the fixed default type. With
	 * exactly one, the header takes it if empty, and multipaymenttype becomes false only when no
	 * row lacks a type. With no entry types, the header type is copied to every row.
	 */
	private void fillterEntryPaymentType() {
		boolean ishavenull = false;
		DynamicObject defaultPayMentBillType = BusinessDataServiceHelper
				.loadSingle(Long.valueOf(1503663013709008896L), "cas_paymentbilltype");
		DynamicObject paymenttype = (DynamicObject)getModel().getValue("paymenttype");
		Set<DynamicObject> entryPaymentTypes = new HashSet<>(4);
		DynamicObjectCollection entrys = (DynamicObjectCollection)getModel().getValue("entry");
		for (DynamicObject entry : entrys) {
			DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
			if (e_paymenttype != null) {
				entryPaymentTypes.add(e_paymenttype);
			} else {
				ishavenull = true;
			}
		}
		// Because of the fixed default loaded above, a bill whose rows carry types A and B gets
		// the default as its header type, not A or B.
		if ((entryPaymentTypes != null) && (entryPaymentTypes.size() > 0)) {
			if (entryPaymentTypes.size() > 1) {
				getModel().setValue("multipaymenttype", Boolean.valueOf(true));
				if (paymenttype == null) {
					getModel().setValue("paymenttype", defaultPayMentBillType);
				}
			} else {
				if (!ishavenull) {
					getModel().setValue("multipaymenttype", Boolean.valueOf(false));
				}
				if (paymenttype == null) {
					Iterator<DynamicObject> iterator = entryPaymentTypes.iterator();
					if (iterator.hasNext()) {
						getModel().setValue("paymenttype", iterator.next());
					}
				}
			}
		} else if (paymenttype != null) {
			for (int i = 0; i < entrys.size(); i++) {
				getModel().setValue("e_paymenttype", paymenttype, i);
			}
			getModel().setValue("multipaymenttype", Boolean.valueOf(false));
		}
	}

	private void setPayerAndPayeeInfo(Long orgId) {
		if (CasHelper.isEmpty(orgId)) {
			return;
		}
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
		getModel().setValue("payernumber", org.getString("number"));
		getModel().setValue("uniformsocialcreditcode", org.getString("uniformsocialcreditcode"));
		Long payeeId = Long.valueOf(getModel().getValue("payee").toString());
		Object payeetype = getModel().getValue("payeetype");
		if (payeetype == null) {
			return;
		}
		String type = getModel().getValue("payeetype").toString();
		String number = getModel().getValue("payeenumber").toString();
		// The payee number is looked up only when it is blank. Suppliers and customers use one
		// lookup and employees and companies another; any other type keeps the blank value.
		if ((number.isEmpty()) && ((AsstActTypeEnum.SUPPLIER.getValue().equals(type)) || (AsstActTypeEnum.CUSTOMER.getValue().equals(type)))) {
			number = getPayeeOrPayerInfoNumber(payeeId, type, getModel().getDataEntityType().getName());
		} else if ((number.isEmpty()) && ((AsstActTypeEnum.EMPLOYEE.getValue().equals(type)) ||(AsstActTypeEnum.COMPANY.getValue().equals(type)))) {
			number = getUserOrOrgNumber(payeeId, type);
		}
		getModel().setValue("payeenumber", number);
		// Priority stays editable only while the bill is in saved status.
		if (!getModel().getDataEntity().getString("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
			getView().setEnable(Boolean.valueOf(false), new String[]{"priority"});
		}

	}

	/**
	 * 原币与本位币相同时，汇率不可编辑
	 */
	protected void setExchangerateEditable() {
		DynamicObject srcCurrency = getDynamicObject("currency");
		DynamicObject destCurrency = getDynamicObject("basecurrency");
		if (srcCurrency == null || destCurrency == null) {
			return;
		}
		// Equal currency ids lock the rate. This method never re-enables it.
		if(srcCurrency.getLong("id") == destCurrency.getLong("id")) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"exchangerate"});
		}
	}

	private void setDefaultExratetable(Long orgId) {
		// If the rate table lookup throws, the field is set to 0 instead of being left empty.
		Long exchangeRateTableId = 0L;
		try {
			DynamicObject exRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
			exchangeRateTableId = (Long) exRateTable.getLong("id");
		} catch (Exception e) {

		}
		getModel().setValue("exratetable", exchangeRateTableId);
	}

	private void ctrChangeLableVisible() {
		Object sourceBillType = getModel().getValue("sourcebilltype");
		// The change payer and change payee controls are shown only for saved bills that did not
		// come from cas_recbill or bei_transdetail_cas. For a supplementary contract their
		// visibility is left as it was.
		if (!("cas_recbill".equals(sourceBillType) || "bei_transdetail_cas".equals(sourceBillType)) && (BillStatusEnum.SAVE.getValue().equals(getModel().getValue("billstatus")))) {
			boolean issupplecontract=(Boolean)getModel().getValue("issupplecontract");
			if (!issupplecontract) {
				getView().setVisible(Boolean.valueOf(true), new String[]{"changepayer", "changepayee"});
			}
		} else {
			getView().setVisible(Boolean.valueOf(false), new String[]{"changepayer", "changepayee"});
		}
	}

	/**
	 * True for an internal finance account, or for an account with a bank interface when the
	 * payment channel is bei (case ignored).
	 */
	private boolean isBePay() {
		DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
		if ((payerAcctBank != null) && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)) {
			return true;
		}
		if ((payerAcctBank != null) && (Boolean) payerAcctBank.get("issetbankinterface")
				&& "bei".equalsIgnoreCase(this.getString("paymentchannel"))) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike isBePay, an internal finance account alone does not count here.
	 */
	private boolean isBeiBePay() {
		DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
		if ((payerAcctBank != null) && (Boolean) payerAcctBank.get("issetbankinterface")&& "bei".equalsIgnoreCase(getString("paymentchannel"))) {
			return true;
		}
		return false;
	}
}
