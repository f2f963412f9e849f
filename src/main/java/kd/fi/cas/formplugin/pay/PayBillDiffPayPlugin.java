/*
 * Drives a dialog for adjusting a payment bill's actual payment when the currencies differ. It
 * fills its fields from the opener's custom parameters and the stored bill. The organization's
 * parameter sets cs1046 (which groups are shown) and cs1045 (the adjustment mode) decide which of
 * paid amount, agreed rate and fee are editable and which one is recomputed when another changes.
 * On OK it checks the fee, the dates, the fee account and the tuning ratio against the stored
 * bill. It then returns every field value to the parent form and closes; payBillId is passed from
 * setup to the OK handler through the page cache.
 */
package kd.fi.cas.formplugin.pay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;

/**
 * <p>
 * 获取升贴水
 * </p>
 */
public class PayBillDiffPayPlugin extends DynamicFormPlugin {

    /**
     * Editing any of these fields triggers recalculation through diffPropChange, but only while
     * isdiffcur is set.
     */
    private static List<String> props = Arrays.asList("payamt", "agreedrate", "fee");

    /**
     * Names excluded from the generic copy of custom parameters; paydate is filled from the
     * expectdate parameter instead.
     */
    private static List<String> notInitPropArr = Collections.singletonList("paydate");

    /**
     * Used only by checkTuningRate to record the compared values and change ratios.
     */
    private static Log logger = LogFactory.getLog(PayBillDiffPayPlugin.class);

