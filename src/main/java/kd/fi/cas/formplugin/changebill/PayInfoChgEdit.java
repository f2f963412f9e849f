/*
 * Fills a payment-information change bill from a source payment bill, controls which payer fields
 * are shown, and checks the requested changes before save or submit. When the form is created with
 * a source type and id, the header and entry row 0 take the source bill's org, currency, channel,
 * settle type and payer account and bank. Lookup listeners attached in registerListener narrow the
 * account and bank lists by org, currency, channel and whether the entry's new settle type is
 * virtual. propertyChanged and the two visibility helpers keep the new bank, account fields and
 * channel consistent with the new account and settle type. beforeDoOperation then enforces the
 * channel, virtual-settlement and business-date rules on every entry row.
 */
package kd.fi.cas.formplugin.changebill;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayInfoChgEdit extends AbstractBillPlugIn{
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The lookup listeners are attached here, once per form, so they are in place before any
		// lookup opens. Each listener reads the org, currency and current row when the lookup
		// opens.
		initF7();
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String sourceType = (String) this.getView().getFormShowParameter().getCustomParam("sourceType");
		Long sourceId = (Long) this.getView().getFormShowParameter().getCustomParam("sourceId");
		// Both custom parameters are needed to load the source bill; if either is missing, nothing
		// is prefilled and the model keeps its defaults.
		if(sourceType == null || sourceId == null){
			return;
		}
		// The lines below read bizBill with no null check, so sourceId must name an existing bill
		// of type sourceType.
		DynamicObject bizBill = BusinessDataServiceHelper.loadSingleFromCache(sourceId,sourceType);
		BillModel model = (BillModel) this.getModel();
		model.setValue("billstatus", "A");
		model.setValue("sourcebillno",bizBill.get("billno"));
		model.setValue("chgtype", "paychg");
		model.setValue("sourcetype", sourceType);
		model.setValue("sourcebillid",sourceId);
		DynamicObject orgObj = bizBill.getDynamicObject("org");
		// The current user is recorded as both the applicant and the alteration user.
		model.setValue("applyuser",Long.valueOf(RequestContext.get().getUserId()));
		model.setValue("alterationuser",Long.valueOf(RequestContext.get().getUserId()));
		Long org = null;
		// The org, currency, settle type, account and bank ids below are each left null when the
		// source field is empty, so the target field is cleared rather than failing on a cast.
		if(!CasHelper.isEmpty(orgObj)) {
			org = (Long) orgObj.getPkValue();
		}
		model.setValue("org",org);
		DynamicObject  currencyObj = bizBill.getDynamicObject("currency");
		Long currencyId = null;
		if(!CasHelper.isEmpty(currencyObj)) {
			currencyId = (Long) currencyObj.getPkValue();
		}
		model.setValue("sourcecurrency",currencyId);
		
		// Calls with a trailing 0 write entry row 0; calls without a row index write header fields
		// such as org and sourcecurrency.
		model.setValue("paychannel",bizBill.getString("paymentchannel"),0);
		DynamicObject  settletypeObj = bizBill.getDynamicObject("settletype");
		Long settletype = null;
		if(!CasHelper.isEmpty(settletypeObj)) {
			settletype = (Long) settletypeObj.getPkValue();
		}
		model.setValue("settletype",settletype,0);
		model.setValue("settletnumber",bizBill.getString("settletnumber"),0);
		// Only one payer account is copied: a cash settle type fills the cash account and hides
		// the bank account field, and any other settle type does the reverse.
		if (BaseDataHelper.isSettleTypeCash(settletypeObj)) {
			DynamicObject  payeracctcashObj = bizBill.getDynamicObject("payeracctcash");
			Long payeracctcash = null;
			if(!CasHelper.isEmpty(payeracctcashObj)) {
				payeracctcash = (Long) payeracctcashObj.getPkValue();
			}
			model.setValue("payeracctcash",payeracctcash,0);
			this.getView().setVisible(false, "payeracctbank");
		} else {
			DynamicObject  payeracctbankObj = bizBill.getDynamicObject("payeracctbank");
			Long payeracctbank = null;
			if(!CasHelper.isEmpty(payeracctbankObj)) {
				payeracctbank = (Long) payeracctbankObj.getPkValue();
			}
			model.setValue("payeracctbank",payeracctbank,0);
			this.getView().setVisible(false, "payeracctcash");
		}
		DynamicObject  payerbankObj = bizBill.getDynamicObject("payerbank");
		Long payerbank = null;
		if(!CasHelper.isEmpty(payerbankObj)) {
			payerbank = (Long) payerbankObj.getPkValue();
		}
		model.setValue("payerbank",payerbank,0);
		// The field sets differ by source type. A payment bill supplies usage and actpayamt. An
		// agent payment bill supplies payamount as actpayamt and copies isagencypersonpay into
		// both combine flags, so they start equal and are not seen as a change.
		if("cas_paybill".equals(sourceType)) {
			model.setValue("usage",bizBill.getString("usage"),0);
			model.setValue("actpayamt",bizBill.get("actpayamt"),0);
		}else if("cas_agentpaybill".equals(sourceType)) {
			model.setValue("actpayamt",bizBill.get("payamount"),0);
			model.setValue("iscombinerecord",bizBill.get("isagencypersonpay"),0);
			model.setValue("isaftercombinerecord",bizBill.get("isagencypersonpay"),0);
		}
		model.setValue("bizdate",bizBill.get("bizdate"),0);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The custom parameter is present only when the form was created from a source. The stored
		// sourcetype field, set at creation, gives the same answer when the parameter is absent.
		String sourceType = (String) this.getView().getFormShowParameter().getCustomParam("sourceType");
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String editSourceType = dataEntity.getString("sourcetype");
		if("cas_agentpaybill".equals(sourceType) || "cas_agentpaybill".equals(editSourceType)) {
			this.getView().setVisible(false, "usage","afterusage");
		}else if("cas_paybill".equals(sourceType) || "cas_paybill".equals(editSourceType)) {
			this.getView().setVisible(false, "iscombinerecord","isaftercombinerecord");
		}
		setAfterPayerAccountVisible();
	}
	private long getOrgId() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// Returns 0 when no org is chosen. The key is parsed through toString, so any key type
		// that prints as a number works.
		return org == null ? 0 : Long.parseLong(org.getPkValue().toString());
	}

	private QFilter getAcctBankFilter() {
		QFilter qFilter = AccountBankHelper.getAccountBankFilterByOrg(getOrgId());
		Object afterPayChannel = getModel().getValue("afterpaychannel");
		// With a new channel of "bei", only bank accounts flagged with a bank interface are
		// listed.
		if("bei".equals(afterPayChannel)){
			qFilter.and(new QFilter("issetbankinterface", "=", "1"));
		}
		return qFilter;
	}

	private void initF7() {
		BasedataEdit payerAcctBank = getControl("payeracctbank");
		// A new filter is built on each lookup from the current org and channel, and the
		// currency condition is added to that new filter.
		payerAcctBank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			QFilter qFilter = getAcctBankFilter();
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			Object currency = getModel().getValue("sourcecurrency");
			if (currency != null){
				qFilter.and(new QFilter("currency.fbasedataid.id", "=", ((DynamicObject) currency).getPkValue()));
			}
			// setFilter replaces any existing list filter. The new-account lookup below adds to
			// the filter list instead.
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
		
		BasedataEdit afterpayeracctbankCtrl = this.getControl("afterpayeracctbank");
		// Builds its own filter on each lookup, so conditions added here do not carry into the
		// payer bank account lookup or into later lookups.
		afterpayeracctbankCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			QFilter qFilter = getAcctBankFilter();
			// The virtual rule follows the new settle type of the entry's current row: a virtual
			// settle type lists only virtual accounts, and any other type lists only non-virtual
			// ones.
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("entrys", getModel().getEntryCurrentRowIndex("entrys"));
			DynamicObject aftersettletype = entryRowEntity.getDynamicObject("aftersettletype");
			QFilter virtualQf = BaseDataHelper.isSettleTypeVirtual(aftersettletype) ? VisibleVirtualAcctHelper.virtualAcctQf() : VisibleVirtualAcctHelper.notVirtualAcctQf();
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			Object currency = getModel().getValue("sourcecurrency");
			if (currency != null){
				qFilter.and(new QFilter("currency.fbasedataid.id", "=", ((DynamicObject) currency).getPkValue()));
			}
			showParameter.getListFilterParameter().getQFilters().add(qFilter.and(virtualQf));
		});
		BasedataEdit afterpayeracctcashCtrl = this.getControl("afterpayeracctcash");
		afterpayeracctcashCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			LspWapper lspWapper = new LspWapper(beforeF7SelectEvent);
			// The org is read from the form on each lookup, so a later change of org is used.
			QFilter[] orgFilter = AccountCashHelper.getUsableAccountFilter(getOrgId());
			// The cash-account lookup is limited only by the usable accounts of the current org;
			// the currency and channel are not applied.
			lspWapper.setFilters(orgFilter);
		});
		BasedataEdit afterpayerbankCtrl = this.getControl("afterpayerbank");
		afterpayerbankCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("entrys", getModel().getEntryCurrentRowIndex("entrys"));
			DynamicObject aftersettletype = entryRowEntity.getDynamicObject("aftersettletype");
			// Banks follow the same virtual/non-virtual split as the new bank account lookup,
			// based on the current row's new settle type.
			QFilter virtualQf = BaseDataHelper.isSettleTypeVirtual(aftersettletype) ? VisibleVirtualAcctHelper.virtualBankQf() : VisibleVirtualAcctHelper.notVirtualBankQf();
			ListShowParameter afterpayerbankShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			afterpayerbankShowParameter.getListFilterParameter().getQFilters().add(virtualQf);
		});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		// Only save and submit are checked; other operations pass through unchanged.
		if("save".equals(key) || "submit".equals(key)) {
			DynamicObjectCollection entrys = getModel().getEntryEntity("entrys");
			Object sourceType = getModel().getValue("sourcetype");
			// The "no change" check applies only to these two source types. The channel, virtual
			// and date checks below run for any source type.
			if("cas_agentpaybill".equals(sourceType) || "cas_paybill".equals(sourceType)) {
				boolean ischange = false;
				for(DynamicObject info: entrys) {
					Object afterbizdate = info.get("afterbizdate");
					Object afterpaychannel = info.get("afterpaychannel");
					Object afterpayeracctbank = info.get("afterpayeracctbank");
					Object afterpayeracctcash = info.get("afterpayeracctcash");
					Object aftersettletype = info.get("aftersettletype");
					Object aftersettletnumber = info.get("aftersettletnumber");
					Object afterpayerbank = info.get("afterpayerbank");
					Object afterusage = info.get("afterusage");
					boolean iscombinerecord = info.getBoolean("iscombinerecord");
					boolean isaftercombinerecord = info.getBoolean("isaftercombinerecord");
					// A row counts as changed if any new field is filled or the two combine flags
					// differ. For example, all new fields empty with both flags false is
					// unchanged. The operation is cancelled only when every row is unchanged.
					if(!(EmptyUtil.isEmpty(afterbizdate) && EmptyUtil.isEmpty(afterpaychannel) && EmptyUtil.isEmpty(afterpayeracctbank)
						&& EmptyUtil.isEmpty(afterpayeracctcash) && EmptyUtil.isEmpty(aftersettletype) && EmptyUtil.isEmpty(aftersettletnumber)
						&& EmptyUtil.isEmpty(afterpayerbank) && iscombinerecord == isaftercombinerecord && EmptyUtil.isEmpty(afterusage))) {
						ischange = true;
					}
				}
				if(!ischange) {
					this.getView().showTipNotification(ResManager.loadKDString("支付信息无变更，请重新填写。", "RecInfoChgEdit_0", "fi-cas-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			// 后支付渠道 字段存在是否开通接口，是否开通网上银行两个字段，故需要校验

			for(DynamicObject info : entrys){
				String afterPayChannel = info.getString("afterpaychannel");
				// The account checked is the row's new bank account if one is set, otherwise its
				// original payer bank account.
				DynamicObject acctbank = info.getDynamicObject("payeracctbank");
				DynamicObject afterPayerAcctBank = info.getDynamicObject("afterpayeracctbank");
				if(!EmptyUtil.isEmpty(afterPayerAcctBank)){
					acctbank = afterPayerAcctBank;
				}
				// Example: new channel "bei" with an account whose issetbankinterface is false
				// shows an error and cancels. An empty new channel or empty account skips both
				// channel checks.
				if(!EmptyUtil.isEmpty(afterPayChannel) && !EmptyUtil.isEmpty(acctbank) && PaymentChannelEnum.BEI.getValue().equals(afterPayChannel)
						&& !acctbank.getBoolean("issetbankinterface")){
					this.getView().showErrorNotification(ResManager.loadKDString("变更后的支付渠道为银企互联，相应的付款银行账号必须是开通银企接口。", "RecInfoChgEdit_1", "fi-cas-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				if(!EmptyUtil.isEmpty(afterPayChannel) && !EmptyUtil.isEmpty(acctbank) && PaymentChannelEnum.ONLINEBANK.getValue().equals(afterPayChannel)
						&& !acctbank.getBoolean("isopenbank")){
					this.getView().showErrorNotification(ResManager.loadKDString("变更后的支付渠道为网上银行,相应的付款银行账号必须是开通网上银行", "RecInfoChgEdit_2", "fi-cas-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// 虚拟结算方式控制
				DynamicObject settletype = getDynamicObjectProp(info, "aftersettletype", "settletype");
				boolean settleTypeVirtual = BaseDataHelper.isSettleTypeVirtual(settletype);
				if (settleTypeVirtual) {
					String afterpaychannel = info.getString("afterpaychannel");
					// When no new channel is given, the original channel is checked. A virtual
					// settle type then requires the counter channel, and an empty channel also
					// fails.
					if (CasHelper.isEmpty(afterpaychannel) || "".equals(afterpaychannel)) {
						afterpaychannel = info.getString("paychannel");
					}
					if (CasHelper.isEmpty(afterpaychannel) || !PaymentChannelEnum.COUNTER.getValue().equals(afterpaychannel)) {
						this.getView().showErrorNotification(ResManager.loadKDString("虚拟结算方式只能选择柜台支付渠道", "PayInfoChgEdit_1", "fi-cas-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
				DynamicObject payerbank = getDynamicObjectProp(info, "afterpayerbank", "payerbank");
				// The ids of all banks matching the virtual-bank filter are loaded for each row.
				// count is the number of those ids equal to the chosen bank's key.
				DynamicObject[] payerbankIds = BusinessDataServiceHelper.load("bd_finorginfo", "id", new QFilter[]{VisibleVirtualAcctHelper.virtualBankQf()});
				// If no bank is chosen, or no virtual bank exists at all, neither virtual-bank
				// rule applies to this row.
				if (payerbank != null && payerbankIds.length > 0) {
					long count = Arrays.stream(payerbankIds).map(o -> payerbank.getPkValue().equals(o.getPkValue()))
							.filter(o -> o).count();
					// A virtual settle type needs a bank from the virtual set, and a non-virtual
					// settle type must not use one.
					if (settleTypeVirtual) {
						if (count == 0) {
							this.getView().showErrorNotification(ResManager.loadKDString("虚拟结算方式只能选择虚拟银行", "PayInfoChgEdit_2", "fi-cas-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
					} else {
						if (count > 0) {
							this.getView().showErrorNotification(ResManager.loadKDString("非虚拟结算方式不能选择虚拟银行", "PayInfoChgEdit_3", "fi-cas-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
					}
				}
				DynamicObject accountbank = getDynamicObjectProp(info, "afterpayeracctbank", "payeracctbank");
				// The same membership test is repeated for bank accounts against the
				// virtual-account filter. Here the result is shown as a tip rather than an error.
				DynamicObject[] ids = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()});
				if (accountbank != null && ids.length > 0) {
					long count = Arrays.stream(ids).map(o -> accountbank.getPkValue().equals(o.getPkValue()))
							.filter(o -> o).count();
					if (settleTypeVirtual) {
						if (count == 0) {
							this.getView().showTipNotification(ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户", "PayInfoChgEdit_4", "fi-cas-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
					} else {
						if (count > 0) {
							this.getView().showTipNotification(ResManager.loadKDString("非虚拟结算方式不能选择虚拟银行账户", "PayInfoChgEdit_5", "fi-cas-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
					}
				}
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				// An empty org gives id 0, which is then passed to the period and parameter
				// lookups.
				long orgId = org == null ? 0 : Long.parseLong(org.getPkValue().toString());
				// 当前期间
				DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
				boolean cs103 = SystemParameterHelper.getParameterBoolean(orgId, "cs103");
				Date afterbizdate = (Date) info.get("afterbizdate");
				// Only on submit, and only when the org parameter cs103 is false: a new business
				// date before the current period's begin date throws. This stops the operation
				// with an error chosen by source type; any other source type does not throw.
				if ("submit".equals(key) && !cs103 && afterbizdate != null && currentPeriod != null
						&& afterbizdate.before(currentPeriod.getDate("beginDate"))) {
					if ("cas_paybill".equals(sourceType)) {
						PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
						throw new KDBizException(paymentErrorCode.BIZDATE_BEFORE_CURRENTPERIOD());
					} else if ("cas_agentpaybill".equals(sourceType)) {
						AgentPayErrorCode agentPayErrorCode = new AgentPayErrorCode();
						throw new KDBizException(agentPayErrorCode.BIZDATE_BEFORE_CURRENTPERIOD());
					}
				}
			}
		}
	}

	/**
	 * Returns the entry's new value when it is non-empty, otherwise its original value, which may
	 * itself be null.
	 */
	private DynamicObject getDynamicObjectProp(DynamicObject entry, String afterProp, String beforeProp) {
		DynamicObject dynamicObject = entry.getDynamicObject(afterProp);
		if (CasHelper.isEmpty(dynamicObject)) {
			return entry.getDynamicObject(beforeProp);
		} else {
			return dynamicObject;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String keyname = e.getProperty().getName();
		switch (keyname) {
			case "afterpayeracctbank":
				// Only the first change in the change set is handled, and its row index is used
				// for the bank update.
				DynamicObject newPayAcct = (DynamicObject)e.getChangeSet()[0].getNewValue();
				int rowPayIndex = e.getChangeSet()[0].getRowIndex();
				// The new bank is cleared first, so clearing the account also clears the bank.
				// Otherwise the bank is reset to the account's own bank, or left empty if the
				// account has none.
				getModel().setValue("afterpayerbank",null, rowPayIndex );
				if(!CasHelper.isEmpty(newPayAcct)) {
					DynamicObject  afterpayerbankObj = newPayAcct.getDynamicObject("bank");
					Long bankId = null;
					if(!CasHelper.isEmpty(afterpayerbankObj)) {
						bankId = (Long) afterpayerbankObj.getPkValue();
					}
					getModel().setValue("afterpayerbank",bankId, rowPayIndex );
				}
				break;
			case "aftersettletype":
				DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
				// The new channel is replaced by the settle type's default channel only when the
				// settle type has both paymentchannel and defaultpaymentchannel filled.
				if (Objects.nonNull(newValue) && StringUtils.isNotEmpty(newValue.getString("paymentchannel"))
						&& StringUtils.isNotEmpty(newValue.getString("defaultpaymentchannel"))) {
					getModel().setValue("afterpaychannel", newValue.getString("defaultpaymentchannel"));
				}
				// Both helpers clear fields. Running them in this order means that for a cash type
				// the new bank and bank account are cleared by the end, and for other types the
				// cash account is.
				setAfterPayerAccountVisible();
				setVisible();
				break;
			default:
				break;
		}
	}

	/**
	 * Runs when data is bound and when the settle type changes. It shows one payer account field
	 * and clears the other, so a bill can never keep both a cash and a bank account.
	 */
	private void setAfterPayerAccountVisible() {
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("entrys", getModel().getEntryCurrentRowIndex("entrys"));
		// With no current entry row, visibility and values are left as they are.
		if (Objects.isNull(entryRowEntity)) {
			return;
		}
		DynamicObject afterSettleType = entryRowEntity.getDynamicObject("aftersettletype");
		if (BaseDataHelper.isSettleTypeCash(afterSettleType)) {
			this.getView().setVisible(true, "afterpayeracctcash");
			this.getView().setVisible(false, "afterpayeracctbank");
			this.getModel().setValue("afterpayeracctbank", null);
		} else {
			this.getView().setVisible(false, "afterpayeracctcash");
			this.getView().setVisible(true, "afterpayeracctbank");
			this.getModel().setValue("afterpayeracctcash", null);
		}
	}

	/**
	 * For a cash settle type the new bank is hidden and both the bank and bank account are
	 * cleared. For other types the bank is shown and the cash account is cleared.
	 */
	private void setVisible() {
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("entrys", getModel().getEntryCurrentRowIndex("entrys"));
		if (Objects.isNull(entryRowEntity)) {
			return;
		}
		DynamicObject afterSettleType = entryRowEntity.getDynamicObject("aftersettletype");
		if (BaseDataHelper.isSettleTypeCash(afterSettleType)) {
			this.getView().setVisible(false, "afterpayerbank");
			this.getModel().setValue("afterpayerbank", null);
			this.getModel().setValue("afterpayeracctbank", null);
		} else {
			this.getView().setVisible(true, "afterpayerbank");
			this.getModel().setValue("afterpayeracctcash", null);
		}
	}
}
