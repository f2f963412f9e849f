package kd.fi.cas.formplugin;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Edit plugin for the payment bill; it also serves the same-name transfer, cash deposit and
 * withdrawal, and cross-entity transfer forms.
 */
public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

	
	private String labCurrencySign;
	
	private int currencyAmtprecision;
	
	private Format currencyFormat;
	
	private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
	
	private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
	
	private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";
	
	private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";
	
	/**
	 * Builds the currency format from the current user's format settings; labCurrencySign and
	 * currencyAmtprecision must be set before this is called.
	 */
	private void initFormat() {
		FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
		fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
		fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
		currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		BillShowParameter showParameter = (BillShowParameter) e.getSource();
		Object pkId = showParameter.getPkId();
		//单据详情页
		if (pkId != null && !pkId.equals(0L)) {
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
				// Cross-entity transfers keep the requested form and only change the caption.
				e.getFormShowParameter().setCaption(ResManager.loadKDString("跨主体调拨", "PaymentBillEdit_28", "fi-cas-formplugin"));
			}
		//新增
		} else {
			String formId = showParameter.getFormId();
			// For new bills the requested form id is kept and given the matching caption.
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
	
	private Long orgId;
	
	private boolean isBeConfirmOK = false;
	
	private List<String> settleTypes = Arrays.asList(new String[]{SettleMentTypeEnum.PROMISSORY.getValue(),
			SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue(),
			SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
	
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[]{"changepayer","changepayee","addpayeelb1","addpayeelb2","settletnumber","applyname"});
		initF7();
	}
	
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
            // Passes the bill's organization primary key, as a string, to the fund flow item list.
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
			// When no expense items are linked to the payment bill, no filter is added and all
			// items stay selectable.
			if(EmptyUtil.isEmpty(objects)){
				return;
			}
			List<Object> ids = Arrays.stream(objects).map(o-> o.get("expenseitem.id") ).collect(Collectors.toList());
			QFilter qFilter = new QFilter("id","in",ids);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		});
	}
	
	@Override
	protected String getControlBankAcctForSettleType() {
		// Settlement type checks for this bill apply to the payer bank account field.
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
            if (ids.size() == 0) {
                // The placeholder 0 keeps the in-list from being empty when the payer bank account
                // is unset or has no online banking accounts bound.
                ids.add(0L);
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }
    
	private void fillEntrustorg() {
		BasedataEdit currencyF7 = (BasedataEdit) this.getControl("entrustorg");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.setCustomParam("orgFuncId", "08");
		});
	}

	private void fillEntryPaymentType() {
		BasedataEdit entryPaymenttypeF7 = (BasedataEdit) this.getControl("e_paymenttype");
		entryPaymenttypeF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			// Entry rows never offer biztype 110, which the header payment type uses only when
			// multi-payment mode is checked.
			qFilter = qFilter.and(new QFilter("biztype", "!=", "110"));
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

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
			
			// Bills pushed from a purchase order or purchase contract only offer biztype 202 types
			// that allow partial payment.
			if("pm_purorderbill".equals(sourceBillType) || "conm_purcontract".equals(sourceBillType)) {
				qFilter = qFilter.and(new QFilter("biztype", "=", "202")).and(new QFilter("ispartpayment", "=", "1"));
				qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));//源单转单过滤部分付款
			}
			if(multipaymenttype){			//根据多笔业务模式是否勾选
	    		qFilter = qFilter.and(new QFilter("biztype", "=", "110"));	
	    	}else {
	    		qFilter = qFilter.and(new QFilter("biztype", "!=", "110"));
	    	}
			// When multi-payment mode is on, this replaces the whole filter built above, so the
			// saved-bill, entrance and source-bill conditions no longer apply and only the enabled
			// and biztype 110 conditions are used.
			if(multipaymenttype){			//根据多笔业务模式是否勾选
				QFilter multipaymenttypeqFilter = new QFilter("enable", "=", "1");
				multipaymenttypeqFilter.and(new QFilter("biztype", "=", "110"));
	    		qFilter = multipaymenttypeqFilter;	
	    	}
			showParameter.getListFilterParameter().setFilter(qFilter);
			
		});
	}
	;
    private void fillCurrency() {
		BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			Boolean isDiffCur = (Boolean)getValue("isdiffcur");//是否差异货币
			// Currencies are restricted to the payer account only when differing currencies are
			// not allowed.
			if(!isDiffCur){
				DynamicObject settleType = (DynamicObject)this.getModel().getValue("settletype");
				boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
				if(isCash){
					DynamicObject accountCash = (DynamicObject)this.getModel().getValue("payeracctcash");
					if(accountCash!=null){
						// With a cash account chosen, only its currencies are offered; without
						// one, only the enabled filter applies.
						List<Long> currencys = AccountCashHelper.getCurrencys(Collections.singletonList((Long)accountCash.getPkValue()));
						qFilter = qFilter.and(new QFilter("id", "in", currencys));
					}
				}else{
					DynamicObject payerAcctBank = (DynamicObject)this.getModel().getValue("payeracctbank");
					if(payerAcctBank!=null){
						// With a payer bank account chosen, only that account's currencies are
						// offered.
						Set<Long> currencys = AccountBankHelper.getCurrencyPks(((Long)payerAcctBank.getPkValue()).longValue());
						qFilter = qFilter.and(new QFilter("id", "in", currencys));
					}
				}
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}
	
	
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setDefaultPaymentChannelValue();
		// Calls from the web API skip building the default model.
		if(!"true".equals(getPageCache().get("isFromWebApi"))) {
		    createNewModel();
		}
		// The online banking account field starts hidden on a new bill.
		getView().setVisible(false, new String[]{"netbankacct"});
		getEntryCache();
		// Runs after the cached rows are restored, so the totals include them.
		calculateAmt();
		
		DynamicObject settleType = this.getDynamicObject("settletype");
        if(BaseDataHelper.isSettleTypeCash(settleType)){
        	setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"),"payer"));
        }
        
        setCrossPayValue(); //是否跨主体调拨
        
        
        // 新增时默认表体付款类型
        DynamicObject paymenttype = this.getDynamicObject("paymenttype");
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        // Copies the header payment type onto every entry row, including rows restored from the
        // cache.
        for (DynamicObject entry : entrys) {
			entry.set("e_paymenttype", paymenttype);
		}
		
	}
	
	private void getEntryCache() {
		String str_json = (String)this.getPageCache().get("entry");
		if(str_json!=null){			
			// Removes row 0 so that the rows restored from the page cache take its place.
			this.getModel().deleteEntryRow("entry", 0);
			TableValueSetter vs = new TableValueSetter(new String[0]);
			// The field order here must match the value order in each addRow call below, or values
			// land in the wrong columns.
			vs.addField("e_expenseitem", new Object[0]).addField("e_payableamt", new Object[0]).addField("project", new Object[0]).addField("e_fundflowitem", new Object[0]).addField("e_remark", new Object[0]).addField("e_paymenttype", new Object[0]);
			// The cached JSON is expected to hold an "entry" key whose value is a list of
			// field-to-value maps, one map per row.
			Map<String,ArrayList<Map<String,String>>> maps = (Map<String, ArrayList<Map<String,String>>>)SerializationUtils.fromJsonString(str_json,Map.class);
			ArrayList<Map<String, String>> list = maps.get("entry");
			for(Map<String,String> map: list){
				vs.addRow(new Object[]{map.get("e_expenseitem"),map.get("e_payableamt"),map.get("project"),map.get("e_fundflowitem"),map.get("e_remark"),map.get("e_paymenttype")});
			}
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			model.batchCreateNewEntryRow("entry", vs);
			this.getView().updateView("entry");
		}
	}
	
	private void setDefaultPaymentChannelValue() {
		List<ComboItem> comboItems = new ArrayList<>();
		ComboEdit paymentChannel = (ComboEdit) this.getControl("paymentchannel");
        ComboItem comboItem = new ComboItem();
        // The payment channel list is cut down to the counter method alone, which also becomes the
        // value.
        comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName(), "PaymentBillEdit_16", "fi-cas-formplugin")));// 柜台方式
        comboItems.add(comboItem);
        paymentChannel.setComboItems(comboItems);
        getModel().setValue("paymentchannel", comboItem.getValue());
	}
	
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);	
		DynamicObject paymenttype = (DynamicObject)this.getModel().getValue("paymenttype");
		if(null != paymenttype && !paymenttype.getBoolean("ispartpayment")){
			// The settlement organization is hidden when the payment type does not allow partial
			// payment.
			getView().setVisible(false, new String[]{"settleorg"});
		}
		settleOrg(false);
		if (isBotpNew()) {
			// 下推生单时，补充收款人的银行账号、开户行及国家、省、市信息
			supplePayeeInfo();
		}
	
		// Values filled during binding must not mark the bill as changed when it is first opened.
		getModel().setDataChanged(false);
	}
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
	
	private void fillProvinceAndCity(DynamicObject payeeBank) {

		logger.info("打开单据 填充 国家、省、城市字段");
		
		// Reloads the bank so that country, province, city and union number are present; the
		// passed object may not carry them.
		payeeBank = BusinessDataServiceHelper.loadSingle(payeeBank.getPkValue(), payeeBank.getDataEntityType().getName(),"id,name,number,country,provincetxt,citytxt,union_number");
		getModel().setValue("payeebank", payeeBank); 	//收款银行
		getModel().setValue("payeebankname", payeeBank.getString("name"));
		getModel().setValue("recbanknumber",payeeBank.getString("union_number"));

		getModel().setValue("reccountry", payeeBank.getDynamicObject("country")); // 收款国家
		getModel().setValue("recprovince", payeeBank.getString("provincetxt"));// 收款省
		getModel().setValue("reccity", payeeBank.getString("citytxt"));// 收款市
	}
	

}