    /**
     * Registers the OK button click and the pre-selection filters for the fee account and fee
     * currency pickers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        this.initF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Kept in the page cache so click can reload the same bill when OK is pressed.
        this.getPageCache().put("payBillId", String.valueOf(customParams.get("payBillId")));

        // 支付结算方式为现金时，手续费字段置灰
        String payBillId = (String) customParams.get("payBillId");
        if (payBillId != null) {
            // Loads only id and settletype, enough to decide whether fee input applies.
            DynamicObject payBill =
                    BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill", "id,settletype");
            DynamicObject settletype = payBill.getDynamicObject("settletype");
            if (settletype != null) {
                // Cash settlement locks both the fee and the single-stream option.
                if (SettleMentTypeEnum.MONEY.getValue().equals(settletype.getString("settlementtype"))) {
                    this.getView().setEnable(false, "fee");
                    this.getView().setEnable(false, "singlestream");
                }
            }
        }

        // Any model property whose name matches a custom parameter key takes that parameter's
        // value, so the opener decides the initial values by key name.
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (customParams.containsKey(propName) && !notInitPropArr.contains(propName)) {
                this.setValue(propName, customParams.get(propName));
            }

            // paydate takes expectdate when it was passed; otherwise it keeps the model's default.
            if ("paydate".equals(propName)) {
                Object expectdate = customParams.get("expectdate");
                if (expectdate != null) {
                    this.setValue(propName, expectdate);
                }
            }
        }

        // 赋默认值
        if ((boolean) this.getValue("singlestream")) {
            // When single-stream is already checked after the copy, the fee payment date starts
            // equal to the payment date; the cast requires singlestream to be non-null.
            this.setValue("feepaydate", this.getValue("paydate"));
        }

        // Runs last because it reads isdiffcur, which the copy above may have set.
        this.setFieldEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is examined.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Reference comparison: the same object means no change, while equal but distinct values
        // still continue.
        if (newValue == oldValue) {
            return;
        }
        String propName = e.getProperty().getName();

        // 币别不同, 金额 手续费 字段变动
        if ((boolean) this.getValue("isdiffcur") && props.contains(propName)) {
            // Recomputes dependent amounts according to the adjustment mode; see diffPropChange.
            this.diffPropChange(propName);
        }
        switch (propName) {
            case "feeactbank":
                // A new fee account may replace the fee currency and change whether it is
                // editable.
                this.feeActBankF7Changed(newValue);
                break;
            case "dpexchangerate": //汇率变动后，重新计算本位币金额
                this.calDpLocalAmt();
                break;
            case "singlestream": //勾选后，手续费付款日期=付款日期
                // The fee payment date is copied only when the box is checked; unchecking leaves
                // it as it is.
                if (newValue != null && (boolean) newValue) {
                    this.setValue("feepaydate", this.getValue("paydate"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lowercased before matching, so only the lowercase "btnok" case handles OK.
        String key = control.getKey().toLowerCase();
        switch (key) {
            case "btnok":
                // The cast assumes fee holds a value; a negative fee stops the return.
                BigDecimal fee = (BigDecimal) this.getModel().getValue("fee");
                if (fee.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("手续费不能为负数", "PayBillDiffPayPlugin_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                // Organization of the dialog, used for every system parameter lookup below.
                DynamicObject org = this.getDynamicObject("org");
                long orgId = org.getLong("id");
                String payBillId = (String) this.getPageCache().get("payBillId");
                // Reloads the stored bill; its fee, totalpayamt and agreedrate are the baseline
                // for the tuning check.
                DynamicObject dbData =
                        BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill",
                                "id,expectdate,bizdate,auditdate,fee,totalpayamt,agreedrate,settletype,feepayer");
                // 付款日期
                Date paydate = (Date) this.getModel().getValue("paydate");
                // A blank payment date is replaced, for the check only, by the date the
                // selectpaydate parameter picks.
                if (paydate == null) {
                    paydate = getConfirmPayDate(orgId, dbData);
                }
                // The date is rejected when DateUtils.getDiffDays from today to it is more than 1.
                if (paydate != null && DateUtils.getDiffDays(DateUtils.getCurrentDate(), paydate) > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("付款日期不能大于当前日期", "PayBillDiffPayPlugin_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Date feepaydate = (Date) this.getModel().getValue("feepaydate");
                if (feepaydate != null && DateUtils.getDiffDays(DateUtils.getCurrentDate(), feepaydate) > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("手续费付款日期不能大于当前日期", "PayBillDiffPayPlugin_3", "fi-cas-formplugin", new Object[0]));
                    return;
                }

                // 非现金结算且构成汇兑支付时，必须要选择手续费账户
                DynamicObject settletype = dbData.getDynamicObject("settletype");
                String feepayer = dbData.getString("feepayer");
                // The fee account is required only when the fee payer code is not "02" and the
                // bill has a settlement type that is not cash.
                if (!"02".equals(feepayer) && settletype != null &&
                	!SettleMentTypeEnum.MONEY.getValue().equals(settletype.getString("settlementtype"))) {
                    if (this.getModel().getValue("feeactbank") == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("汇兑支付涉及手续费，手续费账户、手续费币别字段必录", "PayBillDiffPayPlugin_6", "fi-cas-formplugin",
                                        new Object[0]));
                        return;
                    }
                }

                // 微调
                Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
                // Adjustment mode: 1 derives the fee, 2 derives the paid amount, 3 derives the
                // agreed rate.
                int cs1045 = SystemParameterHelper.getParameterInteger(orgId, "cs1045");
                // Maximum allowed change, in percent, compared with the ratios computed in
                // checkTuningRate.
                BigDecimal tuningRate = SystemParameterHelper.getTuningRate(orgId);
                boolean isExceeded = checkTuningRate(cs1045, tuningRate, cs1046, dbData);
                if (isExceeded) {
                    // 超出系统设定的微调比例，提示重新调整
                    String rate = tuningRate.stripTrailingZeros().toPlainString();
                    String msg = String.format(
                            ResManager.loadKDString("最大可调整%s%%，超出系统设定的微调比例限制，请重新调整", "PayBillDiffPayPlugin_4", "fi-cas-formplugin", new Object[0]), rate);
                    this.getView().showTipNotification(msg);
                    return;
                }

                // Collects every model property: base data as its primary key, dates as
                // "yyyy-MM-dd HH:mm:ss" strings, other values unchanged.
                Map<String, Object> dataMap = new HashMap<>(10);
                DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();

                for (IDataEntityProperty property : properties) {
                    String propName = property.getName();
                    Object value = this.getValue(propName);
                    if (value instanceof DynamicObject) {
                        dataMap.put(propName, ((DynamicObject) value).getPkValue());
                    } else if (value instanceof Date) {
                        dataMap.put(propName, DateUtils.formatString((Date) value, "yyyy-MM-dd HH:mm:ss"));
                    } else {
                        dataMap.put(propName, value);
                    }
                }

                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String matchFlag = (String) customParams.get("matchFlag");
                String sourceBillType = (String) customParams.get("sourcebilltype");
                // Rejects a positive fee when matchFlag is not "0" and the source bill type is
                // bei_intelpay.
                if (!"0".equalsIgnoreCase(matchFlag) && fee.compareTo(BigDecimal.ZERO) > 0 && "bei_intelpay".equalsIgnoreCase(sourceBillType)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前业务单据已关联了交易明细，手续费不能修改。", "PayBillDiffPayPlugin_5", "fi-cas-formplugin", new Object[0]));
                    return;
                }

                // The enabled feature set goes back as one comma-separated string, for example
                // "a,b".
                dataMap.put("cs1046", StringUtils.join(cs1046.toArray(new String[0]), ","));
                // The parent receives the map before the dialog closes.
                this.getView().returnDataToParent(dataMap);
                this.getView().close();
                break;
            default:
        }
    }

    /**
     * 更新金额
     */
    private void updateActualInfo() {
        BigDecimal payAmt = (BigDecimal) this.getModel().getValue("payamt");
        BigDecimal agreeRate = (BigDecimal) this.getModel().getValue("agreedrate");
        BigDecimal payamount = (BigDecimal) this.getModel().getValue("payamount");
        BigDecimal fee = (BigDecimal) this.getModel().getValue("fee");
        String agreedquotation = (String) this.getModel().getValue("agreedquotation");

        DynamicObject cry = (DynamicObject) this.getModel().getValue("dpcurrency");
        // Scale defaults to 10 when no currency is selected; otherwise the currency's amount
        // precision is used.
        int round = 10;
        if (cry != null) {
            round = cry.getInt("amtprecision");
        }
        DynamicObject org = this.getDynamicObject("org");
        int cs1045 = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs1045");

        // Each mode recomputes the field it locks in setFieldEnable from the other two.
        switch (cs1045) {
            case 1:
                if (payAmt == null || agreeRate == null || BigDecimal.ZERO.compareTo(payAmt) == 0 || BigDecimal.ZERO.compareTo(agreeRate) == 0) {
                    return;
                }
                // Mode 1: for example payamt 1000 and a converted dpamt of 980 give fee 1000 - 980
                // = 20.
                BigDecimal dpAmt = QuotationHelper.callToCurrency(payamount, agreeRate, agreedquotation, round);
                // The derived fields are written in init mode, which the model uses to set values
                // without firing change events, so this method does not re-enter through
                // propertyChanged; updateView then refreshes the controls.
                this.getModel().beginInit();
                this.getModel().setValue("dpamt", dpAmt);
                this.getModel().setValue("fee", payAmt.add(dpAmt.negate()));
                this.getModel().endInit();
                this.getView().updateView("dpamt");
                this.getView().updateView("fee");
                break;
            case 2:
                if (agreeRate == null || BigDecimal.ZERO.compareTo(agreeRate) == 0) {
                    return;
                }
                // Mode 2: dpamt is converted from payamount by the agreed rate, and payamt = dpamt
                // + fee, e.g. 980 + 20 = 1000.
                BigDecimal calAmt = QuotationHelper.callToCurrency(payamount, agreeRate, agreedquotation, round);

                this.getModel().beginInit();
                this.getModel().setValue("dpamt", calAmt);
                this.getModel().setValue("payamt", calAmt.add(fee));
                this.getModel().endInit();
                this.getView().updateView("dpamt");
                this.getView().updateView("payamt");
                break;
            case 3:
                // Mode 3: dpamt = payamt - fee, e.g. 1000 - 20 = 980.
                BigDecimal calAmt2 = payAmt.subtract(fee);
                BigDecimal agreedRate = BigDecimal.ZERO;
                // With quotation "0" the rate is dpamt / payamount, e.g. 980 / 140 = 7.0000000000;
                // otherwise payamount / dpamt, both to 10 places HALF_UP.
                if ("0".equals(agreedquotation)) {
                    agreedRate = calAmt2.divide(payamount, 10, RoundingMode.HALF_UP);
                } else {
                    agreedRate = payamount.divide(calAmt2, 10, RoundingMode.HALF_UP);
                }
                this.getModel().beginInit();
                this.getModel().setValue("dpamt", calAmt2);
                this.getModel().setValue("agreedrate", agreedRate);
                this.getModel().endInit();
                this.getView().updateView("dpamt");
                this.getView().updateView("agreedrate");
                break;
            default:
        }
        // Refreshes the local amount from the new dpamt; the early returns above skip this.
        this.calDpLocalAmt();
    }

