package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
    	// Only the first change entry is read, so iRow is the row of that entry.
    	Object newValue = changeData[0].getNewValue();
    	Object oldValue = changeData[0].getOldValue();
    	int iRow = changeData[0].getRowIndex();
        if (newValue == oldValue) {
            return;
        }
		switch (key) {
        case "paymenttype":
		    paymentTypeChanged((DynamicObject) newValue);
		    fillPayeeType(true);
		    break;
        case "bizdate":
		    exratedateChanged(newValue);
		    break;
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
        case "org":
		    fillPayeeType(true);
		    setOpenOrg();
		    showBalance();
            showRBalance();
		    break;
        case "payeracctbank":
		    payerAcctBankF7Changed(e, newValue);
		    isOnlinebankVisibility();
		    break;
        case "payeracctcash":
		    payerAcctCashChanged((DynamicObject) newValue);
		    break;
        case "currency":
		    currencyF7Changed(true);
		    setRecInfo("dpcurrency", newValue, true);
		    setExratetableVisibility();
		    break;
        case "exchangerate":
        case "agreedquotation":
        case "payquotation":
        case "dppayquotation":
		    calculateAmt();
		    break;
        case "settletype"://结算方式
		    settleTypeChanged(e, newValue);
		    settletNumber((DynamicObject)newValue);

		    // Runs with the old value before the fee check, since clearing depends on the previous
		    // settlement type.
		    isClearSettleType((DynamicObject)oldValue, (DynamicObject)newValue);
		    if(isClearFeeSettleType()) {
		    	this.setValue("fee", null);
		    }
		    break;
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
        case "crosstrantype":
            DynamicObject crossTranType0 = (DynamicObject) getModel().getValue("crosstrantype");
            if(crossTranType0 != null){
                // Loads the full record, since the F7 value may not carry the entry rows.
                DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranType0.getPkValue(), "bei_crosstrantype");
                DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
                isCrossTranTypeHide(dynamicObjectCollection);
                //按交易类型配置的默认值带出清算方式
                for (DynamicObject dyobj : dynamicObjectCollection) {
                    String settleMethod = ResManager.loadKDString("清算方式", "PaymentBillEdit_27", "fi-cas-formplugin", new Object[0]);
                    // Rows are matched by comparing the field name with the localized text. If
                    // several rows match, the last one wins.
                    if (kd.bos.dataentity.utils.StringUtils.equals(settleMethod, dyobj.getString("fieldname"))
                            && kd.bos.dataentity.utils.StringUtils.isNotEmpty(dyobj.getString("defaultvalue"))) {
                        getModel().setValue("settlementmethod", dyobj.getString("defaultvalue"));
                    }
                }
            }
            break;
        case "applyid":
            DynamicObject applyDo = (DynamicObject)newValue;
            // Clearing the applicant leaves the name and phone as they are.
            if(applyDo != null){
                String name = applyDo.getString("name");
                String phone = applyDo.getString("phone");
                //开启批量赋值
                getModel().beginInit();
                getModel().setValue("applyname", name);
                //结束批量赋值
                getModel().endInit();
                // An applicant without a phone keeps the phone already on the bill.
                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(phone)){
                    getModel().setValue("applyphone", phone);
                }
                getView().updateView("applyname");
            }
            break;
            case "reccountry":
            case "paycountry":
                setCrossPayValue();
                break;
            case "payeeacctbank":
                showRBalance();
                break;
            case "multipaymenttype":
                dealMultiPayMentType(newValue);
                fillPayeeType(true);
                break;
            case "e_paymenttype":
                //付款结算组织
                delaSettOrg(newValue, iRow);
                dealFoundFlowItem(newValue, iRow);
                break;
            default:
                break;
        }
	}

    private void dealFoundFlowItem(Object newValue, int iRow) {
        DynamicObject e_paymenttype = (DynamicObject)newValue;
        if(EmptyUtil.isEmpty(e_paymenttype)){
            setValue("e_fundflowitem", null, iRow);
        }else {
            DynamicObject fundflowitem = e_paymenttype.getDynamicObject("fundflowitem");
            if(EmptyUtil.isNoEmpty(fundflowitem)){
                // If the new type has no fund flow item, the row keeps its current one; only
                // clearing the type clears it.
                setValue("e_fundflowitem", fundflowitem.getPkValue(), iRow);
            }
        }
    }

    //带出付款结算组织
    private void delaSettOrg(Object newValue, int iRow) {
        // A locked settlement org is never overwritten by payment type changes.
        if (isLockSettleOrg()) {
            return;
        }
        DynamicObject e_paymenttype = (DynamicObject)newValue;
        // Clearing the row's payment type also clears its settlement org.
        if(EmptyUtil.isEmpty(e_paymenttype)){
            setValue("settleorg", null, iRow);
        }else {
            Object openOrg = this.getModel().getValue("openorg");
            if(openOrg != null){
                DynamicObject accountOrg = (DynamicObject)openOrg;
                // Only a part-payment type fills the row's settlement org, and only when the row
                // has none yet, taking the header open org. Other types leave the row's value
                // untouched.
                if (e_paymenttype.getBoolean("ispartpayment") && CasHelper.isEmpty(this.getModel().getValue("settleorg", iRow))) {
                    setValue("settleorg", accountOrg.getPkValue(), iRow);
                }
            }
        }
    }

    private void dealMultiPayMentType(Object newValue) {
        boolean multipaymenttype = (Boolean) newValue;
        getDynamicObject("paymenttype");
        boolean ishave = false;
        if(!multipaymenttype){
            int count = this.getModel().getEntryRowCount("entry");
            // With no rows there is nothing to confirm, so the header type is cleared at once.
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
            // If any row has a payment type, nothing is cleared here. The user's answer comes back
            // through the "clearPaymentTypeConfirm" callback.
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
            // With several enabled default types for business type 110, the first one loaded is
            // used.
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
            // This only hides fields. Fields hidden for an earlier transaction type stay hidden
            // after switching types.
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
            // Resets the source to this module and drops the link rows so the bill no longer
            // points at the credit source.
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
        // Without an org, the existing visibility is kept.
        if (Objects.nonNull(org)) {
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            boolean visible = false;
            // Bank and business drafts read "isdraft"; the other two note types each read their
            // own parameter. Any other type leaves visibility false.
            if (!Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                    && !Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                if (Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
                    visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(), "ischeck");
                } else if (Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
                    visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(), "ispromissorynote");
                }
            } else {
                visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(), "isdraft");
            }
            getView().setVisible(!visible, new String[]{"settletnumber"});
            getView().setVisible(visible, new String[]{"draftbill"});
        }
        String settlenumber = getString("settletnumber");
        // A credit-settled bill with a settlement number that came from a payment apply bill has
        // its settle type and number locked.
        if (PayBillHepler.isCreditSettlement(newValue) && settlenumber != null && settlenumber.trim().length() > 0
                && "cas_payapplybill".equals(getString("sourcebilltype"))) {
            getView().setEnable(Boolean.FALSE, new String[]{"settletype", "settletnumber"});
        }
    }

    private void refundChange(BigDecimal newValue, BigDecimal oldValue, int iRow) {
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal e_actamt = (BigDecimal) model.getValue("e_actamt", iRow);
        // A zero refund is accepted unchecked. A negative one, or one above the row's paid amount,
        // restores the old value.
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
		// A delegating org clears the settle type. Removing the delegating org brings back the
		// default one.
		if(null != newValue) {
			this.getModel().setValue("settletype", null);
		}else {
			DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
	        this.setValue("settletype", defaultSettleType);
		}
	}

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
	    // Each call overwrites the same page cache key. Only primary keys of referenced data are
	    // stored, so the JSON stays small.
	    this.getPageCache().put("entry", mapJson);
	}

	private void paymentTypeChanged(DynamicObject paymentType) {
		String entrance = (String) this.getModel().getValue("entrance");
		// Bill type switching applies only to bills opened from the OTR entrance.
		if (paymentType != null && PaymentTypeEnum.OTR.name().equals(entrance)) {
			boolean isAp = paymentType.getBoolean("ispartpayment");
			Long billTypeID = getPk("billtype");
			boolean isChange = false;
			if (isAp) {
			    // A part-payment type never switches the bill type here; it only snapshots the
			    // rows when the bill type is not the expense one.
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
			    // Writes the type back inside an init block after the bill type switch, then
			    // refreshes the control.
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
            if(!multipaymenttype){
                // With multiple payment types, the settlement org stays visible, because each row
                // may carry a part-payment type.
                getView().setVisible(isAp,new String[] {"settleorg"});
            } else {
                getView().setVisible(true,new String[] {"settleorg"});
            }
            settleOrg(false);
            DynamicObject fundflowitem = paymentType.getDynamicObject("fundflowitem");
            fillFundflowItem(true, fundflowitem);
		}
        if (!multipaymenttype) {
            // Without multiple payment types, every row copies the header type, and a null header
            // type blanks every row.
            for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
                setValue("e_paymenttype", paymentType, i);
            }
        }
	}

	private void settleTypeChanged(PropertyChangedArgs e, Object newValue) {
		ctrBeInfoVisibility();
		DynamicObject settleType = (DynamicObject) newValue;
            if(BaseDataHelper.isSettleTypeCash(settleType)) {
            	setValue("payeracctbank", null);
            	setValue("payerbank", null);
                DynamicObject accountCash = getDynamicObject("payeracctcash");
                // The default cash account is filled only when none has been chosen.
                if(accountCash == null)
            	    setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(getPk("org"), "payer"));
            	// Cash payments are always same-currency, so the flag is forced to "0" and hidden.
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

	private void ctrBeInfoVisibility() {
		boolean isBePay=isBePay();
		// The settlement number and draft bill fields are shown as alternatives, never both.
		getView().setVisible(!this.isDraft(), new String[]{"settletnumber"});
		getView().setVisible(this.isDraft(), new String[]{"draftbill"});
		getView().setVisible(isBePay, new String[]{"usage"});
	}

	private boolean isDraft(){
	    DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
	    if (settleType != null) {
	        String settlementType = settleType.getString("settlementtype");
	        // These four settlement types count as drafts, so the draft bill field is used for
	        // them.
	        return Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) || Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
	                || Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue()) || Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue());
	    }
	    return false;
	}

	private void exratedateChanged(Object newValue) {
		// Clearing the business date leaves both exchange rate dates unchanged.
		if (newValue == null) {
			return;
		}
		this.setValue("exratedate", newValue);
	    this.setValue("dpexratedate", newValue);
	}

	private void currencyF7Changed(boolean reBalance) {
		// Balances are reloaded only on a currency change; rate table or rate date changes only
		// adjust rate editability.
		if (reBalance) {
			showBalance();
			showRBalance();
		}
		setExchangerateEditable();
	}

    private void entries_payableAmtChanged(BigDecimal payableAmt, Object oldValue, int iRow) {
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal discountAmt = (BigDecimal) model.getValue("e_discountamt", iRow);
        discountAmt = discountAmt != null ? discountAmt : BigDecimal.ZERO;
        // Compares absolute values so that negative rows are checked too. For example, payable
        // -100 with discount 30 passes, and with discount 120 it is rejected. A missing discount
        // counts as zero.
        if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("现金折扣绝对值不允许大于应付金额绝对值！", "PaymentBillEdit_2", "fi-cas-formplugin", new Object[0])));
            this.setValue("e_payableamt", oldValue, iRow);
            return;
        }
		calculateAmt();
    }
	private void entries_discountAmtChanged(BigDecimal discountAmt, Object oldValue, int iRow) {
	    IBillModel model = (IBillModel) this.getModel();
	    BigDecimal payableAmt = (BigDecimal) model.getValue("e_payableamt", iRow);
	    payableAmt = payableAmt != null ? payableAmt : BigDecimal.ZERO;
	    // Same rule as for the payable amount, with a missing payable amount counted as zero, so
	    // any non-zero discount on such a row is rejected.
	    if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
	        this.getView().showTipNotification(String.format(ResManager.loadKDString("现金折扣绝对值不允许大于应付金额绝对值！", "PaymentBillEdit_2", "fi-cas-formplugin", new Object[0])));
	        this.setValue("e_discountamt", oldValue, iRow);
	        return;
	    }
		calculateAmt();
	}
}
