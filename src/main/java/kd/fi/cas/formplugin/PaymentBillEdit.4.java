package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AcctClassifyEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

    private String labCurrencySign;
    private int currencyAmtprecision;
    private Format currencyFormat;
    private static Log logger = LogFactory.getLog(PaymentBillEdit.class);

    private void calculateAmt() {
        DynamicObject basecurrency = getDynamicObject("basecurrency");
        BigDecimal exchangeRate = (BigDecimal) getModel().getValue("exchangerate");
        String quotation = this.getString("payquotation");
        // When there is no base currency, local amounts are rounded to 10 decimal places.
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
            // A row with a null payable or discount amount adds nothing to the totals and keeps
            // its previous e_actamt and e_localamt.
            if (payAmount != null && discountAmt != null) {
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                sumAmt = sumAmt.add(actAmt);
                //以下本位币计算将四舍五入放入循环
                BigDecimal actLocalAmt = BigDecimal.ZERO;
                actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                sumLocalAmt = sumLocalAmt.add(actLocalAmt);

                setValue("e_actamt", actAmt, i);
                setValue("e_localamt", actLocalAmt, i);
            }
            // This is written even when payAmount is null, so a row without a payable amount gets
            // its unsettled amount cleared. e_unlockamt below follows the same rule.
            setValue("e_unsettledamt", payAmount, i);
            if (payAmount != null) {
                setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation, round), i);
            }
            // 锁定余额
            setValue("e_unlockamt", payAmount, i);
        }
        setValue("actpayamt", sumAmt);
        setValue("localamt", sumLocalAmt);
        // This must run after actpayamt and localamt are written, because calculateDpAmt reads
        // both back from the model.
        calculateDpAmt();
    }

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
            // The mode 4 is ROUND_HALF_UP. The paid total is cut to the bill currency's precision
            // before it is converted, so the settlement amount is derived from the same figure the
            // user sees.
            actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), 4);//ROUND_HALF_UP
        }
        //本位币金额
        BigDecimal localAmt = this.getBigDecimal("localamt");
        //约定汇率
        BigDecimal agreedRate = this.getBigDecimal("agreedrate");
        // With a zero agreed rate, dpamt, dplocalamt and lossamt keep whatever they held before;
        // they are not zeroed.
        if(agreedRate.compareTo(new BigDecimal(0)) == 0){
            return;
        }
        //清账金额
        BigDecimal dpAmt = BigDecimal.ZERO;
        // This is a two-step conversion. actpayamt goes through the agreed rate into the
        // settlement currency at that currency's precision, and the result goes through the
        // settlement exchange rate into the base currency at base precision.
        dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, dppayround);
        //清账汇率
        BigDecimal dpExchangeRate = this.getBigDecimal("dpexchangerate");
        BigDecimal dpLocalAmt = BigDecimal.ZERO;
        dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);

        // These three values are written inside beginInit/endInit, so the view is refreshed for
        // each field explicitly afterwards. Drop the updateView calls and the screen can go on
        // showing the old figures.
        getModel().beginInit();
        setValue("dpamt", dpAmt);
        setValue("dplocalamt", dpLocalAmt);
        // The loss is the base-currency gap between what the rows pay and what the settlement side
        // is worth. For example, localamt 700.00 and dplocalamt 695.00 give lossamt 5.00, and the
        // reverse order gives -5.00.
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
        if (isDiffCur) {
            payCurrency = getDynamicObject("dpcurrency");
        } else {
            payCurrency = getDynamicObject("currency");
        }
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payerAcctBank.getPkValue(), payCurrency);
        // An account that does not hold the current currency switches it to the account's default.
        // Only the settlement currency (dpcurrency) is checked when isdiffcur is set. Pushed-down
        // bills go through setValueIfAbsent rather than overwriting currency.
        if (!containCurrency) {
            Long defaultCurrencyId = (Long) payerAcctBank.get("defaultcurrency.id");
            if (isDiffCur) {
                setValue("dpcurrency", defaultCurrencyId);
            } else {
                if (isBotpCreate()) {
                    setValueIfAbsent("currency", defaultCurrencyId);
                } else {
                    setValue("currency", defaultCurrencyId);
                }
            }
        }

        // This runs after the currency may have been replaced, so the lock reflects the new
        // account.
        setCurrencyEditable();

        // 开户单位
        DynamicObject openOrg = (DynamicObject) getModel().getValue("openorg");
        // An open org that is already set is kept here, whereas the cash-account path always
        // overwrites it.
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
        // A missing payer account, settlement type "14" or the cash bill type limits the choice to
        // counter alone. The channel value is only written when isAdd is true.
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
        // Online bank and then bank-enterprise direct are appended, so selectedItem ends as the
        // last channel the account supports.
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
                // Empty tokens are dropped, so a trailing comma in the range does no harm. A range
                // that matches none of the built items leaves the combo empty and the default
                // null.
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
            // A default that the settlement type's range filtered out becomes null rather than a
            // value the combo cannot show.
            if (!contains) {
                defChannel=null;
            }
            if ("bei".equalsIgnoreCase(defChannel)) {
                getModel().setValue("fee", null);
                getModel().setValue("singlestream", Boolean.FALSE);
            }
            getModel().setValue("paymentchannel", defChannel);
        }
    }

    /**
     * Clearing the cash account falls back to the base currency.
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

        // A pushed-down bill always has currency locked, even after the branch above enabled it or
        // when only dpcurrency was toggled.
        if (this.isBotpCreate()) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"currency"});
        }
    }


    private void showBalance() {
        // Save and submit are re-enabled on every call, before any of the early exits.
        getView().setEnable(Boolean.valueOf(true), new String[]{"bar_save", "bar_submit", "bar_beforesubmit"});
        // With no org the balance label is left as it was, not cleared.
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
                        // Internal accounts (class I) take the latest stored balance. Other bank
                        // accounts ask the running-balance service, using the org's balancevalue
                        // parameter.
                        if (Objects.equals(acctBank.get("acctclassify"), AcctClassifyEnum.I.getValue())) {
                            currentBalance = getCurrBalance(acctBank);
                        } else {
                            String balanceType = SystemParameterFcsHelper.getParameterString(orgID, "balancevalue");
                            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[]{balanceType, acctBankId, currencyId});
                            BizBalanceModelBean bizBalanceModelBean = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
                            currentBalance = bizBalanceModelBean.getAmount();
                        }
                    }
                    // When both accounts are set, the cash balance replaces the bank balance, and
                    // the label switches to the book-balance caption with its tip.
                    if (CasHelper.isNotEmpty(acctCashId)) {
                        currentBalance = AcctBalanceHelper.getAccountCashCurrBalance(orgID, acctCashId, currencyId, new Date());
                        Label balanceLabel = (Label) getControl("balancelb");
                        balanceLabel.setText(ResManager.loadKDString("账面余额：", "PaymentBillEdit_4", "fi-cas-formplugin", new Object[0]));
                        LocaleString content = new LocaleString(ResManager.loadKDString("付款账户为现金账户时，账面余额即为当前时点现金日记账账面余额。", "PaymentBillEdit_3", "fi-cas-formplugin", new Object[0]));
                        ((Label) getControl("balancelb")).addTips(new Tips("text", null, content, false, null));
                    }

                    // labCurrencySign and currencyAmtprecision are shared fields, so they must be
                    // set before initFormat builds currencyFormat.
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
     * The receiving balance appears for the cash bill type never. It appears for the synergy bill
     * type always, and otherwise only when the payee is an org equal to the bill's org.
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
                Long payeeId = Long.valueOf(String.valueOf(getValue("payee")));
                if ("bos_org".equals(getModel().getValue("payeetype")) && Objects.equals(orgID, payeeId)) {
                    isPayBillSyn = true;
                    getView().setVisible(true, "rbalanceflexpanelap");
                }
            }

            if (!isPayBillSyn) {
                return;
            }

            // The receiving balance is read for the payee's bank account, not the payer's.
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
     * The newest balance row by bizdate is used. An account with no rows yields zero.
     */
    private static BigDecimal getCurrBalance(DynamicObject bankAcct) {
        DynamicObject[] load = BusinessDataServiceHelper.load("ifm_accountbalance", "amount"
                , new QFilter("accountbank", "=", bankAcct.getPkValue()).toArray()
                , "bizdate desc", 1);
        return load.length > 0 ? load[0].getBigDecimal("amount") : BigDecimal.ZERO;
    }



}
