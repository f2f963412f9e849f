/*
 * Backs a batch-entry form in which each row of the "entryentity" grid becomes one payment bill
 * when the user confirms. As fields change, propertyChanged dispatches to per-field handlers that
 * keep the row consistent: payment type and bill type, settlement type and payer account,
 * currencies and exchange-rate tables, payment channel, and the amount chain. F7 pickers are
 * filtered at open time from the current row. Modal helper forms are opened for payer, payee and
 * entrance, and closedCallBack writes their results back to the current row. On OK, every row is
 * turned into a cas_paybill object and all are saved in one operation.
 */
package kd.fi.cas.formplugin.pay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.AgentPayBillPluginHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Form plugin for the batch payment-bill grid. It is a ClickListener for the launcher text fields
 * and buttons, and a RowClickEventListener. Nearly every method takes a row index and touches only
 * that row's fields. The orgId field is the one piece of state held across calls.
 */
public class PayBillBatchInputPlugin extends BillEditPlugin implements ClickListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(PayBillBatchInputPlugin.class);
    /**
     * Organization id shared between handlers. initRowData sets it from the row's org or the
     * request context. The currency and dpcurrency handlers reset it to the request-context org.
     * setExratetableVisibility and the default lookups read it. It is not kept per row, so each
     * write replaces the value left by the previous one.
     */
    private Long orgId;

    /**
     * Registers click handlers and F7 hooks once per form. The F7 hooks read the entry grid's
     * current row index when a picker opens. Their filters therefore reflect the row being edited
     * at that moment, not the row present at registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the branches in click(). Any key added here without a branch there
        // does nothing when clicked.
        this.addClickListeners("btnok", "textorg", "textpayeracctbank", "textpayeracctcash", "textpayerbank", "textentrance", "textpayeetype");
        // Button clicks on these text fields open helper forms instead of editing the text. The
        // settle number opens a draw list; the payee fields open the payee form.
        TextEdit settletnumber = this.getView().getControl("settletnumber");
        settletnumber.addButtonClickListener(this);

        TextEdit payeename = this.getView().getControl("payeename");
        payeename.addButtonClickListener(this);
        TextEdit payeebanknum = this.getView().getControl("payeebanknum");
        payeebanknum.addButtonClickListener(this);

        TextEdit payeebankname = this.getView().getControl("payeebankname");
        payeebankname.addButtonClickListener(this);

        // Each fill method here attaches a before-F7 listener. None of them loads data at
        // registration time; the queries run when the user opens the picker.
        fillPaymentType();
        fillCurrency();
        fillEntrustorg();
        expenseItem();
        fillFundFlow();
        this.fillDpCurrency();
        this.initDraftBillF7();
    }

    @Override
    public void click(EventObject evt) {
        // Lowercases the control key before matching, so the branch literals must stay lowercase.
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey().toLowerCase();
        // The OK button saves every row of the grid at once through checkAndSave.
        if ("btnok".equals(key)) {
            checkAndSave();
        } else if ("settletnumber".equals(key)) {
            this.settleNumberClick();
        } else if ("textorg".equals(key) || "textpayeracctbank".equals(key) || "textpayeracctcash".equals(key) || "textpayerbank".equals(key)) {
            changePayerPage();
        } else if ("payeename".equals(key) || "payeebanknum".equals(key) || "payeebankname".equals(key)) {
            this.addPayee();
        } else if ("textentrance".equals(key) || "textpayeetype".equals(key)) {
            this.changeEntrancePage();
        }
    }

    /**
     * After the grid's newentry operation the new row is the last one, so its index is size minus
     * one. Other operations pass through with no row defaults applied here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("newentry".equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            this.initRowData(entryEntity.size() - 1);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A freshly created form starts with one row at index 0, which receives the same defaults
        // as a row added through newentry.
        int rowIndex = 0;
        this.initRowData(rowIndex);
    }

    /**
     * Central dispatcher for field edits in the grid. Only the first ChangeData entry is read, so
     * a multi-row change set is handled for its first row alone. Several handlers call setValue on
     * other fields, which can start further rounds of this method.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        ChangeData[] changeData = e.getChangeSet();

        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();
        // A reference comparison: two nulls or the same instance stop here. Equal values held in
        // distinct objects, such as two equal BigDecimal instances, continue into the switch.
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
            case "paymenttype":
                this.paymentTypeChanged((DynamicObject) newValue, rowIndex);
                break;
            case "bizdate":
                this.exratedateChanged(newValue, rowIndex);
                break;
            case "exratetable":
                // Exchange-rate table and date changes refresh exchange-rate editability. They are
                // then copied to the dp fields unconditionally, because isCheckDiff is FALSE.
                this.currencyF7Changed(newValue, false, rowIndex);
                this.setRecInfo("dpexratetable", newValue, Boolean.FALSE, rowIndex);
                break;
            case "exratedate":
                this.currencyF7Changed(newValue, false, rowIndex);
                this.setRecInfo("dpexratedate", newValue, Boolean.FALSE, rowIndex);
                break;
            case "entrustorg":
                this.entrustorgChange(newValue, rowIndex);
                break;
            case "org":
                this.setOpenOrg(rowIndex);
                break;
            case "payeetype": {
                // Builds a throwaway cas_paybill from the row so AgentPayBillPluginHelper can
                // judge whether this is a personal payment. The old payee is then cleared, since
                // it belonged to the previous payee type.
                DynamicObject bill = this.convertTargetBill((DynamicObject) entryentity.get(rowIndex));
                this.getModel().setValue("ispersonpay", AgentPayBillPluginHelper.isPersonPay(bill), rowIndex);
                this.clearPayeeValue(rowIndex);
                break;
            }
            case "entrance":
                // An entrance change re-derives the default payment type and bill type for the row
                // through setPaymentType.
                this.setPaymentType((String) newValue, rowIndex);
                break;
            case "paymentchannel":
                this.paymentchannelChange(rowIndex);
                break;
            case "settletype":
                // Order matters here. settleTypeChanged swaps between cash and bank payer fields
                // first. settletNumber then sets settle-number versus draft editability.
                // isClearSettleType finally compares old and new settlement categories.
                this.settleTypeChanged(e, newValue, rowIndex);
                this.settletNumber((DynamicObject) newValue, rowIndex);
                this.isClearSettleType((DynamicObject) oldValue, (DynamicObject) newValue, rowIndex);
                break;
            case "payeracctbank":
                this.payerAcctBankF7Changed(e, newValue, rowIndex);
                break;
            case "payeracctcash":
                this.payerAcctCashChanged((DynamicObject) newValue, rowIndex);
                break;
            case "currency":
                // The org id comes from the request context rather than from the row's org.
                // setExratetableVisibility below uses it to look up the default rate table.
                this.orgId = RequestContext.get().getOrgId();
                this.currencyF7Changed(newValue, true, rowIndex);
                // isCheckDiff TRUE means dpcurrency follows currency only while the row is not a
                // different-currency payment.
                this.setRecInfo("dpcurrency", newValue, Boolean.TRUE, rowIndex);
                this.setExratetableVisibility(this.orgId, rowIndex);
                break;
            case "dpcurrency":
                this.orgId = RequestContext.get().getOrgId();
                this.setRecExchangerateEditable(rowIndex);
                this.setExratetableVisibility(this.orgId, rowIndex);
                break;
            case "dpamt":
                this.dpAmtChanged(newValue, rowIndex);
                break;
            case "dpexchangerate":
            // A change to either the dp rate or the agreed rate only recomputes the dp amount and
            // loss. The base payment amount is unaffected.
            case "agreedrate":
                this.calculateDpAmt(rowIndex);
                break;
            case "exchangerate":
            case "payquotation":
            case "agreedquotation":
            case "dppayquotation":
                // Any base-side rate or quotation change recomputes the actual amount and local
                // amount. calculateAmt then chains into calculateDpAmt.
                this.calculateAmt(rowIndex);
                break;
            case "isdiffcur":
                this.isDiffCurChanged(newValue, rowIndex);
                break;
            case "e_payableamt":
                this.entries_payableAmtChanged((BigDecimal) newValue, oldValue, rowIndex);
                break;
            case "e_discountamt":
                this.entries_discountAmtChanged((BigDecimal) newValue, oldValue, rowIndex);
            default:
                break;
        }
    }

    /**
     * Names the field that setOpenOrg falls back to when the row's org has no company. Here that
     * is the bank payer account.
     */
    @Override
    protected String recPayAccount() {
        return "payeracctbank";
    }

    /**
     * For an OTR entrance, keeps the bill type in step with the payment type. A part-payment type
     * needs the PAYBILL_EXP bill type and any other type needs PAYBILL_OTR, and the bill type is
     * replaced only when it differs.
     */
    private void paymentTypeChanged(DynamicObject paymentType, int rowIndex) {
        String entrance = (String) this.getModel().getValue("entrance", rowIndex);
        if (paymentType != null && PaymentTypeEnum.OTR.name().equals(entrance)) {
            boolean isAp = paymentType.getBoolean("ispartpayment");
            Long billTypeID = (Long)this.getPk("billtype", rowIndex);
            boolean isChange = false;
            if (isAp) {
                if (!BillTypeConstants.PAYBILL_EXP.equals(billTypeID)) {
                    this.setValue("billtype", BusinessDataServiceHelper.loadSingleFromCache(BillTypeConstants.PAYBILL_EXP, "bos_billtype"));
                    isChange = true;
                }
            } else if (!BillTypeConstants.PAYBILL_OTR.equals(billTypeID)) {
                this.setValue("billtype", BusinessDataServiceHelper.loadSingleFromCache(BillTypeConstants.PAYBILL_OTR, "bos_billtype"));
                isChange = true;
            }

            if (isChange) {
                // The payment type is written back between beginInit and endInit after the
                // bill-type change. updateView then refreshes the cell so the grid shows that
                // value.
                this.getModel().beginInit();
                this.setValue("paymenttype", paymentType, rowIndex);
                this.getModel().endInit();
                this.getView().updateView("paymenttype", rowIndex);
            }
        }

        // For every non-null payment type, settleorg is editable only for part-payment types.
        // settleOrg(false, …) fills it only when it is empty. The type's default fund-flow item
        // then overwrites the row's, because isCover is true.
        if (paymentType != null) {
            boolean isAp = paymentType.getBoolean("ispartpayment");
            this.getView().setEnable(isAp, rowIndex, new String[]{"settleorg"});
            this.settleOrg(false, rowIndex);
            DynamicObject fundflowitem = paymentType.getDynamicObject("fundflowitem");
            this.fillFundflowItem(true, fundflowitem, rowIndex);
        }
    }

    /**
     * Called for bizdate changes, so newValue is the new business date. A null date leaves both
     * rate dates untouched.
     */
    private void exratedateChanged(Object newValue, int rowIndex) {
        if (newValue == null) {
            return;
        }
        Long currencyId = (Long)this.getPk("currency", rowIndex);
        Long dpCurrencyId = (Long)this.getPk("dpcurrency", rowIndex);
        Long basecurrencyId = (Long)this.getPk("basecurrency", rowIndex);
        // When both currencies are empty or equal to the base currency, exratedate has been
        // disabled and nulled by setExratetableVisibility, so only the dp date follows. Otherwise
        // both dates follow the business date. Example: base CNY, currency USD gives both set.
        if ((currencyId == null || currencyId.equals(basecurrencyId)) && (dpCurrencyId == null || dpCurrencyId.equals(basecurrencyId))) {
            this.setValue("dpexratedate", newValue, rowIndex);
        } else {
            this.setValue("exratedate", newValue, rowIndex);
            setValue("dpexratedate", newValue, rowIndex);
        }
    }

    /**
     * Rejects a payable amount whose absolute value is below the cash discount's absolute value,
     * and puts the old value back. Example: discount -120 and payable 100 gives 120 > 100, so the
     * tip is shown and payable reverts. An empty discount counts as zero.
     */
    private void entries_payableAmtChanged(BigDecimal payableAmt, Object oldValue, int rowIndex) {
        FormDataModel model = (FormDataModel)this.getModel();

        BigDecimal discountAmt = (BigDecimal) model.getValue("e_discountamt", rowIndex);
        discountAmt = (discountAmt != null ? discountAmt : BigDecimal.ZERO);
        if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("现金折扣绝对值不允许大于应付金额绝对值！",
                    "PaymentBillEdit_2", "fi-cas-formplugin", new Object[0])));
            this.setValue("e_payableamt", oldValue, rowIndex);
            return;
        }

        // Only a value that passes the check reaches the amount recalculation.
        calculateAmt(rowIndex);
    }

    /**
     * Mirror of the payable check, run from the discount side. The payable amount defaults to zero
     * when empty, so any non-zero discount is rejected until a payable amount is entered.
     */
    private void entries_discountAmtChanged(BigDecimal discountAmt, Object oldValue, int rowIndex) {
        FormDataModel model = (FormDataModel)this.getModel();

        BigDecimal payableAmt = (BigDecimal) model.getValue("e_payableamt", rowIndex);
        payableAmt = (payableAmt != null ? payableAmt : BigDecimal.ZERO);
        if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("现金折扣绝对值不允许大于应付金额绝对值！",
                    "PaymentBillEdit_2", "fi-cas-formplugin", new Object[0])));
            this.setValue("e_discountamt", oldValue, rowIndex);
            return;
        }

        calculateAmt(rowIndex);
    }


    /**
     * The channel feeds isBePay, so a channel change re-evaluates which of usage, settle number
     * and draft bill are editable.
     */
    private void paymentchannelChange(int rowIndex) {
        this.ctrBeInfoVisibility(rowIndex);
    }

    /**
     * Switches the row between cash and bank payer fields according to the new settlement type. It
     * then rebuilds the payment-channel list from whatever bank account remains.
     */
    private void settleTypeChanged(PropertyChangedArgs e, Object newValue, int rowIndex) {
        this.ctrBeInfoVisibility(rowIndex);
        DynamicObject settleType = (DynamicObject) newValue;
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            // Cash settlement clears every bank-side payer field. If no cash account is set, the
            // org's default payer cash account fills in, and its number is copied to the display
            // text.
            this.setValue("payeracctbank", null, rowIndex);
            this.setValue("payerbank", null, rowIndex);
            this.setValue("textpayeracctbank", null, rowIndex);
            this.setValue("textpayerbank", null, rowIndex);
            if (this.getDynamicObject("payeracctcash", rowIndex) == null) {
                this.setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash((Long)this.getPk("org", rowIndex), "payer"), rowIndex);
            }

            DynamicObject accountCash = this.getDynamicObject("payeracctcash", rowIndex);
            if (accountCash != null) {
                this.setValue("textpayeracctcash", accountCash.getString("number"), rowIndex);
            }

            // Cash payments cannot be different-currency payments. isdiffcur is reset to off and
            // locked; non-cash settlement unlocks it again.
            setValue("isdiffcur", "0", rowIndex);
            this.getView().setEnable(false, rowIndex, new String[]{"isdiffcur"});
        } else {
            this.setValue("payeracctcash", null, rowIndex);
            this.setValue("textpayeracctcash", null, rowIndex);
            this.getView().setEnable(true, rowIndex, new String[]{"isdiffcur"});
        }

        // After a switch to cash the bank account is null here, so the channel list falls back to
        // counter alone.
        DynamicObject accountBank = this.getDynamicObject("payeracctbank", rowIndex);
        this.setPaymentChannelValue(accountBank, Boolean.TRUE, rowIndex);
    }

    /**
     * The settle number and draft bill fields are mutually exclusive according to isDraft. usage
     * is editable only for bank-enterprise payments as judged by isBePay. settletNumber can later
     * override the first two using system parameters.
     */
    private void ctrBeInfoVisibility(int rowIndex) {
        boolean isBePay = this.isBePay(rowIndex);
        this.getView().setEnable(!this.isDraft(rowIndex), rowIndex, new String[]{"settletnumber"});
        this.getView().setEnable(this.isDraft(rowIndex), rowIndex, new String[]{"draftbill"});
        this.getView().setEnable(isBePay, rowIndex, new String[]{"usage"});
    }

    /**
     * True for the BANK, BUSINESS, CHECK and PROMISSORY settlement categories. Any other category,
     * or no settlement type at all, is not a draft payment.
     */
    private boolean isDraft(int rowIndex) {
        DynamicObject settleType = (DynamicObject)this.getModel().getValue("settletype", rowIndex);
        if (settleType != null) {
            String settlementType = settleType.getString("settlementtype");
            return Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) || Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) || Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue()) || Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue());
        } else {
            return false;
        }
    }

    /**
     * Builds the channel combo list, starting with counter. With a bank account and a settlement
     * code other than "14", online bank is added when the account's isopenbank flag is set and BEI
     * when issetbankinterface is set. selectedItem ends as the last item added, so BEI outranks
     * online bank.
     */
    private void setPaymentChannelValue(DynamicObject payerAcctBank, boolean isAdd, int rowIndex) {
        List<ComboItem> comboItems = new ArrayList(1);
        ComboEdit paymentChannel = (ComboEdit)this.getControl("paymentchannel");
        DynamicObject settleType = this.getDynamicObject("settletype", rowIndex);
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(PaymentChannelEnum.COUNTER.getName()));
        ComboItem selectedItem = comboItem;
        comboItems.add(comboItem);
        // With no account, or settlement code "14", the else branch below offers counter only.
        if (null != payerAcctBank && (settleType == null || !"14".equals(settleType.getString("settlementtype")))) {
            if (payerAcctBank.getBoolean("isopenbank")) {
                ComboItem item = new ComboItem();
                item.setValue(PaymentChannelEnum.ONLINEBANK.getValue());
                item.setCaption(new LocaleString(PaymentChannelEnum.ONLINEBANK.getName()));
                selectedItem = item;
                comboItems.add(item);
            }

            if (payerAcctBank.getBoolean("issetbankinterface")) {
                ComboItem item = new ComboItem();
                item.setValue(PaymentChannelEnum.BEI.getValue());
                item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.BEI.getName(), "PaymentBillEdit_18", "fi-cas-formplugin", new Object[0])));
                selectedItem = item;
                comboItems.add(item);
            }

            String defaultPaymentChannel = "";
            if (Objects.nonNull(settleType)) {
                String paymentChannelRange = settleType.getString("paymentchannel");
                defaultPaymentChannel = settleType.getString("defaultpaymentchannel");
                if (StringUtils.isNotEmpty(paymentChannelRange)) {
                    // The settle type's comma list restricts the offered channels and may even
                    // drop counter. Empty pieces are skipped, so "counter,,bei" yields two
                    // entries.
                    List<String> paymentChannels = (List)Arrays.stream(paymentChannelRange.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    comboItems.removeIf((i) -> {
                        return !paymentChannels.contains(i.getValue());
                    });
                }
            }

            paymentChannel.setComboItems(comboItems);
            // Default choice: start from the last-added item. A settlement type other than COLLECT
            // forces counter, and the settle type's own default channel overrides both. Example:
            // with both account flags, a COLLECT type, range "bei" and no default, the result is
            // BEI. A non-COLLECT type whose range lacks counter yields null.
            if (isAdd) {
                String defChannel = selectedItem.getValue();
                if (settleType != null && !SettleMentTypeEnum.COLLECT.getValue().equals(settleType.getString("settlementtype"))) {
                    defChannel = PaymentChannelEnum.COUNTER.getValue();
                }

                if (StringUtils.isNotEmpty(defaultPaymentChannel)) {
                    defChannel = defaultPaymentChannel;
                }

                String finalDefChannel = defChannel;
                boolean contains = comboItems.stream().anyMatch((item) -> {
                    return Objects.equals(finalDefChannel, item.getValue());
                });
                // A default not among the filtered items is cleared to null, so the stored channel
                // always matches an offered item or is empty.
                if (!contains) {
                    defChannel = null;
                }

                this.getModel().setValue("paymentchannel", defChannel, rowIndex);
            }
        } else {
            paymentChannel.setComboItems(comboItems);
            if (isAdd) {
                this.getModel().setValue("paymentchannel", selectedItem.getValue(), rowIndex);
            }
        }

    }

    /**
     * Aligns the row's settlement type with the account's allowed list, which is a multi-select
     * whose rows wrap each type in fbasedataid. An empty or missing list changes nothing.
     */
    private void setSettleTypeValue(DynamicObject payerAcctBank, int rowIndex) {
        if (payerAcctBank != null) {
            DynamicObjectCollection settlementypes = payerAcctBank.getDynamicObjectCollection("settlementtype");
            if (settlementypes != null && settlementypes.size() > 0) {
                Set<Long> idSet = new HashSet();
                for (DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject)settlementype.get("fbasedataid")).getLong("id"));
                }

                DynamicObject settleType = this.getDynamicObject("settletype", rowIndex);
                // With exactly one allowed type, that type is set unless it is a cash type,
                // because cash settlement would clear the bank account just chosen.
                if (idSet.size() == 1) {
                    DynamicObject settletype = BusinessDataServiceHelper.loadSingleFromCache((Long)idSet.iterator().next(), "bd_settlementtype", "id,settlementtype");
                    if (BaseDataHelper.isSettleTypeCash(settletype)) {
                        return;
                    }

                    this.setValue("settletype", idSet.iterator().next(), rowIndex);
                } else if (settleType != null && !idSet.contains((Long)settleType.getPkValue())) {
                    this.setValue("settletype", null, rowIndex);
                }
            }
        }

    }

    //结算方式修改后  清空结算号
    private void isClearSettleType(DynamicObject oldValue, DynamicObject newValue, int rowIndex) {

        String settletnumber = (String)this.getModel().getValue("settletnumber", rowIndex);
        // Clears only when a settle number is present and the old type was CREDIT. The new type
        // must be non-CREDIT or empty. A change between two non-CREDIT types keeps the number. The
        // source bill type from the drawn arrival is cleared together with the number.
        if (EmptyUtil.isNoEmpty(settletnumber) && Objects.nonNull(oldValue) && SettleMentTypeEnum.CREDIT.getValue().equals(oldValue.getString("settlementtype")) && (Objects.nonNull(newValue) && !SettleMentTypeEnum.CREDIT.getValue().equals(newValue.getString("settlementtype")) || Objects.isNull(newValue))) {
            this.getModel().setValue("settletnumber", (Object)null, rowIndex);
            this.getModel().setValue("sourcebilltype", (Object)null, rowIndex);
        }

    }

    /**
     * Handles a payer bank account change. It is also called directly from initRowData with a null
     * event, which is fine because the event argument is not read. A null account clears the bank,
     * leaves only the counter channel, and recomputes currency editability.
     */
    private void payerAcctBankF7Changed(PropertyChangedArgs e, Object newValue, int rowIndex) {
        DynamicObject payerAcctBank = (DynamicObject) newValue;
        this.ctrBeInfoVisibility(rowIndex);
        if (payerAcctBank == null) {
            this.setValue("payerbank", null, rowIndex);
            this.setValue("textpayerbank", null, rowIndex);
            this.setPaymentChannelValue((DynamicObject) null, Boolean.TRUE, rowIndex);
            this.setCurrencyEditable(rowIndex);
        } else {
            DynamicObject bank = payerAcctBank.getDynamicObject("bank");
            this.setValue("payerbank", bank, rowIndex);
            this.setValue("textpayerbank", CasHelper.getLocalValue(bank, "name"), rowIndex);
            // The currency that must be payable from the account depends on isdiffcur. That is
            // dpcurrency when paying in a different currency, and currency otherwise.
            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur", rowIndex);
            DynamicObject payCurrency = null;
            if (isDiffCur) {
                payCurrency = this.getDynamicObject("dpcurrency", rowIndex);
            } else {
                payCurrency = this.getDynamicObject("currency", rowIndex);
            }
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payerAcctBank.getPkValue(), payCurrency);
            // An account that cannot pay in that currency switches the corresponding field to the
            // account's default currency. For example, a USD row on a CNY-only account becomes
            // CNY.
            if (!containCurrency) {
                Long defaultCurrencyId = (Long) payerAcctBank.get("defaultcurrency.id");
                if (isDiffCur) {
                    this.setValue("dpcurrency", defaultCurrencyId, rowIndex);
                } else {
                    this.setValue("currency", defaultCurrencyId, rowIndex);
                }
            }
            // The order is editability, open org, channel list, settlement type alignment, then
            // settleorg. settleOrg(true, …) overwrites settleorg with the new open org even when
            // one was already set.
            this.setCurrencyEditable(rowIndex);
            this.setOpenOrg(rowIndex);
            this.setPaymentChannelValue(payerAcctBank, Boolean.TRUE, rowIndex);
            this.setSettleTypeValue(payerAcctBank, rowIndex);
            this.settleOrg(true, rowIndex);
        }
    }

    /**
     * Cash-account counterpart of the bank handler. Clearing the account resets currency to
     * basecurrency through the overload without a row index. The currency check uses
     * cas_accountcash, and openorg is copied directly from the account.
     */
    private void payerAcctCashChanged(DynamicObject acctCash, int rowIndex) {
        if (acctCash == null) {
            this.setValue("currency", this.getDynamicObject("basecurrency"), rowIndex);
            this.setCurrencyEditable(rowIndex);
        } else {
            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur", rowIndex);
            DynamicObject payCurrency = null;
            if (isDiffCur) {
                payCurrency = this.getDynamicObject("dpcurrency", rowIndex);
            } else {
                payCurrency = this.getDynamicObject("currency", rowIndex);
            }
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", acctCash.getPkValue(), payCurrency);
            if (!containCurrency) {
                DynamicObject defaultCurrency = acctCash.getDynamicObject("defaultcurrency");
                if (isDiffCur) {
                    this.setValue("dpcurrency", defaultCurrency, rowIndex);
                } else {
                    this.setValue("currency", defaultCurrency, rowIndex);
                }
            }
            this.setCurrencyEditable(rowIndex);
            this.setValue("openorg", acctCash.getDynamicObject("openorg"), rowIndex);
        }
    }

    /**
     * Currency editability follows the payer account. For cash it is editable unless the cash
     * account is isbycurrency; for a bank account only when ismulcurrency is set. With no account
     * it stays editable. isdiffcur decides whether dpcurrency or currency is locked.
     */
    private void setCurrencyEditable(int rowIndex) {
        Boolean isCurrencyEditable = true;
        DynamicObject settleType = this.getDynamicObject("settletype", rowIndex);
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        if (isCash) {
            DynamicObject accountCash = this.getDynamicObject("payeracctcash", rowIndex);
            if (accountCash != null) {
                isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
            }
        } else {
            DynamicObject accountBank = this.getDynamicObject("payeracctbank", rowIndex);
            if (accountBank != null) {
                isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
            }
        }

        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur", rowIndex);
        if (isDiffCur) {
            this.getView().setEnable(isCurrencyEditable, rowIndex, new String[]{"dpcurrency"});
        } else {
            this.getView().setEnable(isCurrencyEditable, rowIndex, new String[]{"currency"});
        }
    }

    /**
     * Same rule as the other overload, but takes isdiffcur from the caller. isDiffCurChanged
     * passes the new value so it does not depend on the model having stored it yet.
     */
    private void setCurrencyEditable(Boolean isDiffCur, int rowIndex) {
        Boolean isCurrencyEditable = true;
        DynamicObject settleType = this.getDynamicObject("settletype", rowIndex);
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        if (isCash) {
            DynamicObject accountCash = this.getDynamicObject("payeracctcash", rowIndex);
            if (accountCash != null) {
                isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
            }
        } else {
            DynamicObject accountBank = this.getDynamicObject("payeracctbank", rowIndex);
            if (accountBank != null) {
                isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
            }
        }
        if (isDiffCur) {
            this.getView().setEnable(isCurrencyEditable, rowIndex, new String[]{"dpcurrency"});
        } else {
            this.getView().setEnable(isCurrencyEditable, rowIndex, new String[]{"currency"});
        }
    }

    /**
     * Restricts the payment-type picker to enabled types. An AP entrance allows only part-payment
     * types and any other non-empty entrance only non-part-payment types. An empty entrance adds
     * no condition. setFilter replaces any previous list filter.
     */
    private void fillPaymentType() {
        BasedataEdit paymenttypeF7 = (BasedataEdit)this.getControl("paymenttype");
        paymenttypeF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            QFilter qFilter = new QFilter("enable", "=", "1");
            Object entrance = this.getModel().getValue("entrance", index);
            if (entrance != null && !"".equals(entrance)) {
                if (PaymentTypeEnum.AP.name().equals(entrance)) {
                    qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));
                } else {
                    qFilter = qFilter.and(new QFilter("ispartpayment", "=", "0"));
                }
            }

            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * While the row is not a different-currency payment, the currency picker offers only
     * currencies held by the payer account. That is the cash account for cash settlement and the
     * bank account otherwise. Without an account, all enabled currencies are offered.
     */
    private void fillCurrency() {
        BasedataEdit currencyF7 = (BasedataEdit)this.getControl("currency");
        currencyF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            QFilter qFilter = new QFilter("enable", "=", "1");
            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur", index);
            if (!isDiffCur) {
                DynamicObject settleType = (DynamicObject)this.getModel().getValue("settletype", index);
                boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
                if (isCash) {
                    DynamicObject accountCash = (DynamicObject)this.getModel().getValue("payeracctcash", index);
                    if (accountCash != null) {
                        List<Long> currencys = AccountCashHelper.getCurrencys(Collections.singletonList((Long)accountCash.getPkValue()));
                        qFilter = qFilter.and(new QFilter("id", "in", currencys));
                    }
                } else {
                    DynamicObject payerAcctBank = (DynamicObject)this.getModel().getValue("payeracctbank", index);
                    if (payerAcctBank != null) {
                        Set<Long> currencys = AccountBankHelper.getCurrencyPks((Long)payerAcctBank.getPkValue());
                        qFilter = qFilter.and(new QFilter("id", "in", currencys));
                    }
                }
            }

            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Passes an org-function id to the entrust-org picker. The variable is named currencyF7, but
     * the control is entrustorg.
     */
    private void fillEntrustorg() {
        BasedataEdit currencyF7 = (BasedataEdit)this.getControl("entrustorg");
        currencyF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("orgFuncId", "08");
        });
    }

    /**
     * Limits expense items to those linked in er_expenseitembill to the cas_paybill bill type.
     * When no link row exists, the listener returns early and the picker is left unfiltered. The
     * filter is appended to the existing QFilters rather than replacing them.
     */
    protected void expenseItem() {

        BasedataEdit orgCtrl = (BasedataEdit) getControl("e_expenseitem");
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject[] objects = BusinessDataServiceHelper.load("er_expenseitembill", "id,expenseitem",
                    new QFilter[]{new QFilter("billtype.bill_number.number", "=", "cas_paybill")});
            if (EmptyUtil.isEmpty(objects)) {
                return;
            }
            List<Object> ids = Arrays.stream(objects).map(o -> o.get("expenseitem.id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    /**
     * Sends the row's org primary key to the fund-flow picker as a string custom parameter. The
     * row is expected to have an org when the picker opens.
     */
    private void fillFundFlow() {
        BasedataEdit fundFlow = (BasedataEdit) this.getControl("e_fundflowitem");
        fundFlow.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object org = this.getModel().getValue("org", index);
            showParam.setCustomParam("org", String.valueOf(((DynamicObject) org).getPkValue()));
        });
    }

    /**
     * The dp currency picker applies the payer-account currency restriction only while the row is
     * a different-currency payment. It is the opposite gate to fillCurrency.
     */
    private void fillDpCurrency() {
        BasedataEdit currencyF7 = (BasedataEdit)this.getControl("dpcurrency");
        currencyF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            QFilter qFilter = new QFilter("enable", "=", "1");
            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur", index);
            if (isDiffCur) {
                DynamicObject settleType = (DynamicObject)this.getModel().getValue("settletype", index);
                boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
                if (isCash) {
                    DynamicObject accountCash = (DynamicObject)this.getModel().getValue("payeracctcash", index);
                    if (accountCash != null) {
                        List<Long> currencys = AccountCashHelper.getCurrencys(Collections.singletonList((Long)accountCash.getPkValue()));
                        qFilter = qFilter.and(new QFilter("id", "in", currencys));
                    }
                } else {
                    DynamicObject payerAcctBank = (DynamicObject)this.getModel().getValue("payeracctbank", index);
                    if (payerAcctBank != null) {
                        Set<Long> currencys = AccountBankHelper.getCurrencyPks((Long)payerAcctBank.getPkValue());
                        qFilter = qFilter.and(new QFilter("id", "in", currencys));
                    }
                }
            }

            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }


    /**
     * The draft picker needs a currency, a payee type and a payee name; otherwise it is cancelled
     * with a tip. Three alternative sets of drafts are OR-ed together: receivable drafts held
     * directly by the company; receivable drafts in the company's bill pools; and payable drafts
     * from the listed sources addressed to the payee name. All must match the currency and be
     * audited, registered and successfully transferred.
     */
    private void initDraftBillF7() {
        BasedataEdit draftbill = (BasedataEdit)this.getControl("draftbill");
        draftbill.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object currency = this.getModel().getValue("currency", rowIndex);
            if (CasHelper.isEmpty(currency)) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请填写币别！", "PaymentBillDraftEditPlugin_0", "fi-cas-formplugin", new Object[0]));
            } else {
                Object payeetype = this.getModel().getValue("payeetype", rowIndex);
                Object payeename = this.getModel().getValue("payeename", rowIndex);
                if (!CasHelper.isEmpty(payeetype) && !CasHelper.isEmpty(payeename)) {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    // With no org the id becomes 0 and the name empty. An empty name makes
                    // getIsExcludedBills return no ids.
                    long orgId = this.getModel().getValue("org", rowIndex) == null ? 0L : ((DynamicObject)this.getModel().getValue("org", rowIndex)).getLong("id");
                    String orgName = this.getModel().getValue("org", rowIndex) == null ? "" : ((DynamicObject)this.getModel().getValue("org", rowIndex)).getString("name");
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    QFilter receFilter = new QFilter("company.id", "=", orgId);
                    receFilter.and(new QFilter("rptype", "=", "receivebill"));
                    // A draft qualifies if it is not locked by endorse-pay, or if the lock belongs
                    // to a cas_paybill with this form's data-entity primary key as a string.
                    receFilter.and((new QFilter("isendorsepay", "=", "0")).or((new QFilter("isendorsepay", "=", "1")).and(new QFilter("locksourcebilltype", "=", "cas_paybill")).and(new QFilter("locksourcebillid", "=", String.valueOf(this.getModel().getDataEntity().getPkValue())))));
                    receFilter.and(new QFilter("currency", "=", ((DynamicObject)currency).get("id")));
                    receFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                    receFilter.and(new QFilter("draftbillstatus", "=", "registered"));
                    receFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
                    QFilter nullFilter = QFilter.isNull("billpool");
                    // The direct branch takes only drafts outside any bill pool, where billpool is
                    // 0 or null. Pooled drafts are covered by the pool branch below.
                    receFilter.and((new QFilter("billpool", "=", 0)).or(nullFilter));
                    List<Long> poolIds = this.getBillPoolByCompany(orgId);
                    QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
                    // Lock rule for pooled drafts, read per org from the cdm application
                    // parameters. When isShowUnLockBill is set, unlocked drafts and drafts locked
                    // to this org both qualify. Otherwise only drafts locked to this org qualify.
                    boolean isShowUnLockBill = (Boolean)SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isShowUnLockBill");
                    if (isShowUnLockBill) {
                        qFilterBillPool.and((new QFilter("poollockstatus", "=", "0")).or(QFilter.isNull("poollockstatus")).or((new QFilter("poollockstatus", "=", "1")).and(new QFilter("poollockorg", "=", orgId))));
                    } else {
                        qFilterBillPool.and((new QFilter("poollockstatus", "=", "1")).and(new QFilter("poollockorg", "=", orgId)));
                    }

                    qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
                    qFilterBillPool.and(new QFilter("currency", "=", ((DynamicObject)currency).get("id")));
                    qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                    qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
                    qFilterBillPool.and(new QFilter("draftbilltranstatus", "=", "success"));
                    boolean isExcludedBills = (Boolean)SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isexcludedbills");
                    // The isexcludedbills parameter removes from the pool branch those drafts of
                    // other companies that name this org as a party.
                    if (isExcludedBills) {
                        List<Long> ids = this.getIsExcludedBills(orgId, currency, orgName, appId);
                        if (EmptyUtil.isNoEmpty(ids) && ids.size() > 0) {
                            qFilterBillPool.and("id", "not in", ids.toArray());
                        }
                    }

                    QFilter payFilter = new QFilter("company.id", "=", orgId);
                    payFilter.and(new QFilter("source", "in", new String[]{"handregister", "apply", "cdm"}));
                    payFilter.and(new QFilter("rptype", "=", "paybill"));
                    payFilter.and((new QFilter("isendorsepay", "=", "0")).or((new QFilter("isendorsepay", "=", "1")).and(new QFilter("locksourcebilltype", "=", "cas_paybill")).and(new QFilter("locksourcebillid", "=", String.valueOf(this.getModel().getDataEntity().getPkValue())))));
                    payFilter.and(new QFilter("currency", "=", ((DynamicObject)currency).get("id")));
                    payFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                    payFilter.and(new QFilter("draftbillstatus", "=", "registered"));
                    payFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
                    payFilter.and(new QFilter("receivername", "=", payeename));
                    // A settlement type narrows all three branches to the draft bill types that
                    // DraftHelper maps to it.
                    Object settleType = this.getModel().getValue("settletype", rowIndex);
                    if (settleType != null) {
                        DynamicObject settleTypeObj = (DynamicObject)settleType;
                        List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
                        receFilter.and((new QFilter("draftbilltype.id", "in", billTypeIdList)));
                        qFilterBillPool.and((new QFilter("draftbilltype.id", "in", billTypeIdList)));
                        payFilter.and((new QFilter("draftbilltype.id", "in", billTypeIdList)));
                    }

                    QFilter qFilter = receFilter.or(qFilterBillPool).or(payFilter);
                    int rowCount = this.getModel().getEntryRowCount("entryentity");
                    List<Long> ids = new ArrayList(0);

                    // exclude drafts already chosen on other rows
                    for(int i = 0; i < rowCount; ++i) {
                        if (rowIndex != i) {
                            // The draftbill value is a multi-select collection whose rows hold the
                            // picked draft in fbasedataid. That is where the id is read.
                            Object draftbillColl = this.getModel().getValue("draftbill", i);
                            if (null != draftbillColl) {
                                DynamicObjectCollection colls = (DynamicObjectCollection)draftbillColl;
                                for (DynamicObject coll : colls) {
                                    ids.add(coll.getDynamicObject("fbasedataid").getLong("id"));
                                }
                            }
                        }
                    }

                    // Drafts already picked on another row are excluded, so the same draft cannot
                    // be used twice in one batch.
                    if (ids.size() > 0) {
                        qFilter.and(new QFilter("id", "not in", ids));
                    }

                    showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin", new Object[0]));
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                } else {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请填写收款人！", "PaymentBillDraftEditPlugin_0_1", "fi-cas-formplugin", new Object[0]));
                }
            }
        });
    }

    /**
     * Returns the ids of enabled bill pools where the org is the pool's company or appears in its
     * entry rows. No match returns an empty list.
     */
    private List<Long> getBillPoolByCompany(long orgId) {
        DynamicObject[] billPools = BusinessDataServiceHelper.load("cdm_billpool", "id", new QFilter[]{(new QFilter("entryentity.e_company", "=", orgId)).or(new QFilter("company", "=", orgId)), new QFilter("enable", "=", "1")});
        List<Long> poolIds = new ArrayList(billPools.length);

        for (DynamicObject billPool : billPools) {
            poolIds.add(billPool.getLong("id"));
        }

        return poolIds;
    }

    /**
     * Finds pooled receivable drafts of other companies (company id differs from orgId) in which
     * orgName takes part. That means it is the deliverer, drawer or receiver, or the initiator or
     * opponent in any endorsement row. Matching is by exact name string, and an empty orgName
     * returns an empty list.
     */
    private List<Long> getIsExcludedBills(long orgId, Object currency, String orgName, String appId) {
        List<Long> ids = new ArrayList();
        if (EmptyUtil.isEmpty(orgName)) {
            return ids;
        } else {
            List<Long> poolIds = this.getBillPoolByCompany(orgId);
            QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
            boolean isShowUnLockBill = (Boolean)SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isShowUnLockBill");
            if (isShowUnLockBill) {
                qFilterBillPool.and((new QFilter("poollockstatus", "=", "0")).or(QFilter.isNull("poollockstatus")).or((new QFilter("poollockstatus", "=", "1")).and(new QFilter("poollockorg", "=", orgId))));
            } else {
                qFilterBillPool.and((new QFilter("poollockstatus", "=", "1")).and(new QFilter("poollockorg", "=", orgId)));
            }

            qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
            qFilterBillPool.and(new QFilter("currency", "=", ((DynamicObject)currency).get("id")));
            qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
            qFilterBillPool.and(new QFilter("draftbilltranstatus", "=", "success"));
            qFilterBillPool.and(new QFilter("company.id", "!=", orgId));
            DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,delivername,drawername,receivername,endorseentry.id,endorseentry.initiatorname,endorseentry.opponentname", qFilterBillPool.toArray());
            if (EmptyUtil.isNoEmpty(receivablebills)) {
                for (DynamicObject receivablebill : receivablebills) {
                    String delivername = receivablebill.getString("delivername");
                    String drawername = receivablebill.getString("drawername");
                    String receivername = receivablebill.getString("receivername");
                    // Header names are checked first. Only drafts where none matches fall through
                    // to the endorsement rows.
                    if (!orgName.equals(delivername) && !orgName.equals(drawername) && !orgName.equals(receivername)) {
                        DynamicObjectCollection endorseentrys = receivablebill.getDynamicObjectCollection("endorseentry");
                        if (EmptyUtil.isNoEmpty(endorseentrys)) {
                            for (DynamicObject endorseentry : endorseentrys) {
                                String initiatorname = endorseentry.getString("initiatorname");
                                String opponentname = endorseentry.getString("opponentname");
                                if (orgName.equals(initiatorname) || orgName.equals(opponentname)) {
                                    ids.add(receivablebill.getLong("id"));
                                    // The break stops after the first matching endorsement, so
                                    // each draft id is added at most once.
                                    break;
                                }
                            }
                        }
                    } else {
                        ids.add(receivablebill.getLong("id"));
                    }
                }
            }

            return ids;
        }
    }

    /**
     * Saves all rows as separate cas_paybill bills in one save call. An empty grid returns without
     * doing anything.
     */
    private void checkAndSave() {
        DynamicObjectCollection dataRows = this.getModel().getEntryEntity("entryentity");
        if (CasHelper.isEmpty(dataRows)) {
            return;
        }

        DynamicObject[] targetBills = new DynamicObject[dataRows.size()];
        for (int i = 0; i < dataRows.size(); i++) {
            targetBills[i] = convertTargetBill((DynamicObject) dataRows.get(i));
        }
        OperateOption option = OperateOption.create();
        // batchinput tags the save so operation code can tell a batch entry from a single bill.
        option.setVariableValue("coderule_billno_from_init", "true");//新建状态生成编码
        option.setVariableValue("batchinput", "batchpaybill");
        OperationResult operationResult = OperateServiceHelper.execOperate("save",
                "cas_paybill", targetBills, option, true);
        // A failed save is logged and shown to the user; the grid stays editable.
        if (!operationResult.isSuccess()) {
            logger.error(String.valueOf(operationResult.getAllErrorOrValidateInfo()));
            this.getView().showOperationResult(operationResult);
        } else {
            // The count is the number of primary keys the save reports as successful.
            int okCount = operationResult.getSuccessPkIds().size();
            String msg = String.format(ResManager.loadKDString("已成功录入%s条付款单",
                    "PayBillBatch_0", "fi-cas-formplugin", new Object[0]), okCount);

            this.getView().showSuccessNotification(msg, 3000);
            // After a successful save, OK and the row operations are disabled. This keeps the same
            // rows from being saved a second time as new bills.
            this.getView().setEnable(false, new String[]{"btnok", "newentry", "copyentry", "deleteentry"});
        }
    }

    /**
     * Copies a grid row into a new in-memory cas_paybill. Header fields are copied under the same
     * names, and the row's e_* and related fields become the bill's single entry line. Selected
     * drafts are added as cas_draftinfo rows. The bill is not saved here; callers either save it
     * or only inspect it.
     */
    private DynamicObject convertTargetBill(DynamicObject row) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_paybill"));
        bill.set("billstatus", row.get("billstatus"));
        bill.set("bizdate", row.get("bizdate"));
        bill.set("expectdate", row.get("expectdate"));
        bill.set("entrustorg", row.get("entrustorg"));
        bill.set("billtype", row.get("billtype"));//单据类型
        bill.set("entrance", row.get("entrance"));
        bill.set("paymenttype", row.get("paymenttype"));//付款类型
        bill.set("paymentidentify", row.get("paymentidentify"));//付款标识

        bill.set("description", row.get("description"));
        bill.set("isdiffcur", row.get("isdiffcur"));
        bill.set("ispersonpay", row.get("ispersonpay"));
        bill.set("payeetype", row.get("payeetype"));
        bill.set("settletype", row.get("settletype"));
        bill.set("openorg", row.get("openorg"));

        bill.set("priority", row.get("priority"));//优先级
        bill.set("paymentchannel", row.get("paymentchannel"));// 付款渠道

        bill.set("draftbill", row.get("draftbill"));//票据
        bill.set("org", row.get("org"));
        bill.set("basecurrency", row.get("basecurrency"));
        bill.set("payee", row.get("payee"));
        bill.set("payeename", row.get("payeename"));
        bill.set("payeebanknum", row.get("payeebanknum"));
        bill.set("recaccbankname", row.get("recaccbankname"));
        bill.set("payeebankname", row.get("payeebankname"));
        bill.set("recbanknumber", row.get("recbanknumber"));  //收款银行行号

        bill.set("payeracctcash", row.get("payeracctcash"));
        bill.set("payerbank", row.get("payerbank"));
        bill.set("payeracctbank", row.get("payeracctbank"));
        bill.set("reccountry", row.get("reccountry"));
        bill.set("recprovince", row.get("recprovince"));
        bill.set("reccity", row.get("reccity"));

        bill.set("exratetable", row.get("exratetable"));//汇率表
        bill.set("exratedate", row.get("exratedate"));//汇率日期
        bill.set("currency", row.get("currency"));//币别
        bill.set("exchangerate", row.get("exchangerate"));//汇率
        bill.set("payquotation", row.get("payquotation"));//报价方式
        bill.set("actpayamt", row.get("actpayamt"));//付款金额
        bill.set("localamt", row.get("localamt"));//本位币金额


        bill.set("dpexratetable", row.get("dpexratetable"));//汇率表【代付】
        bill.set("dpexratedate", row.get("dpexratedate"));//汇率日期【代付】
        bill.set("dpcurrency", row.get("dpcurrency"));//币别【我方】
        bill.set("dpexchangerate", row.get("dpexchangerate"));//汇率【我方】
        bill.set("dppayquotation", row.get("dppayquotation"));//报价方式【我方】
        bill.set("dpamt", row.get("dpamt"));//我方付款金额
        bill.set("dplocalamt", row.get("dplocalamt"));//我方本位币金额
        bill.set("contractno", row.get("contractno"));//合作伙伴付款合同号
        bill.set("agreedrate", row.get("agreedrate"));//双方约定汇率
        bill.set("agreedquotation", row.get("agreedquotation"));
        bill.set("lossamt", row.get("lossamt"));
        bill.set("usage", row.get("usage"));//用途（备注）

        //添加分录信息
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
        // Each grid row holds one payable line, so every bill gets exactly one entry row.
        DynamicObject entyInfo = entry.addNew();
        entyInfo.set("e_material", row.get("e_material"));//物料
        entyInfo.set("e_expenseitem", row.get("e_expenseitem"));
        entyInfo.set("settleorg", row.get("settleorg"));
        entyInfo.set("e_payableamt", row.get("e_payableamt"));
        entyInfo.set("e_discountamt", row.get("e_discountamt"));
        entyInfo.set("e_actamt", row.get("e_actamt"));
        entyInfo.set("project", row.get("project"));

        entyInfo.set("e_fundflowitem", row.get("e_fundflowitem"));
        entyInfo.set("contractnumber", row.get("contractnumber"));
        entyInfo.set("e_corebilltype", row.get("e_corebilltype"));
        entyInfo.set("e_corebillno", row.get("e_corebillno"));
        entyInfo.set("e_corebillentryseq", row.get("e_corebillentryseq"));
        entyInfo.set("e_remark", row.get("e_remark"));
        entyInfo.set("conbillnumber", row.get("conbillnumber"));
        entyInfo.set("conbillrownum", row.get("conbillrownum"));

        bill.set("entry", entry);

        //设置票据
        DynamicObjectCollection draftbillColl = (DynamicObjectCollection) row.get("draftbill");
        // Draft info rows are added only when at least one draft was picked on the row.
        if (EmptyUtil.isNoEmpty(draftbillColl)) {
            updateDraftInfo(bill, draftbillColl);
        }
        return bill;
    }

    /**
     * Adds one cas_draftinfo row per picked draft. The transfer amount is the draft's full amount
     * in the draft's own currency. The source bill type and index are fixed values.
     */
    private void updateDraftInfo(DynamicObject payBill, DynamicObjectCollection draftbillColl) {
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("cas_draftinfo");

        for (DynamicObject draftbill : draftbillColl) {
            DynamicObject entry = (DynamicObject) entrys.addNew();
            entry.set("draftbillinfo", draftbill.getDynamicObject("fbasedataid"));
            entry.set("transamount", draftbill.getDynamicObject("fbasedataid").getBigDecimal("amount"));
            entry.set("paybillcurrency", draftbill.getDynamicObject("fbasedataid").getDynamicObject("currency"));

            entry.set("srcbilltype", "cas_paybill");
            entry.set("srcbillindex", "1");
        }

    }

    /**
     * The settle-number button does something only for a CREDIT settlement type, when the org's lc
     * parameter paymethod is "0". It then opens a draw list of lc_arrival records that are
     * arrival-confirmed, not protested, and whose arrival amount exceeds the locked amount. The
     * choice returns through closedCallBack under "settletnumber".
     */
    private void settleNumberClick() {

        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject settleType = (DynamicObject)this.getModel().getValue("settletype", rowIndex);
        if (EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {
            String appId = AppMetadataCache.getAppInfo("lc").getId();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org", rowIndex);
            AppParam param = new AppParam();
            param.setAppId(appId);
            param.setOrgId(org.getLong("id"));
            param.setViewType("08");
            String paymethod = (String)SystemParamServiceHelper.loadAppParameterFromCache(param, "paymethod");
            if ("0".equals(paymethod)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
                QFilter qFilterSour = new QFilter("arrivalstatus", "=", "arrival_confirm");
                qFilterSour.and("arrivalway", "!=", "protest");
                // sqlExpress compares two columns of the same record, arrivalamount against
                // flockamount, rather than comparing a column to a constant.
                qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
                CasBotpHelper.doBeforeDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), false, qFilterSour, closeCallBack);
            }

        }
    }

    /**
     * Opens the payer changer modally. It passes whether the row's settlement type is cash or
     * virtual, plus the source bill type, so the modal can offer matching accounts.
     */
    private void changePayerPage() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject settleType = this.getDynamicObject("settletype", rowIndex);
        Object sourceBillType = this.getModel().getValue("sourcebilltype");
        Map<String, Object> payerInfo = new HashMap();
        payerInfo.put("cash", BaseDataHelper.isSettleTypeCash(settleType));
        payerInfo.put("virtual", BaseDataHelper.isSettleTypeVirtual(settleType));// 是否虚拟账户
        payerInfo.put("sourceBillType", sourceBillType);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_changepayer");
        parameter.getCustomParams().putAll(payerInfo);
        parameter.setCloseCallBack(new CloseCallBack(this, "cas_changepayer"));
        this.getView().showForm(parameter);
    }

    /**
     * Applies the payer changer's result to the current row. Each returned value is compared with
     * the current one, so unchanged fields are not rewritten. The returned map is expected to
     * carry an org.
     */
    private void changePayerValue(Map<String, Object> returnMap) {
        boolean isChangeCur = false;
        FormDataModel model = (FormDataModel) getModel();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject new_org = (DynamicObject) returnMap.get("org");
        DynamicObject old_org = (DynamicObject) model.getValue("org", rowIndex);
        DynamicObject cur = OrgHelper.getBaseCurrency((Long)new_org.getPkValue());
        // A new org resets the base currency and clears the drafts, which belong to the old
        // company. It also flags the row currency to be reset to the new base currency at the end.
        if (!CasHelper.isEquals(new_org, old_org)) {
            this.setValue("org", new_org, rowIndex);
            this.setValue("textorg", new_org.getString("name"), rowIndex);
            this.setValue("basecurrency", cur, rowIndex);
            this.setValue("draftbill", null, rowIndex);//更换组织后清空票据
            isChangeCur = true;
        }

        DynamicObject new_acctcash = (DynamicObject) returnMap.get("payeracctcash");
        DynamicObject old_acctcash = (DynamicObject) model.getValue("payeracctcash", rowIndex);
        if (!CasHelper.isEquals(new_acctcash, old_acctcash)) {
            String textpayeracctcash = null;
            if (new_acctcash != null) {
                textpayeracctcash = new_acctcash.getString("number");
            }

            this.setValue("payeracctcash", new_acctcash, rowIndex);
            this.setValue("textpayeracctcash", textpayeracctcash, rowIndex);
            // A changed cash or bank account cancels that reset, leaving the currency to the
            // account's own handling. Example: a new org with the same accounts ends with currency
            // set to the new base; a new org plus a new bank account keeps the account-chosen
            // currency.
            isChangeCur = false;
        }

        DynamicObject new_acctbank = (DynamicObject) returnMap.get("payeracctbank");
        DynamicObject old_acctbank = (DynamicObject) model.getValue("payeracctbank", rowIndex);
        if (!CasHelper.isEquals(new_acctbank, old_acctbank)) {
            String textpayeracctbank = null;
            if (new_acctbank != null) {
                textpayeracctbank = kd.fi.cas.util.StringUtils.splitString(new_acctbank.getString("bankaccountnumber"), 4, " ");
            }

            this.setValue("payeracctbank", new_acctbank, rowIndex);
            this.setValue("textpayeracctbank", textpayeracctbank, rowIndex);
            isChangeCur = false;
        }

        DynamicObject new_bank = (DynamicObject) returnMap.get("payerbank");
        DynamicObject old_bank = (DynamicObject) model.getValue("payerbank", rowIndex);
        if (!CasHelper.isEquals(new_bank, old_bank)) {
            this.setValue("payerbank", new_bank, rowIndex);
            // The display name is derived from the new bank even when that bank is null.
            String textpayerbank = "";
            textpayerbank = CasHelper.getLocalValue(new_bank, "name");

            this.setValue("textpayerbank", textpayerbank, rowIndex);
        }
        // settleorg is overwritten from the open org before the open org from the returned map is
        // written on the final line.
        this.settleOrg(true, rowIndex);
        if (isChangeCur) {
            this.setValue("currency", cur, rowIndex);
        }
        this.setValue("openorg", returnMap.get("openorg"), rowIndex);
    }

    private void addPayee() {
        this.opreatePayee(Boolean.FALSE);
    }

    /**
     * Opens the payee form with the row's org id, payee type, bank-enterprise flag and bill type
     * id. The bill type id is null when none is set. isAddNew selects the form's status; this
     * class passes FALSE.
     */
    private void opreatePayee(Boolean isAddNew) {
        Map<String, Object> paramMap = new HashMap();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        paramMap.put("org", this.getPk("org", rowIndex));
        paramMap.put("asstActType", this.getModel().getValue("payeetype", rowIndex));
        paramMap.put("isBE", this.isBePay(rowIndex));
        paramMap.put("billtype", Optional.ofNullable(this.getDynamicObject("billtype", rowIndex)).map(DataEntityBase::getPkValue).orElse((Object) null));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_addpayee");
        parameter.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.getCustomParams().putAll(paramMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "cas_addpayee"));
        this.getView().showForm(parameter);
    }

    /**
     * Copies the payee form's result into the current row. For supplier payees, the supplier's
     * settlement type, returned under the key "settlment", replaces the row's when it differs and
     * is not null. That triggers the full settle-type cascade.
     */
    private void addPayeeValue(Map<String, Object> resultMap) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.setValue("payee", resultMap.get("payee"), rowIndex);
        this.setValue("payeename", resultMap.get("payeename"), rowIndex);
        this.setValue("payeebanknum", resultMap.get("payeebanknum"), rowIndex);
        this.setValue("payeebank", resultMap.get("payeebank"), rowIndex);
        this.setValue("payeebankname", resultMap.get("payeebankname"), rowIndex);
        this.setValue("recaccbankname", resultMap.get("recaccbankname"), rowIndex);
        String beBankNumber = (String) resultMap.get("recbanknumber");
        this.setValue("recbanknumber", beBankNumber, rowIndex);//收款银行行号
        this.setValue("reccountry", resultMap.get("reccountry"), rowIndex);//所属国家
        this.setValue("recprovince", resultMap.get("recprovince"), rowIndex);//银行省份
        this.setValue("reccity", resultMap.get("reccity"), rowIndex);//银行城市

        if (AsstActTypeEnum.SUPPLIER.getValue().equals(this.getModel().getValue("payeetype", rowIndex))) {
            DynamicObject new_settletype = (DynamicObject) resultMap.get("settlment");
            DynamicObject old_settletype = (DynamicObject) this.getModel().getValue("settletype", rowIndex);
            if (!CasHelper.isEquals(new_settletype, old_settletype) && new_settletype != null) {
                this.setValue("settletype", new_settletype, rowIndex);
            }
        }
    }

    /**
     * Opens the entrance and payee-type chooser for the batch pay bill. Its result returns under
     * "batchpayrectype".
     */
    private void changeEntrancePage() {
        this.getModel().getEntryCurrentRowIndex("entryentity");
        Map<String, Object> batchInfo = new HashMap();
        batchInfo.put("batchbillname", "cas_batchpaybill");
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_batchpayrectype");
        parameter.getCustomParams().putAll(batchInfo);
        parameter.setCloseCallBack(new CloseCallBack(this, "batchpayrectype"));
        this.getView().showForm(parameter);
    }

    /**
     * Dispatches modal results by action id. A null return, which happens when the user closes
     * without choosing, changes nothing for the payer, payee and entrance forms.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("cas_changepayer".equals(e.getActionId())) {
            Map<String, Object> resultMap = (Map) e.getReturnData();
            if (resultMap != null) {
                this.changePayerValue(resultMap);
            }
        } else {
            if ("cas_addpayee".equals(e.getActionId())) {
                Map<String, Object> resultMap = (Map) e.getReturnData();
                if (resultMap != null) {
                    this.addPayeeValue(resultMap);
                    return;
                }
            } else if (StringUtils.equals(e.getActionId(), "settletnumber")) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
                if (EmptyUtil.isNoEmpty(rows)) {

                    // Before drawing from the selected arrival records, existing data of the
                    // "entry" entity is deleted so the draw starts empty.
                    this.getModel().deleteEntryData("entry");
                    CasBotpHelper.doDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), rows);
                }
            } else if ("batchpayrectype".equals(e.getActionId())) {
                Map<String, Object> resultMap = (Map) e.getReturnData();
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                if (resultMap != null) {
                    String entrance = (String) resultMap.get("entrance");
                    if (CasHelper.isNotEmpty(entrance)) {
                        // The display texts are set before the code values, so the text fields
                        // show the choice before those values' change handlers run.
                        String textentrance = (String) this.getName(entrance);
                        this.setValue("textentrance", textentrance, rowIndex);
                    }

                    String payeetype = (String) resultMap.get("payeetype");
                    if (CasHelper.isNotEmpty(payeetype)) {
                        String textpayeetype = (String) this.getName(payeetype);
                        this.setValue("textpayeetype", textpayeetype, rowIndex);
                    }

                    // Entrance and payee type are written even when empty. An empty entrance makes
                    // setPaymentType change nothing, while a payee-type change still clears the
                    // payee fields.
                    this.setValue("entrance", entrance, rowIndex);
                    this.setValue("payeetype", payeetype, rowIndex);
                }
            }

        }
    }

    /**
     * Maps a payee-type entity number or an entrance code to its display name. Unknown codes
     * return an empty string.
     */
    private Object getName(String type) {
        Object res = "";
        switch (type) {
            case "bos_org":
                res = AsstActTypeEnum.COMPANY.getName();
                break;
            case "bd_supplier":
                res = AsstActTypeEnum.SUPPLIER.getName();
                break;
            case "bd_customer":
                res = AsstActTypeEnum.CUSTOMER.getName();
                break;
            case "bos_user":
                res = AsstActTypeEnum.EMPLOYEE.getName();
                break;
            case "other":
                res = AsstActTypeEnum.OTHER.getName();
                break;
            case "AP":
                res = ResManager.loadKDString("采购付款", "PayBillBatchInputPlugin_0", "fi-cas-formplugin", new Object[0]);
                break;
            case "OTR":
                res = ResManager.loadKDString("其他付款", "PayBillBatchInputPlugin_1", "fi-cas-formplugin", new Object[0]);
            default:
                return res;
        }

        return res;
    }

    /**
     * A row counts as a bank-enterprise payment when PayBillCrossHelper recognises its payer
     * account, or when the account has the bank interface and the channel is "bei" in any case. A
     * row without a bank account never qualifies.
     */
    private boolean isBePay(int rowIndex) {
        DynamicObject payerAcctBank = this.getDynamicObject("payeracctbank", rowIndex);
        String paymentchannel = (String)this.getModel().getValue("paymentchannel", rowIndex);
        if (payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)) {
            return true;
        } else {
            return payerAcctBank != null && (Boolean)payerAcctBank.get("issetbankinterface") && "bei".equalsIgnoreCase(paymentchannel);
        }
    }


    /**
     * Fills defaults for a new row: organization, dates, payee type, currencies, settle type and
     * payer account; it ends by restoring the model's changed flag so these defaults alone do not
     * count as an edit.
     */
    private void initRowData(int rowIndex) {
        // The flag is captured first so the defaults written below can be undone as changes on the
        // last line.
        boolean dataChanged = this.getModel().getDataChanged();
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"usage"});
        this.getModel().setValue("sourcebilltype", (Object)null, rowIndex);
        // An org already on the row, for example in a copied row, is kept. Otherwise the
        // request-context org becomes the row's org.
        if (this.getModel().getValue("org", rowIndex) != null) {
            this.orgId = (Long) this.getPk("org");
        } else {
            this.orgId = RequestContext.get().getOrgId();
            this.setValue("org", this.orgId, rowIndex);
        }

        // The business date is filled only when empty; the payment type only when none is set.
        this.setValueIfAbsent("bizdate", DateUtils.getCurrentDate(), rowIndex);
        String entrance = (String)this.getModel().getValue("entrance", rowIndex);
        if (this.getModel().getValue("paymenttype", rowIndex) == null) {
            this.setPaymentType(entrance, rowIndex);
        }

        // Every initialised row starts with a supplier payee, whatever the entrance.
        this.setValue("payeetype", AsstActTypeEnum.SUPPLIER.getValue(), rowIndex);
        this.setValue("textpayeetype", AsstActTypeEnum.SUPPLIER.getName(), rowIndex);
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(this.orgId);
        this.setValue("basecurrency", baseCurrency, rowIndex);
        // Currency and dp currency both start at the org's base currency. setExratetableVisibility
        // therefore disables and clears the rate table and date.
        this.setValue("currency", baseCurrency, rowIndex);
        this.setValue("dpcurrency", baseCurrency, rowIndex);
        this.setExratetableVisibility(this.orgId, rowIndex);
        DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
        this.setValue("settletype", defaultSettleType, rowIndex);
        if (!BaseDataHelper.isSettleTypeCash(defaultSettleType)) {
            DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount(this.orgId);
            // The default payer account is used only when its virtual-account status matches the
            // default settlement type. A virtual type needs a virtual account and a normal type a
            // normal one. On a mismatch no account is set and exchangerate is locked.
            if (defaultPayAccount != null && (BaseDataHelper.isSettleTypeVirtual(defaultSettleType) && VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount) || !BaseDataHelper.isSettleTypeVirtual(defaultSettleType) && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount))) {
                this.setValue("payeracctbank", defaultPayAccount, rowIndex);
                String textpayeracctbank = kd.fi.cas.util.StringUtils.splitString(defaultPayAccount.getString("bankaccountnumber"), 4, " ");
                this.setValue("textpayeracctbank", textpayeracctbank, rowIndex);
                // Runs the bank-account handler directly for this row, then re-applies the base
                // currency's exchange-rate editability.
                this.payerAcctBankF7Changed((PropertyChangedArgs)null, defaultPayAccount, rowIndex);
                this.currencyF7Changed(baseCurrency, false, rowIndex);
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"exchangerate"});
            }
        }

        DynamicObject org = (DynamicObject)this.getModel().getValue("org", rowIndex);
        // Without an org, the remaining defaults depend on org data and are skipped. The changed
        // flag is then not restored.
        if (org == null) {
            return;
        }
        this.getModel().setValue("textorg", CasHelper.getLocalValue(org, "name"), rowIndex);
        this.setOpenOrg(rowIndex);
        // The channel list is reset to counter alone here. The bank-account handler above may
        // already have offered more channels.
        this.setDefaultPaymentChannelValue(rowIndex);
        this.calculateAmt(rowIndex);
        DynamicObject settleType = this.getDynamicObject("settletype", rowIndex);
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            this.setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash((Long)this.getPk("org"), "payer"), rowIndex);
        }

        // With a settlement type, settletNumber decides between settle number and drafts from
        // system parameters. Without one, drafts are locked.
        if (Objects.nonNull(settleType)) {
            this.settletNumber(settleType, rowIndex);
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"draftbill"});
        }

        DynamicObject paymenttype = (DynamicObject)this.getModel().getValue("paymenttype", rowIndex);
        // settleorg is locked for non-part-payment types. Part-payment types fill it from the open
        // org only when empty, since settleOrg is called with false.
        if (null != paymenttype && !paymenttype.getBoolean("ispartpayment")) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"settleorg"});
        }

        this.settleOrg(false, rowIndex);
        // ctrBeInfoVisibility runs last and recomputes the settle-number and draft-bill
        // editability that settletNumber set above.
        this.ctrBeInfoVisibility(rowIndex);
        this.getModel().setDataChanged(dataChanged);
    }



    /**
     * Maps the entrance to a default payment type and bill type. AP picks a part-payment type with
     * biztype "201" and PAYBILL_PUR; OTR picks biztype "999" and PAYBILL_OTR. Any other entrance
     * changes nothing.
     */
    private void setPaymentType(String entrance, int rowIndex) {
        long billTypeID = 0L;
        QFilter[] qFilters;
        if (PaymentTypeEnum.AP.name().equals(entrance)) {
            qFilters = new QFilter[]{new QFilter("ispartpayment", "=", "1"), new QFilter("biztype", "=", "201")};
            this.fillPaymentType(qFilters, rowIndex);
            billTypeID = BillTypeConstants.PAYBILL_PUR;
        } else if (PaymentTypeEnum.OTR.name().equals(entrance)) {
            qFilters = new QFilter[]{new QFilter("biztype", "=", "999")};
            this.fillPaymentType(qFilters, rowIndex);
            billTypeID = BillTypeConstants.PAYBILL_OTR;
        }

        // The bill type is set only when that id exists in bos_billtype.
        if (billTypeID != 0L && QueryServiceHelper.exists("bos_billtype", billTypeID)) {
            this.setValue("billtype", billTypeID, rowIndex);
        }

    }

    /**
     * Loads one cached payment type matching the filters. It sets that type and overwrites the
     * fund-flow item with the type's default. With no match the payment type is cleared through
     * the overload without a row index.
     */
    private void fillPaymentType(QFilter[] qFilters, int rowIndex) {
        DynamicObject paymentType = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentbilltype", "id,fundflowitem", qFilters);
        if (paymentType != null) {
            this.setValue("paymenttype", paymentType.getLong("id"), rowIndex);
            DynamicObject fundflowitem = paymentType.getDynamicObject("fundflowitem");
            this.fillFundflowItem(true, fundflowitem, rowIndex);
        } else {
            this.setValue("paymenttype", (Object)null);
        }

    }

    /**
     * A type without a default fund-flow item leaves the row's item alone. isCover false fills it
     * only when empty.
     */
    private void fillFundflowItem(boolean isCover, DynamicObject defaultFundsItem, int rowIndex) {
        if (defaultFundsItem == null) {
            return;
        }
        if (isCover) {
            this.setValue("e_fundflowitem", defaultFundsItem.getPkValue(), rowIndex);
        } else {
            this.setValueIfAbsent("e_fundflowitem", defaultFundsItem.getPkValue(), rowIndex);
        }
    }


    /**
     * Clears the payee and its bank details after a payee-type change, so no payee of the old type
     * remains on the row.
     */
    private void clearPayeeValue(int rowIndex) {
        this.setValue("payee", null, rowIndex);
        this.setValue("payee", null, rowIndex);
        this.setValue("payeebanknum", null, rowIndex);
        this.setValue("recaccbankname", null, rowIndex);
        this.setValue("recbanknumber", null, rowIndex);
        this.setValue("payeebank", null, rowIndex);
        this.setValue("payeebankname", null, rowIndex);
    }

    /**
     * Only exchange-rate editability is refreshed; the value and reBalance arguments are not read.
     */
    private void currencyF7Changed(Object newValue, boolean reBalance, int rowIndex) {
        this.setExchangerateEditable(rowIndex);
    }

    /**
     * Copies a value to a dp field. With isCheckDiff, it is copied only while the row is not a
     * different-currency payment. Example: a currency change with isdiffcur false also sets
     * dpcurrency; with isdiffcur true, dpcurrency stays independent.
     */
    private void setRecInfo(String key, Object value, Boolean isCheckDiff, int rowIndex) {
        if (isCheckDiff) {
            Boolean isDiffCur = (Boolean)this.getModel().getValue("isdiffcur", rowIndex);
            if (!isDiffCur) {
                this.getModel().setValue(key, value, rowIndex);
            }
        } else {
            this.getModel().setValue(key, value, rowIndex);
        }

    }

    /**
     * Choosing an entrust org clears the settlement type. Clearing the entrust org restores the
     * default settlement type.
     */
    private void entrustorgChange(Object newValue, int rowIndex) {
        if (null != newValue) {
            this.getModel().setValue("settletype", (Object)null, rowIndex);
        } else {
            DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
            this.setValue("settletype", defaultSettleType, rowIndex);
        }

    }

    /**
     * Decides whether the row uses a settle number or drafts, from cdm parameters for the row's
     * org. Bank and business drafts read isdraft, promissory notes ispromissorynote, and checks
     * ischeck. Other types give false. Example: a CHECK type with ischeck true locks the settle
     * number and enables draft bills. No settlement type or no org leaves editability unchanged.
     */
    private void settletNumber(DynamicObject newValue, int rowIndex) {
        if (!Objects.isNull(newValue)) {
            Object settlementType = newValue.get("settlementtype");
            DynamicObject org = (DynamicObject)this.getModel().getValue("org", rowIndex);
            if (Objects.nonNull(org)) {
                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                boolean visible = false;
                if (!Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) && !Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                    if (Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
                        visible = (Boolean)SystemParamServiceHelper.getAppParameter(appId, "08", (Long)org.getPkValue(), "ispromissorynote");
                    } else if (Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
                        visible = (Boolean)SystemParamServiceHelper.getAppParameter(appId, "08", (Long)org.getPkValue(), "ischeck");
                    }
                } else {
                    visible = (Boolean)SystemParamServiceHelper.getAppParameter(appId, "08", (Long)org.getPkValue(), "isdraft");
                }

                this.getView().setEnable(!visible, rowIndex, new String[]{"settletnumber"});
                this.getView().setEnable(visible, rowIndex, new String[]{"draftbill"});
            }

        }
    }

    /**
     * This method only disables exchangerate, when the currency equals the base currency. It never
     * re-enables the field.
     */
    protected void setExchangerateEditable(int rowIndex) {
        DynamicObject srcCurrency = this.getDynamicObject("currency", rowIndex);
        DynamicObject destCurrency = this.getDynamicObject("basecurrency", rowIndex);
        if (srcCurrency != null && destCurrency != null) {
            if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"exchangerate"});
            }

        }
    }

    /**
     * Same rule for the dp exchange rate against the base currency; it also only disables.
     */
    protected void setRecExchangerateEditable(int rowIndex) {
        DynamicObject srcCurrency = this.getDynamicObject("dpcurrency", rowIndex);
        DynamicObject destCurrency = this.getDynamicObject("basecurrency", rowIndex);
        if (srcCurrency != null && destCurrency != null) {
            if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"dpexchangerate"});
            }

        }
    }

    /**
     * When both currencies are empty or equal to base, the rate table and date are locked and
     * cleared. Otherwise they are unlocked and defaulted. Example: base CNY with dpcurrency USD
     * unlocks them even though currency is CNY.
     */
    private void setExratetableVisibility(Long orgId, int rowIndex) {
        Long currencyId = (Long)this.getPk("currency", rowIndex);
        Long dpCurrencyId = (Long)this.getPk("dpcurrency", rowIndex);
        Long basecurrencyId = (Long)this.getPk("basecurrency", rowIndex);
        if ((currencyId == null || currencyId.equals(basecurrencyId)) && (dpCurrencyId == null || dpCurrencyId.equals(basecurrencyId))) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"exratetable"});
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"exratedate"});
            this.getModel().setValue("exratetable", null, rowIndex);
            this.getModel().setValue("exratedate", null, rowIndex);
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"exratetable"});
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"exratedate"});
            this.setDefaultExratetable(orgId, rowIndex);
        }

    }

    /**
     * The rate table comes from the org's system settings. Any exception while looking it up
     * leaves the id at 0. The rate date is set to the row's business date.
     */
    private void setDefaultExratetable(Long orgId, int rowIndex) {
        Long exchangeRateTableId = 0L;

        try {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception e) {
        }

        this.getModel().setValue("exratedate", this.getValue("bizdate", rowIndex), rowIndex);
        this.getModel().setValue("exratetable", exchangeRateTableId, rowIndex);
    }

    /**
     * The open org is the company of the row's org when OrgUnitServiceHelper finds one. Otherwise
     * it is the recPayAccount account's open org, used only if that org is flagged fisaccounting.
     * Failing both, the open org is cleared.
     */
    protected void setOpenOrg(int rowIndex) {
        DynamicObject org = (DynamicObject) this.getValue("org", rowIndex);
        if (org == null) {
            return;
        }
        Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg((Long)org.getPkValue());
        if (null != companyByOrg && companyByOrg.size() > 0) {
            this.setValue("openorg", companyByOrg.get("id"), rowIndex);
        } else {
            String accountField = this.recPayAccount();
            if (accountField != null) {
                DynamicObject acct = (DynamicObject) this.getModel().getValue(this.recPayAccount(), rowIndex);
                if (acct != null) {
                    DynamicObject openorg = acct.getDynamicObject("openorg");
                    if (openorg != null) {
                        openorg = QueryServiceHelper.queryOne("bos_org", "fisaccounting", new QFilter[]{new QFilter("id", "=", openorg.getPkValue())});
                        if (openorg.getBoolean("fisaccounting")) {
                            this.setValue("openorg", acct.get("openorg"), rowIndex);
                            return;
                        }
                    }
                }
            }
            this.setValue("openorg", null, rowIndex);
        }
    }

    /**
     * Replaces the channel list with counter alone and selects it, discarding any account-based
     * channels.
     */
    private void setDefaultPaymentChannelValue(int rowIndex) {
        List<ComboItem> comboItems = new ArrayList();
        ComboEdit paymentChannel = (ComboEdit)this.getControl("paymentchannel");
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName(), "PaymentBillEdit_16", "fi-cas-formplugin", new Object[0])));
        comboItems.add(comboItem);
        paymentChannel.setComboItems(comboItems);
        this.getModel().setValue("paymentchannel", comboItem.getValue(), rowIndex);
    }

    /**
     * Actual amount = payable − discount, converted to local currency through QuotationHelper with
     * the row's rate and quotation. Example: payable 1000 and discount 50 give e_actamt and
     * actpayamt 950. If either amount is empty, actpayamt and localamt become 0 and e_actamt is
     * left unchanged.
     */
    private void calculateAmt(int rowIndex) {
        DynamicObject basecurrency = this.getDynamicObject("basecurrency", rowIndex);
        BigDecimal exchangeRate = (BigDecimal)this.getModel().getValue("exchangerate", rowIndex);//付款汇率
        String quotation = (String)this.getModel().getValue("payquotation", rowIndex);//报价方式

        // 10 decimal places are used only when the row has no base currency; otherwise its amount
        // precision applies.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        BigDecimal payAmount = this.getBigDecimal("e_payableamt", rowIndex);
        BigDecimal discountAmt = this.getBigDecimal("e_discountamt", rowIndex);
        if (payAmount != null && discountAmt != null) {
            BigDecimal actAmt = payAmount.subtract(discountAmt);
            sumAmt = sumAmt.add(actAmt);
            BigDecimal actLocalAmt = BigDecimal.ZERO;
            actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
            sumLocalAmt = sumLocalAmt.add(actLocalAmt);
            this.setValue("e_actamt", actAmt, rowIndex);
        }

        this.setValue("actpayamt", sumAmt, rowIndex);
        this.setValue("localamt", sumLocalAmt, rowIndex);
        this.calculateDpAmt(rowIndex);
    }

    /**
     * Converts the actual payment amount into the dp amount using the agreed rate and quotation,
     * and the dp amount into local currency using the dp rate. lossamt is local amount minus dp
     * local amount; for example 950 − 940 = 10. dplocalamt itself is not written here.
     */
    private void calculateDpAmt(int rowIndex) {
        DynamicObject dpcurrency = this.getDynamicObject("dpcurrency", rowIndex);
        DynamicObject basecurrency = this.getDynamicObject("basecurrency", rowIndex);
        DynamicObject currency = this.getDynamicObject("currency", rowIndex);
        String dppayquotation = (String)this.getModel().getValue("dppayquotation", rowIndex);//报价方式
        String agreedquotation = (String)this.getModel().getValue("agreedquotation", rowIndex);
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        int dppayround = 10;
        if (dpcurrency != null) {
            dppayround = dpcurrency.getInt("amtprecision");
        }

        BigDecimal actPayAmt = this.getBigDecimal("actpayamt", rowIndex);
        if (currency != null) {
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, applied at the payment currency's
            // precision before conversion.
            actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), 4);
        }

        BigDecimal localAmt = this.getBigDecimal("localamt", rowIndex);
        BigDecimal agreedRate = this.getBigDecimal("agreedrate", rowIndex);
        // A zero agreed rate returns before dpamt and lossamt are recalculated, so both keep their
        // previous values.
        if (agreedRate.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        BigDecimal dpAmt = BigDecimal.ZERO;
        dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, dppayround);
        BigDecimal dpExchangeRate = this.getBigDecimal("dpexchangerate", rowIndex);//付款汇率
        BigDecimal dpLocalAmt = BigDecimal.ZERO;
        dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);
        this.setValue("dpamt", dpAmt, rowIndex);
        this.setValue("lossamt", localAmt.subtract(dpLocalAmt), rowIndex);
    }

    /**
     * A user-entered dp amount drives dplocalamt and lossamt directly. It then back-computes the
     * agreed rate: actual ÷ dp when agreedquotation is "1", otherwise dp ÷ actual, to 10 places
     * HALF_UP. Example: actual 700 and dp 100 give 0.1428571429, or 7.0000000000 under "1".
     * Nothing is computed without a base currency.
     */
    private void dpAmtChanged(Object newValue, int rowIndex) {
        BigDecimal dpAmt = (BigDecimal)newValue;
        String dppayquotation = (String)this.getModel().getValue("dppayquotation", rowIndex);//报价方式
        DynamicObject basecurrency = this.getDynamicObject("basecurrency", rowIndex);
        if (basecurrency == null) {
            return;
        }

        int round = basecurrency.getInt("amtprecision");
        BigDecimal dpExchangeRate = this.getBigDecimal("dpexchangerate", rowIndex);//付款汇率
        BigDecimal dpLocalAmt = BigDecimal.ZERO;
        dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);
        BigDecimal localAmt = this.getBigDecimal("localamt", rowIndex);
        this.setValue("dplocalamt", dpLocalAmt, rowIndex);
        this.setValue("lossamt", localAmt.subtract(dpLocalAmt), rowIndex);
        BigDecimal actPayAmt = this.getBigDecimal("actpayamt", rowIndex);
        // Both amounts must be non-zero so neither division can divide by zero.
        if (actPayAmt.compareTo(BigDecimal.ZERO) != 0 && dpAmt.compareTo(BigDecimal.ZERO) != 0) {
            String agreedquotation = (String)this.getModel().getValue("agreedquotation", rowIndex);
            BigDecimal agreedRate = BigDecimal.ONE;
            if ("1".equals(agreedquotation)) {
                agreedRate = actPayAmt.divide(dpAmt, 10, RoundingMode.HALF_UP);
            } else {
                agreedRate = dpAmt.divide(actPayAmt, 10, RoundingMode.HALF_UP);
            }

            // The agreed rate is written between beginInit and endInit, the same pattern
            // paymentTypeChanged uses. updateView then refreshes the cell.
            this.getModel().beginInit();
            this.setValue("agreedrate", agreedRate, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("agreedrate", rowIndex);
        }
    }

    /**
     * Turning different-currency off copies the dp rate into exchangerate and sets the agreed rate
     * to 1 inside beginInit/endInit. It then copies dpcurrency into currency with a normal write
     * and clears the partner contract number. Turning it on sets dpcurrency to the bank account's
     * default currency.
     */
    private void isDiffCurChanged(Object newValue, int rowIndex) {
        Boolean isDiffCur = (Boolean)newValue;
        if (!isDiffCur) {
            this.getModel().beginInit();
            this.getModel().setValue("exchangerate", this.getModel().getValue("dpexchangerate", rowIndex), rowIndex);
            this.getModel().setValue("agreedrate", 1, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("exchangerate", rowIndex);
            this.getView().updateView("agreedrate", rowIndex);
            this.getModel().setValue("currency", this.getModel().getValue("dpcurrency", rowIndex), rowIndex);
            this.setValue("contractno", null, rowIndex);
        } else {
            DynamicObject payerAcctBank = this.getDynamicObject("payeracctbank", rowIndex);
            if (payerAcctBank != null) {
                Long defaultCurrencyId = (Long) payerAcctBank.get("defaultcurrency.id");
                this.setValue("dpcurrency", defaultCurrencyId, rowIndex);
            }
        }

        this.calculateDpAmt(rowIndex);
        // Both currency fields are unlocked first. setCurrencyEditable then applies the account
        // rule to the field that is active for the new isdiffcur value.
        this.getView().setEnable(true, rowIndex, new String[]{"dpcurrency"});
        this.getView().setEnable(true, rowIndex, new String[]{"currency"});
        this.setCurrencyEditable(isDiffCur, rowIndex);
    }

    /**
     * Applies only to part-payment types with an open org. isOrg true copies the open org into
     * settleorg, replacing any value. False fills settleorg only when empty. Example: open org A
     * and settleorg B become A with true and stay B with false.
     */
    private void settleOrg(boolean isOrg, int rowIndex) {
        DynamicObject paymenttype = (DynamicObject)this.getModel().getValue("paymenttype", rowIndex);
        if (null != paymenttype && paymenttype.getBoolean("ispartpayment")) {
            Object openOrg = this.getModel().getValue("openorg", rowIndex);
            if (openOrg != null) {
                DynamicObject accountOrg = (DynamicObject)openOrg;
                if (isOrg || CasHelper.isEmpty(this.getModel().getValue("settleorg", rowIndex))) {
                    this.setValue("settleorg", accountOrg.getPkValue(), rowIndex);
                }
            }
        }
    }
}