    /**
     * 根据系统参数计算显示信息 如果对应参数没有配置，则隐藏该分组或字段
     */
    private void setFieldEnable() {
        DynamicObject org = this.getDynamicObject("org");
        // Without an organization no parameters can be read, so every group stays visible.
        if (org == null) {
            return;
        }
        Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(org.getLong("id"), "cs1046");

        // 微调信息
        if (!cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
            // Each group listed in cs1046 stays visible; each one missing is hidden.
            this.getView().setVisible(false, "flex_diffinfo");
        }
        // 手续费信息
        if (!cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
            this.getView().setVisible(false, "flex_feeinfo");
        }
        // 境外币别信息
        if (!cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
            this.getView().setVisible(false, "flex_payinfo");
        }
        // 付款日期
        if (!cs1046.contains(SysParamCs1046Enum.PAYDATE.getValue())) {
            this.getView().setVisible(false, "paydate");
        }

        // 币别不同，支付涉及升贴水或手续费、手续费币别；进行微调
        if ((boolean) this.getValue("isdiffcur") && cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
            // 金额微调方式
            int cs1045 = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs1045");
            // Mode 1 locks the fee, mode 2 leaves all three editable, and mode 3 locks the agreed
            // rate, matching what updateActualInfo derives in each mode.
            switch (cs1045) {
                case 1:
                    this.getView().setEnable(true, "payamt");
                    this.getView().setEnable(true, "agreedrate");
                    this.getView().setEnable(false, "fee");
                    break;
                case 2:
                    this.getView().setEnable(true, "payamt");
                    this.getView().setEnable(true, "agreedrate");
                    this.getView().setEnable(true, "fee");
                    break;
                case 3:
                    this.getView().setEnable(true, "payamt");
                    this.getView().setEnable(false, "agreedrate");
                    this.getView().setEnable(true, "fee");
                    break;
                default:
            }
        }
    }

