/*
 * Drives a dialog that fills in one set of payment scheduling details for a batch of payment
 * application bills, whose ids the parent passes as "successPkIds". When the dialog opens it loads
 * those bills and fills the summary labels. It then sets defaults for pay org, currency,
 * settlement type, default paying account, channel, exchange rate and balance. Changes to the
 * paying account, payee currency or settlement type recompute the channel options, rate and
 * balance. The two confirm operations first check required fields. They then serialize the entered
 * values into a DoScheInfoModel JSON, return it with the cached id list to the parent, and close
 * the dialog.
 */
package kd.fi.cas.formplugin.payapply;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.LoggerPrintHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.model.DoScheInfoModel;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.util.EmptyUtil;

public class DoScheInfoEdit extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(DoScheInfoEdit.class);

	/**
	 * Fallback currency symbol, used together with a precision of 2 when the first bill or the
	 * default account has no currency.
	 */
	private static final String DEFAULT_CURRENCY_SIGN = "￥";

	/**
	 * 注册事件
	 *
	 */
	@Override
	public void registerListener(EventObject e) {
		// The F7 filters below are lambdas that read model values when a selection list opens, not
		// at registration, so they follow later changes to pay org, settlement type and account.
		super.registerListener(e);
		initPaymentAcctF7();
		initSettlementTypeF7();
		setPayerCurrencyListener();
	}

	/**
	 * 验证前端传递参数的合法性
	 *
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 获取上一页传递过来的参数
		List<Object> successPkIds = (List<Object>) e.getFormShowParameter().getCustomParam("successPkIds");
		// Cancelling here stops the form before afterCreateNewData, which calls
		// successPkIds.toArray with no null check of its own.
		if (null == successPkIds || 0 == successPkIds.size()) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("打开排款信息页面失败：暂时没有对应的付款申请单数据，无法进行排款信息的批量填充。", "DoScheInfoEdit_4", "fi-cas-formplugin", new Object[0]));
		}
	}

	/**
	 * 初始化界面
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter fsp = this.getView().getFormShowParameter();
		// 获取传递过来的参数
		List<Object> successPkIds = (List<Object>) fsp.getCustomParam("successPkIds");
		// The id list is cached as JSON because afterDoOperation runs in a later request; it
		// returns this cached string to the parent unchanged.
		this.getView().getPageCache().put("successPkIds", JSON.toJSONString(successPkIds));

		// These three parameters are optional; when one is null, initLabelAndBasenfo takes the
		// value from the first loaded bill instead.
		Object payOrgId = fsp.getCustomParam("payOrgId");
		Object payCurrencyId = fsp.getCustomParam("payCurrencyId");
		Object payeeCurrencyId = fsp.getCustomParam("payeeCurrencyId");

		logger.info(String.format("排款信息界面接收的参数: {%s}", LoggerPrintHelper.printCollectionLogger(successPkIds)));

		// 获取对应的付款申请单数据
		DynamicObject[] payApplyDyArr = BusinessDataServiceHelper.load(successPkIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cas_payapplybill"));

		//根据【提交成功流程】标签读取支付申请单信息，赋予【界面】上面的标签，赋予基础信息
		if (0 < payApplyDyArr.length) {
			initLabelAndBasenfo(payApplyDyArr, payOrgId, payCurrencyId, payeeCurrencyId);
		}
	}

	/**
	 * 属性变化事件
	 */

	private boolean isSkipPropChange = false;

	/**
	 * Only the first entry of the change set is examined.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The payeracctbank branch sets this flag around its own setValue on payeecurrency, so the
		// change event raised for that write returns here at once. The flag is cleared here and
		// after the write, and the branch then calls setAgreedRate and showBalance itself.
		if(isSkipPropChange){
			isSkipPropChange = false;
			return;
		}
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		if (newValue == oldValue) {
			return;
		}

		switch (key) {
			// Picking an account rebuilds the channel list and sets the payee currency to the
			// account's default currency. The currency becomes null when that currency is not
			// enabled. Rate and balance then follow for that currency.
			case "payeracctbank":
				logger.info(String.format("改变的银行账户: %s，原来的账户: %s", newValue, oldValue));
				if (newValue instanceof DynamicObject) {
					// 填充支付渠道
					initPayChannel((DynamicObject) newValue);

					DynamicObject defaultCurrency = ((DynamicObject) newValue).getDynamicObject("defaultcurrency");
					isSkipPropChange = true;
					if(!isEnableCurrency(defaultCurrency)){
						defaultCurrency = null;
					}
					getModel().setValue("payeecurrency", defaultCurrency);
					isSkipPropChange = false;

					// 设置汇率相关的信息
					setAgreedRate(defaultCurrency);

					// 显示对应的银行账户币别的余额信息
					showBalance((DynamicObject) newValue, defaultCurrency);
				}
	         break;
			// A manual currency change re-evaluates the rate and the balance against the account
			// currently on the form.
			case "payeecurrency":
				setAgreedRate((DynamicObject) newValue);
				// 显示对应的银行账户币别的余额信息
				showBalance(getModel().getDataEntity().getDynamicObject("payeracctbank"), (DynamicObject) newValue);
	         break;
			// The settlement type narrows the channel options inside initPayChannel, so the list
			// is rebuilt only when an account is chosen; with no account there is nothing to
			// rebuild.
			case "settlementtype":
				DynamicObject bankAccount = (DynamicObject) getModel().getValue("payeracctbank");
				if (Objects.nonNull(bankAccount)) {
					// 结算方式发生变化时，重新初始化支付渠道
					initPayChannel(bankAccount);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true only when bd_currency has a row with this id and enable = "1"; a null currency
	 * returns false without a query.
	 */
	private boolean isEnableCurrency(DynamicObject defaultCurrency){
		if(defaultCurrency == null){
			return false;
		}
		QFilter tQFilter = new QFilter("enable", "=", "1");
		tQFilter.and("id", "=", defaultCurrency.getPkValue());
		return QueryServiceHelper.exists("bd_currency", new QFilter[]{tQFilter});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Both confirm operations share these checks. Each later check runs only while the
		// operation is not yet cancelled, so at most one message is produced, for the first
		// failing field in the order settlement type, account, currency, channel.
		if ("comfirmsche".equals(operateKey) || "comfirmscheandpushpay".equals(operateKey)) {
			Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
			BasedataProp settlementtype = (BasedataProp) allFields.get("settlementtype");
			BasedataProp payeracctbank = (BasedataProp) allFields.get("payeracctbank");
			BasedataProp payeecurrency = (BasedataProp) allFields.get("payeecurrency");
			ComboProp paychannel = (ComboProp) allFields.get("paychannel");
			// A field is checked only when its metadata marks it as must-input.
			if (settlementtype.isMustInput() && EmptyUtil.isEmpty(getModel().getValue(settlementtype.getName()))) {
				args.setCancel(true);
				args.setCancelMessage(getErrMsg(settlementtype));
			}
			if (!args.isCancel() && payeracctbank.isMustInput() && EmptyUtil.isEmpty(getModel().getValue(payeracctbank.getName()))) {
				args.setCancel(true);
				args.setCancelMessage(getErrMsg(payeracctbank));
			}
			if (!args.isCancel() && payeecurrency.isMustInput() && EmptyUtil.isEmpty(getModel().getValue(payeecurrency.getName()))) {
				args.setCancel(true);
				args.setCancelMessage(getErrMsg(payeecurrency));
			}
			// The channel value must also be among the items the client currently shows for the
			// combo. These are read from the control's meta state under "st", because
			// initPayChannel replaces the items per account. When that state is missing or not an
			// ArrayList, the channel is not checked at all.
			if (!args.isCancel() && paychannel.isMustInput()) {
				IClientViewProxy viewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
				// 获取支付渠道当前的状态
				Map<String, Object> paychannelMap = viewProxy.getControlMetaState(paychannel.getName());
				if (paychannelMap != null && paychannelMap.get("st") instanceof ArrayList) {
					List<List<Object>> paychannelList = (List<List<Object>>) paychannelMap.get("st");
					if (paychannelList == null || paychannelList.size() < 1 || !paychannelList.stream().anyMatch(o -> o.contains(getModel().getValue(paychannel.getName())))) {
						args.setCancel(true);
						args.setCancelMessage(getErrMsg(paychannel));
					}
				}
			}
			if(args.isCancel()){
				this.getView().showErrorNotification(args.getCancelMessage());
			}
		}
	}
	/**
	 * Fills the field's display name, in the current locale, into the localized "please fill in"
	 * message.
	 */
	private String getErrMsg(IDataEntityProperty dataProp) {
		return String.format(ResManager.loadKDString("请按要求填写“%s”。", "DoScheInfoEdit_7", "fi-cas-formplugin", new Object[0]),
								dataProp.getDisplayName().getLocaleValue());
	}

	/**
	 * 界面按钮点击
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();
		OperationResult opResult = args.getOperationResult();

		// Both branches do the same work; the parent tells them apart by the "op" entry. If
		// convertToJSONStr throws because rate data is missing, nothing is returned and the dialog
		// stays open.
		if ("comfirmsche".equals(operateKey) && opResult.isSuccess()) {
			// 将当前排款信息界面录入的数据转换成数据说对象，并返回给父界面
			String doScheInfoJSONStr = this.convertToJSONStr();
			HashMap<String, Object> params = new HashMap<String,Object>(4);

			params.put("op", operateKey);
			params.put("doScheInfo", doScheInfoJSONStr);
			params.put("successPkIds", this.getView().getPageCache().get("successPkIds"));
			this.getView().returnDataToParent(params);
			// The dialog is closed only after the data has been handed to the parent.
			this.getView().invokeOperation("close");
		}
		else if ("comfirmscheandpushpay".equals(operateKey) && opResult.isSuccess()) {
			// 将当前排款信息界面录入的数据转换成数据说对象，并返回给父界面
			String doScheInfoJSONStr = this.convertToJSONStr();
			HashMap<String, Object> params = new HashMap<String,Object>(4);

			params.put("op", operateKey);
			params.put("doScheInfo", doScheInfoJSONStr);
			params.put("successPkIds", this.getView().getPageCache().get("successPkIds"));

			this.getView().returnDataToParent(params);
			this.getView().invokeOperation("close");
		}
	}

	/**
	 * 设置汇率相关的信息
	 * @param payCurrency
	 */
	private void setAgreedRate(DynamicObject payCurrency) {
		// Compares the form's "paycurrency" with the given currency by primary key. isdiffcur is
		// true only when both are non-null and differ; otherwise the flag is set false and the
		// rate fields are left as they are.
		DynamicObject payOrg = (DynamicObject)getModel().getValue("payorg");
		DynamicObject recCurrency = (DynamicObject)getModel().getValue("paycurrency");
		boolean isDiffPay = recCurrency != null && payCurrency != null && !recCurrency.getPkValue().equals(payCurrency.getPkValue());
		getModel().setValue("isdiffcur", isDiffPay);
		if(isDiffPay){
			Date exrateDate = (Date)getModel().getValue("exratedate");
			DynamicObject exrateTable = (DynamicObject)getModel().getValue("exratetable");
			// A missing date defaults to now and a missing table to the pay org's table. Values
			// already present are kept, so a chosen date or table survives later account or
			// currency changes. payorg must be set here, since its key is cast to Long.
			if(exrateDate == null){
				exrateDate = new Date();
				getModel().setValue("exratedate", exrateDate);
			}
			if(exrateTable == null){
				exrateTable = SystemStatusCtrolHelper.getExrateTable((Long)payOrg.getPkValue());
				getModel().setValue("exratetable", exrateTable);
			}
			if(exrateTable != null){
				// Looks up the rate from paycurrency to the given currency for this org, date and
				// table. A null result is replaced by 1 with a tip, so exchangerate is never left
				// blank when a table exists.
				BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(recCurrency.getLong("id"),payCurrency.getLong("id"), payOrg.getLong("id"), exrateDate, exrateTable.getLong("id"));
				if(exchangeRate == null){
					exchangeRate =  BigDecimal.ONE;
					getView().showTipNotification(ResManager.loadKDString("当前付款币别汇率为空，请先维护汇率表中汇率值后再操作", "DoScheInfoEdit_6", "fi-cas-formplugin", new Object[0]));
				}
				getModel().setValue("exchangerate", exchangeRate);
			}else{
				// With no table, no rate is written, and convertToJSONStr will later refuse to
				// confirm because exratetable is null.
				getView().showTipNotification(ResManager.loadKDString("未获取到付款组织对应的汇率表，请先维护汇率表后再进行排款", "DoScheInfoEdit_5", "fi-cas-formplugin", new Object[0]));
			}
		}
	}

	private void initPayChannel(DynamicObject payerAcctBank){
		// The combo is emptied first. getComboItems takes the channels to exclude. Bank interface
		// plus online bank keeps every channel with BEI as default. Bank interface alone drops
		// ONLINEBANK with BEI as default. Online bank alone drops BEI with ONLINEBANK as default.
		// Neither drops both, with COUNTER as default.
		ComboEdit fields = getControl("paychannel");
		fields.setComboItems(new ArrayList<>(0));
		String defaultStr = null;
		List<ComboItem> items = null;
		if(null != payerAcctBank){
			boolean issetbankinterface = payerAcctBank.getBoolean("issetbankinterface"); // 是否开通银企接口
			boolean isopenbank = payerAcctBank.getBoolean("isopenbank"); // 是否开通网上银行

			logger.info(String.format("初始化支付渠道: 开通银企接口={%s}, 开通网上银行={%s}", issetbankinterface, isopenbank));

			if(issetbankinterface){
				// 银企接口的设置在前，网银的设置在后
				if(isopenbank){
					defaultStr = PaymentChannelEnum.BEI.getValue();
					items = getComboItems(new ArrayList<>(0));
				}
				else{
					defaultStr = PaymentChannelEnum.BEI.getValue();
					items = getComboItems(new ArrayList<String>(1){
						private static final long serialVersionUID = 1L;

						{
							this.add(PaymentChannelEnum.ONLINEBANK.getValue());
						}
					});
				}
			}
			else{
				if(isopenbank){
					defaultStr = PaymentChannelEnum.ONLINEBANK.getValue();
					items = getComboItems(new ArrayList<String>(1){
						private static final long serialVersionUID = 1L;

						{
							this.add(PaymentChannelEnum.BEI.getValue());
						}
					});
				}
				else{
					defaultStr = PaymentChannelEnum.COUNTER.getValue();
					items = getComboItems(new ArrayList<String>(2){
						private static final long serialVersionUID = 1L;

						{
							this.add(PaymentChannelEnum.BEI.getValue());
							this.add(PaymentChannelEnum.ONLINEBANK.getValue());
						}
					});
				}
			}

			// The chosen settlement type can narrow further. Its paymentchannel is a
			// comma-separated list, with empty segments ignored; for example "x,,y" keeps only the
			// items valued x or y. A non-empty defaultpaymentchannel replaces the default derived
			// from the flags.
			DynamicObject defaultSettlement = (DynamicObject)getModel().getDataEntity().getDynamicObject("settlementtype");

			// 根据结算方式过滤默认支付渠道
			if(Objects.nonNull(defaultSettlement))	{
				String paymentChannel = defaultSettlement.getString("paymentchannel");
				String defaultPaymentChannel = defaultSettlement.getString("defaultpaymentchannel");

				if(StringUtils.isNotEmpty(paymentChannel)) {
					List<String> paymentChannels = Arrays.stream(paymentChannel.split(","))
							.filter(StringUtils::isNotEmpty)
							.collect(Collectors.toList());
					// 过滤支付渠道
					items.removeIf(i -> !paymentChannels.contains(i.getValue()));
				}
				if(StringUtils.isNotEmpty(defaultPaymentChannel)) {
					defaultStr = defaultPaymentChannel;
				}
			}
		}
		else{
			items = getComboItems(new ArrayList<>(0));
		}
		fields.setComboItems(items);
		String defaultItem = defaultStr;
		// The default is applied only if it survived the filtering; otherwise the channel is
		// cleared. For example, an account with only online bank has BEI excluded, so a settlement
		// default of BEI leaves the channel empty.
		if(null != defaultItem && items.stream().anyMatch(b -> b.getValue().equals(defaultItem))){
			getModel().setValue("paychannel", defaultItem);
		}
		else{
			getModel().setValue("paychannel", null);
		}
	}

	/**
	 * Builds one item per PaymentChannelEnum value not listed in filters, in enum order. Each
	 * caption is localized through ResManager using the enum name and the resource id found for
	 * that name in resourceMaps, which is keyed by the three loaded captions.
	 */
	public List<ComboItem> getComboItems(List<String> filters){
		List<ComboItem> combos = new ArrayList<>(3);
		Map<String, String> resourceMaps = new HashMap<String, String>(){
			private static final long serialVersionUID = 1L;

			{
				this.put(ResManager.loadKDString("网上银行", "DoScheInfoEdit_0", "fi-cas-formplugin", new Object[0]), "DoScheInfoEdit_0");
				this.put(ResManager.loadKDString("银企互联", "DoScheInfoEdit_1", "fi-cas-formplugin", new Object[0]), "DoScheInfoEdit_1");
				this.put(ResManager.loadKDString("柜台", "DoScheInfoEdit_2", "fi-cas-formplugin", new Object[0]), "DoScheInfoEdit_2");
			}
		};
		Arrays.stream(PaymentChannelEnum.values()).filter(o -> !filters.contains(o.getValue())).forEach(elem -> {
			String fullFieldName = elem.getValue();
			LocaleString localeName = ResManager.getLocaleString(elem.getName(), resourceMaps.get(elem.getName()), "fi-cas-formplugin");
			ComboItem combo = new ComboItem(localeName, fullFieldName);
			combos.add(combo);
		});
		return combos;
	}

	/**
	 * 根据【提交成功流程】标签读取支付申请单信息，赋予【界面】上面的标签，赋予基础信息
	 *
	 * @param payApplyDyArr
	 *            支付申请单动态对象数组
	 * @param payOrgId
	 *            指定的付款组织id
	 * @param payCurrencyId
	 *            指定的付款币别id
	 * @param payeeCurrencyId
	 *            指定的收款币别id
	 */
	private void initLabelAndBasenfo(DynamicObject[] payApplyDyArr, Object payOrgId, Object payCurrencyId,Object payeeCurrencyId) {
		if (payApplyDyArr.length == 0) {
			return;
		}

		// The first bill alone supplies the company name, the payee currency used for formatting,
		// and the fallback pay org and currency.
		DynamicObject template = payApplyDyArr[0];

		// 公司
		String orgName = Optional.ofNullable(template.getDynamicObject("applyorg")).map(org -> org.getString("name")).orElseGet(() -> "");
		((Label) getControl("companylb")).setText(orgName);

		// 单据数量
		((Label) getControl("applybillcountlb")).setText(String.format("%d", payApplyDyArr.length));


		// 个数和总金额
		int count = 0;
		// Counts only pay-info entries whose status is NOTPAYING and sums their entry_payeeamount.
		// For example, entries of 100 (not paying), 50 (other status) and 30 (not paying) give a
		// count of 2 and a total of 130; amountlb shows the count.
		BigDecimal totalAmt = BigDecimal.ZERO;
		for (DynamicObject detail : payApplyDyArr) {
			DynamicObjectCollection detailEntrys = detail.getDynamicObjectCollection("cas_payinfo");
			for (DynamicObject entry : detailEntrys) {
				 String payStatus = entry.getString("entry_paystatus");
				 if (PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
					 count++;
					 totalAmt = totalAmt.add(entry.getBigDecimal("entry_payeeamount"));
				 }
			}
		}
		((Label) getControl("amountlb")).setText(String.format("%d", count));

		// 总金额
		DynamicObject payeeCurrency = Optional.ofNullable(template).map(o -> o.getDynamicObject("payeecurrency")).orElseGet(() -> null);
		// Without a payee currency on the first bill, the total is formatted with the default
		// symbol and 2 decimals.
		String payeeSign = DEFAULT_CURRENCY_SIGN;
		int payeeAmtprecision = 2;

		if(null != payeeCurrency){
			payeeSign = payeeCurrency.getString("sign");
			payeeAmtprecision = payeeCurrency.getInt("amtprecision");
		}
		String totalApplyAmt = this.initFormat(payeeSign, payeeAmtprecision).format(totalAmt);
		((Label) getControl("totalamountlb")).setText(totalApplyAmt);


		// 付款组织
		if(null == payOrgId){
			payOrgId = Optional.ofNullable(template.getDynamicObject("payorg")).map(o -> o.getPkValue()).orElseGet(() -> null);
		}
		this.getModel().setValue("payorg", payOrgId);

		if(null == payeeCurrencyId){
			payeeCurrencyId = Optional.ofNullable(template.getDynamicObject("payeecurrency")).map(o -> o.getPkValue()).orElseGet(() -> null);
		}
		// The form's paycurrency is the reference side for setAgreedRate, which compares it with
		// payeecurrency.
		this.getModel().setValue("paycurrency", payeeCurrencyId);

		// 根据收款人的结算方式，获取结算方式
		DynamicObject defaultSettlement = null;

		// result是所有子单的结算方式,去重
		List<Long>  tSettlementtypeIds = Arrays.asList(payApplyDyArr).stream()
				.map(item ->item.getDynamicObjectCollection("cas_payapplyentry"))
				.flatMap(item -> item.stream()
						.map(entry1 -> entry1.getDynamicObject("e_settlementtype") == null ? null :entry1.getDynamicObject("e_settlementtype").getLong("id")))
				.distinct()
				.collect(Collectors.toList());

		// The list holds the distinct settlement type ids over all cas_payapplyentry rows, with
		// null for rows that have none. A single non-null id becomes the default. More than one
		// distinct value, for example [5, 5, null] becoming [5, null], shows a tip and sets no
		// default. A lone null sets nothing.
		if(tSettlementtypeIds == null || tSettlementtypeIds.size() == 0){

		}else if(tSettlementtypeIds.size() == 1 && tSettlementtypeIds.get(0)!=null){
			defaultSettlement = BusinessDataServiceHelper.loadSingle(tSettlementtypeIds.get(0), "bd_settlementtype");
		}else if(tSettlementtypeIds.size() > 1){
			getView().showTipNotification(ResManager.loadKDString("所选单据申请结算方式不一致", "DoScheInfoEdit_8","fi-cas-formplugin", new Object[0]));
		}

		//   根据筛选出的支付申请单默认结算方式，并考虑到区分组织是否为空来设置结算方式  begin
		if(null != defaultSettlement){
			// settlementtype and payorg must be on the model before getPaymentAcctF7 runs, because
			// that filter reads both. The default account is the first bd_accountbanks row with
			// isdefaultpay = 1 that the account picker would also offer. It loads the two flags
			// that initPayChannel reads.
			getModel().setValue("settlementtype", defaultSettlement.get("id"));
			DynamicObject defaultAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
					String.join(",", "id", "defaultcurrency", "issetbankinterface", "isopenbank"),
					new QFilter[] {
							new QFilter("isdefaultpay", "=", "1"),
							getPaymentAcctF7()
					});

			if(defaultAccount != null) {
				getModel().setValue("payeracctbank", defaultAccount.get("id"));
				// 填充支付渠道
				initPayChannel(defaultAccount);
				DynamicObject payCurrency = defaultAccount.getDynamicObject("defaultcurrency");
				if(!isEnableCurrency(payCurrency)){
					payCurrency = null;
				}
				getModel().setValue("payeecurrency", payCurrency);
				String paySign = DEFAULT_CURRENCY_SIGN;
				int payAmtprecision = 2;
				if(null != payCurrency){
					paySign = payCurrency.getString("sign");
					payAmtprecision = payCurrency.getInt("amtprecision");
				}
				((Label) getControl("balancelb")).setText(this.initFormat(paySign, payAmtprecision).format(BigDecimal.ZERO));

				// 获取汇率相关的信息
				setAgreedRate(payCurrency);
				// 显示对应的银行账户币别的余额信息
				showBalance(defaultAccount, payCurrency);
			} else {
				// Without a default account there is no balance to show, so the label is hidden.
				this.getView().setVisible(false, new String[] {"balancelb"});
			}
		}
		//   根据筛选出的支付申请单默认结算方式，并考虑到区分组织是否为空来设置结算方式 end
	}

	/**
	 * 显示对应的银行账户币别的余额信息
	 */
	private BigDecimal showBalance(DynamicObject acctBank, DynamicObject currency) {
		// Needs pay org, currency and account, otherwise it hides the label and returns zero. Ids
		// come from the primary key, falling back to the "id" field. The balance type is the org's
		// "balancevalue" parameter. The result of the tmc/fbp getRunningBalance service is
		// round-tripped through JSON into a BizBalanceModelBean, and a null amount becomes zero.
		BigDecimal balance = BigDecimal.ZERO;
		DynamicObject org = (DynamicObject)this.getModel().getValue("payorg");
		if (!EmptyUtil.isEmpty(org) && (currency != null) && !EmptyUtil.isEmpty(acctBank)) {
			Long acctBankId = (Long) Optional.ofNullable(acctBank.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> acctBank.getLong("id"));
			Long orgId = (Long) Optional.ofNullable(org.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> org.getLong("id"));
			Long currencyId = (Long) Optional.ofNullable(currency.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> currency.getLong("id"));
			logger.info(String.format("参数: acctBankId={%s}; orgId={%s}; cuurencyId={%s}", acctBankId, orgId, currencyId));
			String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
			Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[] { balanceType, acctBankId, currencyId });
			BizBalanceModelBean bizBalanceModelBean =  SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
			balance = bizBalanceModelBean.getAmount();
			if (balance == null) {
				balance = BigDecimal.ZERO;
			}
			((Label) getControl("balancelb")).setText(this.initFormat(currency.getString("sign"), currency.getInt("amtprecision")).format(balance));
			logger.info(String.format("即时余额为 %s", balance));
			// 关联付款账户并选择了币别
			this.getView().setVisible(true, new String[] {"balancelb"});
		}
		else {
			this.getView().setVisible(false, new String[] {"balancelb"});
		}
		return balance;
	}
	/**
	 * 根据当前的币符号和精度初始化数字格式
	 *
	 */
	private Format initFormat(String currencySign, int amtprecision) {
		// Starts from the current user's number format settings, then sets the currency symbol and
		// minimum fraction digits before building a Currency format. With symbol ￥ and precision
		// 2, a value of 1234.5 shows two decimals after the symbol.
		FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
		fobj.getCurrencyFormat().setCurrencySymbols(currencySign);
		fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
		return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
	}

	private void initPaymentAcctF7() {
		BasedataEdit payerAcctBank = this.getControl("payeracctbank");
		payerAcctBank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(getPaymentAcctF7());
		});
	}

	/**
	 * 获取付款账户过滤条件
	 *
	 */
	private QFilter getPaymentAcctF7() {
		// Offers only accounts with acctstatus normal. A pay org adds the org's base-data
		// visibility filter. A MONEY settlement type requires MONEY among the account's settlement
		// types, and a VIRTUAL type matches on a fixed bank category number. Any other type adds
		// nothing. The picker hides MONEY types (see initSettlementTypeF7), so the MONEY branch
		// applies to a default taken from the bills.
		QFilter filter = new QFilter("acctstatus", "=", "normal");
		DynamicObject settlementType = (DynamicObject) getModel().getValue("settlementtype");
		String type = settlementType == null ? null : settlementType.getString("settlementtype");
		DynamicObject payOrg = (DynamicObject) getModel().getValue("payorg");
		if (payOrg != null) {
			filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", Long.valueOf(payOrg.getPkValue().toString())));
		}
		if (SettleMentTypeEnum.MONEY.getValue().equals(type)) {
			filter.and(new QFilter("settlementtype.fbasedataid.settlementtype", "=", SettleMentTypeEnum.MONEY.getValue()));
		}
		if (SettleMentTypeEnum.VIRTUAL.getValue().equals(type)) {
			filter.and(new QFilter("bank.bank_cate.number", "=", "BC-9999"));
		}
		return filter;
	}

	private void setPayerCurrencyListener() {
		BasedataEdit payCurrencyEdit = this.getControl("payeecurrency");
		IDataModel model = this.getModel();
		// Without a paying account the currency picker is cancelled with a tip. Otherwise it lists
		// only the currencies in the account's "currency" collection.
		payCurrencyEdit.addBeforeF7SelectListener(evt -> {
			int row = evt.getRow();
			DynamicObject payAcct = (DynamicObject) model.getValue("payeracctbank", row);
			if (EmptyUtil.isEmpty(payAcct)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择付款账号", "PayApplyEntryEdit_9", "fi-cas-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			DynamicObjectCollection currencyList = payAcct.getDynamicObjectCollection("currency");
			Object[] currencyIdArr = currencyList.stream().map(o -> ((DynamicObject) o.getDynamicObject("fbasedataid")).getLong("id")).toArray();
			QFilter qFilter = new QFilter("id", "in", currencyIdArr);
			ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
			parameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	private void initSettlementTypeF7() {
		BasedataEdit payerAcctBank = this.getControl("settlementtype");
		payerAcctBank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Settlement types of the MONEY category are never offered in this picker.
			QFilter filter = new QFilter("settlementtype", "<>", SettleMentTypeEnum.MONEY.getValue());
			showParameter.getListFilterParameter().setFilter(filter);
		});
	}

	/**
	 * 将当前界面里录入的排款数据转换成数据说对象
	 *
	 */
	public String convertToJSONStr() {
		// 判断是否多币别和汇率信息是否录入，否则抛出异常阻断保存操作
		Boolean isDiffPay = (Boolean) getModel().getValue("isdiffcur");
		// Confirmation is blocked with a KDBizException when currencies differ but the rate table
		// or rate is missing. afterDoOperation then skips returning data and closing.
		DynamicObject exchangeRateTable = (DynamicObject) getModel().getValue("exratetable");
		BigDecimal exchangeRate = (BigDecimal) getModel().getValue("exchangerate");
		if (isDiffPay) {
			if(exchangeRateTable == null){
				throw new KDBizException(ResManager.loadKDString("未获取到付款组织对应的汇率表，请先维护汇率表后再进行排款", "DoScheInfoEdit_5", "fi-cas-formplugin", new Object[0]));
			}
			if(exchangeRate == null){
				throw new KDBizException(ResManager.loadKDString("当前付款币别汇率为空，请先维护汇率表中汇率值后再操作", "DoScheInfoEdit_6", "fi-cas-formplugin", new Object[0]));
			}
		}

		DoScheInfoModel model = new DoScheInfoModel();
		// Each id is parsed from the primary key's string form and stays null when the field is
		// empty.
		Long settlementType = (Long)Optional.ofNullable((DynamicObject)getModel().getValue("settlementtype")).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
		model.setSettlementTypeId(settlementType);

		Long payerAcctBankId = (Long)Optional.ofNullable((DynamicObject)getModel().getValue("payeracctbank")).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
		model.setPayerAcctBankId(payerAcctBankId);

		// The bank id comes from the account's "bank" reference, not from the account itself.
		DynamicObject bankObj = Optional.ofNullable((DynamicObject)getModel().getValue("payeracctbank")).map(o -> o.getDynamicObject("bank")).orElseGet(() -> null);
		Long bankId = (Long)Optional.ofNullable(bankObj).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
		model.setBankId(bankId);

		String payChannel = Optional.ofNullable((String)getModel().getValue("paychannel")).map(o -> o).orElseGet(() -> null);
		model.setPayChannel(payChannel);

		Date avd = (Date)Optional.ofNullable((Date)getModel().getValue("avd")).map(o -> o).orElseGet(() -> null);
		model.setAvd(avd);

		String transferpost = Optional.ofNullable((String)getModel().getValue("transferpost")).map(o -> o).orElseGet(() -> null);
		model.setTransferPost(transferpost);

		// getAccountBankLastModifyTime reads both the account and the payee currency, so both must
		// be set at this point.
		model.setLastUpdateDate(this.getAccountBankLastModifyTime());

		DynamicObject payCurrency = (DynamicObject)getModel().getValue("payeecurrency");
		if(payCurrency != null){
		    model.setPayCurrecnyId(payCurrency.getLong("id"));
		}

		// 余额
		BigDecimal balance = Optional.ofNullable(this.showBalance(getModel().getDataEntity().getDynamicObject("payeracctbank"), payCurrency)).map(o -> o).orElseGet(() -> BigDecimal.ZERO);
		model.setBalance(balance);

		model.setDiffPay(isDiffPay);

		// Rate fields are written only for differing currencies; otherwise they keep
		// DoScheInfoModel's defaults.
		if (isDiffPay) {
			model.setExchangeRateTableId(exchangeRateTable.getLong("id"));
			model.setExchangeRateDate((Date)getModel().getValue("exratedate"));
			model.setExchangeRate(exchangeRate);
		}

		logger.info(String.format("排款信息动态对象转 DoScheInfoModel 对象 JSON 数据: {%s}", LoggerPrintHelper.printObjectLoggerByJSON(model)));

		// WriteClassName adds type names to nested objects but not to the root, because of
		// NotWriteRootClassName. WriteMapNullValue keeps null fields in the output.
		// IgnoreNonFieldGetter skips getters that have no backing field.
		return JSON.toJSONString(model,
				SerializerFeature.IgnoreNonFieldGetter,
				SerializerFeature.WriteClassName,
				SerializerFeature.NotWriteRootClassName,
				SerializerFeature.WriteMapNullValue);
	}


	/**
	 * 获取银行账户表的最后修改时间（若是自动更新的账户从余额查询单中获取时间）
	 */
	private Date getAccountBankLastModifyTime() {
		// For an account that the cached bd_accountbanks record marks with issetbankinterface,
		// this returns the modifytime of the newest bei_bankbalance row for that account and
		// currency, or null when there is none. Any other account gets the current time.
		DynamicObject acctBank = (DynamicObject)getModel().getValue("payeracctbank");
		DynamicObject currency = (DynamicObject)getModel().getValue("payeecurrency");
		Long acctBankId = (Long) Optional.ofNullable(acctBank.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> acctBank.getLong("id"));
		Long cuurencyId = (Long) Optional.ofNullable(currency.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> currency.getLong("id"));

		DynamicObject realTimeAcctBank = BusinessDataServiceHelper.loadSingleFromCache(acctBankId,"bd_accountbanks");
		if (realTimeAcctBank != null && realTimeAcctBank.getBoolean("issetbankinterface")) {
			QFilter[] filters = {
					new QFilter("accountbank", "=",acctBankId),
					new QFilter("currency", "=", cuurencyId)
			};
			DynamicObjectCollection balanceInquires = QueryServiceHelper.query("getLastestBalanceInquire",
					"bei_bankbalance", "amount,bizdate,modifytime", filters,"modifytime desc", 1);
			if (balanceInquires.isEmpty()){
				return null;
			}
			return balanceInquires.get(0).getDate("modifytime");
		}
		return new Date();
	}
}
