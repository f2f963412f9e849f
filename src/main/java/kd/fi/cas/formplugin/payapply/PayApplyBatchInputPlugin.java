/*
 * Drives a batch entry form in which each row of "entryentity" holds the data for one separate
 * payment application bill ("cas_payapplybill"); clicking OK validates every row, converts each
 * row into its own bill and saves them all in one call. Registration wires button clicks and
 * before-F7 listeners whose lambdas build picker filters from the row values at the moment a
 * picker opens. propertyChanged keeps dependent fields of a row consistent (payee, receiving
 * account, currencies, settlement type, draft bills, letter-of-credit arrival, pay amount), and
 * closedCallBack applies what the opened pickers return. initRowData fills defaults for the first
 * row of new data and for each added row. The public static helpers hold no plugin state and take
 * everything they need as arguments.
 */
package kd.fi.cas.formplugin.payapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.business.opservice.helper.PaymentPayeeInfo;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.SCAccountInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * Most reads and writes go through the inherited getValue/setValue/getDynamicObject helpers; calls
 * that pass a row index target that row, while calls without one are used where the code works on
 * the current row or on the row-less form value.
 */
public class PayApplyBatchInputPlugin extends BillEditPlugin {
    private static Log logger = LogFactory.getLog(PayApplyBatchInputPlugin.class);

    /**
     * Pay-info field keys that belong to paying in a currency other than the payee currency: the
     * flag, pay currency, rate table, rate date, exchange rate, pay amount and quotation.
     */
    private static String[] DIFF_PAY_PROPS = {"entry_isdiffcur", "entry_paycurrency", "entry_exratetable",
            "entry_exratedate", "entry_exchangerate", "entry_payamount", "entry_quotation"};

    /**
     * Row fields whose edits are mirrored into the pay-info field of the same name with the "e_"
     * prefix replaced by "entry_"; for example a change to e_payeeamount is copied to
     * entry_payeeamount by changedEntryPayInfo.
     */
    private static final List<String> SYNC_FIELDS = Arrays.asList(
            "e_settlementtype", "e_payeeamount", "e_payeetype", "e_accountname", "e_payeebank",
            "e_payeeaccbanknum", "e_payeename", "e_payeeid", "e_remark", "e_priority");

    @Override
    public void initialize() {
        // Click listeners for the OK button and for the two text fields whose click opens the
        // payment type / payee type dialog in fillPayRecType.
        super.initialize();
        //初始化设置功能按钮
        addClickListeners(new String[]{"btnok", "paymenttypetext", "e_payeetypetext"});

    }

    @Override
    public void registerListener(EventObject e) {
        // Button-click listeners on the three text fields make their edit buttons reach
        // beforeClick and click; the F7 listeners registered after them only build filters when
        // their picker opens, so they see the values of that moment rather than those at
        // registration.
        super.registerListener(e);
        TextEdit payeeName = (TextEdit) this.getView().getControl("e_payeename");
        payeeName.addButtonClickListener(this);

        TextEdit payeeBankNum = (TextEdit) this.getView().getControl("e_payeeaccbanknum");
        payeeBankNum.addButtonClickListener(this);

        TextEdit settletNumber = (TextEdit) this.getView().getControl("entry_settletnumber");
        settletNumber.addButtonClickListener(this);

        this.ePayeeAccBank();
        this.eUserAccBank();
        this.payOrg();
        this.payee();
        this.setPayerAccBankListener();
        this.setPayerCurrencyListener();
        // Both calls lock the read-only total fields only on the row that is current at
        // registration; propertyChanged repeats them whenever a settlement type changes.
        initDraftAmtTotal(this.getView());
        initArrivalUnlockAmt(this.getView());
    }


    /**
     * 控件点击事件（before）
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Gatekeeper for the three edit buttons, run before click; cancelling here keeps click
        // from opening any picker.
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        // Every check below reads the entry row that is current when the button is pressed.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if ("e_payeename".equals(key) || "e_payeeaccbanknum".equals(key)) {
            String ePayeeType = (String) this.getValue("e_payeetype", rowIndex);
            Object paymentType = this.getModel().getValue("paymenttype", rowIndex);
            String errMsg = "";
            if (Objects.isNull(paymentType)) {
                errMsg = ResManager.loadKDString("请先选择付款类型。", "PayApplyEdit_2", "fi-cas-formplugin", new Object[0]);
            }
            // Checked after the payment type, so when both are missing this message overwrites the
            // first and only the payee type hint is shown.
            if (StringUtils.isEmpty(ePayeeType)) {
                errMsg = ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin", new Object[0]);
            }
            if (!StringUtils.isEmpty(errMsg)) {
                this.getView().showTipNotification(errMsg, 3000);
                evt.setCancel(true);
            }
        }
        if ("entry_settletnumber".equals(key)) {
            DynamicObject settleType = (DynamicObject) getValue("entry_settlementtype", rowIndex);
            // With no settlement type the event is left as it came in, so cancellation is not
            // forced here; click then finds neither settlement category and opens nothing.
            if (null == settleType) {
                return;
            }
            // Only draft settlement types (check, business draft, bank draft) and the credit type
            // may open the settlement number picker; every other type is cancelled.
            if (isDraftbillSettlement(settleType)) {
                evt.setCancel(false);
            } else if (isArrivalSettlement(settleType)) {
                evt.setCancel(false);
            } else {
                evt.setCancel(true);
            }
        }
    }


    /**
     * 控件点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches by control key to the picker or action for the pressed button; rowIndex is
        // only needed for the settlement number case.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (key) {
            case "e_payeename":
                payeeName();
                break;
            // The account number button opens a different source per payee type: employees use the
            // e_useraccbank picker, suppliers and customers go through showAccountBankInfoF7,
            // companies use the e_payeeaccbank picker, and any other type opens nothing. These
            // tests read the payee type without a row index.
            case "e_payeeaccbanknum":
                if (this.isUser()) {
                    BasedataEdit erPayee = (BasedataEdit) this.getControl("e_useraccbank");
                    erPayee.click();
                } else if (this.isSupplier() || this.isCustomer()) {
                    this.showAccountBankInfoF7();
                } else if (this.isCompany()) {
                    BasedataEdit payeeAcctBank = (BasedataEdit) this.getControl("e_payeeaccbank");
                    payeeAcctBank.click();
                }
                break;
            // beforeClick already cancelled this button for types outside the draft and credit
            // categories, so one of the two branches normally applies.
            case "entry_settletnumber":
                DynamicObject settleType = getDynamicObject("entry_settlementtype", rowIndex);
                if (isDraftbillSettlement(settleType)) {
                    draftbillSettlementClick();
                } else if (isArrivalSettlement(settleType)) {
                    arrivalSettlementClick();
                }
                break;
            case "paymenttypetext":
            case "e_payeetypetext":
                fillPayRecType(); // 带出付款类型，收款人类型
                break;
            case "btnok":
                // Validates all rows and saves them as separate bills; see checkAndSave.
                checkAndSave();
                break;
        }

    }

    /**
     * 带出付款类型，收款人类型
     */
    private void fillPayRecType() {
        // Opens the modal "cas_batchpayrectype" dialog, telling it which batch bill it serves
        // through the "batchbillname" custom parameter; the chosen payment type and payee type
        // come back in closedCallBack under the action id "batchpayrectype".
        Map<String, Object> batchInfo = new HashMap<>();
        batchInfo.put("batchbillname", "cas_batchpayapply");
        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("cas_batchpayrectype");
        parameter.getCustomParams().putAll(batchInfo);

        parameter.setCloseCallBack(new CloseCallBack(this, "batchpayrectype"));

        getView().showForm(parameter);
    }

