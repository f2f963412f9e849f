package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomPrintDataObjectArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SourceTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 付款单编辑插件
 */
public class PaymentBillEdit extends  CasBillEdit implements
       ClickListener,RowClickEventListener, SignCallbackLisenter {
	
	private static Log logger = LogFactory.getLog(PaymentBillEdit.class);
	
	/**
	 * Org used while building a new bill. It stays null when the model has no org and the user has
	 * no authorized payment org.
	 */
	private Long orgId;
	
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
			// Uses the metadata id of the form's app, or of "cas" when the form carries no app id.
			String appId =this.getView().getFormShowParameter().getAppId();
			if (EmptyUtil.isNotEmpty(appId)){
				appId = AppMetadataCache.getAppInfo(appId).getId();
			}else{
				appId = AppMetadataCache.getAppInfo("cas").getId();
			}
			//查询当前用户有权限的付款组织
			List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()) 
					,appId ,"cas_paybill", "47156aff000000ac");
			// The first authorized payment org becomes the default. An empty list leaves orgId
			// null, which leads to the "select payer" notification below.
			if (!CollectionUtils.isEmpty(authorizedBankOrgId)) {
				this.orgId = ((Long) authorizedBankOrgId.get(0));
				setValue("org", this.orgId);
			} else {
				this.orgId = null;
			}
		}
		setValueIfAbsent("bizdate", DateUtils.getCurrentDate());
		// Without a paymentType parameter, entrance, issingle and billtype are left as loaded.
		if ((customParams != null) && (customParams.containsKey("paymentType"))) {
			String entrance = (String) customParams.get("paymentType");//付款类型
			setValue("entrance", entrance);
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
				// Every entrance not matched above gets the OTR bill type, including ER. The
				// payment type filter is set only for ER and OTR, so an unknown entrance gets a
				// bill type but no payment type filter.
				billTypeID = BillTypeConstants.PAYBILL_OTR;
				
			}
			setValue("issingle", "1");
			// A zero id means no branch picked a bill type. The id is also skipped when no
			// bos_billtype record exists, so billtype keeps whatever value it already had.
			if (billTypeID != 0L && QueryServiceHelper.exists("bos_billtype", Long.valueOf(billTypeID))) {
				setValue("billtype", Long.valueOf(billTypeID));
			}
		}
		//刷新收款方类型并设置默认值
		fillPayeeType(true);

		// With no org, saving and submitting stay disabled and no currency, settle type or payer
		// defaults are filled.
		if (CasHelper.isEmpty(this.orgId)) {//未选择组织时提示选择付款人
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "bar_save", "bar_submit","bar_beforesubmit" });
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择付款人","PaymentBillEdit_30", "fi-cas-formplugin"));
			return;
		}
		// If the init check fails, the defaults below are not filled.
		if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), getDynamicObject("org"), new String[] { "bar_save","bar_submit", "bar_beforesubmit" })) {
			return;
		}
		// Re-enables the buttons, since the no-org path above may have disabled them.
		this.getView().setEnable(Boolean.valueOf(true), new String[] { "bar_save", "bar_submit" , "bar_beforesubmit"});
		// The bill currency, deposit currency and fee currency all start as the org's base
		// currency.
		DynamicObject baseCurrency = OrgHelper.getBaseCurrency(this.orgId);//本位币
		setValue("basecurrency", baseCurrency);
		setValue("currency", baseCurrency);
		setValue("dpcurrency", baseCurrency);
		setValue("feecurrency", baseCurrency);

		setDefaultExratetable(this.orgId);//设置默认汇率表

		DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
		setValue("settletype", defaultSettleType);

		if (!BaseDataHelper.isSettleTypeCash(defaultSettleType) ) {
			DynamicObject defaultPayAccount = AccountBankHelper
					.getDefaultPayAccount(this.orgId);
			// The default account is used only when its virtual flag matches the settle type. A
			// virtual settle type needs a virtual account, and a non-virtual one needs a
			// non-virtual account. Otherwise no account is set and the exchange rate stays
			// disabled.
			if ((defaultPayAccount != null) &&
					(((BaseDataHelper.isSettleTypeVirtual(defaultSettleType))
							&& (VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount)))||
							((!BaseDataHelper.isSettleTypeVirtual(defaultSettleType))
									&& (!VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount))))) {
				setValue("payeracctbank", defaultPayAccount);
				// The account-change handler runs before the currency handler, so the currency
				// logic sees the new account.
				payerAcctBankF7Changed(null, defaultPayAccount);
				currencyF7Changed(false);
			}else{
				getView().setEnable(Boolean.valueOf(false), new String[] { "exchangerate"});
				clearBalanceValue();
			}
		}
		// orgId is non-null here because of the return above.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(this.orgId, "bos_org");
		getModel().setValue("payernumber", org.getString("number"));//付款方编号
		getModel().setValue("uniformsocialcreditcode", org.getString("uniformsocialcreditcode"));//统一社会信用代码
		setPayerInfo4Lb();
		setOpenOrg();
	}
	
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
		// The bank account number takes priority. The cash account number is shown only when no
		// bank account is set.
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
		
		// Cash settlement has no payer bank, so its label is hidden.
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
			// && binds tighter than ||. So multipaymenttype alone adds COMPANY and OTHER.
			// Otherwise a payment type must be set, and it must either not be a partial payment or
			// have the selectallpayeetype parameter on.
			if (multipaymenttype || EmptyUtil.isNoEmpty(paymenttype) && (!paymenttype.getBoolean("ispartpayment")||isSelectallpayertype)) {
				comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.COMPANY.getName()),AsstActTypeEnum.COMPANY.getValue()));
				comboItem.add( new ComboItem( new LocaleString(AsstActTypeEnum.OTHER.getName()),AsstActTypeEnum.OTHER.getValue()));
			}
		}else{
			for (AsstActTypeEnum asstAct : AsstActTypeEnum.values()) {
				comboItem.add( new ComboItem( new LocaleString(asstAct.getName()),asstAct.getValue()));
			}
		}
		// Every branch adds at least one item, so the get(0) default below always has an entry.
		payeetypeCbo.setComboItems(comboItem);
		if (setDefaultValue) {
			//默认选中第一项
			getModel().setValue("payeetype", comboItem.get(0).getValue());
		}
		
		// If the current payee type is not among the items just offered, it is cleared. This
		// happens after a copy or after the entrance changes what is allowed.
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
	

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		//导入完成后补充填充字段
		PaymentFillPropHelper.fillProp(this.getModel().getDataEntity());
		// Entrance is derived from the bill type only when the imported data left it empty.
		if (this.getModel().getValue("entrance") == null) {//入口
			setEntrance();
		}
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		// Marks this page as import-filled for the rest of the page's life.
		this.getPageCache().put("isFromWebApi", "true");

	}
	
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		
		DynamicObject billType = (DynamicObject) this.getValue("billtype");
		// Only the purchase bill type gets its entrance restored on copy. Other entrance values
		// stay as copied.
		if ((billType != null) && (BillTypeConstants.PAYBILL_PUR.longValue() == billType.getLong("id"))) {
			this.getModel().setValue("entrance", PaymentTypeEnum.AP.name());
		}
		// false keeps the copied payee type, as long as it is still allowed.
		fillPayeeType(false);
		
		setValue("sourcetype", SourceTypeEnum.CAS);
		DynamicObject paymentType = (DynamicObject) this.getValue("paymenttype");
		// For partial payment, each row's unlocked and unsettled amounts restart at the full
		// payable amount. The grid is refreshed once after the loop.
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
			// The cross-transaction type is loaded in full because the reference on the bill does
			// not carry its entry rows.
			DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranType0.getPkValue(), "bei_crosstrantype");
			DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
			isCrossTranTypeHide(dynamicObjectCollection);
		}
		// A copy does not carry over draft info rows or the applying org.
		this.getModel().deleteEntryData("cas_draftinfo");
		this.getModel().setValue("applyorg", null);
	}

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
		// The refund save button is always hidden here. The refund fields are shown only for the
		// REFUND and RENOTE statuses, and they are always read-only.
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
		// The online bank account is shown only when a payment channel is set and the payer
		// account has an online bank account.
		if (null != paymentchannel && isAcctBankExistOnlineBankAcct()) {
			this.getView().setVisible(Boolean.valueOf(true), new String[] {"netbankacct"});

		} else {
			this.getView().setVisible(Boolean.valueOf(false), new String[] {"netbankacct" });

		}
	}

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
		// Only the cas_paybill data source is rewritten. There the base currency is replaced by
		// its name and the payee type code by its display name.
		if("cas_paybill".equals(entityKey)){//付款
			List<DynamicObject> dataEntitiesv = new ArrayList<DynamicObject>();
			DynamicObject dsv = this.getModel().getDataEntity();
			DynamicObject basecur =(DynamicObject) this.getModel().getValue("basecurrency");
			if(basecur != null){
				dsv.set("basecurrency",basecur.getString("name"));
			}
			// A null or empty payee type is printed as is.
			if (dsv.getString("payeetype") != null && dsv.getString("payeetype").length() > 0) {
				dsv.set("payeetype",AsstActTypeEnum.getName(dsv.getString("payeetype")));
			}
			dataEntitiesv.add(dsv);
			e.setDataEntities(dataEntitiesv);
		}
		
        
	}
	
	
}