    /**
     * 手续费账户选择后，带出默认币别
     */
    private void feeActBankF7Changed(Object newValue) {
        DynamicObject feeActBank = (DynamicObject) newValue;
        // Clearing the account leaves the fee currency and its editability unchanged.
        if (feeActBank == null) {
            return;
        }
        DynamicObject feeCurrency = this.getDynamicObject("feecurrency");
        // 如果新手续费账户不包含当前手续费币别，则将新手续费账户的默认币别赋值
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", feeActBank.getPkValue(), feeCurrency);
        if (!containCurrency) {
            // The current fee currency is replaced by the account's default currency only when the
            // new account does not hold it.
            Long defaultCurrencyId = (Long) feeActBank.get("defaultcurrency.id");
            this.setValue("feecurrency", defaultCurrencyId); // 手续费币别
        }

        // 如果选择的手续费账户是多币别账户，则手续费币别支持编辑
        Boolean isCurrencyEditable = feeActBank.getBoolean("ismulcurrency");
        // Only a multi-currency account lets the user pick another fee currency.
        this.getView().setEnable(isCurrencyEditable, new String[]{"feecurrency"});
    }

    /**
     * 初始化需要创建监听器的F7字段
     */
    private void initF7() {
        // Both listeners run before their pickers open and narrow the choices.
        this.fillFeeCurrency();
        this.fillFeeActBank();
    }

