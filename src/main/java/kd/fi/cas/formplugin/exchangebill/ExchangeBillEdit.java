/*
 * Drives the edit form of an exchange bill, where one currency is bought, another is sold and a
 * commission may be paid. Account and currency pickers are narrowed when they open, using the
 * organization, the account type and the currency or account already chosen on the form.
 * Organization and field changes fill in defaults and recompute local-currency amounts, and the
 * bill status decides which toolbar buttons show. On save or submit, a bill pushed down from
 * transaction details is blocked. A bill hand-linked to details must first confirm breaking the
 * link: the linked ids are kept in the page cache "handlink", and confirmCallBack reads them and
 * runs save again.
 */
package kd.fi.cas.formplugin.exchangebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * Base form behaviour comes from BillEditPlugin. itemClick here only adds the cancel-exchange
 * branch on top of the base handling.
 */
public class ExchangeBillEdit extends BillEditPlugin implements ClickListener {
	
	/**
	 * The same id is passed to showConfirm in beforeDoOperation and matched in confirmCallBack, so
	 * both must keep this one constant.
	 */
	private static final String CONFIRM_DELBOTP_CALLBACK = "CONFIRM_DELBOTP_CALLBACK";

    @Override
    public void registerListener(EventObject e) {
    	// The base listeners are registered first. Then every account picker and the selling and
    	// commission currency pickers get their before-open filters.
    	super.registerListener(e);
    	accountClickFilter();
        currencyFilter();
    }

    private void accountClickFilter() {
        // One lambda is attached per account control. The filter is built inside queryAccount when
        // the picker opens, so it uses the org and currency values held at that moment, not at
        // registration.
        for (String accountName : this.getAccountTypeList()) {
            BasedataEdit accountF7 = (BasedataEdit) this.getControl(accountName);
            accountF7.addBeforeF7SelectListener(beforeF7SelectEvent ->{
                	queryAccount(accountName, beforeF7SelectEvent);
            });
        }
    }

    /**
     * Each account field is paired with its own currency field, for example sellingaccount with
     * sellingcurrency. Only accounts in that currency are listed.
     */
    private void queryAccount(String accountName, BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String currencyField = "";
        // Lowercasing with a fixed English locale keeps the switch matching no matter what the
        // default locale is.
        switch(accountName.toLowerCase(Locale.ENGLISH)){
            case "buyingaccount"://买入账户
                currencyField = "buyingcurrency";
                break;
            case "sellingaccount"://卖出账户
                currencyField = "sellingcurrency";
                break;
            case "paycommissionaccount"://佣金账户
                currencyField = "commissioncurrency";
                break;
        }
        DynamicObject currency = (DynamicObject) getModel().getValue(currencyField);
        List<QFilter> filters = new ArrayList<>();
        // Without an org no filter is set, so the picker keeps its default list.
        if(org != null){
            QFilter[] usableAccountFilter = null;
            // Bank accounts exclude closed and virtual accounts. Cash accounts instead use the
            // usable-account filter for the org id.
            if("bd_accountbanks".equals(getModel().getValue("accounttype"))){
                filters.add(new QFilter("acctstatus", "<>", BankAcctStatusEnum.CLOSED.getValue()));
                //使用虚拟账户分配功能，非虚拟银行账号才能显示
                filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            }else if("cas_accountcash".equals(getModel().getValue("accounttype"))){
                usableAccountFilter = AccountCashHelper.getUsableAccountFilter(org.getLong("id"));
            }
            // usableAccountFilter is only filled in the cash branch, so for bank accounts this
            // check skips it.
            if(!CasHelper.isEmpty(usableAccountFilter)){
                filters.addAll(Arrays.asList(usableAccountFilter));
            }
            // The currency is matched inside the account's multi-valued currency field, so an
            // account holding several currencies still qualifies.
            if(currency != null)
                filters.add(new QFilter("currency.fbasedataid.id", "=", currency.get("id")));
            showParameter.getListFilterParameter().setQFilters(filters);
        }
    }
    
