/*
 * Runs the edit form of a payment application bill. It installs F7 selection filters and button
 * listeners for the payer account, payee, payee account and employee account fields.
 * propertyChanged keeps each apply-entry row's payee type, payee, account number, bank and account
 * name in step as values change, and hands off to helpers that fill in default accounts.
 * beforeDoOperation guards submit, schedule confirmation, push and split. The draft-amount check
 * shares a page-cache flag with confirmCallBack, so a confirmed operation runs again without
 * repeating the check. Draft-info row numbers are recomputed after rows are added, deleted or
 * moved.
 */
package kd.fi.cas.formplugin.payapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.opservice.helper.PaymentPayeeInfo;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.SCAccountInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款申请单编辑插件。
 */
public class PayApplyEdit extends BillEditPlugin {


    /**
     * Records the business exception raised while looking up the pay organisation's standard
     * currency, and the final filter built for the payee account list.
     */
    private static final Log logger = LogFactory.getLog(PayApplyEdit.class);
    /**
     * 提交确认回调
     */
    private static final String SUBMIT_CONFIRMCALLBACK = "submit_confirmcallback";
    /**
     * 确认排程操作确认回调
     */
    private static final String COMFIRMSCHE_CONFIRMCALLBACK = "comfirmsche_confirmcallback";
    /**
     * Page-cache key holding "true" or "false". When it is true, the next draft-amount check is
     * skipped. beforeDoOperation resets it to false straight after reading it, so the skip lasts
     * for one operation run only.
     */
    private static final String CHECKDRAFTBILL = "CheckDraftBill";

    /**
     * Operation keys that delete or reorder entry rows. After any of them, afterDoOperation
     * redraws the payment-info entry and recomputes draft-info row numbers, because row sequence
     * numbers may have shifted.
     */
    private static final List<String> BTN_ENTRY = Arrays.asList("paydeleteentry",
             "applyentryentryup", "applyentryentrydown", "paymoveentryup", "paymoveentrydown");