    /**
     * 新增一行
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only rows of "entryentity" are initialised, and the added row is taken to be the last
        // one; with three rows after the add, initRowData runs on index 2.
        String entryName = e.getEntryProp().getName();
        if ("entryentity".equals(entryName)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            this.initRowData(entryEntity.size() - 1);
        }
    }

    /**
     * 表单初始化加载数据后事件（after）
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New data starts with a single row, which gets the same defaults as rows added later.
        this.initRowData(0);
    }

    /**
     * 字段值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Row, old and new values all come from the first change in the change set; further
        // changes in the same event are not looked at.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Reference comparison: the handler stops only when both values are the same object or
        // both are null; distinct objects with equal content still run every branch below.
        if (newValue == oldValue) {
            return;
        }
        // An emptied pay organisation is put back to its old value and the data-changed flag is
        // reset so the restore does not mark the form as modified.
        if (fieldKey.equals("payorg")) {
            // 付款组织不允许为空
            if (CasHelper.isEmpty(newValue)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("付款组织不允许清空！", "PayApplyBatch02", "fi-cas-formplugin", new Object[0]));
                this.getModel().setValue("payorg", oldValue, rowIndex);
                this.getModel().setDataChanged(false);
                return;
            }
        }
        // 同步数据到付款信息中
        if (SYNC_FIELDS.contains(fieldKey)) {
            // Mirrors the edited "e_" field into its "entry_" counterpart before the
            // field-specific branches below run.
            this.changedEntryPayInfo(fieldKey, rowIndex);
        }
        // A typed account number drops the linked account record and its bank when the record's
        // own number no longer matches, then recomputes the account name; an emptied number also
        // clears name and bank.
        if (fieldKey.equals("e_payeeaccbanknum") && newValue != null) {
            DynamicObject payeeAccBank = (DynamicObject) this.getValue("e_payeeaccbank", rowIndex);
            if (payeeAccBank != null) {
                // The linked record is reloaded by primary key from "bd_accountbanks" so its
                // "number" can be compared with the typed text.
                payeeAccBank = BusinessDataServiceHelper.loadSingleFromCache(payeeAccBank.getPkValue(), "bd_accountbanks");
                if (!Objects.equals(payeeAccBank.get("number"), newValue)) {
                    this.setValue("e_payeeaccbank", null, rowIndex);
                    this.setValue("e_payeebank", null, rowIndex);
                }
            }

            this.fillAccountName(rowIndex, null); // 账户名称
            if (StringUtils.isEmpty((String) newValue)) {
                this.setValue("e_accountname", null, rowIndex);
                this.setValue("e_payeebank", null, rowIndex);
            }
        }
        // Changing the payee type invalidates everything chosen for the previous type, so payee,
        // ids, name, both account references, number, bank and account name are cleared and the
        // account name is made editable again, since earlier lookups may have locked it.
        if (fieldKey.equals("e_payeetype") && newValue != null) {
            this.setValue("e_payee", null, rowIndex);
            this.setValue("e_payeeid", null, rowIndex);
            this.setValue("e_payeename", null, rowIndex);
            this.setValue("e_payeeaccbank", null, rowIndex);
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_useraccbank", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            this.setValue("e_accountname", null, rowIndex);
            this.getView().setEnable(true, rowIndex, "e_accountname");
        }
        // A new payee always clears the account fields first; if the payee was cleared the handler
        // stops there, otherwise its id and name are copied into both the "e_" and "entry_" fields
        // and a default account is looked up by payee type.
        if (fieldKey.equals("e_payee")) {
            this.setValue("e_payeeaccbank", null, rowIndex);
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_useraccbank", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            this.setValue("e_accountname", null, rowIndex);
            if (newValue == null) {
                return;
            }
            this.setValue("e_payeeid", ((DynamicObject) newValue).get("id"), rowIndex);
            this.setValue("entry_payeeid", ((DynamicObject) newValue).get("id"), rowIndex);
            this.setValue("e_payeename", ((DynamicObject) newValue).get("name"), rowIndex);
            this.setValue("entry_payeename", ((DynamicObject) newValue).get("name"), rowIndex);

            if (this.isSupplier(rowIndex) || this.isCustomer(rowIndex)) {
                this.supplierOrCustomerChanged((DynamicObject) newValue, rowIndex);
            } else if (this.isUser(rowIndex)) {
                this.userF7Changed((DynamicObject) newValue, rowIndex);
            } else if (this.isCompany(rowIndex)) {
                this.orgF7Changed((DynamicObject) newValue, rowIndex);
            }
        }
        // Handles manual payee name edits for types other than "other" (the isOther test reads the
        // type without a row index). Without a payee record the typed name is written to both name
        // fields; with a record and a differing name, e_payeename is set back to the record's name
        // while entry_payeename keeps the typed text.
        if (fieldKey.equals("e_payeename") && newValue != null && !this.isOther()) {
            DynamicObject payee = this.getDynamicObject("e_payee", rowIndex);
            if (payee == null) {
                this.getModel().getEntryEntity("entryentity");
                this.getModel().setValue("e_payeename", newValue, rowIndex);
                this.getModel().setValue("entry_payeename", newValue, rowIndex);
            } else {
                String payeeName = payee.getString("name");
                if (!payeeName.equals(newValue)) {
                    this.getModel().setValue("e_payeename", payeeName, rowIndex);
                    this.getModel().setValue("entry_payeename", newValue, rowIndex);

                }
            }
        }
        // Choosing a bank account record clears the derived fields, then refills number, account
        // id and bank from the record through PaymentPayeeInfo, and sets the payee name to the
        // account's company name.
        if (fieldKey.equals("e_payeeaccbank") && newValue != null) {
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            DynamicObject actBank = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) newValue).getPkValue(), "bd_accountbanks");
            PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank(actBank);
            this.setValue("e_payeeaccbanknum", paymentPayeeInfo.getAccountNumber(), rowIndex);
            this.setValue("e_payeeaccbankid", actBank.getPkValue(), rowIndex);
            this.setValue("e_payeebank", paymentPayeeInfo.getBebankId(), rowIndex);

            this.setValue("e_payeename", actBank.get("company.name"), rowIndex);
        }
        // For employees the selected payee account record supplies the number ("payeraccount"),
        // the id and the bank ("payerbank"); fillAccountName is then called without return data,
        // so for employees it reads the name from e_useraccbank.
        if (fieldKey.equals("e_useraccbank") && newValue != null) {
            this.setValue("e_payeeaccbank", null, rowIndex);
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            DynamicObject erPayee = (DynamicObject) newValue;
            this.setValue("e_payeeaccbanknum", erPayee.getString("payeraccount"), rowIndex);
            this.setValue("e_payeeaccbankid", erPayee.getPkValue(), rowIndex);
            this.setValue("e_payeebank", erPayee.getDynamicObject("payerbank"), rowIndex);

            this.fillAccountName(rowIndex, null); // 账户名称
        }
        // A new payee currency clears the receiving account when its currency no longer matches,
        // clears the draft bills because the draft picker filters by this currency, and recomputes
        // the different-currency flag against the pay currency.
        if (fieldKey.equals("payeecurrency") && newValue != null) {
            clearRecInfo((DynamicObject) newValue, rowIndex);
            //切换币别，清空票据
            this.getModel().setValue("entry_draftbill", null, rowIndex);
            setDiffPay(rowIndex);
        }
        if ("planpaydate".equals(fieldKey)) {//计划付款日期
            // The plan pay date is mirrored into the pay-info expected date.
            this.getModel().setValue("entry_expectdate", newValue, rowIndex);
        }
        // The four bank codes follow the payee bank: union number, SWIFT code, routing number and
        // other code are copied from the bank, and all four are cleared when the bank is emptied.
        if ("entry_payeebank".equals(fieldKey)) {//收款人银行
            DynamicObject payeeBank = (DynamicObject) this.getModel().getValue("entry_payeebank", rowIndex);
            if (EmptyUtil.isEmpty(payeeBank)) {//清空收款银行
                this.getModel().setValue("entry_recbanknumber", null, rowIndex);
                this.getModel().setValue("entry_recswiftcode", null, rowIndex);
                this.getModel().setValue("entry_recroutingnum", null, rowIndex);
                this.getModel().setValue("entry_recothercode", null, rowIndex);
            } else {
                this.getModel().setValue("entry_recbanknumber", payeeBank.get("union_number"), rowIndex);
                this.getModel().setValue("entry_recswiftcode", payeeBank.get("swift_code"), rowIndex);
                this.getModel().setValue("entry_recroutingnum", payeeBank.get("routingnum"), rowIndex);
                this.getModel().setValue("entry_recothercode", payeeBank.get("other_code"), rowIndex);
            }
        }
        if ("entry_settlementtype".equals(fieldKey)) {
            // The payment channel is recomputed for the new settlement type and the current payer
            // account before the early return, so it also runs when the type is first set or
            // cleared.
            PaymentChannelHelper.initPaymentChannel(rowIndex, (DynamicObject) newValue, (DynamicObject) this.getModel().getValue("entry_payeraccbank", rowIndex), this.getView());
            // With no old or no new type there is nothing to compare, so payer account, draft
            // bills and arrival are kept.
            if (EmptyUtil.isEmpty(newValue) || EmptyUtil.isEmpty(oldValue)) {
                return;
            }
            // 虚拟账户结算方式切换时清空付款账号信息
            String oldType = ((DynamicObject) oldValue).getString("settlementtype");
            String newType = ((DynamicObject) newValue).getString("settlementtype");
            // The payer account picker filters on "isvirtual" by settlement type, so switching
            // into or out of the virtual type clears the payer account, bank and channel; for
            // example virtual to any other type clears them, while two non-virtual types keep
            // them.
            if (!oldType.equals(newType) && (SettleMentTypeEnum.VIRTUAL.getValue().equals(oldType) || SettleMentTypeEnum.VIRTUAL.getValue().equals(newType))) {
                this.getModel().setValue("entry_payeraccbank", null, rowIndex);
                this.getModel().setValue("entry_payerbank", null, rowIndex);
                this.getModel().setValue("entry_paymentchannel", null, rowIndex);
            }
            // Draft bills are dropped only when the type moves between the draft category and the
            // rest; switching from check to bank draft keeps them.
            if (isDraftbillSettlement((DynamicObject) oldValue) != isDraftbillSettlement((DynamicObject) newValue)) {
                this.getModel().setValue("entry_draftbill", null, rowIndex);
            }
            if (isArrivalSettlement((DynamicObject) oldValue) != isArrivalSettlement((DynamicObject) newValue)) {
                this.getModel().setValue("entry_arrivalno", null, rowIndex);
            }
            // Re-locks the draft total and arrival unlock amount on the current row after the
            // settlement type change.
            initDraftAmtTotal(this.getView());
            initArrivalUnlockAmt(this.getView());
        }
        if ("entry_paymentchannel".equals(fieldKey)) {
            // Without a payer account there is nothing to validate the channel against, so any
            // channel is accepted.
            DynamicObject payerAccBank = (DynamicObject) this.getModel().getValue("entry_payeraccbank", rowIndex);
            if (payerAccBank == null) {
                return;
            }
            payerAccBank = BusinessDataServiceHelper.loadSingleFromCache(payerAccBank.getPkValue(), "bd_accountbanks");
            // checkPaymentChannel returns an error text when the account is not opened for the
            // chosen channel; the old channel is then restored and the error shown.
            String result = this.checkPaymentChannel(payerAccBank, (String) newValue);
            if (result != null) {
                this.setValue("entry_paymentchannel", oldValue, rowIndex);
                this.getView().showErrorNotification(result);
                return;
            }
        }
        if("entry_draftbill".equals(fieldKey)){
            // The draft bill field is a multi-select collection whose rows reference the draft
            // bill through "fbasedataid"; its bill numbers and amounts drive the settlement number
            // and draft total.
            DynamicObjectCollection list = (DynamicObjectCollection)newValue;
            String[] draftbillnos = list.parallelStream().map( coll -> coll.getDynamicObject("fbasedataid").getString("draftbillno")).toArray(String[]::new);
            // Bill numbers are joined with a full-width semicolon; the entry_settletnumber branch
            // later rebuilds the same string to compare against typed text.
            this.getModel().setValue("entry_settletnumber",String.join("；",draftbillnos),rowIndex);
            // Sums the draft amounts starting from zero; for bills of 1000 and 500 the total is
            // 1500.
            BigDecimal draftamttotal = list.parallelStream().map(coll -> coll.getDynamicObject("fbasedataid").getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal :: add);
            this.getModel().setValue("entry_draftamttotal",draftamttotal,rowIndex);

            Object payeeamount = this.getModel().getValue("entry_payeeamount",rowIndex);
            // compareTo is used so a scaled zero such as 0.00 also counts as empty; only then is
            // the draft total copied into both payee amount fields, so an amount already entered
            // is kept.
            if(payeeamount == null || BigDecimal.ZERO.compareTo(new BigDecimal(payeeamount.toString())) == 0){
                this.getModel().setValue("entry_payeeamount",draftamttotal,rowIndex);
                this.getModel().setValue("e_payeeamount", draftamttotal,rowIndex);
            }
        }
        if("entry_arrivalno".equals(fieldKey)){
            BigDecimal arrivalunlockamt = null;
            String settletnumber = null;
            if(newValue != null){
                DynamicObject arrivalBill = BusinessDataServiceHelper.loadSingle(newValue,"lc_arrival");
                arrivalunlockamt = arrivalBill.getBigDecimal("todoamount").subtract(arrivalBill.getBigDecimal("lockamount"));
                settletnumber = arrivalBill.getString("arrivalno");
            }
            this.getModel().setValue("entry_settletnumber",settletnumber,rowIndex);
            this.getModel().setValue("entry_arrivalunlockamt",arrivalunlockamt,rowIndex);
        }
        // Keeps the typed settlement number tied to the selections that own it: for draft types
        // the text can only equal the joined bill numbers or be empty, and for the credit type it
        // follows the chosen arrival.
        if ("entry_settletnumber".equals(fieldKey)) {
            String value = (String) newValue;
            DynamicObject settleType = (DynamicObject) this.getModel().getValue("entry_settlementtype", rowIndex);
            if (isDraftbillSettlement(settleType)) {
                DynamicObjectCollection draftBill = (DynamicObjectCollection)this.getModel().getValue("entry_draftbill",rowIndex);
                if(draftBill != null && draftBill.size() > 0 ){
                    if(value != null && value.length() >= 1){
                        String[] draftbillnos = draftBill.stream().map( coll ->
                            coll.getDynamicObject("fbasedataid").getString("draftbillno")
                        ).toArray(String[]::new);
                        // Typed text that differs from the joined numbers is replaced by them;
                        // when the handler runs again for that value it finds a match and stops.
                        if(!String.join("；",draftbillnos).equals(value)){
                            this.getModel().setValue("entry_settletnumber",String.join("；",draftbillnos),rowIndex);
                        }
                    }else{
                        // Emptying the number for a draft type drops the selected draft bills.
                        this.getModel().setValue("entry_draftbill",null,rowIndex);
                    }
                }else{
                    // Without selected draft bills the settlement number cannot hold any text.
                    this.getModel().setValue("entry_settletnumber",null,rowIndex);
                }
            } else if (isArrivalSettlement(settleType)) {
                if(value != null && value.length() >= 1){
                    // Non-empty text for a credit type writes the current arrival reference back
                    // to the same row; empty text clears the arrival.
                    this.getModel().setValue("entry_arrivalno",this.getModel().getValue("entry_arrivalno",rowIndex),rowIndex);
                }else{
                    this.getModel().setValue("entry_arrivalno",null,rowIndex);
                }
            }
        }
        // Draft bills and the arrival are matched to the pay-info payee by their pickers, so a new
        // payee type or name invalidates both.
        if("entry_payeetype".equals(fieldKey) || "entry_payeename".equals(fieldKey)){
            this.getModel().setValue("entry_draftbill",null,rowIndex);
            this.getModel().setValue("entry_arrivalno",null,rowIndex);
        }
        // 付款账号变化时带出付款银行、付款渠道和默认币别
        if ("entry_payeraccbank".equals(fieldKey)) {
            // Settlement type is read before anything is changed, since a missing type makes the
            // whole payer account selection invalid.
            DynamicObject settleMentType = (DynamicObject) this.getModel().getValue("entry_settlementtype", rowIndex);
            // The pay currency always depends on the payer account, so it is cleared before being
            // refilled from the account's default currency below.
            this.getModel().setValue("entry_paycurrency", null, rowIndex);
            PaymentChannelHelper.initPaymentChannel(rowIndex, null, (DynamicObject) newValue, this.getView());
            // Without a settlement type or an account, the account, its bank and the channel are
            // all cleared and nothing else is filled.
            if (EmptyUtil.isEmpty(settleMentType) || EmptyUtil.isEmpty(newValue)) {
                this.getModel().setValue("entry_payeraccbank", null, rowIndex);
                this.getModel().setValue("entry_payerbank", null, rowIndex);
                this.getModel().setValue("entry_paymentchannel", null, rowIndex);
                return;
            }
            Object pkValue = ((DynamicObject) newValue).getPkValue();
            DynamicObject payerBank = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "bd_accountbanks");
            DynamicObject bank = payerBank.getDynamicObject("bank");
            // 付款渠道
            String defChannel = getPaymentChannelValue((ComboEdit) this.getControl("entry_paymentchannel"), (DynamicObject) newValue, this.getModel(), rowIndex);
            this.getModel().setValue("entry_paymentchannel", defChannel, rowIndex);
            this.getModel().setValue("entry_payerbank", bank, rowIndex);
            DynamicObject defaultCurrency = payerBank.getDynamicObject("defaultcurrency");
            this.setValue("entry_paycurrency", defaultCurrency, rowIndex);
        }
        if ("entry_paycurrency".equals(fieldKey)) {
            // A new pay currency recomputes the different-currency flag and its rate table and
            // date.
            this.setDiffPay(rowIndex);
        }
        // 当“金额”、“汇率”发生变化时，“支付金额”需要随之更新
        if ("entry_payeeamount".equals(fieldKey)
                || "entry_exchangerate".equals(fieldKey)
                || "entry_quotation".equals(fieldKey)) {
            BigDecimal payeeAmount = (BigDecimal) this.getValue("entry_payeeamount", rowIndex);
            BigDecimal exchangeRate = (BigDecimal) this.getValue("entry_exchangerate", rowIndex);
            DynamicObject payCurrency = this.getDynamicObject("entry_paycurrency", rowIndex);
            // Quotation defaults to "0" when the row has none, so QuotationHelper always receives
            // a value.
            String quotation = "0";
            if (this.getValue("entry_quotation", rowIndex) != null) {
                quotation = (String) this.getValue("entry_quotation", rowIndex);
            }
            // The pay currency's "amtprecision" sets the result precision; without a pay currency
            // the pay amount is cleared instead.
            if (payCurrency != null) {
                this.setValue("entry_payamount",
                        QuotationHelper.callToCurrency(payeeAmount, exchangeRate, quotation,
                                payCurrency.getInt("amtprecision")), rowIndex);
            } else {
                this.setValue("entry_payamount", null, rowIndex);
            }
        }
    }

    /**
     * Returns an error message when the payer account does not support the chosen channel,
     * otherwise null: online banking needs "isopenbank", the bank-enterprise interface needs
     * "issetbankinterface", and counter or any other value passes, as does a null account.
     */
    public static String checkPaymentChannel(DynamicObject payerAccBank, String newValue) {
        if (payerAccBank != null) {
            if (PaymentChannelEnum.ONLINEBANK.getValue().equals(newValue) && !payerAccBank.getBoolean("isopenbank")) { // 网银转账
                return ResManager.loadKDString("付款账户未开通网上银行", "PayApplyEntryEdit_5", "fi-cas-formplugin", new Object[0]);
            }
            if (PaymentChannelEnum.BEI.getValue().equals(newValue) && !payerAccBank.getBoolean("issetbankinterface")) { // 企业银行接口
                return ResManager.loadKDString("付款账户未开通银企接口", "PayApplyEntryEdit_6", "fi-cas-formplugin", new Object[0]);
            }
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Supplier/customer bank list from showAccountBankInfoF7: the first selected entry key is
        // resolved into bank info by payee type, its number and bank are bound, and the account
        // name comes from the same selection.
        if ("payeeaccountbank".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                String asstActType = this.getString("e_payeetype");
                SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(asstActType, (Long) entryKey);
                // bindAccountBankInfo writes without a row index, while the account name call
                // below targets the current row explicitly.
                this.bindAccountBankInfo(scAccountInfo);
                this.fillAccountName(this.getModel().getEntryCurrentRowIndex("entryentity"), returnData); // 账户名称
            }
        } else if ("e_payeeaccbank".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                this.fillAccountName(this.getModel().getEntryCurrentRowIndex("entryentity"), returnData); // 账户名称
            }
        } else if ("e_useraccbank".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                this.fillAccountName(this.getModel().getEntryCurrentRowIndex("entryentity"), returnData); // 账户名称
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                this.setValue("e_useraccbank", entryKey);
            }
        } else if (StringUtils.equals(actionId, "settletnumber")) {
            // Letter-of-credit arrival list from arrivalSettlementClick; the target row is the one
            // stored in the page cache when the list opened, not the row current now.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                Object keyValue = rows.get(0).getPrimaryKeyValue();
                String asIndex = this.getPageCache().get("arrival_settlement_index");
                this.getModel().setValue("entry_arrivalno", keyValue, Integer.parseInt(asIndex));
            }
        }else if (StringUtils.equals(actionId, "batchpayrectype")) {
            // Result of the payment type / payee type dialog; both values must be present or
            // nothing is written.
            Map<String, Object> resultMap = (Map<String, Object>) event.getReturnData();
            if (resultMap != null) {
                final int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

                DynamicObject paymenttype = (DynamicObject) resultMap.get("paymenttype");
                String ePayeetype = (String) resultMap.get("e_payeetype");
                if(EmptyUtil.isNoEmpty(paymenttype) && EmptyUtil.isNotEmpty(ePayeetype)){
                    // Each id field is paired with its display text field, which the user clicks
                    // to reopen the dialog.
                    this.setValue("paymenttype", paymenttype,rowIndex);
                    this.setValue("paymenttypetext", paymenttype.getString("name"),rowIndex);
                    this.setValue("e_payeetype", ePayeetype,rowIndex);
                    this.setValue("e_payeetypetext", AsstActTypeEnum.getName(ePayeetype),rowIndex);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        formOperate.getOperateKey();
    }

    /**
     * A null account clears the account reference, id, number and bank; a found one sets only
     * number and bank, leaving the account reference and id as they were.
     */
    private void bindAccountBankInfo(SCAccountInfo scAccountInfo) {
        if (scAccountInfo == null) {
            this.setValue("e_payeeaccbank", null);
            this.setValue("e_payeeaccbankid", null);
            this.setValue("e_payeeaccbanknum", null);
            this.setValue("e_payeebank", null);
            return;
        }
        this.setValue("e_payeeaccbanknum", scAccountInfo.getAccount());
        this.setValue("e_payeebank", scAccountInfo.getBeBank());
    }

    /**
     * 校验组织且获取本位币
     *
     * @param payOrg
     * @param rowIndex
     * @return
     */
    private DynamicObject getStandardCurrencyAndCheckInit(DynamicObject payOrg, int rowIndex) {
        // Returns the pay organisation's standard currency, or null when no organisation is set or
        // the lookup throws a KDBizException, whose message is then shown. It also fixes the pay
        // organisation: an empty one takes the login organisation when that is a bank-roll
        // organisation, and a set one that is not bank-roll is cleared.
        DynamicObject standardCurrency;
        boolean isFinishInitSetting = true;
        standardCurrency = null;
        try {
            if (payOrg != null) {
                standardCurrency = SystemStatusCtrolHelper.getStandardCurrency((Long) payOrg.getPkValue());
            }
        } catch (KDBizException e) {
            logger.error(e);
            this.getView().showTipNotification(e.getMessage());
            isFinishInitSetting = false;
        }
        if (payOrg == null) {
            // A zero organisation id is skipped, so no organisation is looked up.
            long orgId = RequestContext.get().getOrgId();
            if (orgId != 0L && isFisbankroll(orgId)) {
                setValue("payorg", orgId, rowIndex);
            }
        } else {
            if (!isFisbankroll((Long) payOrg.getPkValue())) {
                // Cleared in init mode, as the pay-org handler refuses an empty value from the user.
                this.getModel().beginInit();
                setValue("payorg", null, rowIndex);
                this.getModel().endInit();
                this.getView().updateView("payorg", rowIndex);
            } else {
                // The init warning is skipped when the currency lookup already failed, since that
                // error was shown above.
                if (isFinishInitSetting) {
                    boolean finishInit = SystemStatusCtrolHelper.isFinishInit((Long) payOrg.getPkValue());
                    if (!finishInit) {
                        this.getView().showTipNotification(ResManager.loadKDString("付款组织未结束初始化。", "PayApplyEdit_9", "fi-cas-formplugin", new Object[0]));
                    }
                }
            }
        }
        return standardCurrency;
    }

    /**
     * Loads only the "fisbankroll" flag of the organisation from "bos_org".
     */
    private boolean isFisbankroll(Long orgId) {
        DynamicObject payOrgDynamicObject = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "fisbankroll");
        boolean flag = payOrgDynamicObject.getBoolean("fisbankroll");
        return flag;
    }


    /**
     * Used by checkAndSave on each row to resolve a typed account number into an account record;
     * suppliers and customers are checked only when they map to an internal organisation, company
     * payees are checked against the payee organisation itself, and other payee types are not
     * checked.
     */
    private void fillByPayeeType(List<String> errorRows, int rowIndex) {
        if (this.isSupplier(rowIndex) || this.isCustomer(rowIndex)) {
            DynamicObject ePayee = this.getDynamicObject("e_payee", rowIndex);
            if (ePayee != null) {
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg", rowIndex), ePayee);
                if (internalOrg != null) {
                    this.checkPayeeAccBank(errorRows, rowIndex, internalOrg);
                }
            }
        } else if (this.isCompany(rowIndex)) {
            DynamicObject internalOrg = (DynamicObject) this.getModel().getValue("e_payee", rowIndex);
            if (internalOrg != null) {
                this.checkPayeeAccBank(errorRows, rowIndex, internalOrg);
            }
        }

    }

    /**
     * Looks for an account visible to the internal organisation whose bank account number equals
     * the row's number. If none is found the row is reported when the pay organisation is
     * internal, and otherwise only when the internal organisation has any account at all. A match
     * links the first account found and fills its bank and, if empty, the account name.
     */
    private void checkPayeeAccBank(List<String> errorRows, int rowIndex, DynamicObject internalOrg) {
        QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", (Long) internalOrg.getPkValue());
        QFilter bankNumberFilter = new QFilter("bankaccountnumber", "=", this.getModel().getValue("e_payeeaccbanknum", rowIndex));
        DynamicObject[] bankAccounts = BusinessDataServiceHelper.load(
                "bd_accountbanks",
                "id, bank.bebank",
                new QFilter[]{useOrgFilter, bankNumberFilter});
        if (bankAccounts == null || bankAccounts.length == 0) {
            if (!BaseDataHelper.isInternalOrg(this.getDynamicObject("payorg", rowIndex))) {
                if (QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{useOrgFilter})) {
                    // Row numbers are reported 1-based for the message; index 0 is reported as
                    // "1".
                    errorRows.add(String.valueOf(rowIndex + 1));
                }
            } else {
                errorRows.add(String.valueOf(rowIndex + 1));
            }
            return;
        }
        this.getModel().setValue("e_payeeaccbank", bankAccounts[0].getPkValue(), rowIndex);
        String accountName = (String) this.getModel().getValue("e_accountname", rowIndex);
        if (StringUtils.isEmpty(accountName)) {
            this.fillAccountName(rowIndex, null); // 账户名称
        }
        // The payee bank comes from the matched account's "bank.bebank" loaded in the query above.
        DynamicObject beBank = (DynamicObject) bankAccounts[0].get("bank.bebank");
        this.getModel().setValue("e_payeebank", beBank, rowIndex);
    }

    /**
     * Opens the e_payee picker for employee, supplier, customer and company payee types; an empty
     * type only shows a hint, since it matches none of them. A new before-F7 listener is added on
     * each click.
     */
    private void payeeName() {
        String ePayeeType = this.getValue("e_payeetype").toString();
        if (StringUtils.isEmpty(ePayeeType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin", new Object[0]), 3000);
        }
        if (AsstActTypeEnum.EMPLOYEE.getValue().equals(ePayeeType)
                || AsstActTypeEnum.SUPPLIER.getValue().equals(ePayeeType)
                || AsstActTypeEnum.CUSTOMER.getValue().equals(ePayeeType)
                || AsstActTypeEnum.COMPANY.getValue().equals(ePayeeType)) {
            ItemClassEdit payeeAcctBank = (ItemClassEdit) this.getControl("e_payee");
            payeeAcctBank.addBeforeF7SelectListener(e -> {
                // Funds raise and funds allocation payment types restrict the picker to enabled
                // bank-roll organisations.
                DynamicObject paymentType = (DynamicObject) this.getModel().getValue("paymenttype");
                if (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(paymentType.get("number"))
                        || PayAndRecBizTypeEnum.FUNDS_ALLOCATE.getValue().equals(paymentType.get("number"))) {
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    QFilter qFilter = new QFilter("fisbankroll", "=", "1").and(new QFilter("enable", "=", "1"));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
                // Supplier payees are restricted to those with "payhold" set to 0.
                if(isSupplier()){
                    QFilter qFilter = new QFilter("payhold","=","0");
                    ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
            payeeAcctBank.click();
        }

    }

    /**
     * Requires a payee. A payee mapped to an internal organisation uses that organisation's bank
     * account picker; any other supplier or customer must have default bank info, and its own bank
     * list opens filtered by the payee currency, returning under "payeeaccountbank".
     */
    private void showAccountBankInfoF7() {
        DynamicObject ePayee = this.getDynamicObject("e_payee");
        if (ePayee == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择收款人。", "PayApplyEdit_10", "fi-cas-formplugin", new Object[0]));
            return;
        }
        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), ePayee);
        if (internalOrg != null) {
            BasedataEdit ePayeeAccBank = (BasedataEdit) this.getControl("e_payeeaccbank");
            ePayeeAccBank.click();
        } else {
            SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(ePayee);
            if (defaultBankInfo == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请维护对应客商的银行信息。", "PayApplyEdit_1", "fi-cas-formplugin", new Object[0]));

            } else {
                ListShowParameter lsp = null;
                if (this.isSupplier()) {
                    lsp = DynamicListHelper.getSupplierBankInfoShowParameter(ePayee.getPkValue());
                } else {
                    lsp = DynamicListHelper.getCustomerBankInfoShowParameter(ePayee.getPkValue());
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
                lsp.setCloseCallBack(closeCallBack);
                // getCurrencyFilter throws when no payee currency is set, so the list is then not
                // shown.
                lsp.getListFilterParameter().setFilter(this.getCurrencyFilter());
                this.getView().showForm(lsp);
            }
        }
    }

    /**
     * Matches bank rows whose currency is the payee currency; a missing payee currency aborts the
     * calling action with a business exception.
     */
    private QFilter getCurrencyFilter() {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("请先填写收款币别。", "PayApplyEdit_7", "fi-cas-formplugin", new Object[0]));
        } else {
            return new QFilter("entry_bank.currency.id", "in", currency.getPkValue());
        }
    }

    /**
     * Company payees may only be chosen among bank-roll organisations; other payee types get no
     * extra filter here.
     */
    private void payee() {
        BasedataEdit payee = (BasedataEdit) this.getControl("e_payee");
        payee.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (this.isCompany()) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter("fisbankroll", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    /**
     * Limits the pay organisation picker to organisations the user is authorised for on
     * "cas_payapplybill" that also appear in "cas_cashmgtinit" as initialised. For example
     * authorised {1, 2, 3} and initialised {2, 3, 4} allow {2, 3}.
     */
    private void payOrg() {
        BasedataEdit payOrgF7 = (BasedataEdit) this.getControl("payorg");
        payOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Uses the form's own app when one was given, otherwise the "cas" app, to ask for the
            // authorised organisations.
            String appId = this.getView().getFormShowParameter().getAppId();
            //未指定应用时默认取cas应用
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> authOrgList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cas_payapplybill", "47156aff000000ac");
            QFilter filter = null;
            // 通过组织结束初始化的状态
            if (ExtendConfigHelper.isInitOnlySet()) {
                filter = new QFilter("standardcurrency", "is not null", null);
            } else {
                filter = new QFilter("isfinishinit", "=", "1");
            }

            DynamicObject[] finishInitArrays = BusinessDataServiceHelper.load("cas_cashmgtinit", "id, org", filter.toArray());
            // Init records without an organisation are skipped.
            List<Long> finishInitOrgIds = Arrays.stream(finishInitArrays).filter(f -> f.getDynamicObject("org") != null).map(f -> f.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
            List<Long> list = finishInitOrgIds.stream().filter(authOrgList::contains).collect(Collectors.toList());

            showPara.getListFilterParameter().setFilter(new QFilter("id", "in", list));
        });
    }

    /**
     * Employee account picker: with a payee set, only that payee's records are listed, limited to
     * records with no currency, currency 0 or the payee currency. Preset filters whose text
     * contains "t_er_Payee_U" are removed, and the result returns under "e_useraccbank". Without a
     * payee the picker opens unfiltered and without that callback.
     */
    private void eUserAccBank() {
        BasedataEdit accBankF7 = (BasedataEdit) this.getControl("e_useraccbank");
        accBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject ePayee = this.getDynamicObject("e_payee");
            if (ePayee != null) {
                QFilter qFilter = new QFilter("payer", "=", ePayee.getPkValue());
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
                if (currency != null) {
                    qFilter.and(new QFilter("currency.id", "is null",null).or(
                            new QFilter("currency.id", "=", 0).or(
                    new QFilter("currency.id", "=", currency.getPkValue())))
                    );
                }
                showPara.getListFilterParameter().setFilter(qFilter);
                List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
                qFilters.removeIf(q -> q.toString().contains("t_er_Payee_U"));
                showPara.setCloseCallBack(new CloseCallBack(this, "e_useraccbank"));
            }
        });
    }

    /**
     * Receiving bank account picker: accounts must be normal, frozen or closing and carry the
     * payee currency, which is required. The owning organisation is the payee itself for company
     * payees, otherwise the internal organisation mapped from pay organisation and payee; with
     * none, no organisation filter is added.
     */
    private void ePayeeAccBank() {
        BasedataEdit acctBankF7 = (BasedataEdit) this.getControl("e_payeeaccbank");
        acctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("acctstatus", "in", new String[]{"normal", "freeze", "closing"});
            DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
            if (currency == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写收款币别。", "PayApplyEdit_7", "fi-cas-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            DynamicObject payee = (DynamicObject) this.getValue("e_payee");
            DynamicObject useOrg = this.isCompany() ? payee : BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), payee);
            if (useOrg != null) {
                QFilter useOrgFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) useOrg.getPkValue());
                qFilter.and(useOrgFilter);
            }
            logger.info("收款账号过滤条件为：{}", qFilter);
            // Marks the picker with "isclearcorefilter" alongside the custom filter.
            showPara.setCustomParam("isclearcorefilter", "true");
            showPara.getListFilterParameter().setFilter(qFilter);
            showPara.setCloseCallBack(new CloseCallBack(this, "e_payeeaccbank"));
        });
    }

    /**
     * After a payee currency change, clears the receiving account information only when the
     * account's known currency differs from the new one; an account whose currency cannot be
     * determined is kept.
     */
    private void clearRecInfo(DynamicObject newValue, int rowIndex) {
        DynamicObject row = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(rowIndex);
        if (this.isSupplier(rowIndex) || this.isCustomer(rowIndex)) {
            // Supplier and customer account currency comes from getEntryBankCurrency, which uses
            // the internal organisation's default account or the payee's own bank rows.
            DynamicObject currency = this.getEntryBankCurrency(row);
            if (currency != null && !Objects.equals(currency.getPkValue(), newValue.getPkValue())) {
                this.getModel().setValue("e_payeeaccbanknum", null, rowIndex);
                this.getModel().setValue("e_accountname", null, rowIndex);
                this.getModel().setValue("e_payeebank", null, rowIndex);
                this.getView().setEnable(true, rowIndex, "e_accountname");
            }

        } else if (this.isUser(rowIndex)) {
            DynamicObject userAccBank = (DynamicObject) this.getModel().getValue("e_useraccbank", rowIndex);
            if (Objects.nonNull(userAccBank)) {
                DynamicObject currency = userAccBank.getDynamicObject("currency");
                if (Objects.nonNull(currency) && !Objects.equals(newValue.getPkValue(), currency.getPkValue())) {
                    this.getModel().setValue("e_payeeaccbanknum", null, rowIndex);
                    this.getModel().setValue("e_accountname", null, rowIndex);
                    this.getModel().setValue("e_payeebank", null, rowIndex);
                    this.getModel().setValue("e_useraccbank", null, rowIndex);
                    this.getView().setEnable(true, rowIndex, "e_accountname");
                }
            }
        } else if (this.isCompany(rowIndex)) {
            // Company payees compare the account's default currency; this account is read without
            // a row index.
            DynamicObject payeeAccBank = (DynamicObject) this.getModel().getValue("e_payeeaccbank");
            if (Objects.nonNull(payeeAccBank) && !Objects.equals(((DynamicObject) payeeAccBank.getDynamicObject("defaultcurrency")).getPkValue(), newValue.getPkValue())) {
                this.getModel().setValue("e_payeeaccbanknum", null, rowIndex);
                this.getModel().setValue("e_accountname", null, rowIndex);
                this.getModel().setValue("e_payeebank", null, rowIndex);
                this.getModel().setValue("e_payeeaccbank", null, rowIndex);
                this.getView().setEnable(true, rowIndex, "e_accountname");
            }
        }
    }

    /**
     * Chooses the account name source by payee type. Suppliers and customers without an internal
     * organisation take the name from the picked bank row (locked) or copy the payee name
     * (editable); internal organisations and companies read the bank account record; employees
     * read the payee account record or fall back to the payee name. Any other type leaves the name
     * as it is.
     */
    private void fillAccountName(int rowIndex, Object returnData) {
        DynamicObject baseData = (DynamicObject) this.getModel().getValue("e_payee", rowIndex);
        if (this.isSupplier(rowIndex) || this.isCustomer(rowIndex)) {
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg", rowIndex), baseData);
            if (internalOrg == null) {
                if (returnData != null) {
                    ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    // The payee's entity type name tells BaseDataHelper which kind of bank info to
                    // load for the selected entry key.
                    SCAccountInfo bankInfo = BaseDataHelper.loadBankInfo(baseData.getDataEntityType().getName(), (Long) entryKey);
                    this.setValue("e_accountname", bankInfo.getAccountName(), rowIndex);
                    this.getView().setEnable(false, rowIndex, "e_accountname");
                } else {
                    this.setValue("e_accountname", this.getValue("e_payeename", rowIndex), rowIndex);
                    this.getView().setEnable(true, rowIndex, "e_accountname");
                }
            } else {
                this.fillAccountNameByReturnData(rowIndex, returnData);
                // Runs after the helper, so this lock overrides the enable that
                // fillAccountNameByBankAccount applies to accounts without a bank interface.
                this.getView().setEnable(false, rowIndex, "e_accountname");
            }
        } else if (this.isCompany(rowIndex)) {
            this.fillAccountNameByReturnData(rowIndex, returnData);
            this.getView().setEnable(false, rowIndex, "e_accountname");
        } else if (this.isUser(rowIndex)) {
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                // The selected employee account record also supplies number and bank, since this
                // path is reached from the picker callback before e_useraccbank is set.
                DynamicObject payeer = BusinessDataServiceHelper.loadSingle(entryKey, "er_payeer");
                this.getModel().setValue("e_accountname", payeer.get("payeraccountname"), rowIndex);
                this.getModel().setValue("e_payeeaccbanknum", payeer.get("payeraccount"), rowIndex);
                this.getModel().setValue("e_payeebank", payeer.get("payerbank"), rowIndex);
                this.getView().setEnable(false, rowIndex, "e_accountname");
            } else {
                DynamicObject userAccBank = (DynamicObject) this.getValue("e_useraccbank", rowIndex);
                if (userAccBank != null) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userAccBank.getPkValue(), "er_payeer");
                    this.getModel().setValue("e_accountname", dynamicObject.get("payeraccountname"), rowIndex);
                } else {
                    this.getModel().setValue("e_accountname", this.getValue("e_payeename", rowIndex), rowIndex);
                }
                // With no picked record the name is only a default, so the user may edit it.
                this.getView().setEnable(true, rowIndex, "e_accountname");
            }
        }
    }

    /**
     * Uses the first selected primary key when a selection is passed and also links it as
     * e_payeeaccbank; without one it falls back to the already linked account, and does nothing
     * when none is linked.
     */
    private void fillAccountNameByReturnData(int rowIndex, Object returnData) {
        if (returnData != null) {
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryKey = rowInfo.getPrimaryKeyValues()[0];
            this.fillAccountNameByBankAccount(entryKey, rowIndex);
            this.getModel().setValue("e_payeeaccbank", entryKey, rowIndex);

        } else {
            DynamicObject payeeAccBank = (DynamicObject) this.getValue("e_payeeaccbank", rowIndex);
            if (payeeAccBank != null) {
                this.fillAccountNameByBankAccount(payeeAccBank.getPkValue(), rowIndex);
            }
        }
    }

    /**
     * Name comes from the account's "acctname"; accounts without a bank interface make it
     * editable, while for the others the editable state is left to the caller.
     */
    private void fillAccountNameByBankAccount(Object entryKey, int rowIndex) {
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(entryKey, "bd_accountbanks");
        this.getModel().setValue("e_accountname", accountBank.get("acctname"), rowIndex);
        if (!accountBank.getBoolean("issetbankinterface")) {
            this.getView().setEnable(true, rowIndex, "e_accountname");
        }

    }

    /**
     * Picks a default receiving account for a new supplier or customer, filling it only when the
     * payee currency is empty or equals the account's currency.
     */
    private void supplierOrCustomerChanged(DynamicObject basedata, int rowIndex) {
        DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency", rowIndex);
        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg", rowIndex), basedata);
        if (internalOrg != null) {
            DynamicObject defaultPayAccount = AccountBankHelper.getDefaultRecAccount((Long) internalOrg.getPkValue());
            // && binds tighter than ||: an empty payee currency alone is enough, otherwise a
            // default account must exist with a matching default currency; with an empty currency
            // and no default account, null is written.
            if (payeeCurrency == null || Objects.nonNull(defaultPayAccount) && Objects.equals(((DynamicObject) defaultPayAccount.get("defaultcurrency")).getPkValue(), payeeCurrency.getPkValue())) {
                this.getModel().setValue("e_payeeaccbank", defaultPayAccount, rowIndex);
            }
        } else {
            // For payees outside the organisation tree the default bank info fills number, bank
            // and a locked account name directly.
            SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(basedata);
            if (defaultBankInfo != null && (payeeCurrency == null || Objects.equals(defaultBankInfo.getCurrency().getPkValue(), payeeCurrency.getPkValue()))) {
                this.getModel().setValue("e_payeeaccbanknum", defaultBankInfo.getAccount(), rowIndex);
                this.getModel().setValue("e_payeebank", defaultBankInfo.getBeBank(), rowIndex);
                this.getModel().setValue("e_accountname", defaultBankInfo.getAccountName(), rowIndex);
                this.getView().setEnable(false, rowIndex, "e_accountname");
            }
        }

    }

    /**
     * Links the employee's default payee account when that account has no currency, when the payee
     * currency is empty, or when the two currencies match.
     */
    private void userF7Changed(DynamicObject user, int rowIndex) {
        DynamicObject erPayeeInfo = this.getErPayeeInfo(user.getLong("id"), user.getLocaleString("name").getLocaleValue());
        DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency", rowIndex);
        if ((Objects.nonNull(erPayeeInfo) && Objects.isNull(erPayeeInfo.get("currency")) || Objects.isNull(payeeCurrency) || Objects.nonNull(erPayeeInfo) && Objects.nonNull(erPayeeInfo.get("currency")) && Objects.equals(erPayeeInfo.getDynamicObject("currency").getPkValue(), payeeCurrency.getPkValue()))) {
            this.getModel().setValue("e_useraccbank", erPayeeInfo, rowIndex);
        }

    }

    /**
     * Company payees get the organisation's default receiving account when the payee currency is
     * empty or equals the account's default currency.
     */
    private void orgF7Changed(DynamicObject org, int rowIndex) {
        if (org != null) {
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long) org.getPkValue());
            DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency", rowIndex);
            if (payeeCurrency == null || defaultRecAccount != null && Objects.equals(defaultRecAccount.getDynamicObject("defaultcurrency").getPkValue(), payeeCurrency.getPkValue())) {
                this.getModel().setValue("e_payeeaccbank", defaultRecAccount, rowIndex);
            }

        }
    }

    /**
     * Loads at most one "er_payeer" record for the payer with status 'C' and enabled, ordered by
     * "isdefault" descending so a default record comes first; returns null when none exists.
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {
        DynamicObject dynamicObject = null;
        QFilter uFilter = new QFilter("payer", "=", userId);
        uFilter = uFilter.and(new QFilter("status", "=", 'C'));
        QFilter eFilter = new QFilter("enable", "=", "1");
        QFilter[] qFilters = new QFilter[]{uFilter, eFilter};
        String selectFields = "id,name,payer,payeraccount,payeraccountname,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number,currency";
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys, 1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }
        return dynamicObject;
    }

    /**
     * Returns the currency of the account the row currently points at, or null when it cannot be
     * found. For an internal organisation that is its default receiving account's default
     * currency; otherwise the payee's bank rows are reloaded and the first row whose account
     * equals the row's number gives the currency.
     */
    private DynamicObject getEntryBankCurrency(DynamicObject row) {
        DynamicObject payee = row.getDynamicObject("e_payee");
        // The pay organisation here is read without a row index, while the payee comes from the
        // passed row.
        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), payee);
        if (Objects.nonNull(internalOrg)) {
            DynamicObject defaultPayAccount = AccountBankHelper.getDefaultRecAccount((Long) internalOrg.getPkValue());
            return defaultPayAccount == null ? null : defaultPayAccount.getDynamicObject("defaultcurrency");
        }
        String payeeAccBankNum = row.getString("e_payeeaccbanknum");
        if (Objects.nonNull(payee)) {
            DynamicObject payeeFromDB = (DynamicObject) BusinessDataServiceHelper.loadSingle(payee.getPkValue(), payee.getDynamicObjectType().getName(), "entry_bank, entry_bank.bankaccount, entry_bank.currency");
            DynamicObjectCollection entryBank = payeeFromDB.getDynamicObjectCollection("entry_bank");
            for (DynamicObject entryBankRow : entryBank) {
                String bankAccount = entryBankRow.getString("bankaccount");
                if (Objects.equals(payeeAccBankNum, bankAccount)) {
                    return entryBankRow.getDynamicObject("currency");
                }
            }
        }
        return null;
    }

    /**
     * 校验收支申请明细数据并保存
     */
    private void checkAndSave() {
        // Save happens in two passes: every row is checked first, and any account error stops the
        // whole batch before a bill is built. Rows with errors are listed in one message, for
        // example rows 2 and 5 as "2,5".
        DynamicObjectCollection dataRows = this.getModel().getEntryEntity("entryentity");
        // 行数据为空直接返回
        if (CasHelper.isEmpty(dataRows)) {
            return;
        }
        // Capacity equals the row count because at most one entry is added per row.
        List<String> bankErrorRows = new ArrayList<>(dataRows.size());
        for (int rowIndex = 0; rowIndex < dataRows.size(); rowIndex++) {
            this.fillByPayeeType(bankErrorRows, rowIndex);
        }
        if (!bankErrorRows.isEmpty()) {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("申请明细第%s行录入收款账号有误，建议通过选择方式填写。",
                                    "PayApplyEdit_8", "fi-cas-formplugin", new Object[0]),
                            String.join(",", bankErrorRows)));
            return;
        }
        // One bill per row, in row order.
        DynamicObject[] targetBills = new DynamicObject[dataRows.size()];
        for (int i = 0; i < dataRows.size(); i++) {
            targetBills[i] = this.convertTargetBill((DynamicObject) dataRows.get(i));
        }
        //保存转化后的单据数据
        OperationResult operationResult = OperateServiceHelper.execOperate("save", "cas_payapplybill", targetBills, OperateOption.create(), true);
        if (!operationResult.isSuccess()) {
            // On failure the errors are logged and shown to the user.
            logger.error(String.valueOf(operationResult.getAllErrorOrValidateInfo()));
            this.getView().showOperationResult(operationResult);
        } else {
            // 保存成功后提示一共成功录入条申请单据
            int okCount = operationResult.getSuccessPkIds().size();
            String msg = String.format(ResManager.loadKDString("已成功录入%s条付款申请单", "PayApplyBatch01", "fi-cas-formplugin", new Object[0]), okCount);
            this.getView().showSuccessNotification(msg, 3000);
            // 控件不可点击
            this.getView().setEnable(false, "btnok", "newentry", "copyentry", "deleteentry");
        }
    }

    /**
     * 转换目标单据
     *
     * @param row 当前一行数据
     * @return 付款申请单
     */
    private DynamicObject convertTargetBill(DynamicObject row) {
        //构建付款申请单
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_payapplybill"));
        //单据基础信息
        bill.set("billstatus", row.get("billstatus"));
        bill.set("paidstatus", row.get("paidstatus"));
        bill.set("creator", row.get("creator"));
        bill.set("applydate", row.get("applydate"));
        bill.set("payorg", row.get("payorg"));
        bill.set("applyorg", row.get("applyorg"));
        bill.set("paymenttype", row.get("paymenttype"));
        bill.set("paymentidentify", row.get("paymentidentify"));
        bill.set("applycause", row.get("applycause"));
        bill.set("payeecurrency", row.get("payeecurrency"));
        bill.set("planpaydate", row.get("planpaydate"));
        bill.set("payeeamount", row.get("payeeamount"));
        //收款人信息录入
        DynamicObjectCollection applyEntry = bill.getDynamicObjectCollection("cas_payapplyentry");
        // addNew appends the single payee entry of this bill.
        DynamicObject entryInfo = applyEntry.addNew();
        entryInfo.set("e_settlementtype", row.get("e_settlementtype"));
        entryInfo.set("e_payeeamount", row.get("e_payeeamount"));
        entryInfo.set("e_priority", row.get("e_priority"));
        entryInfo.set("e_payeetype", row.get("e_payeetype"));
        entryInfo.set("e_payee", row.get("e_payee"));
        entryInfo.set("e_payeeid", row.get("e_payeeid"));
        entryInfo.set("e_payeename", row.get("e_payeename"));
        entryInfo.set("e_payeeaccbankid", row.get("e_payeeaccbankid"));
        entryInfo.set("e_payeeaccbanknum", row.get("e_payeeaccbanknum"));
        entryInfo.set("e_payeeaccbank", row.get("e_payeeaccbank"));
        entryInfo.set("e_accountname", row.get("e_accountname"));
        entryInfo.set("e_payeebank", row.get("e_payeebank"));
        entryInfo.set("e_remark", row.get("e_remark"));
        entryInfo.set("e_useraccbank", row.get("e_useraccbank"));

        entryInfo.set("e_chgstatus", row.get("e_chgstatus"));

        bill.set("cas_payapplyentry", applyEntry);
        //付款信息录入
        DynamicObjectCollection payEntry = bill.getDynamicObjectCollection("cas_payinfo");
        // The single pay-info entry carries settlement, payer account, currency, rate and draft or
        // arrival data from the "entry_" fields of the row.
        DynamicObject payInfo = payEntry.addNew();
        payInfo.set("entry_settlementtype", row.get("entry_settlementtype"));
        payInfo.set("entry_settletnumber", row.get("entry_settletnumber"));
        payInfo.set("entry_draftbill", row.get("entry_draftbill"));
        payInfo.set("entry_draftamttotal", row.get("entry_draftamttotal"));
        payInfo.set("entry_arrivalunlockamt", row.get("entry_arrivalunlockamt"));
        payInfo.set("entry_payeraccbank", row.get("entry_payeraccbank"));
        payInfo.set("entry_payerbank", row.get("entry_payerbank"));
        payInfo.set("entry_paycurrency", row.get("entry_paycurrency"));
        payInfo.set("entry_isdiffcur", row.get("entry_isdiffcur"));
        payInfo.set("entry_exratetable", row.get("entry_exratetable"));
        payInfo.set("entry_exratedate", row.get("entry_exratedate"));
        payInfo.set("entry_exchangerate", row.get("entry_exchangerate"));
        payInfo.set("entry_quotation", row.get("entry_quotation"));
        payInfo.set("entry_payamount", row.get("entry_payamount"));
        payInfo.set("entry_paymentchannel", row.get("entry_paymentchannel"));
        payInfo.set("entry_expectdate", row.get("entry_expectdate"));
        payInfo.set("entry_usage", row.get("entry_usage"));
        payInfo.set("entry_remark", row.get("entry_remark"));

        payInfo.set("entry_payeeamount", row.get("entry_payeeamount"));
        payInfo.set("entry_priority", row.get("entry_priority"));
        payInfo.set("entry_paystatus", row.get("entry_paystatus"));
        payInfo.set("entry_payeetype", row.get("entry_payeetype"));
        payInfo.set("entry_payee", row.get("entry_payee"));
        payInfo.set("entry_payeeid", row.get("entry_payeeid"));
        payInfo.set("entry_payeename", row.get("entry_payeename"));
        payInfo.set("entry_accountname", row.get("entry_accountname"));
        payInfo.set("entry_payeeaccbanknum", row.get("entry_payeeaccbanknum"));
        payInfo.set("entry_recaccbankname", row.get("entry_recaccbankname"));
        payInfo.set("entry_payeebank", row.get("entry_payeebank"));

        payInfo.set("entry_recbanknumber", row.get("entry_recbanknumber"));
        payInfo.set("entry_recswiftcode", row.get("entry_recswiftcode"));
        payInfo.set("entry_recroutingnum", row.get("entry_recroutingnum"));
        payInfo.set("entry_recothercode", row.get("entry_recothercode"));
        payInfo.set("entry_recbanknumber", row.get("entry_recbanknumber"));
        payInfo.set("entry_arrivalno", row.get("entry_arrivalno"));

        payInfo.set("entry_invalid", row.get("entry_invalid"));

        bill.set("cas_payinfo", payEntry);
        //业务信息录入
        DynamicObjectCollection bizEntry = bill.getDynamicObjectCollection("cas_businessentry");
        // The single business entry carries contract, material, expense item, project, amount and
        // remark.
        DynamicObject bizInfo = bizEntry.addNew();
        bizInfo.set("e_contractnumber", row.get("e_contractnumber"));
        bizInfo.set("materielfield", row.get("materielfield"));
        bizInfo.set("e_expenseitem", row.get("e_expenseitem"));
        bizInfo.set("e_project", row.get("e_project"));
        bizInfo.set("e_buspayeeamount", row.get("e_buspayeeamount"));
        bizInfo.set("e_busremark", row.get("e_busremark"));
        bill.set("cas_businessentry", bizEntry);
        return bill;
    }

    /**
     * The payee type tests come in pairs: the form without an index reads e_payeetype without a
     * row index, the form with an index reads the given row.
     */
    private boolean isUser() {
        return this.isAimType(AsstActTypeEnum.EMPLOYEE);
    }

    private boolean isUser(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.EMPLOYEE, rowIndex);
    }

    private boolean isSupplier() {
        return this.isAimType(AsstActTypeEnum.SUPPLIER);
    }

    private boolean isSupplier(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.SUPPLIER, rowIndex);
    }

    private boolean isCustomer() {
        return this.isAimType(AsstActTypeEnum.CUSTOMER);
    }

    private boolean isCustomer(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.CUSTOMER, rowIndex);
    }

    private boolean isCompany() {
        return this.isAimType(AsstActTypeEnum.COMPANY);
    }

    private boolean isCompany(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.COMPANY, rowIndex);
    }

    private boolean isOther() {
        return this.isAimType(AsstActTypeEnum.OTHER);
    }

    private boolean isOther(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.OTHER, rowIndex);
    }

    /**
     * Compares the enum's value with the stored payee type; a null type gives false.
     */
    private boolean isAimType(AsstActTypeEnum asstActType) {
        Object payeeType = this.getValue("e_payeetype");
        return asstActType.getValue().equals(payeeType);
    }

    private boolean isAimType(AsstActTypeEnum asstActType, int rowIndex) {
        Object payeeType = this.getValue("e_payeetype", rowIndex);
        return asstActType.getValue().equals(payeeType);
    }

    /**
     * 票据金额合计不可编辑
     **/
    public static void initDraftAmtTotal(IFormView view) {
        int rowIndex = view.getModel().getEntryCurrentRowIndex("entryentity");
        view.setEnable(false, rowIndex, "entry_draftamttotal");
    }

    /**
     * 结算方式包含支票、商业汇票、银行汇票，则可以展开票据选择框
     *
     * @param settleType
     * @return
     */
    public static boolean isDraftbillSettlement(DynamicObject settleType) {
        // Draft settlement types are check, business draft and bank draft; a null type is not one.
        if (null != settleType &&
                (SettleMentTypeEnum.CHECK.getValue().equals(settleType.getString("settlementtype"))
                        || SettleMentTypeEnum.BUSINESS.getValue().equals(settleType.getString("settlementtype"))
                        || SettleMentTypeEnum.BANK.getValue().equals(settleType.getString("settlementtype")))) {
            return true;
        }
        return false;
    }

    /**
     * 结算方式为信用证，则可以展开信用证下拉框
     *
     * @param settleType
     * @return
     */
    public static boolean isArrivalSettlement(DynamicObject settleType) {
        // Only the credit settlement type counts as arrival settlement; a null type does not.
        if (null != settleType &&
                (SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype")))) {
            return true;
        }
        return false;
    }

    /**
     * Locks the arrival unlock amount only on the current row; it is computed from the chosen
     * arrival.
     */
    public static void initArrivalUnlockAmt(IFormView view) {
        int rowIndex = view.getModel().getEntryCurrentRowIndex("entryentity");
        view.setEnable(false, rowIndex, "entry_arrivalunlockamt");
    }

    private void draftbillSettlementClick() {//点击结算号打开票据选择框
        // Both checks below use the row current at click time, while the listener re-reads the
        // current row when the picker opens.
        final int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object payeetype = this.getValue("entry_payeetype", rowIndex);
        if (CasHelper.isEmpty(payeetype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        final Object org = this.getValue("payorg", rowIndex);
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、结算方式", "PayApplyEntryEdit_1", "fi-cas-formplugin", new Object[0]));
            return;
        }

        // A listener is added on every click. The row is read when the picker opens.
        final MulBasedataEdit draftbill = (MulBasedataEdit) this.getControl("entry_draftbill");
        draftbill.addBeforeF7SelectListener(e -> {
            int curRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object currency = this.getModel().getValue("payeecurrency", curRowIndex);
            // Currency and pay-info payee name are required because getDraftF7Filter matches
            // drafts by both.
            if (CasHelper.isEmpty(currency)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请填写币别！", "PaymentBillDraftEditPlugin_0", "fi-cas-formplugin", new Object[0]));
                return;
            }
            Object payeename = this.getModel().getValue("entry_payeename", curRowIndex);
            if (CasHelper.isEmpty(payeename)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请填写收款人！", "PaymentBillDraftEditPlugin_0_1", "fi-cas-formplugin", new Object[0]));
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // 将选择框标题设置为票据
            showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin", new Object[0]));
            Object curPayeeType = this.getValue("entry_payeetype", curRowIndex);
            QFilter qFilter = this.getDraftF7Filter((DynamicObject) currency, curPayeeType.toString(), payeename.toString());
            // The draft filter is added to the picker's existing filters rather than replacing
            // them.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
        draftbill.click();
    }

    /**
     * Builds the draft picker filter from two id lists: drafts to allow although already locked,
     * and drafts to exclude because other rows of this form use them. For example, saved bill uses
     * {1, 2}, form rows use {2, 3}, current row uses {3}: allowed becomes {1, 3} and excluded
     * becomes {2}.
     */
    private QFilter getDraftF7Filter(DynamicObject currency, String payeetype, String payeename) {
        List<Long> ids = new ArrayList<>(0);
        List<Long> lockIds = new ArrayList<>(0);
        try {
            // Drafts of the saved bill with this form's primary key; a failed load is logged and
            // ignored, leaving the list empty.
            DynamicObject payApplyBillFromDB = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity(true).getPkValue(), "cas_payapplybill");
            lockIds.addAll(getDraftBillList(payApplyBillFromDB.getDynamicObjectCollection("entryentity"), true));
        } catch (Exception e) {
            logger.error(e);
        }
        List<Long> otherIds = getDraftBillList(this.getModel().getEntryEntity("entryentity"), true);
        // Drafts still held by rows of this form stay locked to them, so they are not re-allowed.
        lockIds.removeAll(otherIds);
        DynamicObjectCollection draftbillColls = (DynamicObjectCollection) this.getModel().getValue("entry_draftbill");
        // The current row's own drafts stay allowed so they remain selectable in its picker.
        if (draftbillColls != null && draftbillColls.size() > 0) {
            ids.addAll(draftbillColls.stream().map(coll -> coll.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
            lockIds.addAll(ids);
        }
        // Settlement type, payee id and pay organisation are read without a row index.
        Object settleType = this.getValue("entry_settlementtype");
        Object payeeId = this.getValue("entry_payeeid");
        DynamicObject org = (DynamicObject) this.getModel().getValue("payorg");
        QFilter qFilter = getDraftBillQFilter(org, (DynamicObject) settleType, currency, payeetype, (long) payeeId, payeename, this.getModel().getDataEntity().getPkValue(), lockIds);
        // Drafts held by other rows are excluded, while the current row's own drafts are kept out
        // of that exclusion.
        otherIds.removeAll(ids);
        if (otherIds.size() > 0) {
            qFilter.and(new QFilter("id", "not in", otherIds));
        }
        return qFilter;
    }

    /**
     * Opens the list of letter-of-credit arrivals that can pay this row; currency, pay-info payee
     * type and name, and pay organisation must be set. The row index goes into the page cache
     * under "arrival_settlement_index" so closedCallBack writes the selection to this row.
     */
    private void arrivalSettlementClick() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object currency = this.getModel().getValue("payeecurrency", rowIndex);
        if (CasHelper.isEmpty(currency)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写币别！", "PaymentBillDraftEditPlugin_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        Object payeetype = this.getValue("entry_payeetype", rowIndex);
        Object payeename = this.getValue("entry_payeename", rowIndex);
        if (CasHelper.isEmpty(payeetype) || CasHelper.isEmpty(payeename)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写收款人！", "PaymentBillDraftEditPlugin_0_1", "fi-cas-formplugin", new Object[0]));
            return;
        }
        Object org = this.getValue("payorg", rowIndex);
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、结算方式", "PayApplyEntryEdit_1", "fi-cas-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("lc_arrival", false);
        Object payeeId = this.getValue("entry_payeeid", rowIndex);
        Object payeeAmount = this.getValue("entry_payeeamount", rowIndex);
        QFilter qFilter = getArrivalNoQFilter((DynamicObject) org, (DynamicObject) currency, payeetype.toString(), (long) payeeId, payeename.toString(),(BigDecimal) payeeAmount);
        showParameter.getListFilterParameter().setFilter(qFilter);
        this.getPageCache().put("arrival_settlement_index", String.valueOf(rowIndex));
        // Organisation isolation is switched off for the list; the organisation is already part of
        // the filter.
        showParameter.setIsolationOrg(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "settletnumber"));
        this.getView().showForm(showParameter);
    }

    /**
     * First selects audited, confirmed, non-protest arrivals of the organisation in the given
     * currency whose beneficiary matches the payee, then loads them and keeps only ids with room
     * left. The returned filter is "id in" those ids.
     */
    public static QFilter getArrivalNoQFilter(DynamicObject org, DynamicObject currency, String payeetype, long payeeid, String payeename,BigDecimal payeeamount) {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("arrivalstatus", "=", "arrival_confirm");
        qFilter.and("arrivalway", "!=", "protest");
        qFilter.and("org", "=", org.getPkValue());

        // Payees of type "other" have no record, so they are matched by name on "benefiterother";
        // other types match by beneficiary type and id.
        if ("other".equals(payeetype)) {
            qFilter.and("benefitertype", "=", "fbd_other");
            qFilter.and("benefiterother", "=", payeename);
        } else {
            qFilter.and("benefitertype", "=", payeetype);
            qFilter.and("benefiter", "=", payeeid);
        }
        qFilter.and("arrivalcurrency", "=", currency.getPkValue());
        DynamicObject[] arrivals = BusinessDataServiceHelper.load("lc_arrival", "id,todoamount,lockamount", new QFilter[]{qFilter});
        List<Long> arrivalIds = Arrays.asList(arrivals).stream().filter(item -> {
            // 可用金额大于已锁定金额，且（有金额时）足以覆盖本次金额
            if ((item.getBigDecimal("todoamount").compareTo(item.getBigDecimal("lockamount")) > 0)) {
                if(payeeamount != null) {
                    if ((item.getBigDecimal("todoamount").compareTo(item.getBigDecimal("lockamount").add(payeeamount)) >= 0)) {
                        return true;
                    } else {
                        return false;
                    }
                }else{
                    return true;
                }
            }else{
                return false;
            }
        }).map(item -> item.getLong("id")).collect(Collectors.toList());
        qFilter = new QFilter("id", "in", arrivalIds);
        return qFilter;
    }

    /**
     * Combines three alternative sources of usable drafts with OR: the organisation's own received
     * drafts outside any bill pool, received drafts in the organisation's pools under the pool
     * lock rules, and drafts the organisation issued to this payee. Each must be audited,
     * registered, successfully transacted and in the given currency; the ids passed in are then
     * OR-ed in as well.
     */
    public static QFilter getDraftBillQFilter(DynamicObject org, DynamicObject settleTypeObj, DynamicObject currency, String payeetype, long payeeid,
                                              String payeename, Object pkValue, List<Long> ids) {
        QFilter receFilter = new QFilter("company.id", "=", org.getLong("id"));
        receFilter.and(new QFilter("rptype", "=", "receivebill"));
        // A draft is usable when not held for endorsement payment, or when it is held by this
        // payment application bill, matched by its primary key as text.
        receFilter.and(new QFilter("isendorsepay", "=", "0").or(new QFilter("isendorsepay", "=", "1").and(new QFilter("locksourcebilltype", "=", "cas_payapplybill")).and(new QFilter("locksourcebillid", "=", String.valueOf(pkValue)))));
        receFilter.and(new QFilter("currency", "=", currency.get("id")));
        receFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        receFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        receFilter.and(new QFilter("draftbilltranstatus", "=", "success"));//交易状态必须为“交易成功”
        QFilter nullFilter = QFilter.isNull("billpool");
        // Pool id 0 or null marks a draft outside any bill pool.
        receFilter.and(new QFilter("billpool","=",0).or(nullFilter));//未放入票据池的票据
        //票据池中的票据
        List<Long> poolIds = getBillPoolByCompany(org.getLong("id"));
        QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        //是否显示未锁定的票据
        boolean isShowUnLockBill = (boolean) SystemParamServiceHelper.getAppParameter(appId,
                "08", org.getLong("id"), "isShowUnLockBill");
        if (isShowUnLockBill) {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "0")
                    .or(new QFilter("poollockstatus", "=", "1")
                            .and(new QFilter("poollockorg", "=", org.getLong("id")))));
        } else {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "1")
                    .and(new QFilter("poollockorg", "=", org.getLong("id"))));
        }
        qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
        qFilterBillPool.and(new QFilter("currency", "=", currency.get("id")));
        qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
        qFilterBillPool.and(new QFilter("draftbilltranstatus", "=", "success"));

        // When "isexcludedbills" is on, pool drafts from other companies in which this
        // organisation appears by name are removed; see getIsExcludedBills.
        boolean isExcludedBills = (boolean) SystemParamServiceHelper.getAppParameter(appId,
                "08", org.getLong("id"), "isexcludedbills");
        if (isExcludedBills) {
            List<Long> billIds = getIsExcludedBills(org, currency);
            if (EmptyUtil.isNoEmpty(billIds) && billIds.size() > 0) {
                qFilterBillPool.and("id", "not in", billIds.toArray());
            }
        }

        QFilter payFilter = new QFilter("company.id", "=", org.getLong("id"));
        // Issued drafts must come from hand registration, an application or the draft module
        // itself.
        payFilter.and(new QFilter("source", "in", new String[]{"handregister", "apply", "cdm"}));
        payFilter.and(new QFilter("rptype", "=", "paybill"));
        payFilter.and(new QFilter("isendorsepay", "=", "0").or(new QFilter("isendorsepay", "=", "1").and(new QFilter("locksourcebilltype", "=", "cas_payapplybill")).and(new QFilter("locksourcebillid", "=", String.valueOf(pkValue)))));
        payFilter.and(new QFilter("currency", "=", currency.get("id")));
        payFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        payFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        payFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
        payFilter.and(new QFilter("payeetype", "=", payeetype));
        // Requires the given payee type, and then matches "other" payees by receiver name and all
        // other types by receiver id.
        payFilter.and(new QFilter("payeetype", "=", "other").and(new QFilter("receivername", "=", payeename)).or(new QFilter("payeetype", "!=", "other").and(new QFilter("receiver", "=", payeeid))));
        //增加结算方式的过滤
        if (settleTypeObj != null) {
            List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
            receFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
            qFilterBillPool.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
            payFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
        }
        // The OR chain extends receFilter itself, so the returned filter is receFilter with the
        // pool and payable alternatives attached.
        QFilter qFilter = receFilter.or(qFilterBillPool).or(payFilter);
        //除了上面的票据，还要查找出其它允许使用的已支应/已锁定的票据
        if (ids != null && ids.size() > 0) {
            qFilter.or(new QFilter("id", "in", ids));
        }
        return qFilter;
    }


    /**
     * Delegates to PayApplyBillHelper, which extracts the draft ids referenced by the given rows.
     */
    public static List<Long> getDraftBillList(DynamicObjectCollection payinfoCollection, boolean isClancel) {
        return PayApplyBillHelper.getDraftBillList(payinfoCollection, isClancel);
    }

    /**
     * 根据公司ID获取启用的票据池列表
     */
    private static List<Long> getBillPoolByCompany(long orgId) {
        DynamicObject[] billPools = BusinessDataServiceHelper.load("cdm_billpool", "id",
                new QFilter[]{
                        new QFilter("entryentity.e_company", "=", orgId).or(new QFilter("company", "=", orgId)),
                        new QFilter("enable", "=", "1")});
        List<Long> poolIds = new ArrayList<>(billPools.length);
        for (DynamicObject dy0 : billPools) {
            poolIds.add(dy0.getLong("id"));
        }
        return poolIds;
    }

    //查询其他公司票据池中，交付人、出票人、收款人或背书方为当前组织的票据
    private static List<Long> getIsExcludedBills(DynamicObject org, DynamicObject currency) {
        List<Long> ids = new ArrayList<>();
        if (EmptyUtil.isEmpty(org)) {
            return ids;
        }
        String orgName = org.getString("name");
        if (EmptyUtil.isEmpty(orgName)) {
            return ids;
        }
        List<Long> poolIds = getBillPoolByCompany(org.getLong("id"));
        QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        //是否显示未锁定的票据
        boolean isShowUnLockBill = (boolean) SystemParamServiceHelper.getAppParameter(appId,
                "08", org.getLong("id"), "isShowUnLockBill");
        if (isShowUnLockBill) {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "0")
                    .or(new QFilter("poollockstatus", "=", "1")
                            .and(new QFilter("poollockorg", "=", org.getLong("id")))));
        } else {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "1")
                    .and(new QFilter("poollockorg", "=", org.getLong("id"))));
        }
        // Same pool, lock and status conditions as getDraftBillQFilter, so the excluded ids are a
        // subset of what that filter would offer.
        qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
        qFilterBillPool.and(new QFilter("currency", "=", currency.get("id")));
        qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
        qFilterBillPool.and(new QFilter("draftbilltranstatus", "=", "success"));
        //不能是本组织
        qFilterBillPool.and(new QFilter("company.id", "!=", org.getLong("id")));

        DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,delivername,drawername,receivername,endorseentry.id,endorseentry.initiatorname,endorseentry.opponentname",
                qFilterBillPool.toArray());
        if (EmptyUtil.isNoEmpty(receivablebills)) {
            for (DynamicObject receivablebill : receivablebills) {
                String delivername = receivablebill.getString("delivername");
                String drawername = receivablebill.getString("drawername");
                String receivername = receivablebill.getString("receivername");
                if (orgName.equals(delivername) || orgName.equals(drawername) || orgName.equals(receivername)) {
                    ids.add(receivablebill.getLong("id"));
                }else {
                    DynamicObjectCollection endorseentrys = receivablebill.getDynamicObjectCollection("endorseentry");
                    if (EmptyUtil.isNoEmpty(endorseentrys)){
                        for (DynamicObject endorseentry : endorseentrys) {
                            String initiatorname = endorseentry.getString("initiatorname");
                            String opponentname = endorseentry.getString("opponentname");
                            if (orgName.equals(initiatorname) || orgName.equals(opponentname)){
                                ids.add(receivablebill.getLong("id"));
                                // Stops after the first matching endorsement so a draft is added
                                // only once.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ids;
    }


    /**
     * 付款渠道下拉框值处理
     *
     * @return
     */
    public static String getPaymentChannelValue(ComboEdit paymentChannel, DynamicObject payerAcctBank, IDataModel model, int rowIndex) {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName(), "PaymentBillEdit_16", "fi-cas-formplugin", new Object[0])));
        ComboItem selectedItem = comboItem;    // 默认是柜台
        comboItems.add(comboItem);
        ComboItem item = new ComboItem();
        item.setValue(PaymentChannelEnum.ONLINEBANK.getValue());
        item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.ONLINEBANK.getName(), "PaymentBillEdit_17", "fi-cas-formplugin", new Object[0])));
        comboItems.add(item);
        ComboItem itemBei = new ComboItem();
        itemBei.setValue(PaymentChannelEnum.BEI.getValue());
        itemBei.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.BEI.getName(), "PaymentBillEdit_18", "fi-cas-formplugin", new Object[0])));
        comboItems.add(itemBei);
        //选中网银渠道
        boolean isOpenBank = payerAcctBank.getBoolean("isopenbank");
        if (isOpenBank) {
            selectedItem = item;
        }
        //企业银行接口
        boolean isSetBankInterface = payerAcctBank.getBoolean("issetbankinterface");
        if (isSetBankInterface) {
            selectedItem = itemBei;
        }
        paymentChannel.setComboItems(comboItems);
        String defaultPaymentChannel = "";
        DynamicObject settletype = (DynamicObject) model.getValue("entry_settlementtype", rowIndex);
        if (Objects.nonNull(settletype)) {
            defaultPaymentChannel = settletype.getString("defaultpaymentchannel");
            if (StringUtils.isNotEmpty(defaultPaymentChannel)) {
                // 账户未开通默认渠道时不带出渠道
                if (!isOpenBank && Objects.equals(defaultPaymentChannel, PaymentChannelEnum.ONLINEBANK.getValue())
                        || !isSetBankInterface && Objects.equals(defaultPaymentChannel, PaymentChannelEnum.BEI.getValue())) {
                    // A default the account cannot use leaves the channel empty instead of falling
                    // back to the flag-based choice.
                    return null;
                }
                //选中默认值
                return defaultPaymentChannel;
            }
        }
        return selectedItem.getValue();
    }

    /**
     * Marks different-currency payment when both currencies are set and differ, and enables the
     * rate table and date only then. When the flag turns on, empty table and date get the org's
     * rate table and today. When the flag is off, both are cleared.
     */
    private void setDiffPay(int rowIndex) {
        DynamicObject payCurrency = this.getDynamicObject("entry_paycurrency", rowIndex);
        DynamicObject payeeCurrency = this.getDynamicObject("payeecurrency", rowIndex);
        Boolean currIsDiffPay = payCurrency != null && payeeCurrency != null && !payCurrency.getPkValue().equals(payeeCurrency.getPkValue());
        // Read before the flag is overwritten so the defaults below apply only on the off-to-on
        // transition; a row switching between two foreign currencies keeps its rate table and
        // date.
        Boolean prevIsDiffPay = (Boolean) this.getValue("entry_isdiffcur", rowIndex);
        this.setValue("entry_isdiffcur", currIsDiffPay, rowIndex);
        if (currIsDiffPay) {
            this.getView().setEnable(true, rowIndex, "entry_exratetable", "entry_exratedate");
        } else {
            this.getView().setEnable(false, rowIndex, "entry_exratetable", "entry_exratedate");
        }
        // 没有勾选过异币种支付，且新的异币种支付被打开，则填充默认值。且如果原值为空则填充。
        if (currIsDiffPay && !prevIsDiffPay) {
            DynamicObject payOrg = this.getDynamicObject("payorg", rowIndex);
            // The default rate table is the one configured for the row's pay organisation.
            DynamicObject exrateTable = SystemStatusCtrolHelper.getExrateTable((Long) payOrg.getPkValue());
            if (this.getValue("entry_exratetable", rowIndex) == null) {
                this.setValue("entry_exratetable", exrateTable, rowIndex);
            }
            if (this.getValue("entry_exratedate", rowIndex) == null) {
                this.setValue("entry_exratedate", new Date(), rowIndex);
            }
        } else if (!currIsDiffPay) { // 清除汇率表和汇率日期字段值
            this.setValue("entry_exratetable", null, rowIndex);
            this.setValue("entry_exratedate", null, rowIndex);
        }

    }

    /**
     * Payer account picker for the current row: pay organisation and settlement type are required;
     * accounts must be normal, frozen or closing, cash settlement adds accounts whose settlement
     * types include cash, and the virtual type selects virtual accounts while every other type
     * selects real ones.
     */
    private void setPayerAccBankListener() {
        BasedataEdit payerActBank = (BasedataEdit) this.getControl("entry_payeraccbank");
        payerActBank.addBeforeF7SelectListener(evt -> {
            evt.getRow();
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject payOrg = this.getDynamicObject("payorg", index);
            DynamicObject settleMentType = this.getDynamicObject("entry_settlementtype", index);
            if (EmptyUtil.isEmpty(payOrg) || EmptyUtil.isEmpty(settleMentType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、结算方式", "PayApplyEntryEdit_1", "fi-cas-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String settleType = settleMentType.getString("settlementtype");
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qFilter = new QFilter("acctstatus", "in", new String[]{"normal", "freeze", "closing"});
            // 现金
            if (SettleMentTypeEnum.MONEY.getValue().equals(settleType)) {
                qFilter.and(new QFilter("settlementtype.fbasedataid.settlementtype", "=", SettleMentTypeEnum.MONEY.getValue()));
            }
            if (SettleMentTypeEnum.VIRTUAL.getValue().equals(settleType)) {// 过滤虚账户
                qFilter.and(new QFilter("isvirtual", "=", "1"));
            } else {// 过滤真实账户
                qFilter.and(new QFilter("isvirtual", "=", "0"));
            }

            parameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Pay currency picker for the current row: a payer account is required and only the currencies
     * listed on that account can be chosen.
     */
    private void setPayerCurrencyListener() {
        BasedataEdit payCurrencyEdit = (BasedataEdit) this.getControl("entry_paycurrency");
        payCurrencyEdit.addBeforeF7SelectListener(evt -> {
            evt.getRow();
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject payAcct = this.getDynamicObject("entry_payeraccbank", index);
            if (EmptyUtil.isEmpty(payAcct)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款账号", "PayApplyEntryEdit_9", "fi-cas-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            payAcct = BusinessDataServiceHelper.loadSingleFromCache(payAcct.getPkValue(), "bd_accountbanks");
            DynamicObjectCollection currencyList = payAcct.getDynamicObjectCollection("currency");
            // Each currency row references the currency through "fbasedataid"; an account holding
            // two currencies yields those two ids.
            Object[] currencyIdArr = currencyList.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).toArray();
            QFilter qFilter = new QFilter("id", "in", currencyIdArr);
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            parameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Fills defaults for one row, then restores the data-changed flag read at the start, so these
     * defaults alone do not mark the form as modified.
     */
    private void initRowData(int rowIndex) {
        boolean dataChanged = this.getModel().getDataChanged();
        DynamicObject applyOrg = this.getDynamicObject("applyorg", rowIndex);
        DynamicObject payOrg = this.getDynamicObject("payorg", rowIndex);
        // 申请组织默认带出当前登录单位，如果申请组织有值，则不取默认值
        if (applyOrg == null) {
            // The apply organisation defaults to the login organisation only when empty.
            this.setValue("applyorg", RequestContext.get().getOrgId(), rowIndex);
        }
        applyOrg = this.getDynamicObject("applyorg", rowIndex);
        long applyOrgId = applyOrg == null ? 0L : applyOrg.getLong("id");
        // Checks or defaults the pay organisation and yields its standard currency, which becomes
        // the payee currency when that is still empty.
        DynamicObject standardCurrency = this.getStandardCurrencyAndCheckInit(payOrg, rowIndex);
        DynamicObject payeeCurrency = this.getDynamicObject("payeecurrency", rowIndex);
        if (payeeCurrency == null && standardCurrency != null) {
            this.setValue("payeecurrency", standardCurrency, rowIndex);
        }

        DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
        // The default settlement type is written to both the payee entry field and the pay-info
        // field, and the payment channel is derived from it.
        this.getModel().setValue("e_settlementtype", defaultSettleType, rowIndex);
        this.getModel().setValue("entry_settlementtype", defaultSettleType, rowIndex); // 同步到付款信息中
        //付款渠道
        PaymentChannelHelper.initPaymentChannel(rowIndex, defaultSettleType, (DynamicObject) this.getModel().getValue("entry_payeraccbank", rowIndex), this.getView());
        DynamicObject paymentType = this.getDynamicObject("paymenttype", rowIndex);
        if (Objects.nonNull(paymentType)){
            String typeNumber = paymentType.getString("number");
            // Same-name transfer makes the payee the pay organisation itself, with payee type and
            // name locked; funds raise and funds allocation only lock the type to organisation and
            // leave the name editable.
            if (PayAndRecBizTypeEnum.TRANSFER_SAME.getValue().equals(typeNumber)){ // 同名转账
                this.getModel().setValue("e_payeetype","bos_org",rowIndex);
                this.getModel().setValue("e_payee", this.getModel().getValue("payorg",rowIndex),rowIndex);
                this.getView().setEnable(false, rowIndex, "e_payeename","e_payeetype");
            }else if (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(typeNumber) || PayAndRecBizTypeEnum.FUNDS_ALLOCATE.getValue().equals(typeNumber)){ // 资金上调 || 资金调拨
                this.getModel().setValue("e_payeetype","bos_org",rowIndex);
                this.getView().setEnable(false, rowIndex, "e_payeetype");
                this.getView().setEnable(true, rowIndex, "e_payeename");
            }
        }

        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * 字段变化时更新付款信息
     *
     * @param templeKey 收付款申请临时字段
     * @param rowIndex  行索引
     */
    private void changedEntryPayInfo(String templeKey, int rowIndex) {
        // substring(2) drops the "e_" prefix, so "e_payeeamount" becomes "payeeamount" and the
        // value goes to "entry_payeeamount"; the key must start with a two-character prefix.
        String key = templeKey.substring(2);
        this.getModel().setValue("entry_" + key, getValue(templeKey, rowIndex), rowIndex);
    }

}