	/**
	 * Only save and submit are checked here. Any other operation passes through after the base
	 * handling.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		 if("save".equals(operateKey) || "submit".equals(operateKey)) {
			 // 非上游交易明细下推生成的单据才能编辑原币金额
			 Long pkId = (Long) getModel().getDataEntity().getPkValue();
			 // A bill generated by push-down from bei_transdetail may not be saved at all from
			 // this form. The error is shown and the operation is cancelled.
			 Set<Long> newsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId, "cas_exchangebill", "bei_transdetail");
			 if(!CasHelper.isEmpty(newsrcBill)){
				 getView().showErrorNotification(ResManager.loadKDString("操作数据由上游交易明细下推生成,无法修改金额,与币别,请检查","CasBillEdit_1_1","fi-cas-formplugin",new Object[0]));
				 args.setCancel(true);//是下推的单据，不允许修改原币金额
				 return;
			 }
			 // Hand-linked sources can come from three entities. The three id sets are merged into
			 // one before checking.
			 Set<Long> handsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId, "cas_exchangebill", "bei_transdetail_cas");
			 Set<Long> handRecsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId, "cas_exchangebill", "bei_intelrec");
			 Set<Long> handPaysrcBill= CasBotpHelper.getSrcBillByDestBill(pkId, "cas_exchangebill", "bei_intelpay");
			 handsrcBill = HandLinkBillHelper.mergerSet(handsrcBill,handPaysrcBill,handRecsrcBill);
			 if(CasHelper.isNotEmpty(handsrcBill) && handsrcBill.size() > 0){
				 // Loads the linked transaction details to get each one's bankcheckflag. That flag
				 // shows which side of the exchange it was matched to.
				 DynamicObject[] detailDatas = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,ishandlink,bankcheckflag,receredtype,isreced,"
						+"smartmatch,recedbillnumber,autorecorpay,recedbilltype", new QFilter[]{new QFilter("id","in",handsrcBill)});
				 QFilter idQf = new QFilter("id","=",pkId);
				 // Builds a comma-joined list of every bill property, falling back to "id" if
				 // there are none. This lets the stored copy of the bill be loaded in full and
				 // compared with the form.
				 Set<String> propertys = EntityPropertyHelper.getPropertys("cas_exchangebill");
				 String fileds = (String)propertys.stream().reduce((a,b)-> a + ',' + b ).orElse("id");
				 DynamicObject[] bizBills = BusinessDataServiceHelper.load("cas_exchangebill",fileds, new QFilter[]{idQf});
				 // With no stored row (a bill not yet saved) there is nothing to compare, so the
				 // operation goes on.
				 if(bizBills.length <= 0){
				 	return;
				 }
				 DynamicObject bizBill = bizBills[0];
				 String buybankcheckflag = bizBill.getString("buybankcheckflag");
				 String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
				 String feebankcheckflag = bizBill.getString("feebankcheckflag");
				 DynamicObject oldcurrency = bizBill.getDynamicObject("buyingcurrency");
				 DynamicObject oldsellingcurrency = bizBill.getDynamicObject("sellingcurrency");
				 DynamicObject oldcommissioncurrency = bizBill.getDynamicObject("commissioncurrency");
				 DynamicObject newcurrency = (DynamicObject)getModel().getValue("buyingcurrency");
				 DynamicObject newsellingcurrency = (DynamicObject)getModel().getValue("sellingcurrency");
				 DynamicObject newcommissioncurrency = (DynamicObject)getModel().getValue("commissioncurrency");
				 Boolean changed = false;
				 BigDecimal newbuyamount = (BigDecimal) getModel().getValue("buyamount");
				 BigDecimal newsellamount = (BigDecimal) getModel().getValue("sellamount");
				 BigDecimal newcommissionamount = (BigDecimal) getModel().getValue("commissionamount");
				 
				 BigDecimal oldbuyamount = bizBill.getBigDecimal("buyamount");
				 BigDecimal sellamount = bizBill.getBigDecimal("sellamount");
				 BigDecimal oldcommissionamount = bizBill.getBigDecimal("commissionamount");
				 // A detail counts toward a side when its flag is a substring of that side's flag
				 // string. Example: if the detail's flag appears within buybankcheckflag, the
				 // stored and current buying currency and buyamount are compared. The loop stops
				 // at the first side found changed.
				 for(DynamicObject detailData : detailDatas){
					 String bankcheckflag = detailData.getString("bankcheckflag");
					 if(CasHelper.isNotEmpty(buybankcheckflag) && buybankcheckflag.contains(bankcheckflag)){
						 Boolean currencyFlag = HandLinkBillHelper.recognitionBillChange(oldcurrency,newcurrency);
						 Boolean amountFlag =HandLinkBillHelper.recognitionBillChange(newbuyamount,oldbuyamount);
						 if(currencyFlag || amountFlag){
							  changed = true;
							  break;
						 }
					 }
					 if(CasHelper.isNotEmpty(sellingbankcheckflag) && sellingbankcheckflag.contains(bankcheckflag)){
						 Boolean currencyFlag = HandLinkBillHelper.recognitionBillChange(oldsellingcurrency,newsellingcurrency);
						 Boolean amountFlag =HandLinkBillHelper.recognitionBillChange(newsellamount,sellamount);
						 if(currencyFlag || amountFlag){
							  changed = true;
							  break;
						 }
					 }
					 if(CasHelper.isNotEmpty(feebankcheckflag) && feebankcheckflag.contains(bankcheckflag)){
						 Boolean currencyFlag = HandLinkBillHelper.recognitionBillChange(oldcommissioncurrency,newcommissioncurrency);
						 Boolean amountFlag =HandLinkBillHelper.recognitionBillChange(newcommissionamount,oldcommissionamount);
						 if(currencyFlag || amountFlag){
							  changed = true;
							  break;
						 }
					 }
				 }
				 // With no change on any linked side, the save goes ahead unchanged.
				 if(changed){
					boolean handnotEmpty = CasHelper.isNotEmpty(handsrcBill);
					String billnoMesg = "";
					if(handnotEmpty){
						// Saves the linked ids as JSON for confirmCallBack, which runs after the
						// dialog closes in a later request.
						getPageCache().put("handlink", JSON.toJSONString(handsrcBill));
					}
					DynamicObject[] billnos = BusinessDataServiceHelper.load("bei_transdetail_cas", "billno", new QFilter[] {new QFilter("id", "in", handsrcBill)});
					// Detail bill numbers are joined with commas for the message, or left empty if
					// none load.
					billnoMesg = (String)Arrays.stream(billnos).map(o -> o.getString("billno")).reduce((a, b) -> a + ',' + b).orElse("");
					if(handnotEmpty){
						getView().showConfirm(String.format(
								ResManager.loadKDString("当前业务单据已关联了交易明细（交易明细编号：%s），如需修改币别和金额，将自动取消与交易明细的关联关系，确定要修改吗？",
										"HandSelectBillPlugin_3_1", "fi-cas-formplugin", new Object[0]), billnoMesg),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DELBOTP_CALLBACK, this));
						// The current save is always cancelled here. Saving again only happens if
						// the user confirms, through confirmCallBack.
						args.setCancel(true);
						return;
					}
				 }
			 }
		 }
		
	}
	
    /**
     * The entries are control keys. queryAccount's switch must have a case for each one, or its
     * currency field stays empty.
     */
    private List<String> getAccountTypeList(){
        List<String> accountList = new ArrayList<>();
        accountList.add("buyingaccount");
        accountList.add("sellingaccount");
        accountList.add("paycommissionaccount");
        return accountList;
    }