    /**
     * Hooks the payee name and account number text fields so their button clicks reach beforeClick
     * and click in this plugin. It then installs the pre-selection filters for the payer account,
     * payee account, employee account, pay organisation and payee lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit payeeName = (TextEdit) this.getView().getControl("e_payeename");
        payeeName.addButtonClickListener(this);
        TextEdit payeeBankNum = (TextEdit) this.getView().getControl("e_payeeaccbanknum");
        payeeBankNum.addButtonClickListener(this);
        // Each helper only attaches a listener. The filters are built when the user opens a
        // selection list, so they use the field values current at that moment, not the values
        // present at registration.
        payerAcctBank();
        ePayeeAccBank();
        eUserAccBank();
        payOrg();
        payee();
    }

    /**
     * 收款人列表动态过滤
     */
    private void payee() {
        // The payee type is read each time the list opens. For payee types other than company, the
        // list keeps whatever filter it already has.
        BasedataEdit payee = getControl("e_payee");
        payee.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 收款人类型为公司时，收款人特殊过滤
            if(isCompany()){
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter("fisbankroll", QCP.equals,"1");// 只允许资金组织作为收款人
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });

    }
    /**
     * 付款组织，仅可选择已完成初始化的组织
     */
    private void payOrg() {

        BasedataEdit payOrgF7 = getControl("payorg");
        // The query for organisations that have finished initialisation runs each time the list
        // opens, so an organisation initialised after the form was opened still shows up.
        payOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 查出已初始化的付款组织
            DynamicObject[] finishInitArrays = BusinessDataServiceHelper.load("cas_cashmgtinit", "id, org", new QFilter("isfinishinit", QCP.equals, "1").toArray());
            // Initialisation records without an organisation are dropped before the primary keys
            // are collected. If none remain, the IN filter receives an empty list.
            List<Object> finishInitOrgIds = Arrays.stream(finishInitArrays).filter(f -> f.getDynamicObject("org") != null).map(f -> f.getDynamicObject("org").getPkValue()).collect(Collectors.toList());
            showPara.getListFilterParameter().setFilter(new QFilter("id", QCP.in, finishInitOrgIds));
        });

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The key is lowercased so the comparisons below match however the control key is cased.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();//控件标识
        if ("e_payeename".equals(key) || "e_payeeaccbanknum".equals(key)) {
            String ePayeeType = (String) this.getValue("e_payeetype");//当前选中的收款人类型
            Object paymentType = this.getModel().getValue("paymenttype");//付款类型
            // The messages are checked in order and each one overwrites the previous. When both
            // payment type and payee type are missing, only the payee-type message is shown.
            String errMsg = "";
            if (Objects.isNull(paymentType)) {
                errMsg = ResManager.loadKDString("请先选择付款类型。", "PayApplyEdit_2", "fi-cas-formplugin", new Object[0]);
            }
            if (StringUtils.isEmpty(ePayeeType)) {
                errMsg = ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin", new Object[0]);
            }
            if (!StringUtils.isEmpty(errMsg)) {
                // The tip stays for 3000 milliseconds. Cancelling the event stops click from
                // running, so no selection list opens.
                this.getView().showTipNotification(errMsg, 3000);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // This runs only for clicks that beforeClick did not cancel, which means payment type and
        // payee type are both set by this point.
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        switch (key) {
            case "e_payeename":
                payeeName();
                break;
            case "e_payeeaccbanknum":
                // Dispatches on the current payee type. Employee opens the personal account list,
                // supplier or customer opens a bank-info list or the account list, and company
                // opens the organisation account list. For the "other" type nothing opens.
                if (isUser()) {
                    // Calling click() on the base-data field opens its F7 list, so the filter
                    // added in eUserAccBank is applied.
                    BasedataEdit erPayee = getControl("e_useraccbank");
                    erPayee.click();
                } else if (isSupplier() || isCustomer()) {
                    this.showAccountBankInfoF7();
                } else if (isCompany()) {
                    // For company payees, the account list opened here is filtered by
                    // ePayeeAccBank using the payee organisation itself.
                    BasedataEdit payeeAcctBank = getControl("e_payeeaccbank");
                    payeeAcctBank.click();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按收款人类型打开收款人F7
     */
    private void payeeName() {
        String ePayeeType = this.getValue("e_payeetype").toString();
        if (StringUtils.isEmpty(ePayeeType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin", new Object[0]), 3000);
        }
        // Only employee, supplier, customer and company payee types open the payee F7. The "other"
        // type is typed in by hand, so no list is shown for it.
        if (AsstActTypeEnum.EMPLOYEE.getValue().equals(ePayeeType)
                || AsstActTypeEnum.SUPPLIER.getValue().equals(ePayeeType)
                || AsstActTypeEnum.CUSTOMER.getValue().equals(ePayeeType)
                || AsstActTypeEnum.COMPANY.getValue().equals(ePayeeType)) {
            ItemClassEdit payeeAcctBank = getControl("e_payee");
            // The filter is decided when the list actually opens, using the payment type and payee
            // type current at that moment.
            payeeAcctBank.addBeforeF7SelectListener(e -> {
                DynamicObject paymentType = (DynamicObject) this.getModel().getValue("paymenttype");//付款类型
                // For fund up-transfer and fund allocation payment types, only enabled fund
                // organisations are listed as payees. The comparison uses the payment type's
                // number field.
                if (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(paymentType.get("number"))
                    || PayAndRecBizTypeEnum.FUNDS_ALLOCATE.getValue().equals(paymentType.get("number"))) {
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    QFilter qFilter = new QFilter("fisbankroll", QCP.equals, "1").and(new QFilter("enable", QCP.equals, "1"));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
                // For supplier payees, the list is limited to suppliers whose payhold value is
                // "0". This filter is set after the fund-organisation filter above.
                if (isSupplier()) {
                    QFilter qFilter = new QFilter("payhold", QCP.equals, "0");
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
            // Opens the payee list once the listener is in place, so the filter applies to this
            // opening.
            payeeAcctBank.click();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only rows added to the apply entry are handled. Rows added to other entries fall through
        // without any defaults.
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();// 当前行标识
        if (Objects.equals(entryName, "cas_payapplyentry")) {
            //默认结算方式
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_payapplyentry");
            // The new row is taken to be the last one. With three rows after the add, index 2
            // receives the default settlement type and the payee defaults below.
            int length = entryEntity.size();
            DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
            this.getModel().setValue("e_settlementtype", defaultSettleType, length - 1);
            //新增一行自动带出收款人
            DynamicObject paymentType = (DynamicObject) this.getModel().getValue("paymenttype");//付款类型
            if (Objects.nonNull(paymentType)) {
                // Same-account transfer fixes the payee to the pay organisation with type bos_org
                // and locks both name and type. Fund up-transfer and fund allocation only fix the
                // type and leave the name editable, so the user still picks the receiving
                // organisation.
                if (PayAndRecBizTypeEnum.TRANSFER_SAME.getValue().equals(paymentType.get("number"))) {
                    this.getModel().setValue("e_payeetype", "bos_org", length - 1);
                    // Setting e_payee raises the payee branch of propertyChanged, which fills the
                    // organisation's default receiving account for the row.
                    this.getModel().setValue("e_payee", this.getModel().getValue("payorg"), length - 1);
                    this.getView().setEnable(Boolean.FALSE, length - 1, "e_payeename", "e_payeetype");
                } else if (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(paymentType.get("number"))
                        || PayAndRecBizTypeEnum.FUNDS_ALLOCATE.getValue().equals(paymentType.get("number"))) {
                    this.getModel().setValue("e_payeetype", "bos_org", length - 1);
                    this.getView().setEnable(Boolean.FALSE, length - 1, "e_payeetype");
                    this.getView().setEnable(Boolean.TRUE, length - 1, "e_payeename");
                }
            }
            // 更新票据分录上的收款明细行号
            updateDraftInfo();
        }

    }

    /**
     * The checks without a row argument call getValue with no row index. The overloads that take
     * rowIndex read one explicit row, and are used wherever an event or a loop supplies that row.
     */
    private boolean isUser() {
        return isAimType(AsstActTypeEnum.EMPLOYEE);
    }

    private boolean isUser(int rowIndex) {
        return isAimType(AsstActTypeEnum.EMPLOYEE, rowIndex);
    }

    private boolean isSupplier() {
        return isAimType(AsstActTypeEnum.SUPPLIER);
    }

    private boolean isSupplier(int rowIndex) {
        return isAimType(AsstActTypeEnum.SUPPLIER, rowIndex);
    }

    private boolean isCustomer() {
        return isAimType(AsstActTypeEnum.CUSTOMER);
    }

    private boolean isCustomer(int rowIndex) {
        return isAimType(AsstActTypeEnum.CUSTOMER, rowIndex);
    }

    private boolean isCompany() {
        return isAimType(AsstActTypeEnum.COMPANY);
    }

    private boolean isCompany(int rowIndex) {
        return isAimType(AsstActTypeEnum.COMPANY, rowIndex);
    }

    private boolean isOther() {
        return isAimType(AsstActTypeEnum.OTHER);
    }

    private boolean isOther(int rowIndex) {
        return isAimType(AsstActTypeEnum.OTHER, rowIndex);
    }

    /**
     * 当前收款人类型是否为目标收款人类型
     *
     */
    private boolean isAimType(AsstActTypeEnum asstActType) {
        Object payeeType = this.getValue("e_payeetype");
        // equals is called on the enum's stored value, so a null or unknown payee type gives false
        // instead of failing.
        return asstActType.getValue().equals(payeeType);
    }

    /**
     * 当前收款人类型是否为目标收款人类型
     *
     */
    private boolean isAimType(AsstActTypeEnum asstActType, int rowIndex) {
        // Same comparison as the overload above, applied to the payee type of the given
        // apply-entry row.
        Object payeeType = this.getValue("e_payeetype", rowIndex);
        return asstActType.getValue().equals(payeeType);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs for a new bill only. It fills the apply organisation, partial-payment flag, pay
        // organisation, standard currency, payer account and settlement types, in that order.
        super.afterCreateNewData(e);
        DynamicObject applyOrg = this.getDynamicObject("applyorg");
        DynamicObject payOrg = this.getDynamicObject("payorg");
        // An empty apply organisation is taken from the organisation of the current request
        // context.
        if (applyOrg == null) {
            this.setValue("applyorg", RequestContext.get().getOrgId());
        }
        boolean isPartPayment;
        // Without a pay organisation the partial-payment flag is false. Otherwise it comes from
        // that organisation's ispartpayment system parameter.
        if (payOrg == null) {
            isPartPayment = false;
        } else {
            isPartPayment = SystemParameterHelper.getParameterBoolean(payOrg.getLong("id"), "ispartpayment");
        }
        this.setValue("ispartpayment", isPartPayment);
        // This call may also set or clear payorg. The partial-payment flag above was already
        // computed from the pay organisation read before the call.
        DynamicObject standardCurrency = getStandardCurrencyAndCheckInit(payOrg);
        // Read again because applyorg may have been filled from the request context a few lines
        // above.
        applyOrg = getDynamicObject("applyorg");
        // 默认付款银行账号
        long applyOrgId = applyOrg == null ? 0 : applyOrg.getLong("id");
        DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount(applyOrgId);
        //收款币别和付款银行账号为空时，设置默认值
        DynamicObject payeeCurrency = getDynamicObject("payeecurrency");
        DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
        // Existing receiving-currency and payer-account values are kept. Only empty fields receive
        // defaults, and the currency is set only when a standard currency was found.
        if (payeeCurrency == null && standardCurrency != null) {
            this.setValue("payeecurrency", standardCurrency);
        }
        if (payerAcctBank == null) {
            this.setValue("payeracctbank", defaultPayAccount);
        }
        //默认结算方式
        fillDefaultSettleType();
    }

    /**
     * 结算方式的默认值
     */
    private void fillDefaultSettleType() {
        // The default settlement type is loaded once and written to every existing row of both the
        // apply entry and the payment-info entry. Values already on those rows are overwritten.
        DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
            int entryRowCount = this.getModel().getEntryRowCount("cas_payapplyentry");
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("e_settlementtype", defaultSettleType, i);
            }
            int entryRowCountInfo = this.getModel().getEntryRowCount("cas_payinfo");
            for (int i = 0; i < entryRowCountInfo; i++) {
                // For each payment-info row, the payment channel is also initialised from the
                // settlement type and that row's payer account.
                this.getModel().setValue("entry_settlementtype", defaultSettleType, i);
                //自动带出付款渠道
                PaymentChannelHelper.initPaymentChannel(i,defaultSettleType,(DynamicObject) this.getModel().getValue("entry_payeraccbank",i),getView());
            }
    }

    /**
     * 新增时的模型数据初始化
     * @param payOrg 付款组织
     * @return 付款组织的本位币
     */
    private DynamicObject getStandardCurrencyAndCheckInit(DynamicObject payOrg) {
        // This flag becomes false only when the currency lookup throws. It then suppresses the
        // finished-initialisation warning further down.
        boolean isFinishInitSetting = true;
        DynamicObject standardCurrency = null;
        // 取付款组织的本位币
        try {
            if (payOrg != null) {
                standardCurrency = SystemStatusCtrolHelper.getStandardCurrency((Long) payOrg.getPkValue());
            }
        } catch (KDBizException e1) {
            logger.error(e1);
            this.getView().showTipNotification(e1.getMessage());
            isFinishInitSetting = false;
        }
        // There are three cases. With no pay organisation, the current organisation is used if it
        // is non-zero and a fund organisation. A pay organisation that is not a fund organisation
        // is cleared. A fund organisation is checked for finished initialisation, which only warns
        // and does not block.
        if (payOrg == null) {
            // 当前组织为资金组织时，默认为付款组织
            long orgId = RequestContext.get().getOrgId();
            if (orgId != 0L && isFisbankroll(orgId)) {
                this.setValue("payorg", orgId);
            }
        } else if (!isFisbankroll((Long) payOrg.getPkValue())) {
            this.setValue("payorg", null);
        } else if (isFinishInitSetting) {
            boolean finishInit = SystemStatusCtrolHelper.isFinishInit((Long) payOrg.getPkValue());
            if (!finishInit) {
                this.getView().showTipNotification(ResManager.loadKDString("付款组织未结束初始化。", "PayApplyEdit_9", "fi-cas-formplugin", new Object[0]));
            }
        }
        // The currency always belongs to the pay organisation passed in, even if the branches
        // above replaced or cleared payorg.
        return standardCurrency;
    }

    private boolean isFisbankroll(Long orgId){
        // Loads only the fisbankroll field of the organisation record and returns it as a boolean.
        DynamicObject payOrgDynamicObject = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "fisbankroll");
        return payOrgDynamicObject.getBoolean("fisbankroll");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every time data is bound, the row locks and the payee-type dropdown are rebuilt from the
        // saved payment type, because locks and dropdown items live only on the view and are not
        // stored with the bill.
        Object value = this.getModel().getValue("paymenttype");
        if (value != null) {
            DynamicObject paymentType = (DynamicObject) value;
            bindByPaymentType(paymentType);
            updatePayeeType(paymentType);
        }
        this.visibleRefresh();
        // Marks the model unchanged so the values set while binding do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 单据已保存时显示刷新按钮
     */
    private void visibleRefresh() {
        Object billNo = this.getModel().getValue("billno");
        // The bill counts as saved when cas_payapplybill holds a record with this bill number.
        // Zero matches hides the refresh button, and any match shows it.
        QFilter filter = new QFilter("billno", QCP.equals, billNo);
        QFilter[] filters = {filter};
        DynamicObject[] payApplyBill = BusinessDataServiceHelper.load("cas_payapplybill", "id", filters);
        if (payApplyBill.length == 0) {
            this.getView().setVisible(false, "bar_refresh");
        } else {
            this.getView().setVisible(true, "bar_refresh");
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Blocks the push-to-payment toolbar item in three cases: the bill is voided, the bill is
        // not in audited status, or an apply row is in the changing state. The first two return at
        // once after cancelling.
        if ("bar_pushtopaybill".equals(key)) {//推下游动作
            DynamicObject info = this.getModel().getDataEntity();
            //已经作废单据的不允许推下游
            if (info.getBoolean("invalidflag")) {
                this.getView().showTipNotification(ResManager.loadKDString("已经作废单据，不支持进行业务处理", "PayApplyEdit_3", "fi-cas-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String billStatus = (String) info.get("billstatus");
            if (!billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有审核通过的申请单允许下推付款处理", "PayApplyEdit_4", "fi-cas-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection applyEntryCol = this.getModel().getEntryEntity("cas_payapplyentry");
            applyEntryCol.stream().filter(Objects::nonNull).forEach(entry -> {
                String chgstatus = entry.getString("e_chgstatus");
                // Each row's change status is compared with the changing value. A matching row
                // shows a tip and cancels the click.
                if (chgstatus.equals(PayApplyRecChgStatusEnum.CHGING.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选数据的申请分录数据存在变更中状态，不支持进行业务处理", "PayApplyComfirmScheValidator_11", "fi-cas-opplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            });
        }
    }

    /**
     * 收款人类型过滤
     *
     * @param paymentType 付款类型对象
     */
    private void updatePayeeType(DynamicObject paymentType) {
        // The "select all payee types" parameter of the pay organisation is read only when a pay
        // organisation is set. Otherwise it stays false.
        boolean isSelectallpayertype = false;
        DynamicObject payorg = (DynamicObject) this.getModel().getValue("payorg");
        if (EmptyUtil.isNoEmpty(payorg)) {
            isSelectallpayertype = SystemParameterHelper.getParameterBoolean(payorg.getLong("id"), "selectallpayeetype");
        }
        ItemClassTypeEdit ePayeeType = getControl("e_payeetype");
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem customerCI = new ComboItem();
        customerCI.setCaption(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()));
        customerCI.setValue(AsstActTypeEnum.CUSTOMER.getValue());
        ComboItem supplierCI = new ComboItem();
        supplierCI.setCaption(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()));
        supplierCI.setValue(AsstActTypeEnum.SUPPLIER.getValue());
        ComboItem employeeCI = new ComboItem();
        employeeCI.setCaption(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()));
        employeeCI.setValue(AsstActTypeEnum.EMPLOYEE.getValue());
        ComboItem companyCI = new ComboItem();
        companyCI.setCaption(new LocaleString(AsstActTypeEnum.COMPANY.getName()));
        companyCI.setValue(AsstActTypeEnum.COMPANY.getValue());
        ComboItem otherCI = new ComboItem();
        otherCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
        otherCI.setValue(AsstActTypeEnum.OTHER.getValue());
        // The decision uses the payment type's biztype and its own ispartpayment flag, not the
        // bill header's partial-payment value set in afterCreateNewData.
        String bizType = paymentType.getString("biztype");
        boolean isPartPayment = paymentType.getBoolean("ispartpayment");

        // Same-account transfer and cash access allow only the company type and preselect it. The
        // early return means the "all payee types" parameter never widens this list.
        if (bizType.equals(PayAndRecBizTypeEnum.TRANSFER_SAME.getValue()) || bizType.equals(PayAndRecBizTypeEnum.CASH_ACCESS.getValue())) {
            comboItems.add(companyCI);
            ePayeeType.setComboItems(comboItems);
            ePayeeType.selectedStore(companyCI);
            return;
        }
        //区分是否部分内部化,isPartPayment为false不过滤收款人类型
        if (isPartPayment) {
            // A partial-payment type offers supplier, customer and employee only.
            comboItems.add(supplierCI);
            comboItems.add(customerCI);
            comboItems.add(employeeCI);
            ePayeeType.setComboItems(comboItems);
        } else {
            // A full payment type offers five types in this order: supplier, customer, company,
            // employee, other.
            comboItems.add(supplierCI);
            comboItems.add(customerCI);
            if (!comboItems.contains(companyCI)) {
                comboItems.add(companyCI);
            }
            comboItems.add(employeeCI);
            comboItems.add(otherCI);
            ePayeeType.setComboItems(comboItems);
        }
        //付款组织是否启用“允许支付所有的收款人类型”
        if (isSelectallpayertype) {
            // When the organisation parameter is on, a partial-payment list of three grows to five
            // by appending company and other. A full list already holds both, so it keeps its five
            // items.
            if (!comboItems.contains(companyCI)) {
                comboItems.add(companyCI);
            }
            if (!comboItems.contains(otherCI)) {
                comboItems.add(otherCI);
            }
            ePayeeType.setComboItems(comboItems);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The checks below are keyed on the operation key. Submit and comfirmsche run the
        // draft-amount check, push compares totals and supplier freeze, and paysplit needs a
        // receiving currency.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (Objects.equals(operateKey, "submit") || Objects.equals(operateKey, "comfirmsche")) {
            // The flag is read and immediately reset. A skip granted by confirmCallBack therefore
            // covers exactly the one re-invoked operation.
            List<String> errorRows = checkDraftBill(getCheckDraftBill());
            setCheckDraftBill(Boolean.FALSE);
            if (!errorRows.isEmpty()) {
                // For example, if payment-info rows 2 and 5 carry drafts whose face total differs
                // from the payee amount, the message lists "2,5". The operation is cancelled, and
                // the confirm callback chosen here runs it again if the user answers Yes.
                String result = String.format(ResManager.loadKDString("第%s行，已选票据票面金额合计与收款金额不相等，请确认是否继续？", "PayApplyEdit_11", "fi-cas-formplugin", new Object[0]), String.join(",", errorRows));
                if(Objects.equals(operateKey, "submit")){
                    this.getView().showConfirm(result, MessageBoxOptions.YesNo, ConfirmTypes.Default,   new ConfirmCallBackListener(SUBMIT_CONFIRMCALLBACK, this));
                }else{
                    this.getView().showConfirm(result, MessageBoxOptions.YesNo, ConfirmTypes.Default,   new ConfirmCallBackListener(COMFIRMSCHE_CONFIRMCALLBACK, this));
                }
                args.setCancel(true);
            }
        }


        if (Objects.equals(operateKey, "push")) {
            //下推前校验申请单的申请分录的总金额是否与付款明细分录的总金额相等，不相等不允许下推付款动作
            DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_payapplyentry");
            // Adds up the payee amount of every apply row to compare with the payment-info side.
            BigDecimal payApplyAmt = BigDecimal.ZERO;
            for (DynamicObject entry : payApplyEntry) {
                payApplyAmt = payApplyAmt.add(entry.getBigDecimal("e_payeeamount"));
            }
            DynamicObjectCollection payInfoEntry = this.getModel().getEntryEntity("cas_payinfo");
            //取消状态的数据不纳入总金额计算
            BigDecimal payInfoAmt = BigDecimal.ZERO;
            // Payment-info rows in the cancelled pay status are left out. For example, apply rows
            // 100 and 50 give 150, and payment rows 120, 30 and a cancelled 40 also give 150, so
            // the push goes ahead.
            for (DynamicObject entry : payInfoEntry) {
                String payStatus = entry.getString("entry_paystatus");
                if(!payStatus.equals(PayStatusEnum.CLANCEL.getValue())){
                    payInfoAmt = payInfoAmt.add(entry.getBigDecimal("entry_payeeamount"));
                }
            }
            // compareTo is used so that 150.00 and 150 count as equal despite their different
            // scales.
            if(payInfoAmt.compareTo(payApplyAmt) != 0){
                this.getView().showErrorNotification(ResManager.loadKDString("申请明细分录和付款明细分录的收款总金额不一致，无法进行下推付款","PayApplyEdit_12","fi-cas-formplugin",new Object[0]));
                args.setCancel(true);
            }
            //校验供应商冻结状态是否可以进行业务处理
            if(PayApplyHelper.checkPayeeTypeFreeze(Collections.singletonList( this.getModel().getDataEntity()))){
                this.getView().showErrorNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                args.setCancel(true);
            }
        }
        if (Objects.equals(operateKey, "paysplit")) {//付款拆分按钮逻辑
            // Splitting needs a receiving currency. Without one the split is cancelled with an
            // error.
            DynamicObject payeecurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
            if (EmptyUtil.isEmpty(payeecurrency)) {
                this.getView().showErrorNotification(ResManager.loadKDString("收款币别为空，不允许拆分。", "PayApplyEdit_19", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);

            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id tells which operation raised the confirm. The result tells whether the
        // user agreed.
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        OperationResult result = null;
        // On Yes, the flag is set and the same operation is invoked again. It reaches
        // beforeDoOperation a second time and skips the draft check. On No nothing runs, so the
        // cancelled operation stays cancelled.
        if (SUBMIT_CONFIRMCALLBACK.equals(id) && MessageBoxResult.Yes == res) {
            setCheckDraftBill(Boolean.TRUE);
            result = this.getView().invokeOperation("submit");
        }else  if(COMFIRMSCHE_CONFIRMCALLBACK.equals(id) && MessageBoxResult.Yes == res){
            setCheckDraftBill(Boolean.TRUE);
            result = this.getView().invokeOperation("comfirmsche");
        }
        if (result != null && !result.isSuccess()) {
        }
    }

    private boolean getCheckDraftBill() {
        // A missing cache entry parses as false, so the draft check runs unless the flag was set
        // explicitly.
        return Boolean.parseBoolean(this.getPageCache().get(CHECKDRAFTBILL));
    }

    private void setCheckDraftBill(Boolean isCheckDraftBill) {
        // Stored as lowercase text because the page cache holds strings, and getCheckDraftBill
        // parses it back.
        this.getPageCache().put(CHECKDRAFTBILL, isCheckDraftBill.toString().toLowerCase());
    }

    private List<String> checkDraftBill(boolean result) {
        List<String> errorRows = new ArrayList<>(0);
        // A true argument means the check is skipped, and an empty list comes back without looking
        // at any rows.
        if (result) {
            return errorRows;
        }
        DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_payinfo");
        // Only payment-info rows that carry at least one draft bill are compared. Rows without
        // drafts are not reported.
        for(int rowIndex  =  0 ; rowIndex< payApplyEntry.size();rowIndex++){
            //遍历付款分录-判断分录的票面金额合计是否符合条件
            DynamicObject payEntry = this.getModel().getEntryRowEntity("cas_payinfo", rowIndex);
            DynamicObjectCollection draftbill = payEntry.getDynamicObjectCollection("entry_draftbill");
            if (draftbill != null && draftbill.size() > 0) {
                // The draft face-value total must equal the row's payee amount by compareTo, so a
                // difference only in scale passes.
                if (payEntry.getBigDecimal("entry_draftamttotal").compareTo(payEntry.getBigDecimal("entry_payeeamount")) != 0) {
                    // Row numbers are reported 1-based to match what the user sees, so index 0 is
                    // reported as "1".
                    errorRows.add(String.valueOf(rowIndex + 1));
                }
            }
        }
        return errorRows;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Entry operations redraw the payment-info entry and renumber draft references. This
        // happens before the result check, so it runs even when there is no operation result.
        if (BTN_ENTRY.contains(opKey)) {
            this.getView().updateView("cas_payinfo");
            this.updateDraftInfo();
        }
        if (operationResult == null) {
            return;
        }
        // Save and submit check the refresh button again, because a first save makes the bill
        // number findable in visibleRefresh.
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            this.visibleRefresh();
        }
    }

    /**
     * 更新票据分录对应的收款明细行号
     */
    private void updateDraftInfo() {
        // Maps each draft bill id to the Seq of the payment-info row holding it. If the same draft
        // sits on two payment rows, the later row's Seq wins.
        Map<Long, Integer> draftIdInfo = new HashMap<>();
        DynamicObjectCollection draftInfos = this.getModel().getEntryEntity("cas_draftinfo");
        DynamicObjectCollection payInfos = this.getModel().getEntryEntity("cas_payinfo");
        // Nothing is computed and no view is refreshed when the draft-info entry is empty.
        if (EmptyUtil.isNoEmpty(draftInfos)) {
            // 得到所有票据信息，以及对应的收款明细行的行号
            for (DynamicObject info : payInfos) {
                DynamicObjectCollection draftBills = info.getDynamicObjectCollection("entry_draftbill");
                Integer seq = info.getInt("Seq");
                if (EmptyUtil.isNoEmpty(draftBills)) {
                    for (DynamicObject draftBill : draftBills) {
                        // Each draft bill is a multi-select base-data item, so its id is read
                        // through fbasedataid.
                        Long draftid = draftBill.getDynamicObject("fbasedataid").getLong("id");
                        draftIdInfo.put(draftid, seq);
                    }
                }
            }
            // 更新票据分录上的收款明细行号
            for (DynamicObject draftInfo : draftInfos) {
                Long draftId = draftInfo.getDynamicObject("draftbillinfo").getLong("id");
                // For example, draft 7 held by the payment row with Seq 3 gives that draft's info
                // row srcbillindex 3. A draft no longer on any payment row maps to null, and null
                // is written.
                Integer seq = draftIdInfo.get(draftId);
                Integer draftSeq = draftInfo.getInt("srcbillindex");
                // The value is written only when it differs, to avoid setting fields that have not
                // changed.
                if (!draftSeq.equals(seq)) {
                    draftInfo.set("srcbillindex", seq);
                }
            }
            // The draft-info rows are changed directly on the data objects, so the entry view is
            // refreshed explicitly to show the new row numbers.
            this.getView().updateView("cas_draftinfo");
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used for row index, new value and old value.
        // The field key then picks one of the branches below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String fieldKey = e.getProperty().getName();//字段标识
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();//修改后的值
        Object oldValue = changeData[0].getOldValue();//修改前的旧值
        // This is a reference comparison, so it returns early only when both values are the same
        // object, for example both null.
        if (newValue==oldValue){
            return ;
        }
        if (fieldKey.equals("paymenttype") && newValue != null) {
            // Changing the payment type clears payee data on both entries first, because earlier
            // payees may not fit the new type. It then relocks rows and rebuilds the payee-type
            // dropdown.
            clearEntryPayeeInfo();
            DynamicObject paymentType = (DynamicObject) newValue;
            bindByPaymentType(paymentType);
            updatePayeeType(paymentType);
        }
        //收款账号
        if (fieldKey.equals("e_payeeaccbanknum") && newValue != null) {// 收款人账号不为空
            String payeeName = (String) this.getValue("e_payeename", rowIndex);
            // An account number typed before any payee is rolled back to the old value. beginInit
            // and endInit wrap the rollback so it does not raise another change event.
            if (EmptyUtil.isBlank(payeeName)) {
                this.getModel().beginInit();
                this.setValue("e_payeeaccbanknum", oldValue);
                this.getModel().endInit();
                this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人。", "PayApplyEdit_18", "fi-cas-formplugin", new Object[0]));
            }
            DynamicObject payeeAccBank = (DynamicObject) this.getValue("e_payeeaccbank", rowIndex);
            // A typed number that differs from the selected account's number means that account no
            // longer applies, so the account and its bank are cleared.
            if (payeeAccBank != null && !Objects.equals(payeeAccBank.get("number"), newValue)) {
                this.setValue("e_payeeaccbank", null, rowIndex);
                this.setValue("e_payeebank", null, rowIndex);
            }
            // Refreshes the account name for the row without a list selection. fillAccountName
            // then picks its source from the payee type.
            fillAccountName(rowIndex, null);
            if (StringUtils.isEmpty((String) newValue)) {//清空收款账号
                this.setValue("e_accountname", null, rowIndex);
                this.setValue("e_payeebank", null, rowIndex);
            }
        }
        if (fieldKey.equals("e_payeeamount") && newValue != null) {// 金额
            // Each amount change recomputes the header total from all apply rows.
            calPayeeAmountTotal();
        }
        if (fieldKey.equals("e_payeetype") && newValue != null) {
            // A new payee type clears the payee and every account-related field on the row and
            // unlocks the account name, since none of them fit a different kind of payee.
            this.setValue("e_payee", null, rowIndex);
            this.setValue("e_payeeid", null, rowIndex);
            this.setValue("e_payeename", null, rowIndex);
            this.setValue("e_payeeaccbank", null, rowIndex);
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_useraccbank", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            this.setValue("e_accountname", null, rowIndex);
            this.getView().setEnable(Boolean.TRUE, rowIndex, "e_accountname");
        }
        if (fieldKey.equals("e_payee")) {// 收款人
            // The account fields are cleared even when the payee is cleared to null. Only a
            // non-null payee goes on to copy its name and id and fill a default account.
            this.setValue("e_payeeaccbank", null, rowIndex);
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_useraccbank", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            this.setValue("e_accountname", null, rowIndex);
            if (newValue == null) {
                return;
            }
            this.setValue("e_payeename", ((DynamicObject) newValue).get("name"), rowIndex);
            this.setValue("e_payeeid", ((DynamicObject) newValue).get("id"), rowIndex);
            // The default account depends on the row's payee type. Supplier and customer,
            // employee, and company each have their own helper, and the "other" type gets none.
            if (isSupplier(rowIndex) || isCustomer(rowIndex)) {
                supplierOrCustomerChanged((DynamicObject) newValue, rowIndex);
            } else if (isUser(rowIndex)) {
                userF7Changed((DynamicObject) newValue, rowIndex);
            } else if (isCompany(rowIndex)) {
                orgF7Changed((DynamicObject) newValue, rowIndex);
            }
        }
        if (fieldKey.equals("e_payeename") && newValue != null) {// 收款人名称，非其他类型时与所选收款人的名称保持一致
            // For every type except "other", a typed name is replaced by the selected payee's
            // name. The no-row isOther check is used here.
            if (!isOther()) {
                DynamicObject payee = this.getDynamicObject("e_payee", rowIndex);
                if (payee != null) {
                    String payeeName = payee.getString("name");
                    if (!payeeName.equals(newValue)) {
                        this.getModel().setValue("e_payeename", payeeName, rowIndex);
                    }
                }
            }
        }
        if (fieldKey.equals("e_payeeaccbank") && newValue != null) {// 收款银行账号
            // Clears first, then fills number, id and bank from the chosen account. The name is
            // then overwritten with the account's company name.
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            //根据收款银行账号，获取 开户行，账号
            PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank((DynamicObject) newValue);
            this.setValue("e_payeeaccbanknum", paymentPayeeInfo.getAccountNumber(), rowIndex);
            this.setValue("e_payeeaccbankid", ((DynamicObject) newValue).getPkValue(), rowIndex);
            this.setValue("e_payeebank", paymentPayeeInfo.getBebankId(), rowIndex);
            //收款账号所属公司名称
            DynamicObject accBank = (DynamicObject) newValue;
            this.setValue("e_payeename", accBank.get("company.name"), rowIndex);
        }
        if (fieldKey.equals("e_useraccbank") && newValue != null) {// 个人收款账号
            // Choosing an employee account clears organisation account data, then copies number,
            // id and bank from the employee account record. fillAccountName then takes the account
            // name from er_payeer.
            this.setValue("e_payeeaccbank", null, rowIndex);
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            DynamicObject erPayee = (DynamicObject) newValue;
            this.setValue("e_payeeaccbanknum", erPayee.getString("payeraccount"), rowIndex);
            this.setValue("e_payeeaccbankid", erPayee.getPkValue(), rowIndex);
            this.setValue("e_payeebank", erPayee.getDynamicObject("payerbank"), rowIndex);
            fillAccountName(rowIndex, null);
        }
        // Changing the receiving currency clears the account data on rows whose current account
        // uses a different currency.
        if (fieldKey.equals("payeecurrency") && newValue != null) {
            // 收款币别变更时，对应的收款银行账号/户名清空
            clearRecInfo((DynamicObject) newValue);
        }
    }

    private void bindByPaymentType(DynamicObject paymentType) {
        // Applies to every existing apply row the same locks that afterAddRow gives one new row.
        // Here the comparison uses biztype, while afterAddRow uses the number field.
        if (PayAndRecBizTypeEnum.TRANSFER_SAME.getValue().equals(paymentType.get("biztype"))) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_payapplyentry");
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getModel().setValue("e_payeetype", "bos_org", i);
                this.getView().setEnable(Boolean.FALSE, i, "e_payeename", "e_payeetype");
                // Setting e_payee to the pay organisation raises the payee branch of
                // propertyChanged, which fills that organisation's default receiving account.
                this.getModel().setValue("e_payee", this.getModel().getValue("payorg"), i);
            }
        } else if (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(paymentType.get("biztype"))
                || PayAndRecBizTypeEnum.FUNDS_ALLOCATE.getValue().equals(paymentType.get("biztype"))) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_payapplyentry");
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getModel().setValue("e_payeetype", "bos_org", i);
                // Fund up-transfer and fund allocation force the organisation type but leave the
                // name editable, so the receiving organisation can be chosen.
                this.getView().setEnable(Boolean.TRUE, i, "e_payeename");
                this.getView().setEnable(Boolean.FALSE, i, "e_payeetype");
            }
        } else {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_payapplyentry");
            for (int i = 0; i < entryEntity.size(); i++) {
                // Any other payment type unlocks name and type on every row, undoing locks left by
                // an earlier payment type.
                this.getView().setEnable(Boolean.TRUE, i, "e_payeename", "e_payeetype");
            }
        }
    }

    private void clearRecInfo(DynamicObject payeeCurrency) {
        DynamicObjectCollection applyEntry = this.getModel().getEntryEntity("cas_payapplyentry");
        for (int i = 0; i < applyEntry.size(); i++) {
            DynamicObject row = applyEntry.get(i);
            // Each row's account currency is found according to its payee type. Rows whose
            // currency cannot be found, and rows of the "other" type, are left untouched.
            if (isSupplier(i) || isCustomer(i)) {
                DynamicObject currency = getEntryBankCurrency(row);
                // For example, a supplier row whose account currency is X keeps its account when
                // the new receiving currency is X. If the new currency is Y, the number, account
                // name and bank are cleared and the name is unlocked.
                if (currency != null
                        && !Objects.equals(currency.getPkValue(), payeeCurrency.getPkValue())) {
                    this.getModel().setValue("e_payeeaccbanknum", null, i);
                    this.getModel().setValue("e_accountname", null, i);
                    this.getModel().setValue("e_payeebank", null, i);
                    this.getView().setEnable(Boolean.TRUE, i, "e_accountname");
                }
            } else if (isUser(i)) {
                DynamicObject userAccBank = (DynamicObject) this.getModel().getValue("e_useraccbank", i);
                if (Objects.nonNull(userAccBank)) {
                    DynamicObject currency = userAccBank.getDynamicObject("currency");
                    if (Objects.nonNull(currency) && !Objects.equals(payeeCurrency.getPkValue(), currency.getPkValue())) {
                        this.getModel().setValue("e_payeeaccbanknum", null, i);
                        this.getModel().setValue("e_accountname", null, i);
                        this.getModel().setValue("e_payeebank", null, i);
                        // Employee rows also lose the selected employee account, because its
                        // currency no longer matches.
                        this.getModel().setValue("e_useraccbank", null, i);
                        this.getView().setEnable(Boolean.TRUE, i, "e_accountname");
                    }
                }
            } else if (isCompany(i)) {
                DynamicObject payeeAccBank = (DynamicObject) this.getModel().getValue("e_payeeaccbank", i);
                if (Objects.nonNull(payeeAccBank)) {
                    // Company rows compare against the account's default currency and also lose
                    // the selected organisation account when it differs.
                    if (!Objects.equals(payeeAccBank.getDynamicObject("defaultcurrency").getPkValue(), payeeCurrency.getPkValue())) {
                        this.getModel().setValue("e_payeeaccbanknum", null, i);
                        this.getModel().setValue("e_accountname", null, i);
                        this.getModel().setValue("e_payeebank", null, i);
                        this.getModel().setValue("e_payeeaccbank", null, i);
                        this.getView().setEnable(Boolean.TRUE, i, "e_accountname");
                    }
                }
            }
        }
    }

    private DynamicObject getEntryBankCurrency(DynamicObject row) {
        DynamicObject payee = row.getDynamicObject("e_payee");
        // A payee mapped to an internal organisation uses the default currency of that
        // organisation's default receiving account. No default account gives null.
        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), payee);
        if (Objects.nonNull(internalOrg)) {
            DynamicObject defaultPayAccount = AccountBankHelper.getDefaultRecAccount((Long) internalOrg.getPkValue());
            return defaultPayAccount == null ? null : defaultPayAccount.getDynamicObject("defaultcurrency");
        } else {
            String payeeAccBankNum = row.getString("e_payeeaccbanknum");
            if (Objects.nonNull(payee)) {
                // An external payee is reloaded with its bank entry. The currency of the first
                // bank row whose account equals the row's account number is returned, and no match
                // gives null.
                DynamicObject payeeFromDB = BusinessDataServiceHelper.loadSingle(
                        payee.getPkValue(),
                        payee.getDynamicObjectType().getName(),
                        "entry_bank, entry_bank.bankaccount, entry_bank.currency"
                );
                DynamicObjectCollection entryBank = payeeFromDB.getDynamicObjectCollection("entry_bank");
                for (DynamicObject entryBankRow : entryBank) {
                    String bankAccount = entryBankRow.getString("bankaccount");
                    if (Objects.equals(payeeAccBankNum, bankAccount)) {
                        return entryBankRow.getDynamicObject("currency");
                    }
                }
            }
        }
        return null;
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String propName = e.getEntryProp().getName();
        // Only deletions from the apply entry recompute the header total and the draft row
        // numbers.
        if (StringUtils.equals("cas_payapplyentry", propName)) {
            calPayeeAmountTotal();
            this.updateDraftInfo();
        }
    }

    private void calPayeeAmountTotal() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("cas_payapplyentry");
        // Null amounts count as zero, and every other value is converted into a BigDecimal through
        // its string form. For example, rows of 100.50, null and 20 put 120.50 into the header
        // payeeamount.
        BigDecimal sum = dynamicObjects.stream().map(item -> item.get("e_payeeamount") == null ? BigDecimal.ZERO : new BigDecimal(item.get("e_payeeamount").toString())).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.setValue("payeeamount", sum);
    }

    /**
     * 付款银行账号过滤：排除已销户账号，并按币别过滤
     *
     */
    private void payerAcctBank() {
        BasedataEdit payeeAcctBankF7 = getControl("payeracctbank");
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Accounts in closed status are excluded in every case.
            QFilter qFilter = new QFilter("acctstatus", QCP.not_equals, "closed");
            //币别一致
            DynamicObject currency = (DynamicObject) this.getModel().getValue("entry_paycurrency", beforeF7SelectEvent.getRow());
            if (currency != null) {
                qFilter.and(new QFilter("currency.fbasedataid.id", QCP.in, currency.getPkValue()));
            }
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showPara.getListFilterParameter().setFilter(qFilter);
        });

    }

    /**
     * 根据收款人过滤收款账号
     */
    private void ePayeeAccBank() {
        BasedataEdit payeeAcctBankF7 = getControl("e_payeeaccbank");
        //收款账户账户过滤
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // This status filter is combined with the currency filter below into the final filter.
            QFilter qFilter = new QFilter("acctstatus", QCP.in, new String[]{"normal", "freeze", "closing", "changing"});
            DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
            // Without a receiving currency the list is cancelled with a tip, because the currency
            // filter below cannot be built.
            if (currency == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写收款币别。", "PayApplyEdit_7", "fi-cas-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            qFilter.and(new QFilter("currency.fbasedataid.id", QCP.in, currency.getPkValue()));
            DynamicObject payee = (DynamicObject) this.getValue("e_payee");
            DynamicObject useOrg;
            // A company payee uses the payee organisation itself. Other types use the internal
            // organisation mapped from the pay organisation and the payee. Only when one exists is
            // the list limited to that organisation's accounts.
            if (isCompany()) {
                useOrg = payee;
            } else {
                useOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), payee);
            }
            if (useOrg != null) {
                // 挂载内部组织，需要限制收款账号 只能属于同一个的使用组织
                QFilter useOrgFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) useOrg.getPkValue());
                qFilter.and(useOrgFilter);
            }
            logger.info("收款账号过滤条件为：{}", qFilter);
            // The list receives isclearcorefilter set to true. The close callback keyed
            // e_payeeaccbank lets closedCallBack fill the account name after a selection.
            showPara.setCustomParam("isclearcorefilter", "true");
            showPara.getListFilterParameter().setFilter(qFilter);
            showPara.setCloseCallBack(new CloseCallBack(this, "e_payeeaccbank"));
        });

    }

    /**
     * 收款至个人账号处理
     */
    private void eUserAccBank() {
        BasedataEdit eUserAccBankF7 = getControl("e_useraccbank");
        //收款个人账户过滤
        eUserAccBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject ePayee = getDynamicObject("e_payee");
            // Without a payee no filter is set here. With one, the list is limited to accounts
            // whose payer is that payee.
            if (ePayee != null) {
                QFilter qFilter = new QFilter("payer", QCP.equals, ePayee.getPkValue());
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // 按收款币别过滤，未设置币别的账号也可选
                DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
                // With a receiving currency, accounts with a null currency, a zero currency, or
                // that same currency stay selectable.
                if (currency != null) {
                    qFilter.and(new QFilter("currency.id", QCP.is_null,null)
                            .or(new QFilter("currency.id", QCP.equals,0)
                            .or(new QFilter("currency.id", QCP.equals,currency.getPkValue()))));
                }
                showPara.getListFilterParameter().setFilter(qFilter);
                List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
                // After the filter is set, every list filter whose text contains t_er_Payee_U is
                // removed from the list parameter's filters.
                qFilters.removeIf(q -> q.toString().contains("t_er_Payee_U"));
                // The close callback keyed e_useraccbank hands the selection to closedCallBack,
                // which fills name, number and bank.
                showPara.setCloseCallBack(new CloseCallBack(this, "e_useraccbank"));
            }
        });
    }

    /**
     * 面板关闭后回调事件
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The payeeaccountbank action comes from the supplier or customer bank-info list opened by
        // showAccountBankInfoF7.
        if ("payeeaccountbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // 将数据绑定到付款信息行
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used. The bank-info list returns entry keys,
                // which identify one bank row of the supplier or customer.
                Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                // 绑定数据到支付信息行上
                String asstActType = this.getString("e_payeetype");
                // The bank info is loaded using the current payee type, and bindAccountBankInfo
                // writes number and bank before the account name is filled.
                SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(asstActType, (Long) entryKey);
                bindAccountBankInfo(scAccountInfo);
                // The row is the apply entry's current row, which is the row whose button opened
                // the list.
                fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_payapplyentry"), returnData);
            }
        } else if ("e_payeeaccbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The account field is already set by the F7 itself, so only the account name
                // needs filling here.
                fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_payapplyentry"), returnData);
            }
        } else if ("e_useraccbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_payapplyentry"), returnData);
                // 将数据绑定到付款信息行
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                // The employee account list returns primary keys, and the first one is written to
                // e_useraccbank without a row index.
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                this.setValue("e_useraccbank", entryKey);
            }
        }
    }

    /**
     * 填充收款账号户名
     *
     * @param rowIndex 行号
     */
    private void fillAccountName(int rowIndex, Object returnData) {
        DynamicObject baseData = (DynamicObject) this.getModel().getValue("e_payee");
        // The account-name source depends on the row's payee type. The payee itself is read
        // without a row index.
        if (isSupplier(rowIndex) || isCustomer(rowIndex)) {
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), baseData);
            // External supplier or customer. A list selection loads the chosen bank row's account
            // name and locks the field. Without a selection, the payee name becomes an editable
            // default.
            if (internalOrg == null) {
                if (returnData != null) {
                    ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    SCAccountInfo bankInfo = BaseDataHelper.loadBankInfo(baseData.getDataEntityType().getName(), (Long) entryKey);
                    this.setValue("e_accountname", bankInfo.getAccountName(), rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "e_accountname");
                } else {
                    this.setValue("e_accountname", this.getValue("e_payeename"), rowIndex);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "e_accountname");
                }
            } else {
                // An internal-organisation payee takes the name from its organisation account
                // record and locks the field.
                fillAccountNameByReturnData(rowIndex, returnData);
                this.getView().setEnable(Boolean.FALSE, rowIndex, "e_accountname");
            }
        } else if (isCompany(rowIndex)) {
            // Company rows follow the same organisation-account path as internal organisations.
            fillAccountNameByReturnData(rowIndex, returnData);
            this.getView().setEnable(Boolean.FALSE, rowIndex, "e_accountname");
        } else {
            if (isUser(rowIndex)) {
                // An employee selection loads the er_payeer record and fills name, number and
                // bank, locking the name.
                if (returnData != null) {
                    ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    DynamicObject payeer = BusinessDataServiceHelper.loadSingle(entryKey, "er_payeer");
                    this.setValue("e_accountname", payeer.get("payeraccountname"), rowIndex);
                    this.setValue("e_payeeaccbanknum", payeer.get("payeraccount"), rowIndex);
                    this.setValue("e_payeebank", payeer.get("payerbank"), rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "e_accountname");
                } else {
                    // Without a selection, the name comes from the row's employee account if one
                    // is set, otherwise from the payee name, and it stays editable.
                    DynamicObject userAccBank = (DynamicObject) this.getValue("e_useraccbank", rowIndex);
                    if (userAccBank != null) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userAccBank.getPkValue(), "er_payeer");
                        this.setValue("e_accountname", dynamicObject.get("payeraccountname"), rowIndex);
                    } else {
                        this.setValue("e_accountname", this.getValue("e_payeename"), rowIndex);
                    }
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "e_accountname");
                }
            }

        }
    }

    /**
     * 填充收款账号户名显示信息
     *
     */
    private void fillAccountNameByReturnData(int rowIndex, Object returnData) {
        // With a selection, the first primary key names the account. It fills the name and is
        // written to e_payeeaccbank.
        if (returnData != null) {
            // 将数据绑定到付款信息行
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryKey = rowInfo.getPrimaryKeyValues()[0];
            fillAccountNameByBankAccount(entryKey, rowIndex);
            this.setValue("e_payeeaccbank", entryKey, rowIndex);
        } else {
            // Without a selection the row's existing account is reused. With no account on the
            // row, the name is left as it is.
            DynamicObject payeeAccBank = (DynamicObject) this.getValue("e_payeeaccbank", rowIndex);
            if (payeeAccBank != null) {
                fillAccountNameByBankAccount(payeeAccBank.getPkValue(), rowIndex);
            }
        }
    }

    /**
     * 填充收款人户名
     *
     */
    private void fillAccountNameByBankAccount(Object entryKey, int rowIndex) {
        // Loads the organisation account record to read its account name.
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(entryKey, "bd_accountbanks");
        this.setValue("e_accountname", accountBank.get("acctname"), rowIndex);
        // The name is unlocked only when issetbankinterface is false. Otherwise the lock state is
        // left unchanged here.
        if (!accountBank.getBoolean("issetbankinterface")) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "e_accountname");
        }
    }

    /**
     * 打开收款人银行信息F7列表
     */
    private void showAccountBankInfoF7() {
        // 当前收款人信息
        DynamicObject ePayee = this.getDynamicObject("e_payee");
        // No list opens without a payee, because both account lists are keyed on it.
        if (ePayee == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人。", "PayApplyEdit_10", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // 获取收款人的内部组织
        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), ePayee);
        // A payee mapped to an internal organisation picks from organisation accounts through the
        // e_payeeaccbank F7 instead of the bank-info list.
        if (internalOrg != null) {
            BasedataEdit ePayeeAccBank = getControl("e_payeeaccbank");
            ePayeeAccBank.click();
        } else {
            SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(ePayee);
            // An external payee needs a default bank info. Without one the user is asked to
            // maintain the bank details and no list opens.
            if (defaultBankInfo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "PayApplyEdit_1", "fi-cas-formplugin", new Object[0]));
                return;
            }
            ListShowParameter lsp = null;
            // Suppliers and customers open their own bank-info lists. Any non-supplier payee
            // reaching here takes the customer list.
            if (isSupplier()) {
                lsp = DynamicListHelper.getSupplierBankInfoShowParameter(ePayee.getPkValue());
            } else {
                lsp = DynamicListHelper.getCustomerBankInfoShowParameter(ePayee.getPkValue());
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
            lsp.setCloseCallBack(closeCallBack);
            // getCurrencyFilter throws a business exception when the receiving currency is empty,
            // so the list is not shown.
            lsp.getListFilterParameter().setFilter(getCurrencyFilter());
            this.getView().showForm(lsp);
        }

    }

    private QFilter getCurrencyFilter() {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("请先填写收款币别。", "PayApplyEdit_7", "fi-cas-formplugin", new Object[0]));
        }
        // Keeps only bank rows whose currency is the receiving currency.
        return new QFilter("entry_bank.currency.id", QCP.in, currency.getPkValue());
    }

    /**
     * 绑定对应的数据到当前支付信息上
     *
     * @param scAccountInfo 银行信息
     */
    private void bindAccountBankInfo(SCAccountInfo scAccountInfo) {
        // A null bank info clears the four account fields on the current row.
        if (scAccountInfo == null) {
            this.setValue("e_payeeaccbank", null);
            this.setValue("e_payeeaccbankid", null);
            this.setValue("e_payeeaccbanknum", null);
            this.setValue("e_payeebank", null);
            return;
        }
        // Otherwise only the number and bank are set. e_payeeaccbank and its id keep their current
        // values.
        this.setValue("e_payeeaccbanknum", scAccountInfo.getAccount());
        this.setValue("e_payeebank", scAccountInfo.getBeBank());
    }


    /**
     * 清空收款人信息
     */
    private void clearEntryPayeeInfo() {
        // 清空申请明细分录的收款人相关字段
        this.getModel().beginInit();
        // Runs between beginInit and endInit, so nulling these fields raises no change events and
        // the clearing branches of propertyChanged do not run for each row.
        DynamicObjectCollection payApplyEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("cas_payapplyentry");
        for (int i = 0; i < payApplyEntry.size(); i++) {
            this.getModel().setValue("e_payeetype", null, i);
            this.getModel().setValue("e_payee", null, i);
            this.getModel().setValue("e_payeeid", null, i);
            this.getModel().setValue("e_payeename", null, i);
            this.getModel().setValue("e_payeeaccbank", null, i);
            this.getModel().setValue("e_payeeaccbankid", null, i);
            this.getModel().setValue("e_payeeaccbanknum", null, i);
            this.getModel().setValue("e_useraccbank", null, i);
            this.getModel().setValue("e_payeebank", null, i);
            this.getModel().setValue("e_accountname", null, i);
            // The account name is unlocked on every row, because a locked name from an earlier
            // account must not remain after clearing.
            this.getView().setEnable(Boolean.TRUE, i, "e_accountname");
        }

        // 清空付款明细分录的收款相关字段
        DynamicObjectCollection payInfoEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("cas_payinfo");

        // Payment-info rows lose payee, account, bank and draft bill data too, so both entries
        // start empty for the new payment type.
        for (int i = 0; i < payInfoEntry.size(); i++) {
            this.getModel().setValue("entry_payeetype", null, i);
            this.getModel().setValue("entry_payee", null, i);
            this.getModel().setValue("entry_payeeid", null, i);
            this.getModel().setValue("entry_payeename", null, i);
            this.getModel().setValue("entry_recaccbankname", null, i);
            this.getModel().setValue("entry_payeeaccbanknum", null, i);
            this.getModel().setValue("entry_payeebank", null, i);
            this.getModel().setValue("entry_recbanknumber", null, i);
            this.getModel().setValue("entry_draftbill", null, i);
            this.getModel().setValue("entry_accountname", null, i);
        }
        this.getModel().endInit();
        // Changes made in init mode are refreshed on the view explicitly for both entries.
        this.getView().updateView("cas_payapplyentry");
        this.getView().updateView("cas_payinfo");
    }


    private void supplierOrCustomerChanged(DynamicObject basedata, int rowIndex) {
        DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
        // Internal organisation payees use the organisation's default receiving account. External
        // payees use their default bank info.
        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), basedata);
        if (internalOrg != null) {
            DynamicObject defaultPayAccount = AccountBankHelper.getDefaultRecAccount((Long) internalOrg.getPkValue());
            // The account is set when no receiving currency is chosen, even if it is null. If a
            // currency is chosen, the account's default currency must match. With currency X
            // chosen, a default account in currency Y leaves the row unchanged.
            if (payeeCurrency == null || Objects.nonNull(defaultPayAccount) && Objects.equals(((DynamicObject) defaultPayAccount.get("defaultcurrency")).getPkValue(), payeeCurrency.getPkValue())) {
                this.setValue("e_payeeaccbank", defaultPayAccount, rowIndex);
            }
        } else {
            // 获取默认银行账号
            SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(basedata);
            // 默认账号不为空且币别匹配时赋值给当前收款账号
            if (defaultBankInfo != null) {
                // External default bank info applies when there is no receiving currency or its
                // currency matches. Number, bank and name are filled, and the name is locked.
                if (payeeCurrency == null || Objects.equals(defaultBankInfo.getCurrency().getPkValue(), payeeCurrency.getPkValue())) {
                    // 银行账号
                    this.setValue("e_payeeaccbanknum", defaultBankInfo.getAccount(), rowIndex);
                    // 收款银行
                    this.setValue("e_payeebank", defaultBankInfo.getBeBank(), rowIndex);
                    // 收款账户名
                    this.setValue("e_accountname", defaultBankInfo.getAccountName(), rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "e_accountname");
                }
            }
        }
    }

    private void userF7Changed(DynamicObject user, int rowIndex) {
        // Looks up the employee's preferred payee account using the user's id and localised name.
        DynamicObject erPayeeInfo = getErPayeeInfo(user.getLong("id"), user.getLocaleString("name").getLocaleValue());
        DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
        // 员工账号未设币别、收款币别为空或两者币别一致时，带出员工默认收款账号
        if ((Objects.nonNull(erPayeeInfo) && Objects.isNull(erPayeeInfo.get("currency")))
                || Objects.isNull(payeeCurrency)
                || (Objects.nonNull(erPayeeInfo) && Objects.nonNull(erPayeeInfo.get("currency"))
                && Objects.equals(erPayeeInfo.getDynamicObject("currency").getPkValue(), payeeCurrency.getPkValue()))) {
            // The account is set when it has no currency, when the receiving currency is empty, or
            // when both currencies match. With an empty receiving currency, the lookup result is
            // set even if it is null.
            this.setValue("e_useraccbank", erPayeeInfo, rowIndex);
        }
    }

    /**
     * 获取个人员工收款默认账号信息
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {

        DynamicObject dynamicObject = null;
        // Accounts are matched by payer, status 'C' and enable "1".
        QFilter uFilter = new QFilter("payer", QCP.equals, userId);
        uFilter = uFilter.and(new QFilter("status", QCP.equals, 'C'));
        QFilter eFilter = new QFilter("enable", QCP.equals, "1");
        QFilter[] qFilters = {uFilter, eFilter};
        String selectFields = "id,name,payer,payeraccount,payeraccountname,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number,currency";
        String orderBys = "isdefault desc";
        // Sorted by isdefault descending and limited to one row, so an account flagged default
        // comes first, otherwise any one matching account.
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys, 1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }
        return dynamicObject;
    }

    // 收款人为组织时，带出该组织的默认收款账号
    private void orgF7Changed(DynamicObject org, int rowIndex) {
        // A null organisation leaves the row as it is.
        if (org != null) {
            // 取当前组织上的默认收款银行账号
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long) org.getPkValue());
            DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
            // Same currency rule as for internal organisations: the account is set when no
            // receiving currency is chosen, or when the account's default currency matches.
            if (payeeCurrency == null || (defaultRecAccount != null && Objects.equals(defaultRecAccount.getDynamicObject("defaultcurrency").getPkValue(), payeeCurrency.getPkValue()))) {
                this.setValue("e_payeeaccbank", defaultRecAccount, rowIndex);
            }
        }
    }

}