    /**
     * 手续费账户过滤控制：过滤禁用项、银行+币别可用
     */
    private void fillFeeActBank() {
        BasedataEdit feeActBank = this.getControl("feeactbank");
        // Builds the account filter each time the picker opens, so it uses the current
        // organization.
        feeActBank.addBeforeF7SelectListener(evt -> {
            // 账户查全部，不做组织隔离
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Organization isolation is turned off; accounts are restricted by the org filter
            // below instead.
            showParameter.setIsolationOrg(false);
            // 过滤禁用项：关联付款银行，使用
            DynamicObject org = this.getDynamicObject("org");
            if (org == null) {
                // No organization means no filter can be built, so the picker is cancelled.
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择付款人", "PayBillCrossPlugin_2", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Uses 0 when the organization has no primary key.
            long orgID = org.getPkValue() == null ? 0L : Long.parseLong(org.getPkValue().toString());
            // 启用的关联到付款银行
            QFilter accountAuthAssignFilter = AccountBankHelper.getAccountBankFilterByOrg(orgID);
            // Three filters apply: accounts assigned to the organization, usable accounts, and the
            // result of virtualOrNotAcctQf(false).
            List<QFilter> listQ = new ArrayList<>(2);
            listQ.add(accountAuthAssignFilter);
            listQ.add(AccountBankHelper.getUsableFilter());
            listQ.add(VisibleVirtualAcctHelper.virtualOrNotAcctQf(false));
            showParameter.getListFilterParameter().setQFilters(listQ);
        });
    }

    /**
     * 手续费币别过滤：仅可选手续费账户下的币别
     */
    private void fillFeeCurrency() {
        BasedataEdit currencyF7 = this.getControl("feecurrency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only enabled currencies are listed.
            QFilter qFilter = new QFilter("enable", "=", "1");
            DynamicObject feeActBank = (DynamicObject) this.getModel().getValue("feeactbank");
            if (feeActBank != null) {
                // With an account chosen, the list is limited to that account's currency ids.
                Set<Long> currencys = AccountBankHelper.getCurrencyPks(((Long) feeActBank.getPkValue()));
                qFilter = qFilter.and(new QFilter("id", "in", currencys));
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                // Without a fee account the currency picker does not open.
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择手续费账户", "PayBillDiffPayPlugin_2", "fi-cas-formplugin", new Object[0]));
            }
        });
    }

    /**
     * Converts dpamt to the base currency amount dplocalamt at dpexchangerate, using quotation
     * dppayquotation and the base currency's precision, or 10 when no base currency is set; a
     * missing or zero amount or rate leaves dplocalamt as it is.
     */
    private void calDpLocalAmt() {
        BigDecimal dpamt = (BigDecimal) this.getModel().getValue("dpamt");
        BigDecimal dpexchangerate = (BigDecimal) this.getModel().getValue("dpexchangerate");
        String dppayquotation = (String) this.getModel().getValue("dppayquotation");
        DynamicObject cry = (DynamicObject) this.getModel().getValue("basecurrency");
        if (dpamt == null || dpexchangerate == null || BigDecimal.ZERO.compareTo(dpamt) == 0
                || BigDecimal.ZERO.compareTo(dpexchangerate) == 0) {
            return;
        }
        int round = 10;
        if (cry != null) {
            round = cry.getInt("amtprecision");
        }
        BigDecimal calAmt = QuotationHelper.callToCurrency(dpamt, dpexchangerate, dppayquotation, round);
        this.getModel().beginInit();
        this.getModel().setValue("dplocalamt", calAmt);
        this.getModel().endInit();
        this.getView().updateView("dplocalamt");
    }

