/*
 * Drives the payment bill edit form: it picks the form variant when the bill opens, attaches
 * lookup filters, fills defaults for new, imported, copied and pushed-down bills, and recomputes
 * amounts and dependent fields as values change. propertyChanged dispatches each field change to a
 * handler, and those handlers cascade, for example payer account to bank, currency, payment
 * channel, settlement type and settlement organisation. Modal sub-forms (change payer, add payee,
 * differential pay, draft selection, letter-of-credit draw) return through closedCallBack, which
 * applies their data or re-invokes an operation with extra options. beforeItemClick and
 * beforeDoOperation block or redirect operations, and afterDoOperation refreshes the view. State
 * shared between events is held in the page cache keys "entry" and "isFromWebApi", in orgId, and
 * in three formatting fields that showBalance and its peers fill just before calling initFormat.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomPrintDataObjectArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.impl.PaymentPayImpl;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AcctClassifyEnum;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SourceTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PayBillListPlugnHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FormUtils;
import kd.fi.cas.util.StringUtils;

/**
 * Form plugin for the payment bill; besides the bill events it listens for label clicks (the keys
 * registered in registerListener) and for signature callbacks, which signCallback uses to finish a
 * bank-enterprise commit that needed a signature.
 */
public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

	
	/**
	 * Currency symbol of the balance being shown; written by showBalance, showRBalance,
	 * clearBalanceValue and clearRBalanceValue right before initFormat reads it.
	 */
	private String labCurrencySign;
	
	/**
	 * Decimal places of that currency, set together with labCurrencySign and read by initFormat as
	 * the minimum fraction digits.
	 */
	private int currencyAmtprecision;
	
	/**
	 * Formatter built by initFormat; it reflects whichever currency was loaded last, so callers
	 * must run initFormat after changing the two fields above.
	 */
	private Format currencyFormat;
	
	/**
	 * Close-callback id for the differential payment form opened by pay(); closedCallBack answers
	 * it by re-invoking pay with payConfirm set.
	 */
	private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
	
	/**
	 * Confirm id used when deleting a bill generated from a receipt bill; confirmCallBack runs
	 * delete with delrecpay on Yes.
	 */
	private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
	
	/**
	 * Callback id whose literal value is handed to PayBillListPlugnHelper.closeCallBack after an
	 * automatic chargeback.
	 */
	private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";
	
	/**
	 * Its value matches the close-callback id of the draft selection form, which closedCallBack
	 * turns into a pay call carrying draftids.
	 */
	private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";
	
	/**
	 * Starts from the current user's format settings, overrides the symbol and the minimum
	 * fraction digits with the two fields above, and builds a currency formatter from them; with
	 * precision 2, a balance of 1234.5 is shown with two decimals and the loaded symbol.
	 */
	private void initFormat() {
		FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
		fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
		fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
		currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
	}
	
	/**
	 * Chooses the form variant before the page opens. For a saved bill (pk present and not 0) it
	 * reads only id and billtype and switches the form id and caption by bill type; the
	 * cross-entity type keeps the base form and only changes the caption. For a new bill the
	 * requested variant form id is kept and given its caption.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		BillShowParameter showParameter = (BillShowParameter) e.getSource();
		Object pkId = showParameter.getPkId();
		//单据详情页
		if (pkId != null && !pkId.equals(0L)) {
			// Loads just the two fields needed for the choice, which keeps this pre-open step
			// light.
			DynamicObject info = BusinessDataServiceHelper.loadSingle(pkId, "cas_paybill", "id, billtype");
			DynamicObject billtype = info.getDynamicObject("billtype");
			// 同名转账单
			if (billtype != null && BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())) {
				e.getFormShowParameter().setFormId("cas_paybill_synonym");
				e.getFormShowParameter().setCaption(ResManager.loadKDString("同名转账", "PaymentBillEdit_24", "fi-cas-formplugin"));
			// 现金存取单	
			} else if (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
				e.getFormShowParameter().setFormId("cas_paybill_cash");
				e.getFormShowParameter().setCaption(ResManager.loadKDString("现金存取", "PaymentBillEdit_25", "fi-cas-formplugin"));
			// 跨主体调拨单
			} else if (billtype != null && BillTypeConstants.PAYBILL_SPAN.equals(billtype.getPkValue())) {
				e.getFormShowParameter().setCaption(ResManager.loadKDString("跨主体调拨", "PaymentBillEdit_28", "fi-cas-formplugin"));
			}
		//新增
		} else {
			String formId = showParameter.getFormId();
			if ("cas_paybill_synonym".equals(formId)) {
				e.getFormShowParameter().setFormId("cas_paybill_synonym");
				e.getFormShowParameter().setCaption(ResManager.loadKDString("同名转账", "PaymentBillEdit_24", "fi-cas-formplugin"));
			} else if ("cas_paybill_cash".equals(formId)) {
				e.getFormShowParameter().setFormId("cas_paybill_cash");
				e.getFormShowParameter().setCaption(ResManager.loadKDString("现金存取", "PaymentBillEdit_25", "fi-cas-formplugin"));
			} else if ("cas_paybill_spanmainpart".equals(formId)) {
				e.getFormShowParameter().setFormId("cas_paybill_spanmainpart");
				e.getFormShowParameter().setCaption(ResManager.loadKDString("跨主体调拨", "PaymentBillEdit_28", "fi-cas-formplugin"));
			}
		}
	}
	
	private static Log logger = LogFactory.getLog(PaymentBillEdit.class);
	
	/**
	 * Payer organisation chosen by createNewModel; afterBindData works with its own local variable
	 * of the same name instead.
	 */
	private Long orgId;
	
	/**
	 * While false, the save and submit family of operations runs storeFields first in
	 * beforeDoOperation.
	 */
	private boolean isBeConfirmOK = false;
	
	/**
	 * Settlement type values for which a trackdown operation is flagged with
	 * botp_track_edit_status.
	 */
	private List<String> settleTypes = Arrays.asList(new String[]{SettleMentTypeEnum.PROMISSORY.getValue(),
			SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue(),
			SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
	
	/**
	 * Registers the label clicks handled in click() and attaches every lookup filter once per
	 * view.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[]{"changepayer","changepayee","addpayeelb1","addpayeelb2","settletnumber","applyname"});
		initF7();
	}
	
	/**
	 * Each helper only registers a before-lookup listener, so the filters read model values when
	 * the user opens a lookup, not at registration time.
	 */
	private void initF7() {
		fillPaymentType();
		fillEntryPaymentType();
		fillCurrency();
		fillEntrustorg();
		setSettlementTypeFilter();
		fillNetBankAcct();
		expenseItem();
        fillFundFlow();
	}
    /**
     * 资金流向项目选择时传入单据上的付款组织
     */
    private void fillFundFlow(){
        BasedataEdit fundFlow = (BasedataEdit) this.getControl("e_fundflowitem");
        fundFlow.addBeforeF7SelectListener(select->{
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            Object org = this.getModel().getValue("org");
            showParam.setCustomParam("org",String.valueOf(((DynamicObject)org).getPkValue()));
        });
    }

	/**
     * 表体费用项目只显示适用于付款单的费用项目
     */
	protected void expenseItem() {
		BasedataEdit orgCtrl = (BasedataEdit)getControl("e_expenseitem");
		orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			DynamicObject[] objects = BusinessDataServiceHelper
					.load("er_expenseitembill", "id,expenseitem",
							new QFilter[] {new QFilter("billtype.bill_number.number",
									"=", "cas_paybill")});
			if(EmptyUtil.isEmpty(objects)){
				return;
			}
			List<Object> ids = Arrays.stream(objects).map(o-> o.get("expenseitem.id") ).collect(Collectors.toList());
			QFilter qFilter = new QFilter("id","in",ids);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		});
	}
	
	/**
	 * Tells the base class which field holds the bank account used for settlement-type handling.
	 */
	@Override
	protected String getControlBankAcctForSettleType() {
		return "payeracctbank";
	}
	
	/**
	 * 付款银行账号是否绑定了网银账号
	 */
	private boolean isAcctBankExistOnlineBankAcct(){
		DynamicObject payeracctbank = (DynamicObject)this.getValue("payeracctbank");
		if(null !=  payeracctbank){
			DynamicObjectCollection onlineBankAccts = payeracctbank.getDynamicObjectCollection("netbank");
			//如果没有配置，直接返回
			if(null == onlineBankAccts || onlineBankAccts.size() == 0){
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}
	
	/**
     * 网银账号过滤
     */
    private void fillNetBankAcct(){
    	BasedataEdit onlinebankacct = (BasedataEdit) this.getControl("netbankacct");
        onlinebankacct.addBeforeF7SelectListener(beforeF7SelectEvent->{
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject payeracctbank = (DynamicObject)this.getValue("payeracctbank");
            
            List<Long> ids = new ArrayList<Long>();
            if(null !=  payeracctbank){
    			DynamicObjectCollection onlineBankAccts = payeracctbank.getDynamicObjectCollection("netbank");
    			
        		if(null != onlineBankAccts && onlineBankAccts.size() > 0){
        			for (DynamicObject bankAcct : onlineBankAccts) {
						ids.add((Long) bankAcct.getDynamicObject("fbasedataid").getPkValue());
					}
        		}
    		}
            // An empty "in" list is replaced by 0L so the filter matches no rows instead of being
            // built from an empty list; without a payer account the lookup is therefore empty.
            if (ids.size() == 0) {
                ids.add(0L);
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }
    
	/**
	 * Passes orgFuncId "08" as a custom parameter to the entrusted organisation lookup.
	 */
	private void fillEntrustorg() {
		BasedataEdit currencyF7 = (BasedataEdit) this.getControl("entrustorg");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.setCustomParam("orgFuncId", "08");
		});
	}

	/**
	 * Entry payment type lookup: only enabled types and never biztype 110, which is the type
	 * fillPaymentType reserves for the multi-payment-type mode.
	 */
	private void fillEntryPaymentType() {
		BasedataEdit entryPaymenttypeF7 = (BasedataEdit) this.getControl("e_paymenttype");
		entryPaymenttypeF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			qFilter = qFilter.and(new QFilter("biztype", "!=", "110"));
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	/**
	 * Builds the header payment type filter from several AND-ed conditions: enabled, then
	 * partial-payment rules from the saved state and entrance, then the source bill, then the
	 * multi-payment-type switch. For example a new bill with entrance OTR, no source and multi off
	 * ends as enable = 1 and biztype != 110 with no partial-payment condition.
	 */
	private void fillPaymentType() {
		BasedataEdit paymenttypeF7 = (BasedataEdit) this.getControl("paymenttype");
		paymenttypeF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
			String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
			boolean multipaymenttype = (boolean) this.getModel().getValue("multipaymenttype");
			
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			
			Object entrance = this.getModel().getValue("entrance");
			// 已保存的单据：按当前付款类型或来源过滤部分付款
			if(!CasHelper.isEmpty(this.getModel().getDataEntity().getPkValue())) {
				DynamicObject payemntType = (DynamicObject)this.getModel().getValue("paymenttype");
				String sourceType = (String)this.getModel().getValue("sourcetype");
				if(payemntType != null && !PaymentTypeEnum.OTR.name().equals(entrance)) {
					qFilter = qFilter.and(new QFilter("ispartpayment", "=", payemntType.getBoolean("ispartpayment") ? "1" : "0"));
				} else if(PaymentTypeEnum.AP.name().equals(sourceType)) {
					qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));
				} else if(!PaymentTypeEnum.AP.name().equals(entrance) && !PaymentTypeEnum.OTR.name().equals(entrance)) {
					qFilter = qFilter.and(new QFilter("ispartpayment", "=", "0"));
				}
			}
			
			// 按入口过滤部分付款
			if(entrance != null && !"".equals(entrance)) {
			    if (PaymentTypeEnum.AP.name().equals(entrance)) {
			        qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));
			    } else if (!PaymentTypeEnum.OTR.name().equals(entrance)) {
			        qFilter = qFilter.and(new QFilter("ispartpayment", "=", "0"));
			    }
			}
			
			// Bills pushed from a purchase order or purchase contract are limited to biztype 202
			// partial-payment types.
			if("pm_purorderbill".equals(sourceBillType) || "conm_purcontract".equals(sourceBillType)) {
				qFilter = qFilter.and(new QFilter("biztype", "=", "202")).and(new QFilter("ispartpayment", "=", "1"));
				qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));//源单转单过滤部分付款
			}
			if(multipaymenttype){			//根据多笔业务模式是否勾选
	    		qFilter = qFilter.and(new QFilter("biztype", "=", "110"));	
	    	}else {
	    		qFilter = qFilter.and(new QFilter("biztype", "!=", "110"));
	    	}
			// In multi mode the filter is replaced by a new one started from enable = 1, so the
			// partial-payment and source-bill conditions added above do not reach the lookup.
			if(multipaymenttype){			//根据多笔业务模式是否勾选
				QFilter multipaymenttypeqFilter = new QFilter("enable", "=", "1");
				multipaymenttypeqFilter.and(new QFilter("biztype", "=", "110"));
	    		qFilter = multipaymenttypeqFilter;	
	    	}
			showParameter.getListFilterParameter().setFilter(qFilter);
			
		});
	}
	;
    /**
     * When the bill is not in different-currency mode, limits currencies to those of the chosen
     * payer account: the cash account for cash settlement, the bank account otherwise. With no
     * account chosen, or in different-currency mode, every enabled currency is listed.
     */
    private void fillCurrency() {
		BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			Boolean isDiffCur = (Boolean)getValue("isdiffcur");//是否差异货币
			if(!isDiffCur){
				DynamicObject settleType = (DynamicObject)this.getModel().getValue("settletype");
				boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
				if(isCash){
					DynamicObject accountCash = (DynamicObject)this.getModel().getValue("payeracctcash");
					if(accountCash!=null){
						List<Long> currencys = AccountCashHelper.getCurrencys(Collections.singletonList((Long)accountCash.getPkValue()));
						qFilter = qFilter.and(new QFilter("id", "in", currencys));
					}
				}else{
					DynamicObject payerAcctBank = (DynamicObject)this.getModel().getValue("payeracctbank");
					if(payerAcctBank!=null){
						Set<Long> currencys = AccountBankHelper.getCurrencyPks(((Long)payerAcctBank.getPkValue()).longValue());
						qFilter = qFilter.and(new QFilter("id", "in", currencys));
					}
				}
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}
	
	
	/**
	 * Defaults a new bill in order: payment channel, the interactive setup in createNewModel
	 * (skipped for imports), restoring cached entry rows, totals, a default cash account for cash
	 * settlement, the cross-border flag, and finally copying the header payment type onto every
	 * entry row.
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setDefaultPaymentChannelValue();
		// initImportData sets this flag, so imported or API-created bills skip the defaults that
		// createNewModel would write over imported values.
		if(!"true".equals(getPageCache().get("isFromWebApi"))) {
		    createNewModel();
		}
		getView().setVisible(false, new String[]{"netbankacct"});
		getEntryCache();
		calculateAmt();
		
		DynamicObject settleType = this.getDynamicObject("settletype");
        if(BaseDataHelper.isSettleTypeCash(settleType)){
        	setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"),"payer"));
        }
        
        setCrossPayValue(); //是否跨主体调拨
        
        
        // 新增时默认表体付款类型
        DynamicObject paymenttype = this.getDynamicObject("paymenttype");
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
			entry.set("e_paymenttype", paymenttype);
		}
		
	}
	
	/**
	 * Restores entry rows saved by addEntryCache before a bill type switch recreated the data; the
	 * JSON holds a list under key "entry" with one map per row.
	 */
	private void getEntryCache() {
		String str_json = (String)this.getPageCache().get("entry");
		if(str_json!=null){			
			// Row 0 is removed before the cached rows are added, so the restored list takes the
			// place of the first row instead of following it.
			this.getModel().deleteEntryRow("entry", 0);
			TableValueSetter vs = new TableValueSetter(new String[0]);
			// The six fields declared here must stay in the same order as the values passed to
			// addRow below, as values are matched by position.
			vs.addField("e_expenseitem", new Object[0]).addField("e_payableamt", new Object[0]).addField("project", new Object[0]).addField("e_fundflowitem", new Object[0]).addField("e_remark", new Object[0]).addField("e_paymenttype", new Object[0]);
			Map<String,ArrayList<Map<String,String>>> maps = (Map<String, ArrayList<Map<String,String>>>)SerializationUtils.fromJsonString(str_json,Map.class);
			ArrayList<Map<String, String>> list = maps.get("entry");
			for(Map<String,String> map: list){
				vs.addRow(new Object[]{map.get("e_expenseitem"),map.get("e_payableamt"),map.get("project"),map.get("e_fundflowitem"),map.get("e_remark"),map.get("e_paymenttype")});
			}
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// Batch creation fills all rows in one call; updateView then pushes the new rows to
			// the client.
			model.batchCreateNewEntryRow("entry", vs);
			this.getView().updateView("entry");
		}
	}
	
	/**
	 * Starts every new bill with counter as the only channel option and selected;
	 * setPaymentChannelValue widens the list once a payer account is known.
	 */
	private void setDefaultPaymentChannelValue() {
		List<ComboItem> comboItems = new ArrayList<>();
		ComboEdit paymentChannel = (ComboEdit) this.getControl("paymentchannel");
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName(), "PaymentBillEdit_16", "fi-cas-formplugin")));// 柜台方式
        comboItems.add(comboItem);
        paymentChannel.setComboItems(comboItems);
        getModel().setValue("paymentchannel", comboItem.getValue());
	}
	
	/**
	 * Before binding: hides the settlement organisation column when the header payment type is not
	 * a partial-payment type, fills empty row settlement organisations, and for pushed-down bills
	 * completes the payee bank details. Marking the data unchanged at the end keeps these
	 * programmatic fills from counting as user edits when the form closes.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);	
		DynamicObject paymenttype = (DynamicObject)this.getModel().getValue("paymenttype");
		if(null != paymenttype && !paymenttype.getBoolean("ispartpayment")){
			getView().setVisible(false, new String[]{"settleorg"});
		}
		settleOrg(false);
		if (isBotpNew()) {
			// 下推生单时，补充收款人的银行账号、开户行及国家、省、市信息
			supplePayeeInfo();
		}
	
		getModel().setDataChanged(false);
	}
	/**
	 * Runs only for bills with a source bill type. When both payee account number and payee bank
	 * are empty it asks CasPayeeOrPayerHelper for them by payee, payee type and entity name; when
	 * the bank is present it only refreshes the region fields. A filled account number with an
	 * empty bank changes nothing.
	 */
	private void supplePayeeInfo() {		
		Object sourcebilltype = getModel().getValue("sourcebilltype");
		Object payeebanknumMo = null;	
		Object payeebankMo = null;		
		Object payeeType = null;		
		if(CasHelper.isEmpty(sourcebilltype)){			
			return;		
		}			
		Object payee = getModel().getValue("payee");		
		payeebanknumMo = getModel().getValue("payeebanknum");		
		payeebankMo = getModel().getValue("payeebank");		
		payeeType = getValue("payeetype");		
		// 收款银行账号为空，且收款银行为空		
		if(CasHelper.isEmpty(payeebanknumMo) && CasHelper.isEmpty(payeebankMo)){			
			String billName = this.getModel().getDataEntityType().getName();
			
			Map<String,Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payee, payeeType,billName);			
			// An empty result map leaves all payee fields untouched.
			if(resultMap.size()>0){				
				Object bankaccount = resultMap.get("payeebanknum");				
				Object accountname = resultMap.get("accountname");				
				DynamicObject payeebank = (DynamicObject)resultMap.get("payeebank");				
				getModel().setValue("payeebanknum", bankaccount);				
				getModel().setValue("recaccbankname", accountname);						
				if(!CasHelper.isEmpty(payeebank)){
					fillProvinceAndCity(payeebank);	  //填充国家、省、市字段			
				}			
			}		
		} else if(!CasHelper.isEmpty(payeebankMo)) { //有收款银行信息			
			fillProvinceAndCity((DynamicObject) payeebankMo);		
		}	
		
	}
	
	/**
	 * Reloads the bank with the fields it needs, because the object held by the model may not
	 * carry them, then writes bank, bank name, union number, country, province and city.
	 */
	private void fillProvinceAndCity(DynamicObject payeeBank) {

		logger.info("打开单据 填充 国家、省、城市字段");
		
		payeeBank = BusinessDataServiceHelper.loadSingle(payeeBank.getPkValue(), payeeBank.getDataEntityType().getName(),"id,name,number,country,provincetxt,citytxt,union_number");
		getModel().setValue("payeebank", payeeBank); 	//收款银行
		getModel().setValue("payeebankname", payeeBank.getString("name"));
		getModel().setValue("recbanknumber",payeeBank.getString("union_number"));

		getModel().setValue("reccountry", payeeBank.getDynamicObject("country")); // 收款国家
		getModel().setValue("recprovince", payeeBank.getString("provincetxt"));// 收款省
		getModel().setValue("reccity", payeeBank.getString("citytxt"));// 收款市
	}
	


	
	
	
	/** 
	 * 新建付款单页面初始化
	 */
	private void createNewModel() {

		//隐藏用途
		this.getView().setVisible(false, new String[] { "usage"});
		
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();

		if (getModel().getValue("org") != null) {
			this.orgId = ((Long) getPk("org"));
		} else {
			// The app id from the show parameter is converted to its metadata id; without one the
			// cash app "cas" is used.
			String appId =this.getView().getFormShowParameter().getAppId();
			if (EmptyUtil.isNotEmpty(appId)){
				appId = AppMetadataCache.getAppInfo(appId).getId();
			}else{
				appId = AppMetadataCache.getAppInfo("cas").getId();
			}
			//查询当前用户有权限的付款组织
			List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()) 
					,appId ,"cas_paybill", "47156aff000000ac");
			if (!CollectionUtils.isEmpty(authorizedBankOrgId)) {
				this.orgId = ((Long) authorizedBankOrgId.get(0));
				setValue("org", this.orgId);
			} else {
				this.orgId = null;
			}
		}
		setValueIfAbsent("bizdate", DateUtils.getCurrentDate());
		if ((customParams != null) && (customParams.containsKey("paymentType"))) {
			String entrance = (String) customParams.get("paymentType");//付款类型
			setValue("entrance", entrance);
			// 0 means no bill type was chosen. AP, SYN, SPAN and CASH pick their own bill type;
			// every other entrance value, including ER and unknown ones, ends in the OTR bill
			// type, e.g. entrance ER selects the biztype 211 payment type but the OTR bill type.
			long billTypeID = 0L;
			if (PaymentTypeEnum.AP.name().equals(entrance)) {//对公
				QFilter[] qFilters = { new QFilter("enable", "=", "1"),
						new QFilter("ispartpayment", "=", "1"),
						new QFilter("biztype", "=", "201") };
				setPaymentType(qFilters);
				billTypeID = BillTypeConstants.PAYBILL_PUR;
			} else if (PaymentTypeEnum.SYN.name().equals(entrance)) {//电子回单
				QFilter[] qFilters = { new QFilter("enable", "=", "1"),
						new QFilter("biztype", "=", "214") };
				setPaymentType(qFilters);
				billTypeID = BillTypeConstants.PAYBILL_SYN;
			} else if (PaymentTypeEnum.SPAN.name().equals(entrance)){
				QFilter[] qFilters = { new QFilter("enable", "=", "1"),
						new QFilter("biztype", "=", "217") };
				setPaymentType(qFilters);
				billTypeID = BillTypeConstants.PAYBILL_SPAN;
			}
			else if (PaymentTypeEnum.CASH.name().equals(entrance)) {//现金
				QFilter[] qFilters = { new QFilter("enable", "=", "1"),
						new QFilter("biztype", "=", "215") };
				setPaymentType(qFilters);
				billTypeID = BillTypeConstants.PAYBILL_CASH;
			}else {
				if (PaymentTypeEnum.ER.name().equals(entrance)) {
					QFilter[] qFilters = { new QFilter("enable", "=", "1"),
							new QFilter("biztype", "=", "211") };
					setPaymentType(qFilters);
				}else if(PaymentTypeEnum.OTR.name().equals(entrance)){
					QFilter[] qFilters = { new QFilter("enable", "=", "1"),
							new QFilter("biztype", "=", "999") };
					setPaymentType(qFilters);
				}  
				billTypeID = BillTypeConstants.PAYBILL_OTR;
				
			}
			setValue("issingle", "1");
			// The bill type is set only if that record exists, so a missing bill type leaves the
			// field as it was instead of pointing at nothing.
			if (billTypeID != 0L && QueryServiceHelper.exists("bos_billtype", Long.valueOf(billTypeID))) {
				setValue("billtype", Long.valueOf(billTypeID));
			}
		}
		//刷新收款方类型并设置默认值
		fillPayeeType(true);

		// Without a payer org the method returns before currencies and settlement type are set,
		// leaving save, submit and pre-submit disabled until a payer is chosen.
		if (CasHelper.isEmpty(this.orgId)) {//未选择组织时提示选择付款人
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "bar_save", "bar_submit","bar_beforesubmit" });
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择付款人","PaymentBillEdit_30", "fi-cas-formplugin"));
			return;
		}
		// When the org has not finished initialisation the helper handles the buttons and setup
		// stops here.
		if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), getDynamicObject("org"), new String[] { "bar_save","bar_submit", "bar_beforesubmit" })) {
			return;
		}
		this.getView().setEnable(Boolean.valueOf(true), new String[] { "bar_save", "bar_submit" , "bar_beforesubmit"});
		DynamicObject baseCurrency = OrgHelper.getBaseCurrency(this.orgId);//本位币
		setValue("basecurrency", baseCurrency);
		setValue("currency", baseCurrency);
		setValue("dpcurrency", baseCurrency);
		setValue("feecurrency", baseCurrency);

		setDefaultExratetable(this.orgId);//设置默认汇率表

		DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
		setValue("settletype", defaultSettleType);

		// The default payer account is taken only when its virtual flag matches the settlement
		// type: a virtual settlement type with a virtual account, or a non-virtual type with a
		// non-virtual account. A mismatch leaves the account empty, locks the exchange rate and
		// resets the balance display.
		if (!BaseDataHelper.isSettleTypeCash(defaultSettleType) ) {
			DynamicObject defaultPayAccount = AccountBankHelper
					.getDefaultPayAccount(this.orgId);
			if ((defaultPayAccount != null) &&
					(((BaseDataHelper.isSettleTypeVirtual(defaultSettleType))
							&& (VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount)))||
							((!BaseDataHelper.isSettleTypeVirtual(defaultSettleType))
									&& (!VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount))))) {
				setValue("payeracctbank", defaultPayAccount);
				// Applies the account cascade (bank, currency, channel, settlement type,
				// settlement orgs) and then the exchange rate editability for the new account.
				payerAcctBankF7Changed(null, defaultPayAccount);
				currencyF7Changed(false);
			}else{
				getView().setEnable(Boolean.valueOf(false), new String[] { "exchangerate"});
				clearBalanceValue();
			}
		}
		// The org is read from cache only for its number and unified social credit code.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(this.orgId, "bos_org");
		getModel().setValue("payernumber", org.getString("number"));//付款方编号
		getModel().setValue("uniformsocialcreditcode", org.getString("uniformsocialcreditcode"));//统一社会信用代码
		setPayerInfo4Lb();
		setOpenOrg();
	}
	
	/**
	 * Fills the payer summary card: org name, a fixed logo, the account label (bank account number
	 * through StringUtils.splitString with width 4 and a space, or the cash account number when no
	 * bank account is set) and the bank name. Bank labels are hidden under cash settlement.
	 */
	private void setPayerInfo4Lb() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");//付款方
		if (org == null) {
			return ;
		}
		this.getModel().setValue("orgv", CasHelper.getLocalValue(org, "name"));
		String defaultUrl ="/icons/pc/entrance/cn_fk_80_80.png";
		Image orgPic = (Image) this.getControl("orgpic");//付款方LOGO
		orgPic.setUrl(defaultUrl);
		DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");//付款方银行账号
		DynamicObject payerAcctCash = (DynamicObject) this.getModel().getValue("payeracctcash");//付款方现金账户
		String v_payerbanknum="";
		if ( payerAcctBank != null) {
			v_payerbanknum = StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
		}else{
			if (payerAcctCash != null) {
				v_payerbanknum = payerAcctCash.getString("number");
			}
		}
		((Label) this.getControl("payerbanknumv")).setText(v_payerbanknum);//label 付款方银行账号
		DynamicObject payerBank = (DynamicObject) this.getModel().getValue("payerbank");//付款方银行
		String v_payerbankname="";
		if (payerBank != null) {
			v_payerbankname = CasHelper.getLocalValue(payerBank, "name");
		}
		((Label) this.getControl("payerbanknamev")).setText(v_payerbankname);//label付款方银行
		
		boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject) this.getModel().getValue("settletype"));//现金结算时隐藏付款方银行
		this.getView().setVisible(!isCash, new String[]{"payerbanknamev" , "payerbanknamelb"
		});
	}
	
	
	/**
	 * 刷新收款方类型
	 */
	private void fillPayeeType(boolean setDefaultValue) {
		boolean multipaymenttype = ((Boolean) getModel().getValue("multipaymenttype")).booleanValue();//多收款方
		DynamicObject org = (DynamicObject) getModel().getValue("org");//付款方（使用组织）
		DynamicObject paymenttype = (DynamicObject) getModel().getValue("paymenttype");//支付类型
		boolean isSelectallpayertype = false;
		if (EmptyUtil.isNoEmpty(org)) {
			isSelectallpayertype = SystemParameterHelper.getParameterBoolean(org.getLong("id"),"selectallpayeetype");
		}
		final ComboEdit payeetypeCbo = (ComboEdit) getView().getControl("payeetype");//收款方类型
		List<ComboItem> comboItem = new ArrayList<ComboItem>();
		String entrance = (String) getModel().getValue("entrance");//付款单类型
		if(PaymentTypeEnum.AP.name().equals(entrance)){
			comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.SUPPLIER.getName()),AsstActTypeEnum.SUPPLIER.getValue()));
			comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.CUSTOMER.getName()),AsstActTypeEnum.CUSTOMER.getValue()));
			comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()),AsstActTypeEnum.EMPLOYEE.getValue()));
			// For example an AP bill with multi mode off and the parameter off offers three items,
			// so a stored company or other payee type is cleared below.
			if(multipaymenttype || isSelectallpayertype){
				comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.COMPANY.getName()),AsstActTypeEnum.COMPANY.getValue()));
				comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.OTHER.getName()),AsstActTypeEnum.OTHER.getValue()));
			}
		}else if(PaymentTypeEnum.SYN.name().equals(entrance) || PaymentTypeEnum.CASH.name().equals(entrance)){
			comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.COMPANY.getName()),AsstActTypeEnum.COMPANY.getValue()));
		}else if(PaymentTypeEnum.OTR.name().equals(entrance)){
			comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.SUPPLIER.getName()),AsstActTypeEnum.SUPPLIER.getValue()));
			comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.CUSTOMER.getName()),AsstActTypeEnum.CUSTOMER.getValue()));
			comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()),AsstActTypeEnum.EMPLOYEE.getValue()));
			if (multipaymenttype || EmptyUtil.isNoEmpty(paymenttype) && (!paymenttype.getBoolean("ispartpayment")||isSelectallpayertype)) {
				comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.COMPANY.getName()),AsstActTypeEnum.COMPANY.getValue()));
				comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.OTHER.getName()),AsstActTypeEnum.OTHER.getValue()));
			}
		}else{
			for (AsstActTypeEnum asstAct : AsstActTypeEnum.values()) {
				comboItem.add( new ComboItem( new LocaleString(asstAct.getName()),asstAct.getValue()));
			}
		}
		payeetypeCbo.setComboItems(comboItem);
		// With setDefaultValue the first item is forced, which always passes the membership check
		// below.
		if (setDefaultValue) {
			//默认选中第一项
			getModel().setValue("payeetype", comboItem.get(0).getValue());
		}
		
		Object value = getModel().getValue("payeetype");
		boolean ishave = false;
		for (ComboItem combo:comboItem) {
			if (value != null && combo.getValue().equals(value)) {
				ishave = true;
				break;
			}
		}
		if (!ishave) {
			getModel().setValue("payeetype", null);
		}
	
	}
	

	/**
	 * After an import, derived fields are filled from the data entity and the entrance is derived
	 * from the bill type when the import did not supply one.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		//导入完成后补充填充字段
		PaymentFillPropHelper.fillProp(this.getModel().getDataEntity());
		if (this.getModel().getValue("entrance") == null) {//入口
			setEntrance();
		}
	}

	/**
	 * Marks the page as API-fed so afterCreateNewData skips createNewModel for imported data.
	 */
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		this.getPageCache().put("isFromWebApi", "true");

	}
	
	/**
	 * Adjusts a copied bill: entrance AP for the purchase bill type, payee types kept without
	 * resetting the value, source type CAS, and for partial-payment types the unlocked and
	 * unsettled amounts reset to each row's payable amount. It then refreshes balances, channel
	 * and cross-border fields, and clears draft info and the apply org, which are not carried into
	 * the copy.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		
		DynamicObject billType = (DynamicObject) this.getValue("billtype");
		if ((billType != null) && (BillTypeConstants.PAYBILL_PUR.longValue() == billType.getLong("id"))) {
			this.getModel().setValue("entrance", PaymentTypeEnum.AP.name());
		}
		fillPayeeType(false);
		
		setValue("sourcetype", SourceTypeEnum.CAS);
		DynamicObject paymentType = (DynamicObject) this.getValue("paymenttype");
		// Resetting from e_payableamt gives the copy a fresh open amount, e.g. a row with payable
		// 500 starts with unlocked 500 and unsettled 500.
		if ((paymentType != null) && (paymentType.getBoolean("ispartpayment"))) {//部分支付
			int count = this.getModel().getEntryRowCount("entry");
			for (int i = 0; i < count; i++) {
				setValue("e_unlockamt", (BigDecimal) this.getModel().getValue("e_payableamt", i), i);
				setValue("e_unsettledamt", (BigDecimal) this.getModel().getValue("e_payableamt",i), i);
			}
			this.getView().updateView("entry");
		}
		
		this.showBalance();//显示余额
		this.showRBalance();
		setNetBankAcctVisible();
		DynamicObject accountBank = this.getDynamicObject("payeracctbank");//付款方账号
		setPaymentChannelValue(accountBank,Boolean.TRUE);
		// 根据跨行交易类型控制相关字段是否可见
		DynamicObject crossTranType0 = (DynamicObject) this.getModel().getValue("crosstrantype");
		if(crossTranType0 != null) {
			DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranType0.getPkValue(), "bei_crosstrantype");
			DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
			isCrossTranTypeHide(dynamicObjectCollection);
		}
		this.getModel().deleteEntryData("cas_draftinfo");
		this.getModel().setValue("applyorg", null);
	}

	/**
	 * After loading a saved bill, refreshes both balance panels, the online bank field and the
	 * cross-border field visibility.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		showBalance();
		showRBalance();
		setNetBankAcctVisible();
		// 根据跨行交易类型控制相关字段是否可见
		DynamicObject crossTranType0 = (DynamicObject) this.getModel().getValue("crosstrantype");
		if(crossTranType0 != null) {
			DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranType0.getPkValue(), "bei_crosstrantype");
			DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
			isCrossTranTypeHide(dynamicObjectCollection);
		}
	}
	
	/** 
	 * 控制退票信息的可见性
	 */
	private void ctrRefundInfoVisibility() {
		logger.info("付款单：PaymentBillEdit.ctrRefundInfoVisibility()");
		this.getView().setVisible(Boolean.valueOf(false), new String[]{"bar_refund_save"});
		String billstatus = (String) this.getValue("billstatus");
		this.getView().setVisible(BillStatusEnum.REFUND.getValue().equals(billstatus) || BillStatusEnum.RENOTE.getValue().equals(billstatus), new String[]{"e_refundamt","e_refunddes"});
		this.getView().setEnable(Boolean.valueOf(false), new String[]{"e_refundamt","e_refunddes"});
	}
	
	/**
	 * 根据付款渠道及付款方账号是否存在网银账户，控制网银账号是否可见
	 */
	private void setNetBankAcctVisible() {
		
		String paymentchannel = (String) this.getValue("paymentchannel");//付款渠道
		if (null != paymentchannel && isAcctBankExistOnlineBankAcct()) {
			this.getView().setVisible(Boolean.valueOf(true), new String[] {"netbankacct"});

		} else {
			this.getView().setVisible(Boolean.valueOf(false), new String[] {"netbankacct" });

		}
	}

	/**
	 * Derives the entrance from the bill type id: PUR gives AP, EXP and OTR both give OTR, SYN,
	 * CASH and SPAN give their own; an unknown bill type leaves the entrance unchanged.
	 */
	private void setEntrance() {
		DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
		if ( billType == null) return;
		Long billTypeId = billType.getLong("id");
		if ( BillTypeConstants.PAYBILL_PUR.equals(billTypeId) )//对公
		{
			this.getModel().setValue("entrance", PaymentTypeEnum.AP.name());
		} else if (BillTypeConstants.PAYBILL_EXP.equals(billTypeId) ){
			this.getModel().setValue("entrance", PaymentTypeEnum.OTR.name());
		} else if ( BillTypeConstants.PAYBILL_OTR.equals(billTypeId) )
		{
			this.getModel().setValue("entrance", PaymentTypeEnum.OTR.name());
		} else if (BillTypeConstants.PAYBILL_SYN.equals(billTypeId) )//电子回单
		{
			this.getModel().setValue("entrance", PaymentTypeEnum.SYN.name());
		} else if ( BillTypeConstants.PAYBILL_CASH.equals(billTypeId) )//现金付款
		{
			this.getModel().setValue("entrance", PaymentTypeEnum.CASH.name());
		}else if (BillTypeConstants.PAYBILL_SPAN.equals(billTypeId) ){
			this.getModel().setValue("entrance", PaymentTypeEnum.SPAN.name());
		}
	}
	
	/**
	 * 打印时将本位币和收款方类型转换为显示名称
	 */
	@Override
	public void customPrintDataObject(CustomPrintDataObjectArgs e) {
		
		super.customPrintDataObject(e);
		String entityKey = e.getDataSourceName();
		if("cas_paybill".equals(entityKey)){//付款
			List<DynamicObject> dataEntitiesv = new ArrayList<DynamicObject>();
			DynamicObject dsv = this.getModel().getDataEntity();
			DynamicObject basecur =(DynamicObject) this.getModel().getValue("basecurrency");
			if(basecur != null){
				dsv.set("basecurrency",basecur.getString("name"));
			}
			if (dsv.getString("payeetype") != null && dsv.getString("payeetype").length() > 0) {
				dsv.set("payeetype",AsstActTypeEnum.getName(dsv.getString("payeetype")));
			}
			dataEntitiesv.add(dsv);
			e.setDataEntities(dataEntitiesv);
		}
		
        
	}
	
	


    /**
     * Central change dispatcher. Only the first entry of the change set is read, so its row index
     * serves row-level cases such as e_payableamt and e_paymenttype.
     */
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
    	Object newValue = changeData[0].getNewValue();
    	Object oldValue = changeData[0].getOldValue();
    	int iRow = changeData[0].getRowIndex();
        // Reference comparison: a null-to-null change returns early, while two distinct objects
        // with equal contents still run the handler.
        if (newValue == oldValue) {
            return;
        }
		switch (key) {
        // The payee type list depends on the payment type, so it is rebuilt and reset to its first
        // item.
        case "paymenttype":
		    paymentTypeChanged((DynamicObject) newValue);
		    fillPayeeType(true);
		    break;
        case "bizdate":
		    exratedateChanged(newValue);
		    break;
        // A new rate table re-evaluates exchange rate editability and is mirrored to the clearing
        // rate table.
        case "exratetable"://币别汇率表
		    currencyF7Changed(false);
		    setRecInfo("dpexratetable", newValue, false);
		    break;
        case "exratedate"://汇率日期
		    currencyF7Changed(false);
		    setRecInfo("dpexratedate", newValue, false);
		    break;
        case "payeetype":
		    payeeTypeChanged((String) newValue, true);
		    break;
        // A new payer org changes the payee type options, the opening org and both balances.
        case "org":
		    fillPayeeType(true);
		    setOpenOrg();
		    showBalance();
            showRBalance();
		    break;
        // The payer bank account drives bank, currency, channel, settlement type and settlement
        // orgs, then the online bank field visibility.
        case "payeracctbank":
		    payerAcctBankF7Changed(e, newValue);
		    isOnlinebankVisibility();
		    break;
        case "payeracctcash":
		    payerAcctCashChanged((DynamicObject) newValue);
		    break;
        // Currency changes refresh balances, mirror the clearing currency unless the bill is in
        // different-currency mode, and show the rate table fields when a foreign currency is
        // involved.
        case "currency":
		    currencyF7Changed(true);
		    setRecInfo("dpcurrency", newValue, true);
		    setExratetableVisibility();
		    break;
        // Every rate and quotation input feeds calculateAmt, which also recalculates the clearing
        // amounts.
        case "exchangerate":
        case "agreedquotation":
        case "payquotation":
        case "dppayquotation":
		    calculateAmt();
		    break;
        // The settlement type cascade runs first, then the settlement number and draft visibility,
        // then clearing letter-of-credit links when leaving CREDIT; the fee is cleared when the
        // new type is empty, BANK, BUSINESS or CHECK.
        case "settletype"://结算方式
		    settleTypeChanged(e, newValue);
		    settletNumber((DynamicObject)newValue);

		    isClearSettleType((DynamicObject)oldValue, (DynamicObject)newValue);
		    if(isClearFeeSettleType()) {
		    	this.setValue("fee", null);
		    }
		    break;
        // Toolbar buttons depend on the status, so they are rebuilt on every status change.
        case "billstatus":
            PaymentBillPluginHelper.fillToolBar(this, this.getModel(), this.getView());
            break;
        case "e_payableamt"://应付金额
		    entries_payableAmtChanged((BigDecimal)newValue,oldValue,iRow);
			break;
		case "e_discountamt"://现金折扣金额
			entries_discountAmtChanged((BigDecimal)newValue,oldValue,iRow);
			break;
		case "entrustorg":
			entrustorgChange(newValue);
			break;
		case "paymentchannel":
			paymentchannelChange();
			break;
        case "e_refundamt":
            refundChange((BigDecimal)newValue,(BigDecimal)oldValue,iRow);
            break;
        // Hides cross-border fields not configured for the chosen trade type and takes the default
        // clearing method from the type's entry row whose field name equals the localized label;
        // the match uses the current language's text of that resource.
        case "crosstrantype":
            DynamicObject crossTranType0 = (DynamicObject) getModel().getValue("crosstrantype");
            if(crossTranType0 != null){
                DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranType0.getPkValue(), "bei_crosstrantype");
                DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
                isCrossTranTypeHide(dynamicObjectCollection);
                //按交易类型配置的默认值带出清算方式
                for (DynamicObject dyobj : dynamicObjectCollection) {
                    String settleMethod = ResManager.loadKDString("清算方式", "PaymentBillEdit_27", "fi-cas-formplugin", new Object[0]);
                    if (kd.bos.dataentity.utils.StringUtils.equals(settleMethod, dyobj.getString("fieldname"))
                            && kd.bos.dataentity.utils.StringUtils.isNotEmpty(dyobj.getString("defaultvalue"))) {
                        getModel().setValue("settlementmethod", dyobj.getString("defaultvalue"));
                    }
                }
            }
            break;
        // The name is written between beginInit and endInit so that applyname does not raise its
        // own change event; updateView is then needed to show it. The phone is written only when
        // not empty.
        case "applyid":
            DynamicObject applyDo = (DynamicObject)newValue;
            if(applyDo != null){
                String name = applyDo.getString("name");
                String phone = applyDo.getString("phone");
                //开启批量赋值
                getModel().beginInit();
                getModel().setValue("applyname", name);
                //结束批量赋值
                getModel().endInit();
                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(phone)){
                    getModel().setValue("applyphone", phone);
                }
                getView().updateView("applyname");
            }
            break;
            // A country change on either side re-evaluates the cross-border flag.
            case "reccountry":
            case "paycountry":
                setCrossPayValue();
                break;
            case "payeeacctbank":
                showRBalance();
                break;
            // Switching multi mode sets or clears the header payment type and then rebuilds the
            // payee types for it.
            case "multipaymenttype":
                dealMultiPayMentType(newValue);
                fillPayeeType(true);
                break;
            // A row's payment type sets that row's settlement org and fund flow item.
            case "e_paymenttype":
                //付款结算组织
                delaSettOrg(newValue, iRow);
                dealFoundFlowItem(newValue, iRow);
                break;
            default:
                break;
        }
	}

    /**
     * An empty row type clears the fund flow item; a type with a configured item overwrites it; a
     * type without one leaves the current value.
     */
    private void dealFoundFlowItem(Object newValue, int iRow) {
        DynamicObject e_paymenttype = (DynamicObject)newValue;
        if(EmptyUtil.isEmpty(e_paymenttype)){
            setValue("e_fundflowitem", null, iRow);
        }else {
            DynamicObject fundflowitem = e_paymenttype.getDynamicObject("fundflowitem");
            if(EmptyUtil.isNoEmpty(fundflowitem)){
                setValue("e_fundflowitem", fundflowitem.getPkValue(), iRow);
            }
        }
    }

    //带出付款结算组织
    private void delaSettOrg(Object newValue, int iRow) {
        if (isLockSettleOrg()) {
            return;
        }
        DynamicObject e_paymenttype = (DynamicObject)newValue;
        if(EmptyUtil.isEmpty(e_paymenttype)){
            setValue("settleorg", null, iRow);
        }else {
            Object openOrg = this.getModel().getValue("openorg");
            if(openOrg != null){
                DynamicObject accountOrg = (DynamicObject)openOrg;
                if (e_paymenttype.getBoolean("ispartpayment") && CasHelper.isEmpty(this.getModel().getValue("settleorg", iRow))) {
                    setValue("settleorg", accountOrg.getPkValue(), iRow);
                }
            }
        }
    }

    /**
     * Turning multi mode off with no rows clears the header type; with any row holding a type it
     * asks for confirmation (clearPaymentTypeConfirm), and confirmCallBack then clears all types
     * or turns multi mode back on; with no typed rows it clears the header type. Turning it on
     * picks the first enabled default type with biztype 110, or clears the header when none
     * exists.
     */
    private void dealMultiPayMentType(Object newValue) {
        boolean multipaymenttype = (Boolean) newValue;
        getDynamicObject("paymenttype");
        boolean ishave = false;
        if(!multipaymenttype){
            int count = this.getModel().getEntryRowCount("entry");
            if(count == 0){
                this.getModel().setValue("paymenttype", null);
                return;
            }
            for (int i = 0; i < count; i++) {
                DynamicObject e_paymenttype = (DynamicObject) this.getModel().getValue("e_paymenttype", i);
                if(EmptyUtil.isNoEmpty(e_paymenttype)){
                    ishave = true;
                    break;
                }
            }
            if(ishave){
                this.getView().showConfirm(ResManager.loadKDString("关闭多付款类型将自动清空付款明细付款类型，请确认是否继续？", "PaymentBillEdit_31", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("clearPaymentTypeConfirm", this));
                return;
            }else {
                this.getModel().setValue("paymenttype", null);
            }
        }else {
            QFilter qFilter = new QFilter("biztype", "=", "110");
            qFilter.and("default", "=", '1');
            qFilter.and("enable","=","1");
            DynamicObject[] payMentBillTypes = BusinessDataServiceHelper.load("cas_paymentbilltype",
                    "id,name,number,ispartpayment,biztype", qFilter.toArray());
            if (EmptyUtil.isEmpty(payMentBillTypes)) {
                this.getModel().setValue("paymenttype", null);
            } else {
                this.getModel().setValue("paymenttype", payMentBillTypes[0]);
            }
        }
    }

    //隐藏交易类型未配置的跨境字段
    private void isCrossTranTypeHide(DynamicObjectCollection dyobj){
        QFilter qFilter = new QFilter("enable", "=", '1');
        DynamicObject[] crossTransType = BusinessDataServiceHelper.load("bei_crosstranfield", "id,number", new QFilter[]{qFilter});
        List<Long> number = dyobj.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        Arrays.stream(crossTransType).forEach(e->{
            if(!number.contains(e.getLong("id"))){
                this.getView().setVisible(false,e.getString("number"));
            }
        });
    }

    //结算方式由信用证切换为其他时，清空结算号及来源信息
    private void isClearSettleType(DynamicObject oldValue, DynamicObject newValue) {
        String settletnumber = (String) this.getModel().getValue("settletnumber");
        if (EmptyUtil.isNoEmpty(settletnumber) && Objects.nonNull(oldValue)
                && SettleMentTypeEnum.CREDIT.getValue().equals(oldValue.getString("settlementtype"))
                && (Objects.nonNull(newValue)
                && !SettleMentTypeEnum.CREDIT.getValue().equals(newValue.getString("settlementtype"))
                || Objects.isNull(newValue))) {
            this.getModel().setValue("settletnumber", null);
            this.getModel().setValue("sourcebilltype", null);
            this.getModel().setValue("sourcebillid", null);
            this.getModel().setValue("sourcetype", "CAS");
            this.getModel().deleteEntryData("billhead_lk");
        }
    }

    //根据结算方式类型及票据参数控制结算号/票据字段的显示
    private void settletNumber(DynamicObject newValue) {
        if (Objects.isNull(newValue)) {
            return;
        }
        Object settlementType = newValue.get("settlementtype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (Objects.nonNull(org)) {
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            boolean visible = false;
            if (!Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                    && !Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                if (Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
                    visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(), "ispromissorynote");
                } else if (Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
                    visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(), "ischeck");
                }
            } else {
                visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(), "isdraft");
            }
            getView().setVisible(!visible, new String[]{"settletnumber"});
            getView().setVisible(visible, new String[]{"draftbill"});
        }
        String settlenumber = getString("settletnumber");
        // A credit settlement with a number that came from a payment apply bill locks both fields
        // so that the link cannot be edited.
        if (PayBillHepler.isCreditSettlement(newValue) && settlenumber != null && settlenumber.trim().length() > 0
                && "cas_payapplybill".equals(getString("sourcebilltype"))) {
            getView().setEnable(Boolean.FALSE, new String[]{"settletype", "settletnumber"});
        }
    }

    /**
     * Reverts a negative refund, or one above the row's paid amount, to its old value; zero
     * passes. For example with e_actamt 100, entering 120 restores the previous refund.
     */
    private void refundChange(BigDecimal newValue, BigDecimal oldValue, int iRow) {
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal e_actamt = (BigDecimal) model.getValue("e_actamt", iRow);
        if (BigDecimal.ZERO.compareTo(newValue) != 0) {
            if (BigDecimal.ZERO.compareTo(newValue) > 0) {
                model.setValue("e_refundamt", oldValue, iRow);
                this.getView().showTipNotification(ResManager.loadKDString("退款金额不能为零或者小于零", "PaymentBillEdit_21", "fi-cas-formplugin", new Object[0]));
            } else if (e_actamt.compareTo(newValue) < 0) {
                model.setValue("e_refundamt", oldValue, iRow);
                this.getView().showTipNotification(ResManager.loadKDString("退款金额不能大于付款金额", "PaymentBillEdit_20", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

	/**
	 * A channel change clears the fee for bank-enterprise payments and refreshes the online bank,
	 * bank-enterprise and payee panels.
	 */
	private void paymentchannelChange() {
		if (isBeiBePay()) {
			setValue("fee", null);
		}
		isOnlinebankVisibility();
		ctrBeInfoVisibility();
		changePayeeValue();
	}

	//有委托组织时清空结算方式，否则带出默认结算方式
	private void entrustorgChange(Object newValue) {
		if(null != newValue) {
			this.getModel().setValue("settletype", null);
		}else {
			DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
	        this.setValue("settletype", defaultSettleType);
		}
	}

	/**
	 * Saves each entry row's six editable fields to the page cache key "entry", with basedata
	 * stored as primary keys, so that getEntryCache can rebuild the rows after a bill type switch
	 * recreates the data.
	 */
	private void addEntryCache() {
	    DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
	    List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : entry) {
            Map<String, Object> map = new HashMap<>();
            map.put("e_expenseitem", row.get("e_expenseitem") == null ? null : ((DynamicObject)row.get("e_expenseitem")).getPkValue());
            map.put("e_payableamt", row.get("e_payableamt"));
            map.put("project", row.get("project") == null ? null : row.getDynamicObject("project").getPkValue());
            map.put("e_fundflowitem", row.get("e_fundflowitem") == null ? null : row.getDynamicObject("e_fundflowitem").getPkValue());
            map.put("e_remark", row.get("e_remark"));
            map.put("e_paymenttype", row.get("e_paymenttype") == null ? null : row.getDynamicObject("e_paymenttype").getPkValue());
            list.add(map);
        }

        Map<String, List<Map<String, Object>>> map = new HashMap<>();
	    map.put("entry", list);
	    String mapJson = SerializationUtils.toJsonString(map);
	    this.getPageCache().put("entry", mapJson);
	}

	/**
	 * For OTR bills a partial-payment type caches the rows unless the bill type is already EXP; a
	 * non-partial type caches the rows and switches the bill type to OTR. After a switch the type
	 * is re-applied without events and the payee labels are blanked. It then sets settlement org
	 * visibility, fills settlement orgs and fund flow items, and outside multi mode copies the
	 * header type onto every row.
	 */
	private void paymentTypeChanged(DynamicObject paymentType) {
		String entrance = (String) this.getModel().getValue("entrance");
		if (paymentType != null && PaymentTypeEnum.OTR.name().equals(entrance)) {
			boolean isAp = paymentType.getBoolean("ispartpayment");
			Long billTypeID = getPk("billtype");
			boolean isChange = false;
			if (isAp) {
			    if (!BillTypeConstants.PAYBILL_EXP.equals(billTypeID)) {
			        addEntryCache();
			    }
			} else {
			    if (!BillTypeConstants.PAYBILL_OTR.equals(billTypeID)) {
			        addEntryCache();
                    this.setValue("billtype",
                            BusinessDataServiceHelper.loadSingleFromCache(BillTypeConstants.PAYBILL_OTR, "bos_billtype"));
                    isChange = true;
			    }
			}
			if (isChange) {
			    // Setting the bill type can recreate the bill data, so the type is written again
			    // in init mode, which keeps paymentTypeChanged from running a second time, and
			    // then pushed to the view.
			    this.getModel().beginInit();
                setValue("paymenttype", paymentType);
                this.getModel().endInit();
                this.getView().updateView("paymenttype");
                final Label payeebanknumvLable = this.getControl("payeebanknumv");
                payeebanknumvLable.setText("");
                final Label recaccbanknamevLable = this.getControl("recaccbanknamev");
                recaccbanknamevLable.setText("");
                final Label payeebanknamevLable = this.getControl("payeebanknamev");
                payeebanknamevLable.setText("");
                final Label recbanknumbervLable = this.getControl("recbanknumberv");
                recbanknumbervLable.setText("");
			}
		}
		//未启用多付款类型时，表体行付款类型跟随表头付款类型
        boolean multipaymenttype = getModel().getDataEntity().getBoolean("multipaymenttype");
		if (paymentType != null) {
            boolean isAp = paymentType.getBoolean("ispartpayment");
            // Outside multi mode the settlement org column follows the partial flag of the header
            // type; in multi mode rows may differ, so the column stays visible.
            if(!multipaymenttype){
                getView().setVisible(isAp,new String[] {"settleorg"});
            } else {
                getView().setVisible(true,new String[] {"settleorg"});
            }
            settleOrg(false);
            DynamicObject fundflowitem = paymentType.getDynamicObject("fundflowitem");
            fillFundflowItem(true, fundflowitem);
		}
        if (!multipaymenttype) {
            for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
                setValue("e_paymenttype", paymentType, i);
            }
        }
	}

	/**
	 * Cash settlement clears the bank account and bank, picks the org's default cash account when
	 * none is set, and forces different-currency mode off and hidden; other types clear the cash
	 * account and show that switch. Labels, channel and payee panel follow.
	 */
	private void settleTypeChanged(PropertyChangedArgs e, Object newValue) {
		ctrBeInfoVisibility();
		DynamicObject settleType = (DynamicObject) newValue;
            if(BaseDataHelper.isSettleTypeCash(settleType)) {
            	setValue("payeracctbank", null);
            	setValue("payerbank", null);
                DynamicObject accountCash = getDynamicObject("payeracctcash");
                if(accountCash == null)
            	    setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(getPk("org"), "payer"));
            	setValue("isdiffcur", "0");
            	getView().setVisible(false, new String[]{"isdiffcur"});
            }else {
            	setValue("payeracctcash", null);
            	getView().setVisible(true, new String[]{"isdiffcur"});
            }

            setPayerInfo4Lb();
            DynamicObject accountBank = getDynamicObject("payeracctbank");
            setPaymentChannelValue(accountBank,true);
            changePayeeValue();
	}

	/**
	 * settletnumber and draftbill are shown alternately by isDraft, and usage is shown only for
	 * bank-enterprise payment.
	 */
	private void ctrBeInfoVisibility() {
		boolean isBePay=isBePay();
		getView().setVisible(!this.isDraft(), new String[]{"settletnumber"});
		getView().setVisible(this.isDraft(), new String[]{"draftbill"});
		getView().setVisible(isBePay, new String[]{"usage"});
	}

	/**
	 * True for BANK, BUSINESS, CHECK and PROMISSORY settlement types; false for any other type or
	 * when no type is set.
	 */
	private boolean isDraft(){
	    DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
	    if (settleType != null) {
	        String settlementType = settleType.getString("settlementtype");
	        return Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) || Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
	                || Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue()) || Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue());
	    }
	    return false;
	}

	/**
	 * Copies the business date into both rate dates; clearing the date leaves them unchanged.
	 */
	private void exratedateChanged(Object newValue) {
		if (newValue == null) {
			return;
		}
		this.setValue("exratedate", newValue);
	    this.setValue("dpexratedate", newValue);
	}

	/**
	 * Balances are refreshed only when the currency itself changed; rate table or rate date
	 * changes only re-check editability.
	 */
	private void currencyF7Changed(boolean reBalance) {
		if (reBalance) {
			showBalance();
			showRBalance();
		}
		setExchangerateEditable();
	}

    /**
     * Rejects a payable amount whose absolute value is below the row's discount. For example
     * discount -120 and a new payable 100 give |-120| > |100|, so the old value is restored and
     * totals are not recalculated; a missing discount counts as zero.
     */
    private void entries_payableAmtChanged(BigDecimal payableAmt, Object oldValue, int iRow) {
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal discountAmt = (BigDecimal) model.getValue("e_discountamt", iRow);
        discountAmt = discountAmt != null ? discountAmt : BigDecimal.ZERO;
        if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("现金折扣绝对值不允许大于应付金额绝对值！", "PaymentBillEdit_2", "fi-cas-formplugin", new Object[0])));
            this.setValue("e_payableamt", oldValue, iRow);
            return;
        }
		calculateAmt();
    }
	/**
	 * Same check from the discount side: with payable 80, a discount of 90 is reverted, while 80
	 * is accepted.
	 */
	private void entries_discountAmtChanged(BigDecimal discountAmt, Object oldValue, int iRow) {
	    IBillModel model = (IBillModel) this.getModel();
	    BigDecimal payableAmt = (BigDecimal) model.getValue("e_payableamt", iRow);
	    payableAmt = payableAmt != null ? payableAmt : BigDecimal.ZERO;
	    if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
	        this.getView().showTipNotification(String.format(ResManager.loadKDString("现金折扣绝对值不允许大于应付金额绝对值！", "PaymentBillEdit_2", "fi-cas-formplugin", new Object[0])));
	        this.setValue("e_discountamt", oldValue, iRow);
	        return;
	    }
		calculateAmt();
	}



    /**
     * For each row, converts payable and discount to base currency using the exchange rate and
     * quotation, rounded to the base currency precision (10 when no base currency is set). Actual
     * amount is payable minus discount and is summed into actpayamt and localamt only when both
     * are present; unsettled and unlocked amounts are reset to the payable amount. The clearing
     * amounts follow.
     */
    private void calculateAmt() {
        DynamicObject basecurrency = getDynamicObject("basecurrency");
        BigDecimal exchangeRate = (BigDecimal) getModel().getValue("exchangerate");
        String quotation = this.getString("payquotation");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            // 计算本位币
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            if (payAmount != null) {
                setValue("e_payablelocamt", QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation, round), i);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }
            // A row with a null discount gets no actual amount and is left out of the totals; e.g.
            // rows (100, 5) and (50, null) give actpayamt 95.
            if (payAmount != null && discountAmt != null) {
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                sumAmt = sumAmt.add(actAmt);
                //以下本位币计算将四舍五入放入循环
                BigDecimal actLocalAmt = BigDecimal.ZERO;
                // Each row is converted and rounded before summing, so localamt is the sum of
                // rounded row values rather than the rounded total.
                actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                sumLocalAmt = sumLocalAmt.add(actLocalAmt);

                setValue("e_actamt", actAmt, i);
                setValue("e_localamt", actLocalAmt, i);
            }
            setValue("e_unsettledamt", payAmount, i);
            if (payAmount != null) {
                setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation, round), i);
            }
            // 锁定余额
            setValue("e_unlockamt", payAmount, i);
        }
        setValue("actpayamt", sumAmt);
        setValue("localamt", sumLocalAmt);
        calculateDpAmt();
    }

    /**
     * Derives the clearing side: dpamt converts actpayamt with the agreed rate at the clearing
     * currency precision, dplocalamt converts dpamt with the clearing rate at the base precision,
     * and lossamt is localamt minus dplocalamt, e.g. 665.00 - 660.00 = 5.00. An agreed rate of
     * zero leaves all three fields untouched.
     */
    private void calculateDpAmt() {
        DynamicObject dpcurrency = getDynamicObject("dpcurrency");
        DynamicObject basecurrency = getDynamicObject("basecurrency");
        DynamicObject currency = getDynamicObject("currency");
        String dppayquotation = this.getString("dppayquotation");
        String agreedquotation = this.getString("agreedquotation");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int dppayround = 10;
        if (dpcurrency != null) {
            dppayround = dpcurrency.getInt("amtprecision");
        }

        //实付金额
        BigDecimal actPayAmt = this.getBigDecimal("actpayamt");
        if (currency != null) {
            // Mode 4 is BigDecimal.ROUND_HALF_UP, so 12.345 at precision 2 becomes 12.35.
            actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), 4);//ROUND_HALF_UP
        }
        //本位币金额
        BigDecimal localAmt = this.getBigDecimal("localamt");
        //约定汇率
        BigDecimal agreedRate = this.getBigDecimal("agreedrate");
        if(agreedRate.compareTo(BigDecimal.ZERO) == 0){
            return;
        }
        //清账金额
        BigDecimal dpAmt = BigDecimal.ZERO;
        dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, dppayround);
        //清账汇率
        BigDecimal dpExchangeRate = this.getBigDecimal("dpexchangerate");
        BigDecimal dpLocalAmt = BigDecimal.ZERO;
        dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);

        // Written in init mode so that these results do not fire further change events; the three
        // updateView calls then show them.
        getModel().beginInit();
        setValue("dpamt", dpAmt);
        setValue("dplocalamt", dpLocalAmt);
        setValue("lossamt", localAmt.subtract(dpLocalAmt));
        getModel().endInit();
        this.getView().updateView("dpamt");
        this.getView().updateView("dplocalamt");
        this.getView().updateView("lossamt");
    }


    /**
     * @Description: 收款人类型变化时，清空收款人及其联动的收款账户字段
     * @Param: [payeeType, isChanged]
     * @return: void
     */
    private void payeeTypeChanged(String payeeType, boolean isChanged) {
        if (isChanged) {
            getView().setVisible(true, "flex_addpayee");
            getView().setVisible(false, "flex_payeeinfo");
            clearPayeeValue();
        }
    }

    /**
     * @Description: 重置收款账户信息
     * @Param: []  [一般考虑 收款信息改变时进行联动改变字段的操作]
     * @return: void
     */
    private void clearPayeeValue() {
        Object value = null;
        setValue("payeeformid", value);
        setValue("payee", value);
        setValue("payeename", value);
        setValue("payeeaccformid", value);
        setValue("payeeacctbank", value);
        setValue("payeebanknum", value);
        setValue("payeebank", value);
        setValue("payeebankname", value);
        setValue("recaccbankname", value);
        setValue("recbanknumber", value);
        setValue("payeenumber", null);
        setValue("supplierBankId", null);
    }

    /**
     * @Description: 付款账户银行改变时触发的事件
     * @Param: [e, newValue]
     * @return: void
     */
    private void payerAcctBankF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject payerAcctBank = (DynamicObject) newValue;
        // 银企信息显隐
        ctrBeInfoVisibility();
        // 余额展示
        showBalance();
        // 手续费不由收款方承担时，手续费账户跟随付款账户
        if (!FeePayerEnum.REC.getValue().equals(this.getString("feepayer"))) {
            setValue("feeactbank", payerAcctBank);
        }
        // 币别 开户银行
        if (payerAcctBank == null) {
            setValue("payerbank", null);
            setPaymentChannelValue(null, Boolean.TRUE);
            setCurrencyEditable();
            return;
        }
        setValue("payerbank", payerAcctBank.getDynamicObject("bank"));
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        DynamicObject payCurrency = null;
        // In different-currency mode the clearing currency is the pay currency, so that is the one
        // checked and replaced.
        if (isDiffCur) {
            payCurrency = getDynamicObject("dpcurrency");
        } else {
            payCurrency = getDynamicObject("currency");
        }
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payerAcctBank.getPkValue(), payCurrency);
        if (!containCurrency) {
            Long defaultCurrencyId = (Long) payerAcctBank.get("defaultcurrency.id");
            if (isDiffCur) {
                setValue("dpcurrency", defaultCurrencyId);
            } else {
                // For pushed-down bills the source currency wins: the default is written only when
                // currency is empty.
                if (isBotpCreate()) {
                    setValueIfAbsent("currency", defaultCurrencyId);
                } else {
                    setValue("currency", defaultCurrencyId);
                }
            }
        }

        setCurrencyEditable();

        // 开户单位
        DynamicObject openOrg = (DynamicObject) getModel().getValue("openorg");
        if (openOrg == null) {
            setOpenOrg();
        }

        // 根据付款账户带出支付渠道
        setPaymentChannelValue(payerAcctBank, Boolean.TRUE);

        setSettleTypeValue(payerAcctBank);
        settleOrg(true);
    }

    /**
     * @Description: (通过付款账户的网银、银行接口两个字段判断)设置付款渠道的可选范围
     * @Param: [payerAcctBank isAdd]
     * @return: void
     */
    private void setPaymentChannelValue(DynamicObject payerAcctBank, boolean isAdd) {
        List<ComboItem> comboItems = new ArrayList<>(1);
        ComboEdit paymentChannel = (ComboEdit) this.getControl("paymentchannel");
        DynamicObject settleType = getDynamicObject("settletype");
        // 柜台
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(PaymentChannelEnum.COUNTER.getName()));
        ComboItem selectedItem = comboItem;
        comboItems.add(comboItem);

        DynamicObject billtype = getDynamicObject("billtype");
        // In this early case the counter value is written only when isAdd; on a bound bill the
        // stored channel is kept.
        if (null == payerAcctBank
                || (settleType != null && "14".equals(settleType.getString("settlementtype")))
                || (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue()))) {
            paymentChannel.setComboItems(comboItems);
            if (isAdd) {
                getModel().setValue("paymentchannel", selectedItem.getValue());
                // 不展示手续费和单一流的付款方式
                if ("bei".equalsIgnoreCase(selectedItem.getValue())) {
                    getModel().setValue("fee", null);
                    getModel().setValue("singlestream", Boolean.FALSE);
                }
            }
            return;
        }
        if (payerAcctBank.getBoolean("isopenbank")) {
            // 网银
            ComboItem item = new ComboItem();
            item.setValue(PaymentChannelEnum.ONLINEBANK.getValue());
            item.setCaption(new LocaleString(PaymentChannelEnum.ONLINEBANK.getName()));
            selectedItem = item;
            comboItems.add(item);


        }

        if (payerAcctBank.getBoolean("issetbankinterface")) {
            // 银企直连
            ComboItem item = new ComboItem();
            item.setValue(PaymentChannelEnum.BEI.getValue());
            item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.BEI.getName(), "PaymentBillEdit_18", "fi-cas-formplugin", new Object[0])));
            selectedItem = item;
            comboItems.add(item);
        }
        //设置关联的默认支付渠道
        String defaultPaymentChannel = "";
        if(Objects.nonNull(settleType)){
            String paymentChannelRange = settleType.getString("paymentchannel");
            defaultPaymentChannel = settleType.getString("defaultpaymentchannel");
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(paymentChannelRange)){
                List<String> paymentChannels = Arrays.stream(paymentChannelRange.split(",")).filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty).collect(Collectors.toList());
                comboItems.removeIf(i->!paymentChannels.contains(i.getValue()));
            }
        }
        paymentChannel.setComboItems(comboItems);
        // 新增时，或下推新增且尚未选择支付渠道时
        if (isAdd || (isBotpNew() && Objects.isNull(getModel().getValue("paymentchannel")))) {
            //默认取最后加入可选范围的渠道
            String defChannel = selectedItem.getValue();
            //结算类别不为 COLLECT 时默认柜台
            if (settleType != null && !SettleMentTypeEnum.COLLECT.getValue().equals(settleType.getString("settlementtype"))) {
                defChannel = PaymentChannelEnum.COUNTER.getValue();
            }
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(defaultPaymentChannel)) {
                defChannel = defaultPaymentChannel;
            }
            //排除不在可选枚举范围内的渠道
            final String finalDefChannel=defChannel;
            boolean contains = comboItems.stream()
                    .anyMatch(item -> Objects.equals(finalDefChannel, item.getValue()));
            if (!contains) {
                defChannel=null;
            }
            // Bank-enterprise payment carries no fee or single-stream flag, so both are reset when
            // it becomes the default.
            if ("bei".equalsIgnoreCase(defChannel)) {
                getModel().setValue("fee", null);
                getModel().setValue("singlestream", Boolean.FALSE);
            }
            getModel().setValue("paymentchannel", defChannel);
        }
    }

    /**
     * Clearing the cash account resets the currency to the base currency. Otherwise, as for bank
     * accounts, a currency the cash account does not hold is replaced by its default (only when
     * empty for pushed-down bills), and the opening org is taken from the cash account.
     */
    private void payerAcctCashChanged(DynamicObject acctCash) {
        if (acctCash == null) {
            setValue("currency", this.getDynamicObject("basecurrency"));
            setCurrencyEditable();
            showBalance();
            return;
        }
        // 币别
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        DynamicObject payCurrency = null;
        if (isDiffCur) {
            payCurrency = getDynamicObject("dpcurrency");
        } else {
            payCurrency = getDynamicObject("currency");
        }
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", acctCash.getPkValue(), payCurrency);
        if (!containCurrency) {
            DynamicObject defaultCurrency = acctCash.getDynamicObject("defaultcurrency");
            if (isDiffCur) {
                setValue("dpcurrency", defaultCurrency);
            } else {
                if (isBotpCreate()) {
                    setValueIfAbsent("currency", defaultCurrency);
                } else {
                    setValue("currency", defaultCurrency);
                }

            }
        }

        setCurrencyEditable();
        // 开户单位
        this.setValue("openorg", acctCash.getDynamicObject("openorg"));

        showBalance();
    }

    /**
     * @Description: 控制币别字段是否可以编辑，场景：下推  切换付款账户
     * @Param: []
     * @return: void
     */
    private void setCurrencyEditable() {
        Boolean isCurrencyEditable = Boolean.TRUE;
        DynamicObject settleType = getDynamicObject("settletype");
        // 判断是否现金
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        if (isCash) {
            DynamicObject accountCash = getDynamicObject("payeracctcash");
            if (accountCash != null) {
                isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
            }
        } else {
            DynamicObject accountBank = getDynamicObject("payeracctbank");
            if (accountBank != null) {
                isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
            }
        }
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        if (isDiffCur) {
            getView().setEnable(isCurrencyEditable, "dpcurrency");
        } else {
            getView().setEnable(isCurrencyEditable, "currency");
        }

        if (this.isBotpCreate()) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"currency"});
        }
    }


    /**
     * Enables save, submit and pre-submit, then shows the payer balance when org, an account and a
     * currency (the clearing currency in different-currency mode) are all set. Missing inputs
     * reset the display; with no org nothing else happens.
     */
    private void showBalance() {
        getView().setEnable(Boolean.valueOf(true), new String[]{"bar_save", "bar_submit", "bar_beforesubmit"});
        if (getModel().getValue("org") != null) {
            Long orgID = getPk("org");
            Long acctBankId = getPk("payeracctbank");
            Long acctCashId = getPk("payeracctcash");
            Long currencyId = getPk("currency");
            boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
            if (isDiffCur) {
                currencyId = getPk("dpcurrency");
            }
            if (orgID != null && (acctBankId != null || acctCashId != null) && currencyId != null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
                try {
                    BigDecimal currentBalance = BigDecimal.ZERO;
                    if (CasHelper.isNotEmpty(acctBankId)) {
                        DynamicObject acctBank = BusinessDataServiceHelper.loadSingle(acctBankId, "am_accountbank", "acctclassify");
                        // Accounts classed AcctClassifyEnum.I read their latest ifm_accountbalance
                        // row; others call the remote running-balance service with the org's
                        // balancevalue parameter and read the amount back through a JSON round
                        // trip.
                        if (Objects.equals(acctBank.get("acctclassify"), AcctClassifyEnum.I.getValue())) {
                            currentBalance = getCurrBalance(acctBank);
                        } else {
                            String balanceType = SystemParameterFcsHelper.getParameterString(orgID, "balancevalue");
                            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[]{balanceType, acctBankId, currencyId});
                            BizBalanceModelBean bizBalanceModelBean = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
                            currentBalance = bizBalanceModelBean.getAmount();
                        }
                    }
                    // A cash account overrides any bank figure with the cash journal balance for
                    // today and relabels the label as book balance with its own tip.
                    if (CasHelper.isNotEmpty(acctCashId)) {
                        currentBalance = AcctBalanceHelper.getAccountCashCurrBalance(orgID, acctCashId, currencyId, new Date());
                        Label balanceLabel = (Label) getControl("balancelb");
                        balanceLabel.setText(ResManager.loadKDString("账面余额：", "PaymentBillEdit_4", "fi-cas-formplugin", new Object[0]));
                        LocaleString content = new LocaleString(ResManager.loadKDString("付款账户为现金账户时，账面余额即为当前时点现金日记账账面余额。", "PaymentBillEdit_3", "fi-cas-formplugin", new Object[0]));
                        ((Label) getControl("balancelb")).addTips(new Tips("text", null, content, false, null));
                    }

                    // The formatter fields are set right before initFormat so that the balance is
                    // printed with this currency's symbol and precision.
                    labCurrencySign = currency.getString("sign");
                    currencyAmtprecision = currency.getInt("amtprecision");
                    initFormat();
                    ((Label) getControl("balancev")).setText(currencyFormat.format(currentBalance == null ? Integer.valueOf(0) : currentBalance));
                } catch (Exception err) {
                    clearBalanceValue();
                    logger.error("付款即时余额刷新错误", err);
                }
                return;
            }
            clearBalanceValue();
            return;
        }
    }

    /**
     * Receiving-side balance: the panel is hidden first and stays hidden for the cash bill type.
     * It is shown for the SYN bill type, or when the payee type is bos_org and the payee id equals
     * the payer org, e.g. org 100 paying to org 100. The balance itself follows the same
     * bank-account logic as showBalance, without cash accounts.
     */
    private void showRBalance() {
        getView().setVisible(false, "rbalanceflexpanelap");
        Object billType = getModel().getValue("billtype");
        boolean isPayBillSyn = false;

        if (billType != null) {
            if (BillTypeConstants.PAYBILL_CASH.equals(((DynamicObject) billType).getPkValue())) {
                return;
            } else if (BillTypeConstants.PAYBILL_SYN.equals(((DynamicObject) billType).getPkValue())) {
                getView().setVisible(true, "rbalanceflexpanelap");
                isPayBillSyn = true;
            }
        }

        if (getModel().getValue("org") != null) {
            Long orgID = getPk("org");

            if (!isPayBillSyn && getModel().getValue("payee") != null){
                // Here payee is read as a plain id value and parsed to Long.
                Long payeeId = Long.valueOf(String.valueOf(getValue("payee")));
                if ("bos_org".equals(getModel().getValue("payeetype")) && Objects.equals(orgID, payeeId)) {
                    isPayBillSyn = true;
                    getView().setVisible(true, "rbalanceflexpanelap");
                }
            }

            if (!isPayBillSyn) {
                return;
            }

            Long acctBankId = null;
            if(getValue("payeeacctbank")!=null){
                acctBankId = Long.valueOf(String.valueOf(getValue("payeeacctbank")));
            }
            Long currencyId = getPk("currency");

            boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
            if (isDiffCur) {
                currencyId = getPk("dpcurrency");
            }
            if (orgID != null && acctBankId != null && currencyId != null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
                BigDecimal currentBalance = BigDecimal.ZERO;

                try {
                    if (CasHelper.isNotEmpty(acctBankId)) {
                        DynamicObject acctBank = BusinessDataServiceHelper.loadSingle(acctBankId, "am_accountbank", "acctclassify");
                        if (Objects.equals(acctBank.get("acctclassify"), AcctClassifyEnum.I.getValue())) {
                            currentBalance = getCurrBalance(acctBank);
                        } else {
                            String balanceType = SystemParameterFcsHelper.getParameterString(orgID, "balancevalue");
                            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[]{balanceType, acctBankId, currencyId});
                            BizBalanceModelBean bizBalanceModelBean = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
                            currentBalance = bizBalanceModelBean.getAmount();
                        }
                    }

                    labCurrencySign = currency.getString("sign");
                    currencyAmtprecision = currency.getInt("amtprecision");
                    initFormat();
                    ((Label) getControl("rbalancev")).setText(currencyFormat.format(currentBalance == null ? Integer.valueOf(0) : currentBalance));
                } catch (Exception err) {
                    clearRBalanceValue();
                    logger.error("收款即时余额刷新错误", err);
                }
                return;
            }
            clearRBalanceValue();
            return;
        }
    }


    /**
     * Returns the amount of the newest ifm_accountbalance row by business date for the account, or
     * zero when there is none.
     */
    private static BigDecimal getCurrBalance(DynamicObject bankAcct) {
        DynamicObject[] load = BusinessDataServiceHelper.load("ifm_accountbalance", "amount"
                , new QFilter("accountbank", "=", bankAcct.getPkValue()).toArray()
                , "bizdate desc", 1);
        return load.length > 0 ? load[0].getBigDecimal("amount") : BigDecimal.ZERO;
    }







    /**
     * Relabels the payer balance as instant balance with an explanatory tip and shows zero in the
     * current (or clearing) currency's format; with no currency it shows a fixed zero text.
     */
    private void clearBalanceValue() {
        ((Label) this.getControl("balancelb")).setText(ResManager.loadKDString("即时余额：", "PaymentBillEdit_5", "fi-cas-formplugin", new Object[0]));
        LocaleString content = new LocaleString(ResManager.loadKDString("付款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往【系统服务云】-【配置工具】-【系统参数】-【资金云】-【资金公共服务】中查看。", "PaymentBillEdit_6", "fi-cas-formplugin", new Object[0]));
        ((Label) this.getControl("balancelb")).addTips(new Tips("text", (String) null, content, false, (List) null));
        DynamicObject currency = getDynamicObject("currency");
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        if (isDiffCur) {
            currency = this.getDynamicObject("dpcurrency");
        }
        if (!CasHelper.isEmpty(currency)) {
            this.labCurrencySign = currency.getString("sign");
            this.currencyAmtprecision = currency.getInt("amtprecision");
            this.initFormat();
            ((Label) this.getControl("balancev")).setText(this.currencyFormat.format(BigDecimal.ZERO));
        } else {
            ((Label) this.getControl("balancev")).setText("￥0.00");
        }

    }

    /**
     * Same reset for the receiving-side balance labels.
     */
    private void clearRBalanceValue() {
        ((Label) this.getControl("rbalancelb")).setText(ResManager.loadKDString("即时余额：", "PaymentBillEdit_5", "fi-cas-formplugin", new Object[0]));
        LocaleString content = new LocaleString(ResManager.loadKDString("收款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往【系统服务云】-【配置工具】-【系统参数】-【资金云】-【资金公共服务】中查看。", "PaymentBillEdit_6_1", "fi-cas-formplugin", new Object[0]));
        ((Label) this.getControl("rbalancelb")).addTips(new Tips("text", (String) null, content, false, (List) null));
        DynamicObject currency = getDynamicObject("currency");
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        if (isDiffCur) {
            currency = this.getDynamicObject("dpcurrency");
        }
        if (!CasHelper.isEmpty(currency)) {
            this.labCurrencySign = currency.getString("sign");
            this.currencyAmtprecision = currency.getInt("amtprecision");
            this.initFormat();
            ((Label) this.getControl("rbalancev")).setText(this.currencyFormat.format(BigDecimal.ZERO));
        } else {
            ((Label) this.getControl("rbalancev")).setText("￥0.00");
        }

    }

    /**
     * Every click first re-enables five entry columns on row 0, then routes the click by control
     * key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        this.getView().setEnable(true, 0, new String[]{"e_payableamt", "e_discountamt", "contractnumber", "e_corebillno", "e_corebillentryseq"});
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "changepayer":
                this.changePayerPage();
                break;
            case "addpayeelb1":
                this.addPayee();
                break;
            case "addpayeelb2":
                this.addPayee();
                break;
            case "changepayee":
                this.changePayeePage();
                break;
            case "settletnumber":
                settleNumberClick();
                break;
            case "applyname":
                // Clicking the applicant name opens the applicant lookup, whose change sets
                // applyname through propertyChanged.
                BasedataEdit applyF7 = (BasedataEdit) this.getControl("applyid");
                applyF7.click();
                break;
        }

    }

    /**
     * 信用证结算方式下，按参数从到账单中选择并下推生成分录
     */
    private void settleNumberClick() {
        DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
        if (EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {
            String appId = AppMetadataCache.getAppInfo("lc").getId();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            AppParam param = new AppParam();
            param.setAppId(appId);
            param.setOrgId(org.getLong("id"));
            param.setViewType("08");
            //获取该组织下的付款方式参数
            String paymethod = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "paymethod");
            if ("0".equals(paymethod)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
                QFilter qFilterSour = new QFilter("arrivalstatus", "=", "arrival_confirm");
                qFilterSour.and(new QFilter("arrivalway", "!=", "protest"));
                qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
                qFilterSour.and(new QFilter("isinit", "=", '0'));
                qFilterSour.and(new QFilter("eassrcid", "=", ""));
                CasBotpHelper.doBeforeDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), false,qFilterSour,closeCallBack);
            }
        }
    }



    private void changePayeePage() {
        this.opreatePayee(Boolean.FALSE);
    }

    private void addPayee() {
        this.opreatePayee(Boolean.TRUE);
    }

    /**
     * 打开收款信息页面
     *
     * @param isAddNew 是否以新增状态打开
     */
    private void opreatePayee(Boolean isAddNew) {
        Map<String, Object> paramMap = new HashMap();
        if (isHwControl()) {
            paramMap.put("hw_payeesiteid", this.getValue("hw_payeesiteid"));
        }
        paramMap.put("org", this.getPk("org"));
        paramMap.put("asstActType", this.getString("payeetype"));
        paramMap.put("isBE", this.isBePay());//是否跨主体付款
        paramMap.put("billtype", Optional.ofNullable(getDynamicObject("billtype")).map(DataEntityBase::getPkValue).orElse(null));//单据类型
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_addpayee");
        parameter.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.getCustomParams().putAll(paramMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "addpayee"));
        this.getView().showForm(parameter);
    }

    /**
     * 新增收款信息返回
     */
    private void addPayeeValue(Map<String, Object> resultMap) {
        this.setValue("payeeformid", resultMap.get("payeeformid"));
        this.setValue("payee", resultMap.get("payee"));
        this.setValue("payeename", resultMap.get("payeename"));
        if (isHwControl()) {
            this.setValue("hw_payeesiteid", resultMap.get("hw_payeesiteid"));
            this.setValue("scorg", resultMap.get("scorg"));
        }
        this.setValue("payeenumber", resultMap.get("payeenumber"));

        this.setValue("payeeaccformid", resultMap.get("payeeaccformid"));
        this.setValue("payeeacctbank", resultMap.get("payeeacctbank"));
        this.setValue("payeeacctcash", resultMap.get("payeeacctcash"));
        this.setValue("payeebanknum", resultMap.get("payeebanknum"));
        this.setValue("payeebank", resultMap.get("payeebank"));
        this.setValue("payeebankname", resultMap.get("payeebankname"));

        this.setValue("recaccbankname", resultMap.get("recaccbankname"));
        String beBankNumber = (String) resultMap.get("recbanknumber");
        this.setValue("recbanknumber", beBankNumber);
        this.setValue("reccountry", resultMap.get("reccountry"));
        this.setValue("recprovince", resultMap.get("recprovince"));
        this.setValue("reccity", resultMap.get("reccity"));
        this.setValue("recswiftcode", resultMap.get("swift_code"));
        this.setValue("recroutingnum", resultMap.get("routingnum"));
        this.setValue("recothercode", resultMap.get("other_code"));
        this.setValue("recbankaddress", resultMap.get("address_eng"));
        this.setValue("recemail", resultMap.get("payeeemail"));
        this.setValue("payeecurrency", resultMap.get("payeecurrency"));
        this.setValue("recaddress", resultMap.get("payeeaddress"));
        //给单据上对应挂接的收款银行ID赋值
        this.setValue("supplierBankId", resultMap.get("supplierBankId"));

        PaymentBillPluginHelper.fillProxyBeBankInfo(this.getModel(), this.getView(), true);
        
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        Object recCurId = resultMap.get("payeecurrency");
        // The returned payee currency is read as a Long id, and 0 means none was given.
        if (recCurId != null && ((Long) recCurId).intValue() != 0 && !this.isBotpCreate() && isDiffCur) {
            this.setValue("currency", resultMap.get("payeecurrency"));
        }

        if (AsstActTypeEnum.SUPPLIER.getValue().equals(this.getModel().getValue("payeetype"))) {
            DynamicObject new_settletype = (DynamicObject) resultMap.get("settlment");
            DynamicObject old_settletype = (DynamicObject) this.getModel().getValue("settletype");
            if (!CasHelper.isEquals(new_settletype, old_settletype) && new_settletype != null) {
                this.setValue("settletype", new_settletype);
            }
        }

        this.setPayeeInfo4Lb();
        this.getView().setVisible(false, new String[]{"flex_addpayee"});
        this.getView().setVisible(true, new String[]{"flex_payeeinfo"});
    }

    /**
     * 收款信息变更后,刷新收款信息显示及面板可见性.
     */
    private void changePayeeValue() {
        this.setPayeeInfo4Lb();
        boolean addpayView = this.hasPayeeInfo();
        this.getView().setVisible(!addpayView, new String[]{"flex_addpayee"});
        this.getView().setVisible(addpayView, new String[]{"flex_payeeinfo"});
    }

    /**
     * For the OTHER type the typed payee name is shown; for the four listed entity types the name
     * is read from cache by payee id (a missing payee becomes 0). The picture falls back to a
     * default icon, and the receiving bank labels follow the current values.
     */
    private void setPayeeInfo4Lb() {
        String payeeformid = this.getString("payeetype");
        List<String> payeetypeList = Arrays.asList("bos_org", "bd_supplier", "bd_customer", "bos_user");
        Long payeeId = Long.parseLong(this.getValue("payee") == null ? "0" : this.getValue("payee").toString());
        String payeeType = this.getString("payeetype");
        if (isOther(payeeType)) {
            this.setValue("payeenamev", this.getValue("payeename"));
        } else if (CasHelper.isNotEmpty(payeeformid) && payeetypeList.contains(payeeformid) && CasHelper.isNotEmpty(payeeId)) {
            DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payeeformid, "name");
            this.setValue("payeenamev", CasHelper.getLocalValue(payeeObj, "name"));
        }

        Image payeePic = (Image) this.getControl("payeepic");
        String defaultUrl = BaseDataHelper.getPictureUrl(payeeId, payeeformid);
        defaultUrl = defaultUrl == null ? "/icons/pc/entrance/cn_sk_80_80.png" : defaultUrl;
        payeePic.setUrl(defaultUrl);
        ((Label) this.getControl("payeebanknumv")).setText(StringUtils.splitString(this.getString("payeebanknum"), 4, " "));
        ((Label) this.getControl("payeebanknamev")).setText(this.getString("payeebankname"));
        ((Label) this.getControl("recaccbanknamev")).setText(this.getString("recaccbankname"));
        ((Label) this.getControl("recbanknumberv")).setText(this.getString("recbanknumber"));
    }

    /**
     * Opens the change-payer form modally with flags for cash and virtual settlement and the
     * source bill type; the result returns under "changepayer".
     */
    private void changePayerPage() {
        DynamicObject settleType = this.getDynamicObject("settletype");
        Object sourceBillType = this.getModel().getValue("sourcebilltype");
        Map<String, Object> payerInfo = new HashMap();
        payerInfo.put("cash", BaseDataHelper.isSettleTypeCash(settleType));
        payerInfo.put("virtual", BaseDataHelper.isSettleTypeVirtual(settleType));
        payerInfo.put("sourceBillType", sourceBillType);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_changepayer");
        parameter.getCustomParams().putAll(payerInfo);
        parameter.setCloseCallBack(new CloseCallBack(this, "changepayer"));
        this.getView().showForm(parameter);
    }

    /**
     * Applies the returned payer. A new org sets the base currency, clears the draft and plans a
     * currency reset; a changed cash or bank account cancels that reset because the account
     * cascade sets the currency. For example org and bank account both changed leaves the currency
     * to the account. Non-blank number and credit code, the opening org and overwritten settlement
     * orgs follow.
     */
    private void changePayerValue(Map<String, Object> returnMap) {
        boolean isChangeCur = false;
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject new_org = (DynamicObject) returnMap.get("org");
        DynamicObject old_org = (DynamicObject) model.getValue("org");
        // The base currency is computed before the comparison, so the returned org must not be
        // null.
        DynamicObject cur = OrgHelper.getBaseCurrency((Long) new_org.getPkValue());
        if (!CasHelper.isEquals(new_org, old_org)) {
            this.setValue("org", new_org);
            this.setValue("basecurrency", cur);
            this.setValue("draftbill", null);
            isChangeCur = true;
        }

        DynamicObject new_acctcash = (DynamicObject) returnMap.get("payeracctcash");
        DynamicObject old_acctcash = (DynamicObject) model.getValue("payeracctcash");
        if (!CasHelper.isEquals(new_acctcash, old_acctcash)) {
            this.setValue("payeracctcash", new_acctcash);
            isChangeCur = false;
        }

        DynamicObject new_acctbank = (DynamicObject) returnMap.get("payeracctbank");
        DynamicObject old_acctbank = (DynamicObject) model.getValue("payeracctbank");
        if (!CasHelper.isEquals(new_acctbank, old_acctbank)) {
            this.setValue("payeracctbank", new_acctbank);
            isChangeCur = false;
        }

        DynamicObject new_bank = (DynamicObject) returnMap.get("payerbank");
        DynamicObject old_bank = (DynamicObject) model.getValue("payerbank");
        if (!CasHelper.isEquals(new_bank, old_bank)) {
            this.setValue("payerbank", new_bank);
        }

        this.setPayerInfo4Lb();
        if (isChangeCur) {
            this.setValue("currency", cur);
        }


        String uniformsocialcreditcode = new_org.getString("uniformsocialcreditcode");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(uniformsocialcreditcode)) {
            this.setValue("uniformsocialcreditcode", uniformsocialcreditcode);
        }
        String payerNumber = new_org.getString("number");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(payerNumber)) {
            this.setValue("payernumber", payerNumber);
        }
        this.setValue("openorg", returnMap.get("openorg"));
        this.settleOrg(true);
    }

    /**
     * Applies each sub-form's result by action id. After any callback, whichever ran, it re-checks
     * scheduled-payment editability and org initialisation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Map<String, Object> resultMap;
        if ("changepayer".equals(e.getActionId())) {
            resultMap = (Map) e.getReturnData();
            if (resultMap != null) {
                this.changePayerValue(resultMap);
            }
        } else if ("addpayee".equals(e.getActionId())) {
            resultMap = (Map) e.getReturnData();
            if (resultMap != null) {
                this.addPayeeValue(resultMap);
                this.setCrossPayValue();
            }
        } else if ("beforesubmit".equals(e.getActionId())) {
            String confirm = (String) e.getReturnData();
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submit");
            }
        } else if ("beforesubmitnew".equals(e.getActionId())) {
            String confirm = (String) e.getReturnData();
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submitandnew");
            }
        }  else if (kd.bos.dataentity.utils.StringUtils.equals(e.getActionId(), "KEY_DIFFPAY_CALLBACK")) {
            Map<String, Object> data = (Map) e.getReturnData();
            if (data != null) {
                OperateOption option = OperateOption.create();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if (entry.getValue() != null) {
                        option.setVariableValue((String) entry.getKey(), entry.getValue().toString());
                    }
                }
                option.setVariableValue("payConfirm", "1");
                this.getView().invokeOperation("pay", option);
            }
        } else if (kd.bos.dataentity.utils.StringUtils.equals(e.getActionId(), "CALLBACK_SELECTDRAFT")) {
            Object draftIdList = e.getReturnData();
            if (draftIdList != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("draftids", JSON.toJSONString(draftIdList));
                this.getView().invokeOperation("pay", option);
            }
        } else if (kd.bos.dataentity.utils.StringUtils.equals(e.getActionId(), "settletnumber")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                this.getModel().deleteEntryData("entry");
                CasBotpHelper.doDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), rows);
            }
        }
        PaymentBillPluginHelper.isSchePayEditable(this, this.getModel());

        DynamicObject org = this.getDynamicObject("org");
        InitCheckPluginHelper.checkInitForPlugin(this.getView(), org, new String[]{"bar_save", "bar_submit"});
    }




	/**
	 * Intercepts toolbar clicks before their operations: deleting a bill generated from a receipt
	 * bill asks for confirmation first; pay is blocked when the settlement type needs a cdm draft
	 * parameter that is on while the org's cs122 parameter is off; commitbe pre-checks and, when a
	 * signature is needed, hands off to signCallback.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String opKey = evt.getOperationKey();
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
			boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(orgDynId, "cs122");
			// DraftHelper.getKey turns the settlement type into one of the three parameter names
			// handled below; any other key lets pay continue, e.g. ischeck with cdm ischeck on and
			// cs122 off cancels pay with a warning.
			String settleTypeKey = DraftHelper.getKey(dataEntity.get("settletype"));
			logger.info("selectDraftFlag is:" + selectDraftFlag + ",key:" + settleTypeKey);
			Boolean isdraft = (Boolean)SystemParameterHelper.getCdmParameterBoolean(orgDynId, "isdraft");
			Boolean ischeck = (Boolean)SystemParameterHelper.getCdmParameterBoolean(orgDynId, "ischeck");
			Boolean ispromissorynote = (Boolean)SystemParameterHelper.getCdmParameterBoolean(orgDynId, "ispromissorynote");
			if (!CasHelper.isEmpty(settleTypeKey)) {
				String typeName;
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

		if ("commitbe".equals(opKey)) {
			OperateOption op = OperateOption.create();
			op.setVariableValue("ishasright", "true");
			// The pre-check runs as a separate beforecommitbe operation with ishasright; a result
			// that fails without needing a signature leaves the click uncancelled.
			OperationResult operationResult = OperationServiceHelper.executeOperate("beforecommitbe",
					"cas_paybill", new Object[] { getModel().getDataEntity().getPkValue() }, op);
			if (!operationResult.isSuccess()) {
				if (operationResult.isNeedSign()) {
					SignOperateCallback signOperate = new SignOperateCallback(getView(), this, op,
							ClientCallback.SignClientType.Secondry, "signbeforecommitbe");
					// The sign flow cancels this click either way; a successful signature
					// continues in signCallback, which invokes commitbe itself.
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

	/**
	 * Pre-submit, cancel-pay and view-settlement buttons are routed to their handlers; save
	 * refreshes the fee account and fee currency fields.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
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

	/**
	 * Deleting rows changes the totals, so amounts are recalculated.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		calculateAmt();
	}

	/**
	 * After binding: org init check, entry payment type normalisation, and collapsing the right
	 * panel when there are no approval records or no showConer parameter. Pushed-down bills then
	 * get the cross-border flag, base currency, payer bank and opening org when missing, or are
	 * disabled when org or base currency is missing. The common view setup follows, and the data
	 * is marked unchanged before the final visibility and balance refreshes.
	 */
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

		if ((CollectionUtils.isEmpty(workflowlist)) || (CasHelper.isEmpty(showConer))) {
			SplitContainer control = (SplitContainer) getControl("splitcontainerap");
			control.hidePanel(SplitDirection.right, true);
			control.setCollapse("splitpanelap1", true);
		}
		
		// This local org id shadows the field orgId that createNewModel fills.
		Long orgId = (Long)this.getPk("org");
		if (isBotpNew()) {
			setCrossPayValue();
			// A pushed-down bill without a payer org cannot be saved; the message asks for the org
			// to be maintained upstream.
			if (orgId == null) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save","bar_submit","bar_beforesubmit"});
				this.getView().showErrorNotification(ResManager.loadKDString("请在上游单据维护付款组织来源再推付款单。", "PaymentBillEdit_7", "fi-cas-formplugin"));
				return;
			}
			DynamicObject cur = OrgHelper.getBaseCurrency(orgId);
			// Without a base currency the org is not initialised: save is disabled, the other
			// action buttons hidden and the form switched to view status.
			if (cur == null) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save","bar_submit","bar_beforesubmit"});
				this.getView().setVisible(false, new String[]{"bar_refund_save","bar_submitandnew","bar_del","bar_audit","bar_unaudit","bar_pay","bar_cancelpay","bar_commitbe","genvoucher","deletevoucher","copyentryrow"});
				this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
				this.getView().showErrorNotification(SystemStatusCtrolHelper.notFinishInitSetMsg(CasHelper.getLocalValue(this.getDynamicObject("org"), "name")));
				return;
			}
			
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
				paymentType = BusinessDataServiceHelper.loadSingleFromCache(paymentType.getPkValue(), "cas_paymentbilltype", "id,fundflowitem");
				// Pushed-down rows keep their own fund flow item; only empty ones are filled.
				fillFundflowItem(false, paymentType.getDynamicObject("fundflowitem"));
			}
			
		}
		
		// Only a missing rate table is defaulted, so a stored one is kept.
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
	 * Aligns header and rows. Row types are collected into a set: several entries there turn multi
	 * mode on and default an empty header to a fixed payment type record; exactly one turns multi
	 * mode off only when no row is empty and becomes the header type if it is empty; none copies
	 * the header type onto every row and turns multi mode off.
	 */
	private void fillterEntryPaymentType() {
		boolean ishavenull = false;
		DynamicObject defaultPayMentBillType = BusinessDataServiceHelper
				.loadSingle(Long.valueOf(1503663013709008896L), "cas_paymentbilltype");
		DynamicObject paymenttype = (DynamicObject)getModel().getValue("paymenttype");
		// For example rows holding one type plus an empty row leave multi mode as it was and only
		// fill an empty header with that type.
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

	/**
	 * Writes the org number and credit code, then fills an empty payee number: supplier and
	 * customer numbers come from their records, employee and company numbers from user or org
	 * records. It expects payee and payeenumber to hold values, since toString is called on both.
	 * Priority is locked unless the bill is in SAVE status.
	 */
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
		if ((number.isEmpty()) && ((AsstActTypeEnum.SUPPLIER.getValue().equals(type)) || (AsstActTypeEnum.CUSTOMER.getValue().equals(type)))) {
			number = getPayeeOrPayerInfoNumber(payeeId, type, getModel().getDataEntityType().getName());
		} else if ((number.isEmpty()) && ((AsstActTypeEnum.EMPLOYEE.getValue().equals(type)) ||(AsstActTypeEnum.COMPANY.getValue().equals(type)))) {
			number = getUserOrOrgNumber(payeeId, type);
		}
		getModel().setValue("payeenumber", number);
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
		if(srcCurrency.getLong("id") == destCurrency.getLong("id")) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"exchangerate"});
		}
	}

	/**
	 * Writes the org's rate table id, or 0 when the lookup throws, so the field always gets a
	 * value.
	 */
	private void setDefaultExratetable(Long orgId) {
		Long exchangeRateTableId = 0L;
		try {
			DynamicObject exRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
			exchangeRateTableId = (Long) exRateTable.getLong("id");
		} catch (Exception e) {

		}
		getModel().setValue("exratetable", exchangeRateTableId);
	}

	/**
	 * Change-payer and change-payee links are shown only for SAVE bills that did not come from a
	 * receipt bill or bank transaction detail and are not supplementary contracts; a supplementary
	 * contract in that state leaves their visibility as it was.
	 */
	private void ctrChangeLableVisible() {
		Object sourceBillType = getModel().getValue("sourcebilltype");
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
	 * True for an internal account, or for an account with a bank interface when the channel is
	 * bank-enterprise ("bei", any case).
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
	 * Only the bank-interface-plus-"bei" case of isBePay.
	 */
	private boolean isBeiBePay() {
		DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
		if ((payerAcctBank != null) && (Boolean) payerAcctBank.get("issetbankinterface")&& "bei".equalsIgnoreCase(getString("paymentchannel"))) {
			return true;
		}
		return false;
	}




	/**
	 * Runs checks and redirects before operations. Operation order: trackdown flag, field clean-up
	 * for save and submit, refund and recbook and endorse validations that throw to abort, and the
	 * pay redirect to draft selection or differential pay. Submit then drops rows without a
	 * payable amount, and the five settlement-sensitive operations are cancelled when settlement
	 * records exist.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();

		DynamicObject payerAcctBank = this.getDynamicObject("payeracctbank");
		//跟踪下游
		if ("trackdown".equals(operateKey)) {
			DynamicObject settleType = this.getDynamicObject("settletype");
			if (settleType != null) {
				String settlementtype = settleType.getString("settlementtype");
				if(EmptyUtil.isNoEmpty(settlementtype) && settleTypes.contains(settlementtype)){
					op.getOption().setVariableValue("botp_track_edit_status", "true");
				}
			}
		} else if ("save".equals(operateKey) && !(boolean) getModel().getValue("issupplecontract") || "submit".equals(operateKey)
				|| "submitandnew".equals(operateKey) || "beforesubmit".equals(operateKey)
				|| "beforesubmitnew".equals(operateKey)) {

			if(!isBeConfirmOK){
				storeFields();
			}

		}
		else if("refundsave".equals(operateKey)){
			Long rebillid = (Long)getView().getFormShowParameter().getCustomParam("rebillid");
			DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid,"cas_recbill");
			BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
			DynamicObjectCollection payEntrys = getModel().getEntryEntity("entry");
			// Refund total must equal the receipt bill's actual received amount, e.g. received
			// 1000 with refunds 600 + 400 passes while 600 + 300 throws.
			BigDecimal refundamtTotal = payEntrys.stream().map(o -> o.getBigDecimal("e_refundamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			if(actrecamt.compareTo(refundamtTotal) != 0){
				throw new KDBizException(ResManager.loadKDString("退款金额合计与收款单金额不相等","PaymentBillEdit_19","fi-cas-formplugin",new Object[0]));
			}
			FormOperate operate = (FormOperate) args.getSource();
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
			// Empty draftids means this is the first pass; after draft selection closedCallBack
			// re-invokes pay with draftids filled and this branch is skipped.
			String draftIds = (String)op.getOption().getVariableValue("draftids", "");
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(draftIds)) {
				DynamicObject orgData = (DynamicObject)this.getValue("org");
				Long pkValue = (Long)orgData.getPkValue();
				boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(
					pkValue, "cs122");
				DynamicObject data = getModel().getDataEntity(true);
				// With cs122 on and drafts needed, the draft selection form opens and this pay is
				// cancelled; pay is re-invoked from closedCallBack.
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
					if (kd.bos.dataentity.utils.StringUtils.isEmpty(payConfirm)) {
						pay(args);
					}
				}
			}
		}
		if ("submit".equals(operateKey)) {
			FormUtils.deleteEmptyRows(getModel(), new String[]{"e_payableamt"});
		}
		// 存在结算记录时，无法执行反审核、退单、作废、删除、支付的操作
		if (Arrays.asList("unaudit",
				"chargeback",
				"invalid",
				"delete",
				"pay").contains(operateKey)
				&& PayBillHepler.getViewSettle(getModel().getDataEntity()).size() > 0) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s已存在结算记录，导致操作失败。如需继续执行操作，请先反结算。","PaymentBillList_36","fi-cas-formplugin",new Object[0]), ""));
			args.setCancel(true);
			return;
		}
	}

	/**
	 * Handles the answers: confirmed cancel-pay checks settlement records first, and with records
	 * present a second question (the settle callback) must also be confirmed; delete of a
	 * receipt-generated bill runs with delrecpay; the multi-mode question clears all payment types
	 * on Yes or turns multi mode back on when cancelled.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();

		if (id.equals("CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			String billno = (String) getModel().getValue("billno");
			// The bill is re-read by billno so the settlement check works on the saved id.
			DynamicObject payObj = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,billno", new QFilter[]{new QFilter("billno", "=", billno)});

			if(!cancelPayCheckSettle(payObj)){
				this.getView().invokeOperation("cancelpay");
			}
		}

		if (id.equals("CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			this.getView().invokeOperation("cancelpay");
		}
		if (id.equals("CONFIRM_DEL_CALLBACK")) {
			OperateOption option = OperateOption.create();
			if (MessageBoxResult.Yes.equals(res)) {
				option.setVariableValue("delrecpay", "1");
				this.getView().invokeOperation("delete", option);
			}
		}
		if ("clearPaymentTypeConfirm".equals(id) && MessageBoxResult.Yes.equals(res)) {
			getModel().setValue("paymenttype", null);
			for(int i = 0; i < getModel().getEntryRowCount("entry"); ++i) {
				setValue("e_paymenttype", null , i);
			}
		}
		if ("clearPaymentTypeConfirm".equals(id) && MessageBoxResult.Cancel.equals(res)) {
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
			// With no rows, a newentry operation adds one first so that row 0 exists for the two
			// writes below.
			if (count < 1)
			{
				// 分录为空时新增一行
				this.getView().updateView("entry");
				this.getView().invokeOperation("newentry");
			}
			this.setValue("e_payableamt", this.getBigDecimal("actpayamt"), 0);
			this.setValue("e_fundflowitem", getValue("fundflowitem"), 0);
		}
	}

	/**
	 * Refreshes after operations. Some branches return early and skip the toolbar refresh at the
	 * end: copy row without a selection, pre-submit without a receiving bank number, and refund
	 * save.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs arg) {
		super.afterDoOperation(arg);
		AbstractOperate op = (AbstractOperate) arg.getSource();
		OperationResult operationResult = arg.getOperationResult();
		String key = op.getOperateKey();
		if ("copyentryrow".equals(key)) {
			EntryGrid entry = getControl("entry");
			if(entry.getSelectRows().length == 0){
				this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作","PaymentBillEdit_12","fi-cas-formplugin",new Object[0]));
				return;
			}
			calculateAmt();
		}else if("beforesubmit".equals(key)){
			IDataModel model = (IDataModel) getModel();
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
				if(isBeiBePay() && CasHelper.isEmpty(this.getString("recbanknumber")) && !isNotCheckBeBankNumb && !isCrossTranType()){
					getView().showTipNotification(String.format(ResManager.loadKDString("单号%s的付款单支付渠道为银企互联，收款行行号不能为空，请补充。",
									"PaymentBillEdit_29","fi-cas-formplugin",new Object[0]),
							getModel().getValue("billno")));
					return;
				}

				List<Object> pks = arg.getOperationResult().getSuccessPkIds();
				if(!EmptyUtil.isEmpty(pks)){
					this.getView().invokeOperation("submit");
				}
			}
		} else if ("newentry".equals(key)) {
			// 新增行默认新增一个付款类型，默认为单据头的付款类型
			settleOrg(false);
			boolean multipaymenttype = this.getModel().getDataEntity().getBoolean("multipaymenttype");
			DynamicObject paymenttype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("paymenttype");
			if(!multipaymenttype){
				int index = getModel().getEntryRowCount("entry") - 1;
				this.getModel().setValue("e_paymenttype",paymenttype,index);
			}
		} else if("refundsave".equals(key) && arg.getOperationResult().isSuccess()){
			IFormView parentView = this.getView().getParentView();
			parentView.close();
			this.getView().sendFormAction(parentView);
			return;
		} else if("delete".equals(key) && arg.getOperationResult().isSuccess()){
			IFormView view = this.getView();
			view.close();
			this.getView().sendFormAction(view);
		} else if("pay".equals(key) || "cancelpay".equals(key)){
			String message = arg.getOperationResult().getMessage();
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

	/**
	 * Returns false only when a payment identity is set and its type is "0"; no identity counts as
	 * true.
	 */
	private boolean isCrossTranType(){

		DynamicObject dentify = (DynamicObject) this.getValue("paymentidentify");
		if(null != dentify && "0".equals(dentify.getString("type"))){
			return false;
		}
		return true;
	}

	/**
	 * Skips the unsaved-changes prompt for bills past SAVE status or opened in view status; any
	 * exception here leaves the default prompt behaviour.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		try {
			BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
			String billStatus = (String) getModel().getValue("billstatus");
			if(!BillStatusEnum.SAVE.getValue().equals(billStatus) || billShowParameter.getStatus() == OperationStatus.VIEW) {
				e.setCheckDataChange(false);
			}
		} catch (Exception e1) {

		}
	}



    /**
     * Re-reads status, voucher flag and org by billno. Any status other than "D" cancels directly.
     * For "D", when the org's cs116 parameter is 3 and a voucher exists, the user must confirm
     * first; otherwise settlement records are checked, and only a bill without records cancels at
     * once.
     */
    private void cancelPay() {
        String billno = (String) getModel().getValue("billno");
        DynamicObject payObj = BusinessDataServiceHelper.loadSingle("cas_paybill",
                "id,billno,isvoucher,billstatus,org", new QFilter[]{
                        new QFilter("billno", "=", billno)});
        String billstatus = payObj.getString("billstatus");
        if (!billstatus.equals("D")) { // 单据状态不为 D 时直接调用原生操作
            getView().invokeOperation("cancelpay");
            return;
        }
        Object org = getModel().getValue("org");
        if (org == null) {
            return;
        }
        int CS116 = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs116");
        Boolean isv = payObj.getBoolean("isvoucher");
        // 参数 cs116 为 3 且单据已生成凭证时，弹出确认提示
        if (3 == CS116 && isv) {
            String msg = String.format(ResManager.loadKDString("(%s)单据已经生成凭证，是否继续取消付款？",
                            "PaymentBillEdit_15", "fi-cas-formplugin", new Object[]{}), billno);
            getView().showConfirm(msg, MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
        } else {
            // 校验是否存在结算
            Boolean isExistsSettle = cancelPayCheckSettle(payObj);
            if (!isExistsSettle) {
                // 不存在结算，直接走原生操作
                getView().invokeOperation("cancelpay");
            }

        }
    }

    /**
     * Tells the base class which field holds the payer's bank account.
     */
    @Override
    protected String recPayAccount() {
        return "payeracctbank";
    }

    /**
     * 分录付款类型为部分付款，且需覆盖或结算组织为空时，结算组织默认为开户组织
     *
     * @param isOrg 是否覆盖已有的结算组织
     */
    private void settleOrg(boolean isOrg) {
        if (isLockSettleOrg()) { // 结算组织锁定时不处理
            return;
        }
        Object openOrg = getModel().getValue("openorg");
        if (openOrg != null) {
            DynamicObject accountOrg = (DynamicObject) openOrg;
            for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
                DynamicObject e_paymenttype = (DynamicObject) getModel().getValue("e_paymenttype", i);
                if (EmptyUtil.isNoEmpty(e_paymenttype) && e_paymenttype.getBoolean("ispartpayment")) {
                    if (isOrg || CasHelper.isEmpty(getModel().getValue("settleorg", i))) {
                        setValue("settleorg", accountOrg.getPkValue(), i);
                    }
                }
            }
        }
    }

    /**
     * Only the presence of the isHwControl page cache key counts; its value is ignored.
     */
    private boolean isHwControl() {
        return getPageCache().getAll().containsKey("isHwControl");
    }

    /**
     * 表头与折叠表头的渲染是分开，而且两个值默认也是分开的，故得自己取设置
     * key=表头字段
     * value=值，
     * ischeckdiff=是否需要校验有不同币别
     **/
    private void setRecInfo(String key, Object value, Boolean isCheckDiff) {
        if (isCheckDiff) {//若其他有不同币别,则实收金额跟实收币别不同步,改为手动填入
            Boolean isDiffCur = (Boolean) getModel().getValue("isdiffcur");
            if (!isDiffCur) {
                getModel().setValue(key, value);
            }
        } else {
            getModel().setValue(key, value);
        }
    }

    /**
     * Outside different-currency mode, fills empty clearing currency and amount from the pay side,
     * and, unless the payee bears the fee, empty fee account and fee currency from the payer
     * account and currency.
     */
    private void setDiffCurInfo() {
        Boolean isDiffCur = (Boolean) getModel().getValue("isdiffcur");
        if (isDiffCur)
            return;
        setValueIfAbsent("dpcurrency", getModel().getValue("currency"));
        setValueIfAbsent("dpamt", getModel().getValue("actpayamt"));
        if (!FeePayerEnum.REC.getValue().equals(getString("feepayer"))) {
            setValueIfAbsent("feeactbank", getModel().getValue("payeracctbank"));
            setValueIfAbsent("feecurrency", getModel().getValue("currency"));
        }
    }

    /***
     * 付款币别或实付币别不为本位币时，显示汇率表及汇率日期，否则隐藏
     */
    private void setExratetableVisibility() {
        Long currencyId = getPk("currency");
        Long dpCurrencyId = getPk("dpcurrency");
        Long basecurrencyId = getPk("basecurrency");
        if (currencyId != null && !currencyId.equals(basecurrencyId) || (dpCurrencyId != null && !dpCurrencyId.equals(basecurrencyId))){
            getView().setVisible(true, "exratetable");
            getView().setVisible(true, "exratedate");
        }else {
            getView().setVisible(false, "exratetable");
            getView().setVisible(false, "exratedate");
        }
    }

    /**
     * 只有一种非现金结算类型时设置值到付款单；多种且当前结算类型不在其中时清空结算类型字段值
     *
     * @param payeracctbank 付款银行账户
     */
    private void setSettleTypeValue(DynamicObject payeracctbank) {
        if (payeracctbank != null) {
            DynamicObjectCollection settlementypes = payeracctbank.getDynamicObjectCollection("settlementtype");
            if (settlementypes != null && settlementypes.size() > 0) {
                Set<Long> idSet = new HashSet<>();
                for (DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
                }
                DynamicObject settleType = getDynamicObject("settletype");
                if (idSet.size() == 1) {
                    DynamicObject settletype = BusinessDataServiceHelper.loadSingleFromCache(idSet.iterator().next(), "bd_settlementtype", "id,settlementtype");
                    if (BaseDataHelper.isSettleTypeCash(settletype))
                        return;
                    setValue("settletype", idSet.iterator().next());
                } else if (settleType != null && (!idSet.contains((Long) settleType.getPkValue()))) {
                    setValue("settletype", null);
                }
            }
        }
    }

    /**
     * 若开启自动开始跨境支付业务参数,
     * 则付款银行账,收款银行账其中一方不在中国，跨境支付业务未勾选，则自动勾选；
     * 若开启自动开始跨境支付业务参数,
     * 则付款银行账,收款银行账都在中国，跨境支付业务被勾选，则自动取消勾选；
     */
    private void setCrossPayValue() {
        getView().setEnable(true, "iscrosspay");
        DynamicObject payerBank = getDynamicObject("payerbank");
        DynamicObject payCountry = payerBank != null ? payerBank.getDynamicObject("country") : null;
        DynamicObject payeeBank = getDynamicObject("payeebank");
        DynamicObject recCountry = payeeBank != null ? payeeBank.getDynamicObject("country") : null;
        // Without an org there is no parameter to read (a new bill with no payer org gets its message).
        if (getDynamicObject("org") == null) {
            return;
        }
        long orgId = (long) getDynamicObject("org").getPkValue();
        boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
        if (autoOpenCrossPay) {
            if ((payCountry != null && !CountryHelper.isChina(payCountry)) || (recCountry != null && !CountryHelper.isChina(recCountry))) {
                setValue("iscrosspay", true);
            } else {
                setValue("iscrosspay", false);
            }
        }
    }

    // 现金结算时将不同币别置为否并隐藏，否则显示
    private void isDiffCurVisibility() {
        DynamicObject settleType = getDynamicObject("settletype");
        if (CasHelper.isNotEmpty(settleType) && BaseDataHelper.isSettleTypeCash(settleType)) {
            setValue("isdiffcur", "0");
            getView().setVisible(false, "isdiffcur");
        } else {
            getView().setVisible(true, "isdiffcur");
        }
    }

    /***
     付款方国家默认为付款银行的国家
     */
    private void setCountryValue() {
        DynamicObject payerBank = getDynamicObject("payerbank");
        if (payerBank != null) {
            setValueIfAbsent("paycountry", payerBank.getDynamicObject("country"));
        }
    }

    /**
     * Runs the pay validation on the bill, then asks the helper, with the org's cs1046 options,
     * whether a differential pay confirmation is needed. If so, it opens that form prefilled with
     * every property it shares with this bill (basedata as ids) plus amounts and ids, and cancels
     * this pay; closedCallBack re-invokes it.
     */
    private void pay(BeforeDoOperationEventArgs evt) {
        long orgId = (long) getDynamicObject("org").getPkValue();
        Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
        DynamicObject payBill = (DynamicObject) getModel().getDataEntity();
        new PaymentPayImpl().validate(payBill);
        if (PaymentBillPluginHelper.isShowPayConfirm(payBill, cs1046)) {// 弹出差异支付信息录入界面
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_paybill_diffpay");
            para.setCloseCallBack(new CloseCallBack(this, "KEY_DIFFPAY_CALLBACK"));
            para.getOpenStyle().setShowType(ShowType.Modal);
            // 取当前单据的相同值，作为弹框单据的值
            DataEntityPropertyCollection properties = EntityMetadataCache
                    .getDataEntityType("cas_paybill_diffpay").getProperties();
            Map<String, Object> customParams = new HashMap<>(properties.size());
            for (IDataEntityProperty property : properties) {
                String propName = property.getName();
                if (getModel().getProperty(propName) != null) {
                    Object value = getValue(propName);
                    if (value instanceof DynamicObject) {
                        customParams.put(propName, ((DynamicObject) value).getPkValue());
                    } else {
                        customParams.put(propName, value);
                    }
                }
            }
            para.setCustomParams(customParams);
            para.setCustomParam("payamount", payBill.getBigDecimal("actpayamt"));
            para.setCustomParam("payamt", payBill.getBigDecimal("dpamt"));
            para.setCustomParam("matchFlag", payBill.getString("matchflag"));
            para.setCustomParam("sourcebilltype", payBill.getString("sourcebilltype"));
            para.setCustomParam("payBillId", payBill.getString("id"));
            getView().showForm(para);
            // 此时就不需要继续执行原pay方法
            evt.setCancel(true);
        }
    }

    /**
     * 设置付款类型，找不到时清空
     *
     * @param qFilters 查询付款类型的条件
     */
    private void setPaymentType(QFilter[] qFilters) {
        DynamicObject paymentType = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentbilltype",
                "id,fundflowitem", qFilters);
        if (paymentType != null) {
            setValue("paymenttype", paymentType.getLong("id"));
            DynamicObject fundflowitem = paymentType.getDynamicObject("fundflowitem");
            fillFundflowItem(true, fundflowitem);
        } else {
            setValue("paymenttype", null);
        }
    }

    /**
     * 查看结算记录
     */
    private void viewSettle() {
        Long billId = (Long) getModel().getDataEntity().getPkValue();
        if (billId == 0L) {
            getView().showTipNotification(
                    ResManager.loadKDString("暂无结算记录。", "PaymentBillList_5", "fi-cas-formplugin", new Object[]{}));
            return;
        }
        Set<Long> mainSettleIds = SettleRecordQueryHelperForCas
                .getSettleIdsByMain("ap_settlerecord", "cas_paybill", new Object[]{billId});
        Set<Long> asstSettleIds = SettleRecordQueryHelperForCas
                .getSettleIdsByAsst("ap_settlerecord", "cas_paybill", new Object[]{billId});
        Set<Long> settleRecordIds = new HashSet<>();
        settleRecordIds.addAll(mainSettleIds);
        settleRecordIds.addAll(asstSettleIds);
        if (settleRecordIds.size() > 0) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ap_settlerecord");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("id", "in", settleRecordIds));
            parameter.setListFilterParameter(param);
            parameter.setCustomParam("checkKey", true);
            getView().showForm(parameter);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("暂无结算记录。", "PaymentBillList_5", "fi-cas-formplugin", new Object[]{}));
        }
    }

    /**
     * New entry rows copy the header source bill and source entry ids, and, outside multi mode,
     * the header payment type.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        boolean multipaymenttype = (boolean) getModel().getValue("multipaymenttype");
        DynamicObject paymenttype = (DynamicObject) getModel().getValue("paymenttype");
        if ("entry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            if (rows.length > 0) {
                for (RowDataEntity row : rows) {
                    getModel().setValue("e_sourcebillid", getValue("sourcebillid"), row.getRowIndex());
                    getModel().setValue("e_sourcebillentryid", getValue("sourceentryid"), row.getRowIndex());
                    if (!multipaymenttype) {
                        getModel().setValue("e_paymenttype", paymenttype, row.getRowIndex());
                    }
                }
            }
        }
    }

    /**
     * 当支付渠道有值,且银行账户存在网银账户数据时,显示 网银账户 字段,否则不显示
     */
    private void isOnlinebankVisibility() {
        String paymentchannel = (String) getValue("paymentchannel");
        if (paymentchannel != null && isAcctBankExistOnlineBankAcct()) {
            getView().setVisible(true, "netbankacct");
        } else {
            getView().setVisible(false, "netbankacct");
        }
    }

    /**
     * 取消付款时，如果单据已经结算，则提示：该单据已经完成结算，如果继续操作，将会自动反结算对应的结算记录。是否继续？
     *
     * @param payObj 付款单
     * @return 是否存在结算记录
     */
    private Boolean cancelPayCheckSettle(DynamicObject payObj) {
        Boolean result = Boolean.FALSE;
        // 是否存在作为主方的结算记录
        boolean isExistsSettleByMain = SettleRecordQueryHelperForCas.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", new Object[]{payObj.getPkValue()}, null);
        // 是否存在作为辅方的结算记录
        boolean isExistsSettleByAsst = SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", new Object[]{payObj.getPkValue()}, null);
        if (isExistsSettleByMain || isExistsSettleByAsst) {
            StringBuilder settleSb = new StringBuilder();
            // 该单据已经完成结算
            String billno = payObj.getString("billno");
            settleSb.append(String.format(ResManager.loadKDString("(%s)单据已经完成结算",
                            "PaymentBillList_28", "fi-cas-formplugin", new Object[]{}), billno));
            // 如果继续操作将会自动反结算对应的结算记录，是否继续？
            getView().showConfirm(settleSb.append("，")
                            .append(ResManager.loadKDString("如果继续操作将会自动反结算对应的结算记录，是否继续？",
                                    "PaymentBillList_29", "fi-cas-formplugin", new Object[]{}))
                            .toString(), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", this));
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * 获取供应商或客户类型的收款人或付款人的编码
     *
     * @param payeeOrPayer     付款人或者收款人
     * @param payeeOrPayerType 付款人或者收款人类型
     * @param billName         单据名称
     * @return 编码
     */
    public String getPayeeOrPayerInfoNumber(Object payeeOrPayer, Object payeeOrPayerType, String billName) {
        String payeenumber = "";
        String entityNameTemp = "";
        String addressPropName = "";
        if (isSupplier(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
            addressPropName = "supplieraddress";
        }
        if (isCustomer(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
            addressPropName = "customeraddress";
        }
        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(payeeOrPayer)) {
            DynamicObject supplierCustDO = BusinessDataServiceHelper.loadSingleFromCache(payeeOrPayer, entityNameTemp,
                    "number,"
                            + "entry_bank.isdefault_bank,entry_bank.bankaccount,"
                            + "entry_bank.bank,entry_bank.accountname,"
                            + "entry_address." + addressPropName);
            if (!CasHelper.isEmpty(supplierCustDO)) {
                payeenumber = supplierCustDO.getString("number");
            }
        }
        return payeenumber;
    }

    /**
     * 获取支付类型为个人或者公司的编码
     *
     * @param id   收款人id
     * @param type 类型
     * @return 编码
     */
    public String getUserOrOrgNumber(Object id, Object type) {
        String entityNameTemp = "";
        String payeenumber = "";
        if (isUser(type)) {
            entityNameTemp = AsstActTypeEnum.EMPLOYEE.getValue();
        }
        if (isOrg(type)) {
            entityNameTemp = AsstActTypeEnum.COMPANY.getValue();
        }
        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(id)) {
            DynamicObject userOrgDO = BusinessDataServiceHelper.loadSingleFromCache(id, entityNameTemp, "number");
            if (!CasHelper.isEmpty(userOrgDO)) {
                payeenumber = userOrgDO.getString("number");
            }
        }
        return payeenumber;
    }

    /**
     * 按各分录行付款类型配置的现金流量项目填充分录现金流量项目
     *
     * @param isCover         是否覆盖分录已有的现金流量项目
     * @param defaultFundItem 默认现金流量
     */
    private void fillFundflowItem(boolean isCover, DynamicObject defaultFundItem) {
        for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
            DynamicObject e_paymenttype = (DynamicObject) getModel().getValue("e_paymenttype", i);
            if (EmptyUtil.isEmpty(e_paymenttype))
                continue;
            DynamicObject fundflowitem = e_paymenttype.getDynamicObject("fundflowitem");
            if (EmptyUtil.isEmpty(fundflowitem))
                continue;
            if (isCover) {
                setValue("e_fundflowitem", fundflowitem.getPkValue(), i);
            } else {
                setValueIfAbsent("e_fundflowitem", fundflowitem.getPkValue(), i);
            }
        }
    }

    /**
     * 是否是供应商类型
     */
    private static boolean isSupplier(Object payeeType) {
        return isAimType(AsstActTypeEnum.SUPPLIER, payeeType);
    }

    /**
     * 是否是客户类型
     */
    private static boolean isCustomer(Object payeeType) {
        return isAimType(AsstActTypeEnum.CUSTOMER, payeeType);
    }

    /**
     * 是否是员工类型
     */
    private static boolean isUser(Object payeeType) {
        return isAimType(AsstActTypeEnum.EMPLOYEE, payeeType);
    }

    /**
     * 是否是公司类型
     */
    private static boolean isOrg(Object payeeType) {
        return isAimType(AsstActTypeEnum.COMPANY, payeeType);
    }

    /**
     * 是否是其他类型
     */
    private static boolean isOther(Object payeeType) {
        return isAimType(AsstActTypeEnum.OTHER, payeeType);
    }

    /**
     * String equality against the enum value, so a null payee type never matches.
     */
    private static boolean isAimType(AsstActTypeEnum asstactType, Object payeeType) {
        return asstactType.getValue().equals(payeeType);
    }

    /**
     * 来源单据为指定单据类型时锁定结算组织
     */
    private boolean isLockSettleOrg() {
        String sourceBillType = getString("sourcebilltype");
        return "ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)
                || "ap_payapply".equals(sourceBillType) || "pm_purorderbill".equals(sourceBillType);
    }

    /**
     * 结算类型为空，或结算类型属于 BANK、BUSINESS、CHECK 时返回 true
     */
    private boolean isClearFeeSettleType() {
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        if (settleType == null)
            return true;
        String settlementType = settleType.getString("settlementtype");
        return Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())
                || Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                || Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue());
    }

    /**
     * 从表头获取是否有收款人信息，不含分录，包括其他类型
     */
    private boolean hasPayeeInfo() {
        String payeeformid = getString("payeetype");
        Long payeeId = Long.parseLong((getValue("payee") == null) ? "0" : getValue("payee").toString());
        String payeeType = getString("payeetype");
        if (isOther(payeeType))
            return kd.bos.dataentity.utils.StringUtils.isNotBlank(getValue("payeename"));
        if (CasHelper.isNotEmpty(payeeformid) && CasHelper.isNotEmpty(payeeId))
            return true;
        return false;
    }

    /**
     * Continues the commitbe started in beforeItemClick: a successful signature re-runs
     * beforecommitbe with the sign flags, result and clear text, and commitbe follows only if that
     * passes; failures are logged and their message shown.
     */
    public void signCallback(SignCallbackEvent evt) {
        if (evt.getCallbackId().equals("signbeforecommitbe")) {
            ClientMethodResult ret = evt.getResult();
            if (ret.getSuccess()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("signCallbackFlag", "true");
                operateOption.setVariableValue("signFirstSave", "false");
                operateOption.setVariableValue("signResult", SerializationUtils.toJsonString(evt.getResult().getResult()));
                operateOption.setVariableValue("clearResult", evt.getClearText());
                OperationResult operationResult = getView().invokeOperation("beforecommitbe", operateOption);
                if (operationResult.isSuccess()) {
                    getView().invokeOperation("commitbe");
                } else {
                    logger.info(" signcallback fail ");
                    if (EmptyUtil.isNoEmpty(operationResult.getMessage())) {
                        evt.getView().showTipNotification(operationResult.getMessage());
                    }
                }

            } else {
                logger.info(" signbeforecommitbe SignCallbackEvent fail ");
            }
        }
    }
}