    private void currencyFilter() {
        // 过滤卖出币别、佣金币别
        currencyClickListener("sellingcurrency", "sellingaccount");
        // The selling and commission currency pickers are limited to the currencies of the
        // matching account. The buying currency picker is not filtered.
        currencyClickListener("commissioncurrency", "paycommissionaccount");
    }

    private void currencyClickListener(String currencyType, String accountType) {
        BasedataEdit buyingCurrencyF7 = (BasedataEdit) this.getControl(currencyType);
        buyingCurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject sellingAccount = (DynamicObject) getModel().getValue(accountType);
            // With no account chosen yet, the currency picker is left unfiltered.
            if(sellingAccount != null){
                if("bd_accountbanks".equals(getModel().getValue("accounttype"))){
                    // setFilter sets a single filter. Bank and cash accounts each use their own
                    // helper to list the account's currency ids.
                    QFilter qFilter = new QFilter("id", "in", AccountBankHelper.getCurrencyPks(sellingAccount.getLong("id")));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
                if("cas_accountcash".equals(getModel().getValue("accounttype"))){
                    QFilter qFilter = new QFilter("id", "in", AccountCashHelper.getCurrencyListByCashAcct(sellingAccount.getLong("id")));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        orgChanged(this.<DynamicObject>getDynamicObject("org"));
        // orgChanged returns at once when org is empty. These lines repeat its default steps so a
        // new bill without an org still gets an exchange-rate table and a rate date.
        if(null == this.getDynamicObject("exratetable")){
            // Whatever getPk returns, including for an empty org, goes to setDefaultExratetable.
            // Any failure there leaves the table id at 0.
            Long orgId = getPk("org");
            setDefaultExratetable(orgId);
        }
        if(null == this.getValue("exratedate")){
            this.setValue("exratedate", this.getValue("bizdate"));
        }
    }

    // 组织改变时赋默认值
    private void orgChanged(DynamicObject org) {
        if(org == null) return;
        // Only for an org whose system is initialised: the base, buying, selling and commission
        // currencies all become the org's standard currency. The commission rate is fixed at 1 and
        // locked.
        if(SystemStatusCtrolHelper.isInitEnable(org.getLong("id"))){
            DynamicObject initOrg = SystemStatusCtrolHelper.getSystemStatusCtrol(org.getLong("id"));
            DynamicObject standardCurrency = initOrg.getDynamicObject("standardcurrency");
            this.setValue("basecurrency", standardCurrency);
            this.setValue("buyingcurrency", standardCurrency);
            this.setValue("sellingcurrency", standardCurrency);
            this.setValue("commissioncurrency", standardCurrency);
            this.setValue("commissionexchangerate", BigDecimal.valueOf(1.0));
            this.getView().setEnable(false, "commissionexchangerate");
        }

        setOpenOrg();
        // The table is only defaulted when empty. That is why propertyChanged clears it before
        // calling here on an org change.
        if(null == this.getDynamicObject("exratetable")){
            Long orgId = getPk("org");
            setDefaultExratetable(orgId);
        }
        if(null == this.getValue("exratedate")){
            this.setValue("exratedate", this.getValue("bizdate"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read, so a multi-row change uses the first new
        // value only.
        Object newValue = changeData[0].getNewValue();
        switch (key){
            case "org": //组织
                if (newValue != null) {
                    // Clearing the table first makes orgChanged load the new org's default instead
                    // of keeping the old org's table.
                    getModel().setValue("exratetable", null);
                    orgChanged((DynamicObject) newValue);
                } else {
                    setOpenOrg();
                }
                break;
            case "buyingcurrency"://买入币别
                // 买入账户过滤
                accountClickFilter();
                // 清空买入账户
                getModel().setValue("buyingaccount", null);
                // The chosen account may not hold the new currency, so it is cleared.
                break;
            case "exchangedate"://兑换日期
            	// The exchange date is copied to the rate date. An empty exchange date is ignored.
            	exratedateChanged(newValue);
                break;
            case "sellingcurrency"://卖出币别
            	// 卖出账户过滤
                accountClickFilter();
                // 清空卖出账户
                getModel().setValue("sellingaccount", null);
                break;
            case "commissioncurrency"://佣金币别
            	accountClickFilter();
                break;
            // This case has no break, so a status change both refreshes the toolbar and runs the
            // selling-amount recalculation below.
            case "billstatus": //单据状态
            	setToolbarVisible();
            // 卖出金额、兑换汇率、原币报价变更
            case "sellamount":
            case "sellingexchangerate":
            case "salequotation":
            	// buyamount is derived from sellamount only while buyamount is zero (isForce
            	// false). sellinglocalamount is recomputed every time. Example: buyamount 0 is
            	// filled in from the selling figures, but a buyamount of 50 is left alone.
            	setLocalAmount("sellamount", "buyamount", "sellingexchangerate", "salequotation", false);
            	setLocalAmount("sellamount", "sellinglocalamount", "sellingexchangerate", "salequotation", true);
                break;
            // 买入金额、买入汇率、基础汇率
            case "buyamount":
            case "buyingexchangerate":
            case "quotation":
            	// Any change to the buying amount, rate or quotation always recomputes
            	// buyinglocalamount.
            	setLocalAmount("buyamount", "buyinglocalamount", "buyingexchangerate", "quotation", true);
                break;
            // 佣金金额、佣金汇率
            case "otherquotation":
            case "commissionamount":
            case "commissionexchangerate":
            	// The commission local amount is always recomputed from the commission amount,
            	// rate and quotation.
            	setLocalAmount("commissionamount", "commissionlocalamount", "commissionexchangerate", "otherquotation", true);
                break;
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setToolbarVisible();
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        DynamicObject exrateTable = (DynamicObject)this.getModel().getValue("exratetable");
        // For bills sourced from tm_businessbill or tm_rateswap, the rate date and exchange date
        // are editable only while an exchange-rate table is set. Other source types keep their
        // current state.
        if("tm_businessbill".equals(sourceBillType)
        		|| "tm_rateswap".equals(sourceBillType)){
        	if(null == exrateTable)
        		getView().setEnable(false, new String[]{"exratedate", "exchangedate"});
        	else 
        		getView().setEnable(true, new String[]{"exratedate", "exchangedate"});
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    	super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String key = op.getOperateKey();
		// These four operations can change billstatus, so only they refresh the toolbar.
		if(isExchangeBtnVisible(key)) setToolbarVisible();
    }
    
    private boolean isExchangeBtnVisible(String key) {
		return "submit".equals(key) || "audit".equals(key)
				|| "exchange".equals(key) || "cancelexchange".equals(key);
	}

    private void setToolbarVisible() {
        String billStatus = (String) getModel().getDataEntity().getString("billstatus");
        // Status C shows audit disabled and enables unaudit and exchange. Status F hides audit and
        // allows only cancel-exchange. Status B shows and enables audit. Any other status leaves
        // the toolbar as it is.
        if ("C".equals(billStatus)) {
        	getView().setVisible(true, new String[]{"bar_audit", "bar_exchange"});
            getView().setEnable(false, "bar_audit");
        	getView().setEnable(true, "bar_unaudit");
		    getView().setEnable(false, "bar_cancelexchange");
		    getView().setEnable(true, "bar_exchange");
        } else if ("F".equals(billStatus)) {
        	getView().setVisible(false, "bar_audit");
        	getView().setVisible(true, "bar_exchange");
        	getView().setEnable(false, "bar_exchange");
		    getView().setEnable(true, "bar_cancelexchange");
        } else if ("B".equals(billStatus)) {
        	getView().setVisible(true, "bar_audit");
			getView().setEnable(true, "bar_audit");
		}
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Cancel exchange goes through cancelExc so a bill that already has a voucher asks first.
        if ("bar_cancelexchange".equals(itemKey)) { // 撤销兑换
        	cancelExc();
        }
    }
    
    @Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		// This id comes from cancelExc's Yes/No dialog. Only Yes runs cancelexchange.
		if (callBackId.equals("CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			getView().invokeOperation("cancelexchange");
		}else if(StringUtils.equals(callBackId,CONFIRM_DELBOTP_CALLBACK) && MessageBoxResult.Yes.equals(res)){
			String handlink = (String)getPageCache().get("handlink");
			// Uses the ids cached by beforeDoOperation to undo the hand links for this bill. Save
			// is then invoked again, so beforeDoOperation runs once more.
			HandLinkBillHelper.dealHandLinkExChange(handlink,"cas_exchangebill",this.getModel().getDataEntity().getPkValue());
			getView().invokeOperation("save");
		}
	}
    
    private void cancelExc() {
		String billno = (String) getModel().getValue("billno");
		// The bill is reloaded by billno, so the stored status and voucher flag decide the
		// outcome, not the form values. If no row is found, nothing happens.
		DynamicObject payObj = BusinessDataServiceHelper.loadSingle("cas_exchangebill",
				"id,billno,isvoucher,billstatus", new QFilter[] { new QFilter("billno", "=", billno) });
		if (payObj != null) {
			String billstatus = payObj.getString("billstatus");
			// Outside status F, cancel exchange is invoked straight away without a voucher check.
			if (!billstatus.equals("F")) {
				getView().invokeOperation("cancelexchange");
				return;
			}
			Boolean isv = (Boolean) payObj.getBoolean("isvoucher");
			// A bill in status F that already has a voucher asks Yes/No first, and confirmCallBack
			// carries on. Without a voucher it cancels at once.
			if (isv) {
			    getView().showConfirm(
						String.format(ResManager.loadKDString("(%s)单据已经生成凭证，是否继续取消兑换？",
								"ExchangeBillEdit_15", "fi-cas-formplugin", new Object[0]), billno),
						MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
			} else {
				getView().invokeOperation("cancelexchange");
			}
		}
	}
    
	/**
	 * 计算本位币金额
	 * 
	 * @param amountField
	 * @param localAmountField
	 * @param exchangeRateField
	 * @param quotationField
	 * @param isForce
	 */
	private void setLocalAmount(String amountField, String localAmountField, String exchangeRateField,
			String quotationField, boolean isForce) {
		// The target is written when isForce is set or when the target is still zero. A value
		// already entered is kept when isForce is false.
		BigDecimal localamt = getBigDecimal(localAmountField);
		// forece参数决定本币字段是否总根据公式改动
		if (isForce || BigDecimal.ZERO.compareTo(localamt) == 0) {
			DynamicObject basecurrency = getDynamicObject("basecurrency");
			// Without a base currency there is no precision to round to, so nothing is written.
			if(CasHelper.isEmpty(basecurrency)) return;
			BigDecimal exchangeRate = getBigDecimal(exchangeRateField);
			String quotation = getString(quotationField);
			// The result is rounded to the base currency's amount precision. The quotation value
			// tells QuotationHelper how to apply the rate to the amount.
			int round = basecurrency.getInt("amtprecision");
			BigDecimal amount = getBigDecimal(amountField);
			getModel().setValue(localAmountField,
					QuotationHelper.callToCurrency(amount, exchangeRate, quotation, round));
		}
	}
	
	/**
	 * 兑换日期变化时同步汇率日期
	 * 
	 * @param newValue 
	 *            : 兑换日期
	 * */
	private void exratedateChanged(Object newValue) {
		// A cleared exchange date keeps the existing rate date.
		if (newValue == null) {
			return;
		}
		getModel().setValue("exratedate", newValue);
	}
	
	/**
     * 设置默认汇率表
     * @param orgId
     */
    private void setDefaultExratetable(Long orgId) {
        // Any exception while finding the org's table, including a missing table, is swallowed.
        // The field is then set to id 0.
        Long exchangeRateTableId = 0L;
        try {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception e) {
        }
        getModel().setValue("exratetable", exchangeRateTableId);
    }

}