    /**
     * 调整UI界面金额、约定汇率
     */
    private void diffPropChange(String propName) {
        // 组织
        DynamicObject org = this.getDynamicObject("org");
        // Nothing is recalculated unless the adjustment feature is enabled in cs1046.
        Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(org.getLong("id"), "cs1046");
        if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
            int cs1045 = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs1045");
            // 微调方式为2，并且修改了实付金额时，重算汇兑金额
            if (cs1045 == 2 && "payamt".equals(propName)) {
                BigDecimal payAmt = (BigDecimal) this.getModel().getValue("payamt");
                BigDecimal fee = (BigDecimal) this.getModel().getValue("fee");
                BigDecimal dpAmt = payAmt.subtract(fee);
                this.getModel().beginInit();
                this.getModel().setValue("dpamt", dpAmt);
                this.getModel().endInit();
                this.getView().updateView("dpamt");
                this.calDpLocalAmt();
            } else {
                this.updateActualInfo();
            }
        }
    }

    /**
     * 微调合理性校验
     */
    private boolean checkTuningRate(int cs1045, BigDecimal tuningRate, Set<String> cs1046, DynamicObject dbData) {
        // Returns true only when the change goes beyond the allowed ratio; any other mode returns
        // false.
        BigDecimal oldValue = BigDecimal.ZERO;
        BigDecimal newValue = BigDecimal.ZERO;
        switch (cs1045) {
            case 1:
            case 2:
            case 3:
                // The compared field depends on the mode: stored fee, totalpayamt or agreedrate
                // against the current fee, payamt or agreedrate.
                switch (cs1045) {
                    case 1:
                        oldValue = dbData.getBigDecimal("fee");
                        newValue = (BigDecimal) this.getModel().getValue("fee");
                        break;
                    case 2:
                        oldValue = dbData.getBigDecimal("totalpayamt");
                        newValue = (BigDecimal) this.getModel().getValue("payamt");
                        break;
                    case 3:
                        oldValue = dbData.getBigDecimal("agreedrate");
                        newValue = (BigDecimal) this.getModel().getValue("agreedrate");
                        break;
                    default:
                        break;
                }

                boolean oldIsZero = oldValue.compareTo(BigDecimal.ZERO) == 0;
                boolean newIsZero = newValue.compareTo(BigDecimal.ZERO) == 0;
                // A zero on either side skips the check, which also avoids dividing by zero.
                if (oldIsZero || newIsZero) {
                    return false;
                }

                // 新旧值一样 未做微调
                if (oldValue.compareTo(newValue) == 0) {
                    return false;
                }

                // 没配微调比例，表示不允许微调，但是新旧值又不一样
                if (BigDecimal.ZERO.compareTo(tuningRate) == 0 && oldValue.compareTo(newValue) != 0) {
                    return true;
                }

                // (新值-旧值)/旧值
                BigDecimal changRate = (newValue.subtract(oldValue)).divide(oldValue, 4, BigDecimal.ROUND_HALF_UP)
                        .multiply(new BigDecimal(100)).abs();
                logger.info("oldValue={},newValue={},changRate={},tuningRate={}", oldValue, newValue, changRate, tuningRate);

                // 付款金额的微调比例
                BigDecimal amtChgRate = BigDecimal.ZERO;
                // When adjustment is enabled, the paid amount's change against totalpayamt is also
                // measured and the larger of the two ratios is used.
                if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
                    BigDecimal dbPayAmt = dbData.getBigDecimal("totalpayamt");
                    BigDecimal curPayAmt = (BigDecimal) this.getModel().getValue("payamt");
                    boolean dbIsZero = dbPayAmt.compareTo(BigDecimal.ZERO) == 0;
                    boolean curIsZero = curPayAmt.compareTo(BigDecimal.ZERO) == 0;
                    boolean isSameAmt = dbPayAmt.compareTo(curPayAmt) == 0;
                    if (!dbIsZero && !curIsZero && !isSameAmt) {
                        // (新值-旧值)/旧值
                        amtChgRate = (curPayAmt.subtract(dbPayAmt)).divide(dbPayAmt, 4, BigDecimal.ROUND_HALF_UP)
                                .multiply(new BigDecimal(100)).abs();
                        logger.info("dbPayAmt={},curPayAmt={},amtChgRate={},tuningRate={}", dbPayAmt, curPayAmt, amtChgRate, tuningRate);
                    }
                }

                changRate = changRate.compareTo(amtChgRate) >= 0 ? changRate : amtChgRate;
                // For example 3.0000 against a tuning rate of 2 gives true.
                if (changRate.compareTo(tuningRate) > 0) {
                    return true;
                }
                break;
            default:
        }
        return false;
    }

    /**
     * 根据系统参数确认付款日期
     *
     * @param orgId  组织id
     * @param dbData 数据库数据
     * @return 付款日期
     */
    private Date getConfirmPayDate(Long orgId, DynamicObject dbData) {
        // 获取系统参数--确认付款日期
        String selectpaydate = SystemParameterHelper.getParameterString(orgId, "selectpaydate");
        Date payDate;
        // The selectpaydate parameter chooses the source: expected date, business date, the
        // current time or the audit date; any other value falls back to the expected date.
        switch (selectpaydate) {
            case "expectdate":
                payDate = dbData.getDate("expectdate");
                break;
            case "bizdate":
                payDate = dbData.getDate("bizdate");
                break;
            case "sysdate":
                payDate = new Date();
                break;
            case "auditdate":
                payDate = dbData.getDate("auditdate");
                break;
            default:
                payDate = dbData.getDate("expectdate");
                break;
        }
        return payDate;
    }

}
