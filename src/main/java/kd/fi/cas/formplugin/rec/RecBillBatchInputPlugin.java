/*
 * Drives a batch-entry form in which every row of the "entryentity" grid stands for one receipt
 * bill of type cas_recbill. Edits reach propertyChanged, which takes the first change record and
 * picks a handler that fills payee, account, currency, settlement org, inner-account and amount
 * fields on the edited row. Clicks on text-field buttons open modal pickers, and their results
 * come back through closedCallBack under the action id given to each CloseCallBack. Lookup filters
 * are installed once in registerListener and read the current row only when a lookup opens.
 * initRowData fills defaults for the first row on create and for each row added by "newentry", and
 * btnok makes checkAndSave turn every row into a bill with convertTargetBill and save them all in
 * one "save" operation.
 */
package kd.fi.cas.formplugin.rec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Most helpers below take a row index and read or write grid fields through getValue,
 * getDynamicObject and setValue with that index, while some reads, such as payer, settletype and
 * sourcebilltype, are made without one.
 */
public class RecBillBatchInputPlugin extends BillEditPlugin {

    /**
     * Shared logger; errors from setDefaultExratetable and the messages of a failed batch save are
     * written here.
     */
    private static Log logger = LogFactory.getLog(RecBillBatchInputPlugin.class);
    private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";
    /**
     * Form id of personal payee records: getErPayeeInfo queries this entity and userF7Changed
     * stores the same id in payeraccformid, so the account id written next to it refers to a
     * record of this type.
     */
    private static final String ER_PAYEER = "er_payeer";
    private static final String ENTRY = "entryentity";
    /**
     * Core bill types this plugin can pick and validate itself. isOpenSelectCorebill is true for
     * any value outside this list, which makes both the picker click and its callback return
     * early, and checkChangeData validates a typed core bill number only when its type is listed
     * here.
     */
    private static final List<String> CORE_BILLTYPES = Arrays.asList(
            "ar_finarbill",
            "sm_salorder",
            "conm_salcontract",
            "cas_paybill",
            "er_repaymentbill",
            "fr_glreim_recbill"
    );

    /**
     * Registers the confirm button and the two text fields for business type and payer type; click
     * sends both text fields to the same picker, which returns the two values together.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "biztypetext", "payertypetext");
    }

    /**
     * Each before-lookup listener added here is a lambda that runs when its lookup opens, so it
     * reads the row that is current at that moment rather than at registration. Text fields get
     * button listeners so that their clicks reach click(), which opens a modal picker for the
     * current row.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TextEdit orgname = this.getView().getControl("orgname");
        TextEdit openorgname = this.getView().getControl("openorgname");
        TextEdit payeebanknum = this.getView().getControl("payeebanknum");
        TextEdit payeebankname = this.getView().getControl("payeebankname");
        TextEdit payername = this.getView().getControl("payername");
        TextEdit payeracctbanknum = this.getView().getControl("payeracctbanknum");
        TextEdit payerbankname = this.getView().getControl("payerbankname");
        TextEdit settletnumber = this.getView().getControl("settletnumber");
        TextEdit corebillno = this.getView().getControl("e_corebillno");

        orgname.addButtonClickListener(this);
        openorgname.addButtonClickListener(this);
        payeebanknum.addButtonClickListener(this);
        payeebankname.addButtonClickListener(this);
        payername.addButtonClickListener(this);
        payeracctbanknum.addButtonClickListener(this);
        payerbankname.addButtonClickListener(this);
        settletnumber.addButtonClickListener(this);
        corebillno.addButtonClickListener(this);

        // 给收款类型添加过滤条件
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        this.filterRecType();
        // 给收款银行账户添加过滤条件
        this.fillPayeeAcctBank();
        // 给交易币种添加过滤条件
        this.fillCurrency();
        // 给结算组织添加过滤条件
        this.filterESettleOrg();
        // 给资金流向添加过滤条件
        this.fillFundFlow();
        // 费用项目
        this.expenseItem();
        // 根据是否虚拟账户设置结算方式过滤条件
        Object vtual = this.getModel().getValue("isvirtual", rowIndex);
        // The virtual flag is read only once, from the row that is current during registration.
        // When it is null no settlement-type filter is installed, and the filter chosen here stays
        // in place for every row even if other rows carry a different flag.
        if (null != vtual) {
            Boolean isvirtual = (Boolean) vtual;
            if (isvirtual) {
                this.setVirtualSettlementTypeFilter();
            } else {
                this.setSettlementTypeFilter();
            }
        }

    }

    /**
     * After loading, an employee payer row that has neither a payer bank nor a payer account
     * number is refilled from the employee's default personal payee account. userf7 is read
     * without a row index, while the other fields use the current row.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);

        String payertype = (String) this.getValue("payertype", rowIndex);

        // payertype is dereferenced directly, so this path relies on the current row having a
        // payer type.
        if (payertype.equals(AsstActTypeEnum.EMPLOYEE.getValue()) && CasHelper.isEmpty(this.getValue("f7_payerbank", rowIndex)) && CasHelper.isEmpty(this.getValue("payeracctbanknum", rowIndex))) {
            this.userF7Changed(null, this.getValue("userf7"), rowIndex);
        }

        FormShowParameter param = this.getView().getFormShowParameter();
        OperationStatus status = param.getStatus();
        // 查看状态下不标记数据已修改
        if (status.equals(OperationStatus.VIEW)) {
            // The defaulting above writes through setValue, so in view status the changed flag is
            // cleared to keep a read-only form from looking edited.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Keys are lowercased before matching, so all case labels must be lowercase. The current row
     * is captured here for the pickers opened directly, but closedCallBack looks up the current
     * row again when the modal closes.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String clickItem = c.getKey().toLowerCase();
        //获取当前分录
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        switch (clickItem) {
            // 收款方信息
            case "orgname":
            case "openorgname":
            case "payeebanknum":
            case "payeebankname":
                this.changePayeePage(rowIndex);
                break;
            case "payername":
            case "payeracctbanknum":
            case "payerbankname":
                this.addPayer(OperationStatus.ADDNEW, rowIndex);
                break;
            case "e_corebillno":
                this.getCorebilltypeToChange(rowIndex);
                break;
            case "settletnumber":
                this.settleNumberClick(rowIndex);
                break;
            // The confirm button saves all grid rows at once, not only the current row.
            case "btnok":
                checkAndSave();
                break;
            case "biztypetext":
            case "payertypetext":
                fillPayRecType();
                break;
            default:
                break;
        }
    }

    /**
     * 新建时初始化首行数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new form starts with a single grid row, so only row 0 needs defaults here; rows added
        // later are defaulted in afterDoOperation.
        super.afterCreateNewData(e);
        initRowData(0);
    }

    /**
     * 新增行
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // "newentry" appends at the end, so the new row is the last one: with three rows after the
        // add, initRowData receives index 2. No other operation key gets defaults here.
        if ("newentry".equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
            initRowData(entryEntity.size() - 1);
        }
    }

    /**
     * Dispatches on the changed field. Only the first entry of the change set is used, so when one
     * event carries several rows only the first row is handled.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Objects.equals treats two nulls as equal, so clearing an already-empty field, or writing
        // a value equal to the current one, does nothing further.
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        // 改变的行
        int rowIndex = changeData[0].getRowIndex();
        // Each branch works on the row of the change, not on the grid's current row, so handlers
        // can run for rows the user has not selected.
        switch (fieldKey) {
            // 收款业务类型
            case "biztype":
                // bizTypeChange writes biztype again with the same value; if that write raises
                // another change event, the equality check above ends it at once.
                bizTypeChange(newValue, rowIndex);
                break;
            // 收款人
            case "org":
                // 带出开户组织
                this.setDefaultOpenOrg(rowIndex);
                break;
            // 收款银行账户
            case "accountbank":
                // Passes the newly chosen account, or null when it was cleared; the handler then
                // sets currency, payee bank, open org and settlement org for this row.
                this.payeeAcctBankF7Changed(newValue, rowIndex);
                break;
            // 收款现金账户
            case "accountcash":
                // The cash account is read back from the row rather than taken from newValue, so
                // the handler uses the value the model already holds.
                this.accountCashChanged(rowIndex);
                break;
            // Same rule as currencyF7Changed: the exchange rate is locked only while the
            // transaction and base currencies match.
            case "basecurrency": {
                DynamicObject srcCurrency = getDynamicObject("currency", rowIndex);
                DynamicObject destCurrency = getDynamicObject("basecurrency", rowIndex);
                if (srcCurrency == null || destCurrency == null) {
                    return;
                }
                // 同币别不录入汇率
                this.getView().setEnable(srcCurrency.getLong("id") != destCurrency.getLong("id"), rowIndex, "exchangerate");
                break;
            }
            // 币别
            case "currency":
                // Order matters: exchange-rate editability is updated first, then the
                // inner-account currency and amount are synced, and last any repayment-bill core
                // link is cleared, because the repayment picker was filtered by the previous
                // currency.
                this.currencyF7Changed(newValue, rowIndex);
                this.changeCurrencyOrActPayAmt(rowIndex);
                this.updateCoreBill(true, rowIndex);
                break;
            // A business date also becomes the exchange-rate date and, with no break, falls
            // through to refresh exchange-rate editability. A cleared business date returns early
            // and leaves the rate date unchanged.
            case "bizdate":
                if (null == newValue) {
                    return;
                }
                this.setValue("exratedate", newValue, rowIndex);
                // 需触发currencyF7Changed
            case "exratetable":
            // newValue is passed along, but currencyF7Changed decides only from the row's currency
            // and base currency, so any of these three keys gives the same result.
            case "exratedate":
                this.currencyF7Changed(newValue, rowIndex);
                break;
            // A payer type change empties all payer fields of the row and, when the core bill type
            // is a repayment bill, its core and source links, because the repayment picker was
            // filtered by payer type and payer.
            case "payertype":
                // 付款人类型变化时清空付款人相关字段
                this.payerTypeChanged(e, newValue, true, rowIndex);
                //核心单据
                this.updateCoreBill(true, rowIndex);
                break;
            case "userf7": // 用户(自由核算项)
                // The employee lookup refills or clears the payer bank and account fields of this
                // row.
                this.userF7Changed(e, newValue, rowIndex);
                break;
            case "exchangerate": // 汇率
                // Exchange rate, quotation, actual, receivable and discount amounts all go through
                // calculateAmt, which picks the driving amount from the org parameter cs117, so
                // whichever field changed, the other amounts are recomputed from that driver.
                this.calculateAmt(rowIndex);
                break;
            case "quotation": // 报价类型
                this.calculateAmt(rowIndex);
                break;
            case "e_actamt":  // 实收金额
                this.calculateAmt(rowIndex);
                break;
            case "e_receivableamt": // 应收金额
                this.calculateAmt(rowIndex);
                break;
            case "e_discountamt": // 折扣金额
                this.calculateAmt(rowIndex);
                break;
            case "e_fee":
                // A fee change uses calculateFee rather than calculateAmt; its two variants update
                // a narrower set of fields than the full recalculation.
                this.calculateFee(rowIndex);
                break;
            case "receivingtype":
                // 收款类型变化
                this.recTypeChanged(oldValue, newValue, rowIndex);
                // Runs after recTypeChanged so that settlement org editability follows the new
                // type's write-off flag; passing false overwrites the settlement org with the open
                // org whenever one is set. The core bill type options, inner-account lock and
                // inner-account amounts then follow in that order.
                this.setESettleOrg(false, rowIndex);
                this.setEcorebilltype(rowIndex);
                this.lockOrUnlockInnerAccountFiled(rowIndex);
                this.changeCurrencyOrActPayAmt(rowIndex);
                break;
            case "settletype":
                // settleTypeChanged swaps bank and cash accounts for the new type;
                // isClearSettleType then drops a settle number and source link taken from a letter
                // of credit when the type leaves credit.
                this.settleTypeChanged((DynamicObject) newValue, rowIndex);
                this.isClearSettleType((DynamicObject) oldValue, (DynamicObject) newValue, rowIndex);
                break;
            case "settletnumber": {
                // For promissory, draft, business and bank settlement types, a typed settle number
                // that no longer matches the chosen drafts clears the draft selection. When the
                // draftbill branch below wrote the number itself, the two match, isEquals is true,
                // and the drafts are kept.
                DynamicObject settleType = getDynamicObject("settletype", rowIndex);
                if (CasHelper.isNotEmpty(settleType)) {
                    String settleTypeBizType = settleType.getString("settlementtype");
                    if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settleTypeBizType)
                            || SettleMentTypeEnum.DRAFT.getValue().equals(settleTypeBizType)
                            || SettleMentTypeEnum.BUSINESS.getValue().equals(settleTypeBizType)
                            || SettleMentTypeEnum.BANK.getValue().equals(settleTypeBizType)) {
                        if (isEquals(rowIndex)) {
                            return;
                        }
                        this.setValue("draftbill", null, rowIndex);
                    }
                }
                break;
            }
            case "draftbill": {
                // The multi-value draft field is read as a collection; getDraftNoList needs it to
                // be non-null.
                DynamicObjectCollection coll = (DynamicObjectCollection) this.getValue("draftbill", rowIndex);
                List<String> draftNoList = this.getDraftNoList(coll);
                if (null == draftNoList || draftNoList.size() == 0) {
                    return;
                }
                // Draft numbers are joined in selection order with ";", so drafts A1 and B2 give
                // "A1;B2"; isEquals later splits on ";" and compares in the same order.
                String dfratnoStr = draftNoList.stream().collect(Collectors.joining(";"));
                this.setValue("settletnumber", dfratnoStr, rowIndex);
                break;
            }
            // 核心单据类型，切换单据类型，核心单据编号、核心单据分录序号、合同单据分类、合同单据编号、合同单据分录序号，置空
            case "e_corebilltype":
                // Changing the core bill type empties the core bill number, entry sequence and
                // contract fields of the row, since they belonged to a bill of the previous type.
                this.updateCoreBill(false, rowIndex);
                this.getModel().setValue("e_corebillno", null, rowIndex);
                this.getModel().setValue("e_corebillentryseq", null, rowIndex);
                this.getModel().setValue("conbillentity", null, rowIndex);
                this.getModel().setValue("conbillnumber", null, rowIndex);
                this.getModel().setValue("conbillrownum", null, rowIndex);
                break;
            case "e_corebillno":
                // 校验核心单据编号
                this.checkChangeData(newValue, rowIndex);
                if (EmptyUtil.isEmpty(e.getChangeSet()[0].getNewValue())) {
                    this.updateCoreBill(false, rowIndex);
                }
                break;
            case "actrecamt":
                // actrecamt only matters to funds-down and settlement-collect receiving types,
                // whose inner-account amount mirrors it.
                this.changeCurrencyOrActPayAmt(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether the inner account, its currency and its amount can be edited on the row.
     * Funds-down types coming from fca_transdownbill follow the org's internal-account system
     * parameter; settlement-collect types are always made editable with the amount caption for a
     * receipt; any other type, or none, disables and clears the fields.
     */
    private void lockOrUnlockInnerAccountFiled(int rowIndex) {
        DynamicObject paymentType = getDynamicObject("receivingtype", rowIndex);
        if (paymentType != null) {
            String sourceBillType = (String) this.getValue("sourcebilltype", rowIndex);
            if (paymentType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_DOWN.getValue())
                    && "fca_transdownbill".equals(sourceBillType)) {
                // The org is read without a row index and dereferenced, so this branch needs an
                // org value there.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                //来源为划款单时，根据参数决定是否录入内部账户
                if (SystemParameterHelper.isShowInternalAccount(org.getLong("id"))) {
                    setInnerAccountFiledEdit(true, rowIndex);
                    ((TextEdit) this.getControl("inneraccountamount")).setCaption(new LocaleString(ResManager.loadKDString("付款金额", "RecBillInnerAccount_0", "fi-cas-formplugin")));
                } else {
                    setInnerAccountFiledEdit(false, rowIndex);
                }
            } else if (paymentType.getString("biztype").equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())) {
                //收款类型为对内资金结算收款：内部账户可录入
                setInnerAccountFiledEdit(true, rowIndex);
                ((TextEdit) this.getControl("inneraccountamount")).setCaption(new LocaleString(ResManager.loadKDString("收款金额", "RecBillInnerAccount_1", "fi-cas-formplugin")));
            } else {
                setInnerAccountFiledEdit(false, rowIndex);
            }
        } else {
            setInnerAccountFiledEdit(false, rowIndex);
        }

        //收款银行账户为内部账户时，锁定并清空内部账户字段
        DynamicObject accountBank = this.getDynamicObject("accountbank", rowIndex);
        if (accountBank == null) {
            return;
        }
        // Checked last so that an internal receiving bank account overrides every type-based
        // choice above: the three fields end up disabled and emptied even for a settlement-collect
        // type.
        if (PayBillCrossHelper.isInnerAcct(accountBank.getPkValue())) {
            setInnerAccountFiledEdit(false, rowIndex);
        }
    }

    /**
     * Disabling also clears the three fields, so a row never keeps inner-account data the user can
     * no longer change; enabling leaves any existing values in place.
     */
    private void setInnerAccountFiledEdit(boolean enable, int rowIndex) {
        this.getView().setEnable(enable, rowIndex, "inneraccount", "inneraccountcurrency", "inneraccountamount");
        if (!enable) {
            this.getModel().setValue("inneraccount", null, rowIndex);
            this.getModel().setValue("inneraccountcurrency", null, rowIndex);
            this.getModel().setValue("inneraccountamount", null, rowIndex);
        }
    }

    /**
     * Results of every modal opened by this plugin arrive here, routed by the action id given to
     * its CloseCallBack; in every branch a null or empty result writes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // This is the row current when the modal closes, not necessarily the one the picker was
        // opened for.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);

        switch (actionId) {
            case "changepayee":
                Map<String, Object> payeeInfoMap = (Map<String, Object>) e.getReturnData();
                if (payeeInfoMap != null) {
                    this.changePayeeValue(payeeInfoMap, rowIndex);
                }
                break;
            case "addpayer":
                Map<String, Object> payerInfoMap = (Map<String, Object>) e.getReturnData();
                if (payerInfoMap != null) {
                    this.addPayerValue(payerInfoMap, rowIndex);
                }
                break;
            // Spreads a multi-selection of core bills over the current row and the rows after it,
            // one picked entry per row, appending rows when the grid is too short.
            case "e_corebillno":
                Object returnData = e.getReturnData();
                if (!CasHelper.isEmpty(returnData)) {
                    IDataModel model = this.getModel();
                    int currentRowIndex = model.getEntryCurrentRowIndex(ENTRY);
                    String coreBillType = (String) model.getValue("e_corebilltype", currentRowIndex);
                    // Types outside CORE_BILLTYPES are ignored, matching the check made when the
                    // picker was opened.
                    if (this.isOpenSelectCorebill(coreBillType)) {
                        return;
                    }
                    ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
                    int entryRowCount = model.getEntryRowCount("entryentity");
                    // Worked example: with 5 rows and current index 2 there are 5 - 2 - 1 = 2
                    // following rows; picking 4 entries needs 3 more rows, so 3 - 2 = 1 row is
                    // appended after the last row.
                    int followingRowCount = entryRowCount - currentRowIndex - 1;
                    if (coreBillCollection.size() - 1 > followingRowCount) {
                        model.appendEntryRow(ENTRY, entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
                    }
                    // The current row's settlement org is copied to every filled row so that later
                    // rows keep the org the picker was filtered by.
                    DynamicObject settleorg = (DynamicObject) model.getValue("e_settleorg", currentRowIndex);
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    // While this custom parameter is "true", checkChangeData, when reached through
                    // the e_corebillno writes below, neither rewrites contract fields nor clears a
                    // number it cannot find; it is set back to "false" after the loop.
                    formShowParameter.setCustomParam("isSelectCoreBillNo", "true");
                    // Maps grid row index to the picked entry's primary key; it is filled only for
                    // repayment bills, and the amount lookups after the loop read from it.
                    Map<Integer, Long> actMap = new HashMap<>(coreBillCollection.size());
                    for (int i = 0; i < coreBillCollection.size(); i++) {
                        ListSelectedRow listSelectedRow = (ListSelectedRow) coreBillCollection.get(i);
                        // 更新结算组织
                        model.setValue("e_settleorg", settleorg, currentRowIndex + i);
                        // The type is written in init mode and then pushed to the grid with
                        // updateView, so it lands without running the e_corebilltype change branch
                        // that would empty the core bill and contract fields. The bill number
                        // written next is set outside init mode.
                        getModel().beginInit();
                        model.setValue("e_corebilltype", coreBillType, currentRowIndex + i);
                        getModel().endInit();
                        this.getView().updateView("e_corebilltype", currentRowIndex + i);
                        // 更新核心单据编号
                        model.setValue("e_corebillno", listSelectedRow.getBillNo(), currentRowIndex + i);
                        //还款单特殊处理
                        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
                            // For repayment bills the entry primary key serves as source entry id,
                            // core bill id and actMap value, while the header key becomes the
                            // source bill id; the entry key is cast to Long for actMap.
                            model.setValue("e_sourcebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i); //来源单据
                            model.setValue("e_sourcebillentryid", listSelectedRow.getEntryPrimaryKeyValue(), currentRowIndex + i); //来源单据entryid
                            model.setValue("e_corebillid", listSelectedRow.getEntryPrimaryKeyValue(), currentRowIndex + i); //核心单据 repaymentbill
                            actMap.put(currentRowIndex + i, (Long) listSelectedRow.getEntryPrimaryKeyValue());
                        }
                        // 更新核心单据分录号
                        String entryEntityKey = listSelectedRow.getEntryEntityKey();
                        // With an entry key the core bill is queried by that entry id for the
                        // entry's seq, so the row shows the position of the picked entry; without
                        // one the seq field keeps its earlier value.
                        Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
                        if (entryPKValue != null) {
                            QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                            DynamicObject coreBill = QueryServiceHelper.queryOne(coreBillType, entryEntityKey + ".seq", filters);
                            if (coreBill != null) {
                                model.setValue("e_corebillentryseq", coreBill.getString(entryEntityKey + ".seq"), currentRowIndex + i);
                            }
                        }
                        // 更新合同信息
                        getModel().beginInit();
                        // Contract data is written in init mode and refreshed by the three
                        // updateView calls below. A sales order takes its contract number and row
                        // from its own contract link fields; a sales contract takes its bill
                        // number and line number.
                        if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType) || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
                            boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                            boolean isSelectEntry = !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue);
                            boolean isMaterialEntry = !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && "billentry".equals(entryEntityKey);

                            // Only a pick from the billentry entry is looked up by entry id and
                            // gets a contract row number; any other pick is looked up by header
                            // id, and its contract row number is set to an empty string.
                            if (isSelectEntry && isMaterialEntry) {
                                List<String> conGroupFields = isSalOrder ? Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid", "billentry.conbillentryid") : Arrays.asList("id", "billno", "billentry.lineno", "billentry.id");
                                QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                                DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), filters);
                                if (queryInfo != null) {
                                    model.setValue("conbillentity", "conm_salcontract", currentRowIndex + i);
                                    model.setValue("conbillnumber", isSalOrder ? queryInfo.getString("billentry.conbillnumber") : queryInfo.getString("billno"), currentRowIndex + i);
                                    model.setValue("conbillrownum", isSalOrder ? queryInfo.getString("billentry.conbillrownum") : queryInfo.getString("billentry.lineno"), currentRowIndex + i);
                                }
                            } else {
                                // The header-level lookup fills only the contract number; entity
                                // and row number are set without it.
                                List<String> conGroupFields = isSalOrder ? Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid", "billentry.conbillentryid") : Arrays.asList("id", "billno", "billentry.lineno", "billentry.id");
                                QFilter filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
                                DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), new QFilter[]{filter});
                                if (queryInfo != null) {
                                    model.setValue("conbillnumber", isSalOrder ? queryInfo.getString("billentry.conbillnumber") : queryInfo.getString("billno"), currentRowIndex + i);
                                }
                                model.setValue("conbillentity", "conm_salcontract", currentRowIndex + i);
                                model.setValue("conbillrownum", "", currentRowIndex + i);
                            }
                        }
                        getModel().endInit();
                        this.getView().updateView("conbillentity", currentRowIndex + i);
                        this.getView().updateView("conbillnumber", currentRowIndex + i);
                        this.getView().updateView("conbillrownum", currentRowIndex + i);

                    }
                    // Receivable amounts come from each pay bill's actpayamt, matched through the
                    // ids held in actMap.
                    if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                        QFilter qFilter = new QFilter("id", "in", actMap.keySet());
                        Map<Long, BigDecimal> actpayamt = QueryServiceHelper.query("cas_paybill", "id , actpayamt", new QFilter[]{qFilter})
                                .stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getBigDecimal("actpayamt")));
                        for (Map.Entry<Integer, Long> act : actMap.entrySet()) {
                            this.getModel().setValue("e_receivableamt", actpayamt.get(act.getValue()), act.getKey());
                        }
                    } else if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
                        // Repayment entries are fetched by the collected entry ids; duplicate ids
                        // keep the first record. Receivable and actual amounts both become
                        // orirepayamount minus orirecamount, for example 1000 - 300 = 700, and
                        // remarks and expense item are copied from the entry.
                        QFilter qFilter = new QFilter("er_repaymentbill.repaymententry.id", "in", actMap.values());
                        Map<Long, DynamicObject> actpayamt = QueryServiceHelper.query("er_repaymentbill", "er_repaymentbill.repaymententry.id id, " +
                                        "er_repaymentbill.repaymententry.orirepayamount orirepayamount, " +
                                        "er_repaymentbill.repaymententry.orirecamount orirecamount," +
                                        "er_repaymentbill.repaymententry.remarks remarks," +
                                        "er_repaymentbill.repaymententry.sourceexpenseitem.id expenseitem"
                                , new QFilter[]{qFilter}).stream()
                                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (m1, m2) -> m1));
                        DynamicObject repayDy = null;
                        for (Map.Entry<Integer, Long> act : actMap.entrySet()) {
                            repayDy = actpayamt.get(act.getValue());
                            if (EmptyUtil.isNoEmpty(repayDy)) {
                                this.getModel().setValue("e_receivableamt",
                                        repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")), act.getKey());
                                this.getModel().setValue("e_actamt",
                                        repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")), act.getKey());
                                this.getModel().setValue("e_remark", repayDy.get("remarks"), act.getKey());
                                this.getModel().setValue("e_expenseitem", repayDy.get("expenseitem"), act.getKey());
                            } else {
                                // A row whose repayment entry is not found gets its amounts,
                                // remark and expense item cleared.
                                this.getModel().setValue("e_receivableamt", null, act.getKey());
                                this.getModel().setValue("e_actamt", null, act.getKey());
                                this.getModel().setValue("e_remark", null, act.getKey());
                                this.getModel().setValue("e_expenseitem", null, act.getKey());
                            }
                        }
                    }
                    // Back to "false" so that later manual edits of core bill numbers are
                    // validated normally.
                    formShowParameter.setCustomParam("isSelectCoreBillNo", "false");
                }
                break;
            case "settletnumber":
                ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
                // The picked letter-of-credit presentation records are drawn into this bill type
                // through CasBotpHelper.
                if (EmptyUtil.isNoEmpty(rows)) {
                    CasBotpHelper.doDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(), rows);
                }
                break;
            case "batchpayrectype":
                // The picker returns both the business type and the payer type; nothing is written
                // unless both are present.
                Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
                if (resultMap != null) {
                    String biztype = (String) resultMap.get("biztype");
                    String payertype = (String) resultMap.get("payertype");
                    if (EmptyUtil.isNotEmpty(biztype) && EmptyUtil.isNotEmpty(payertype)) {
                        // Business type is written before payer type: if the biztype write reaches
                        // bizTypeChange, that resets the payer type to its default, and the later
                        // payertype write keeps the picked value.
                        this.setValue("biztype", biztype, rowIndex);
                        this.setValue("biztypetext", RecTypeEnum.getName(biztype), rowIndex);
                        this.setValue("payertype", payertype, rowIndex);
                        this.setValue("payertypetext", AsstActTypeEnum.getName(payertype), rowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initRowData(int rowIndex) {
        // The changed flag is saved first and restored at the end, so defaults written into a new
        // row do not mark the form as modified.
        boolean dataChanged = this.getModel().getDataChanged();
        // 收款人
        DynamicObject org = getDynamicObject("org", rowIndex);
        if (org == null) {
            // A row with no payee org takes the org of the current request context, loaded from
            // the cache.
            DynamicObject curOrg = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getOrgId(), "bos_org");
            setValue("org", curOrg, rowIndex);
        }
        // 给收款业务类型赋默认值
        String initBizType = "SalesRec";
        // New rows start as SalesRec; the receiving type, payer type options and the material and
        // expense-item editability then follow the same rules as bizTypeChange.
        this.getModel().setValue("biztype", initBizType, rowIndex);
        this.getModel().setValue("biztypetext", RecTypeEnum.getName(initBizType), rowIndex);
        // 给收款类型赋默认值
        this.setRecTypeByBizType(rowIndex);
        // 给付款人类型赋默认值
        if (initBizType.equals(RecTypeEnum.OtherRec.toString())) {
            this.setValue("payertype", AsstActTypeEnum.OTHER.getValue(), rowIndex);
            this.setValue("payertypetext", AsstActTypeEnum.OTHER.getName(), rowIndex);
            //控制物料字段只读
            this.getView().setEnable(false, rowIndex, "e_material");
            //其他应收放开费用项目字段编辑
            this.getView().setEnable(true, rowIndex, "e_expenseitem");
        } else {
            this.setValue("payertype", AsstActTypeEnum.CUSTOMER.getValue(), rowIndex);
            this.setValue("payertypetext", AsstActTypeEnum.CUSTOMER.getName(), rowIndex);
            //物料字段可编辑
            this.getView().setEnable(true, rowIndex, "e_material");
            //控制费用项目字段禁用
            this.getView().setEnable(false, rowIndex, "e_expenseitem");
        }
        this.fillPayerType(rowIndex);
        // 给单据头日期赋默认值
        Date currentDate = DateUtils.getCurrentDate();
        // setValueIfAbsent keeps dates already present on the row and fills only empty ones.
        this.setValueIfAbsent("bizdate", currentDate, rowIndex);
        this.setValueIfAbsent("exratedate", currentDate, rowIndex);

        // Read again because the org may have been filled just above.
        org = getDynamicObject("org", rowIndex);
        if (org != null) {
            // 设置默认的汇率表
            Long orgId = org.getLong("id");
            this.setDefaultExratetable(orgId, rowIndex);
            // An org for which isInitEnable is false stops defaulting here with an error, after
            // the exchange-rate table has already been set.
            if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
                getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
                // Returning here also skips restoring the changed flag, so the form stays dirty.
                return;
            }

            // 收款银行不可编辑
            this.getView().setEnable(false, rowIndex, "payeebank");

            // 结算方式
            this.setValueIfAbsent("settletype", BaseDataHelper.getDefaultSettleType(), rowIndex);
            // 收款人信息
            this.payeeF7Changed(null, this.getValue("org", rowIndex), rowIndex);
            // Defaults run in dependency order: the settlement type is set first because the payee
            // handler picks a virtual or non-virtual default account by it; the account then
            // drives currency, payee bank, open org and settlement org; the currency then decides
            // whether the exchange rate is editable.
            this.payeeAcctBankF7Changed(this.getDynamicObject("accountbank", rowIndex), rowIndex);
            this.currencyF7Changed(getDynamicObject("currency", rowIndex), rowIndex);
            // 客户可以编辑
            this.getView().setEnable(true, rowIndex, "customerf7");
            // setPayeeInfo and fillPayerType run after the account steps so that the display texts
            // and payer options match the values just written.
            this.setPayeeInfo(rowIndex);
            this.fillPayerType(rowIndex);
            // 开户组织赋默认值
            this.setDefaultOpenOrg(rowIndex);
            // setESettleOrg sets the settlement org from the open org, and setDefaultSettleValue
            // then overwrites it from the org or the bank account's open org, so the later call
            // decides the final value.
            this.setESettleOrg(false, rowIndex);
            // 给结算组织赋值，如果org组织账务核算体系，则结算组织=收款人org，否则=收款银行账户openorg
            this.setDefaultSettleValue(rowIndex);
            // 收款方现金账户
            DynamicObject settleType = this.getDynamicObject("settletype", rowIndex);
            //结算方式是现金收款，设置默认账户
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                Long orgId1 = org.getLong("id");
                // For a cash settlement type the org's default payee cash account is filled.
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId1, "payee"), rowIndex);
            }
            DynamicObject receivingtype = this.getDynamicObject("receivingtype", rowIndex);
            // The receiving type's default fund-flow item overwrites any item already on the row.
            if (receivingtype != null) {
                this.fillFundflowItem(true, receivingtype.getDynamicObject("fundflowitem"), rowIndex);
            }
        } else {
            // Reached only when no org could be found; the row keeps the defaults written so far.
            getView().showErrorNotification(ResManager.loadKDString("请先选择收款人", "ReceivingBillEdit_34", "fi-cas-formplugin"));
            return;
        }
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * 设置收款人信息
     */
    private void setPayeeInfo(int rowIndex) {
        // 带出 名称，收款账号，开户单位
        DynamicObject org = getDynamicObject("org", rowIndex);
        // Builds the four display texts for the payee: a cash settlement uses the cash account
        // number unchanged, any other type passes the bank account number through splitString with
        // 4 and a space; a missing account or bank leaves an empty string. The four texts are
        // written without a row index.
        boolean isCash = BaseDataHelper.isSettleTypeCash(getDynamicObject("settletype", rowIndex));
        DynamicObject payerAcctBank = getDynamicObject("accountbank", rowIndex);
        DynamicObject accountCash = getDynamicObject("accountcash", rowIndex);

        String payeebanknumStr = "";
        if (isCash && accountCash != null) {
            payeebanknumStr = accountCash.getString("number");
        }
        if (!isCash && payerAcctBank != null) {
            payeebanknumStr = kd.fi.cas.util.StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
        }
        // 收款银行
        DynamicObject payeebank = getDynamicObject("payeebank", rowIndex);
        String payeeBanknameStr = "";
        if (payeebank != null) {
            payeeBanknameStr = CasHelper.getLocalValue(payeebank, "name");
        }

        this.setValue("orgname", CasHelper.getLocalValue(org, "name"));
        this.setValue("openorgname", CasHelper.getLocalValue(org, "name"));
        this.setValue("payeebanknum", payeebanknumStr);
        this.setValue("payeebankname", payeeBanknameStr);

    }

    /**
     * Fills the payer name from the payer record only when no name was entered. An empty "payer"
     * leaves the name as it is.
     */
    private void setPayerInfo(int rowIndex) {
        // Supplier, customer and user payers are loaded by id from the entity named by payertype;
        // for any other payer type no record is loaded and the entered name stays.
        String payername = (String) this.getValue("payername", rowIndex);
        Long payeeId = (Long) this.getValue("payer");
        String payertype = this.getString("payertype");
        if (!CasHelper.isEmpty(payeeId)) {
            DynamicObject obj = null;
            if (payertype.equals("bd_supplier") || payertype.equals("bd_customer")) {
                obj = BusinessDataServiceHelper.loadSingle(payeeId, payertype, "name");
            } else if (payertype.equals("bos_user")) {
                obj = BusinessDataServiceHelper.loadSingle(payeeId, payertype, "name");
            }
            if (obj != null && kd.fi.cas.util.StringUtils.isEmpty(payername)) {
                payername = CasHelper.getLocalValue(obj, "name");
            }
        }
        this.setValue("payername", payername, rowIndex);
    }

    /**
     * Picks a default receiving type by a fixed record id that depends on the business type, and
     * keeps it only if that record is enabled, its number is not "106" and, outside OtherRec, it
     * allows part receiving. If the record fails any filter the field is cleared.
     */
    private void setRecTypeByBizType(int rowIndex) {
        String biztype = this.getString("biztype", rowIndex);
        DynamicObject[] recbilltypes = null;
        QFilter[] qFilters;
        //按收款业务类型带出默认收款类型，排除编码为106的收款类型
        if (biztype.equals(RecTypeEnum.OtherRec.toString())) {
            qFilters = new QFilter[]{new QFilter("id", "=", 180953578175745024L), new QFilter("enable", "=", "1"), new QFilter("number", "!=", "106")};
        } else {
            qFilters = new QFilter[]{new QFilter("id", "=", 180951994582732800L), new QFilter("enable", "=", "1"), new QFilter("number", "!=", "106"), new QFilter("ispartreceivable", "=", "1")};
        }

        recbilltypes = BusinessDataServiceHelper.load("cas_receivingbilltype", "id,number,name,ispartreceivable,biztype,fundflowitem.id,fundflowitem.number,fundflowitem.name", qFilters);

        // Only the first loaded record is used; with the id filter at most one can match.
        if (EmptyUtil.isNoEmpty(recbilltypes)) {
            this.setValue("receivingtype", recbilltypes[0], rowIndex);
        } else {
            this.setValue("receivingtype", null, rowIndex);
        }
    }

    /**
     * The receiving type lookup always hides disabled types and number "106"; for a SalesRec row
     * it also requires ispartreceivable. The current row's biztype is converted with toString, so
     * it must be set when the lookup opens.
     */
    private void filterRecType() {
        BasedataEdit receivabletypeF7 = this.getControl("receivingtype");
        receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 收款类型没被禁用
            QFilter qFilter = new QFilter("enable", "=", "1");
            // 且 排除编码为106的收款类型
            qFilter.and(new QFilter("number", "!=", "106"));
            // 销售收款时收款类型需为可核销
            String rectype = this.getModel().getValue("biztype", this.getModel().getEntryCurrentRowIndex(ENTRY)).toString();
            if (RecTypeEnum.SalesRec.toString().equals(rectype)) {
                qFilter.and("ispartreceivable", "=", "1");
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Org isolation is turned off so that accounts are limited by the payee's usable-account
     * filter rather than by the list's own org scope; without a payee the generic usable filter
     * applies.
     */
    private void fillPayeeAcctBank() {
        BasedataEdit payerAcctBankF7 = this.getControl("accountbank");
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setIsolationOrg(false);
            DynamicObject payee = getDynamicObject("org", this.getModel().getEntryCurrentRowIndex(ENTRY));
            if (payee != null) {
                QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter(payee.getLong("id"));
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(usableAccountFilter));
            } else {
                showParameter.getListFilterParameter().setFilter(AccountBankHelper.getUsableFilter());
            }
        });
    }

    /**
     * The currency lookup offers only enabled currencies held by the row's account: the cash
     * account under a cash settlement type, the bank account otherwise. With no such account the
     * id list stays empty.
     */
    private void fillCurrency() {
        BasedataEdit currencyF7 = this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            int curRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
            DynamicObject settleType = getDynamicObject("settletype", curRow);
            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
            Collection<Long> currencyPks = new ArrayList<>();
            // 现金币别
            if (isCash) {
                DynamicObject accountCash = getDynamicObject("accountcash", curRow);
                if (accountCash != null) {
                    currencyPks = AccountCashHelper.getCurrencys(Collections.singletonList(accountCash.getLong("id")));
                }
            }
            // 银行账户币别
            else {
                DynamicObject payerAcctBank = getDynamicObject("accountbank", curRow);
                if (payerAcctBank != null) {
                    currencyPks = AccountBankHelper.getCurrencyPks(payerAcctBank.getLong("id"));
                }
            }
            QFilter[] qFilters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("id", "in", currencyPks),};
            showParam.getListFilterParameter().setQFilters(Arrays.asList(qFilters));
        });
    }

    /**
     * Payer type options depend on the "recmentType" form parameter when present, else on the
     * row's biztype. OtherRec offers employee, other, company, customer and supplier; any other
     * value offers customer, supplier and employee.
     */
    private void fillPayerType(int rowIndex) {
        ComboEdit payertypeCbo = (ComboEdit) this.getView().getControl("payertype");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String rectype = (String) customParams.get("recmentType");
        if (rectype == null) {
            Object type = getValue("biztype", rowIndex);
            rectype = type != null ? type.toString() : "";
        }
        List<ComboItem> comboItem = new ArrayList<>(); // 根据业务类型调整付款人类型下拉框选项
        if (rectype.equals(RecTypeEnum.OtherRec.toString())) {
            // 如果收款类型为其他应收
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
        } else {
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
        }
        payertypeCbo.setComboItems(comboItem);
    }

    /**
     * The settlement org lookup gets orgFuncId "10" as a custom parameter and no other filter from
     * this plugin.
     */
    private void filterESettleOrg() {
        BasedataEdit settleorg = this.getControl("e_settleorg");
        settleorg.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            showParam.setCustomParam("orgFuncId", "10");
        });
    }

    /**
     * The fund-flow lookup shows only leaf items whose direction is not "C". This throws
     * NullPointerException if the current row has no org.
     */
    private void fillFundFlow() {
        BasedataEdit fundFlow = this.getControl("e_fundflowitem");
        fundFlow.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();

            DynamicObject org = getDynamicObject("org", this.getModel().getEntryCurrentRowIndex(ENTRY));
            QFilter[] qFilters = new QFilter[]{new QFilter("direction", "!=", "C"), new QFilter("isleaf", "=", "1")};
            // 通过自定义参数传入组织
            showParam.setCustomParam("org", String.valueOf(org.getPkValue()));
            showParam.getListFilterParameter().setQFilters(Arrays.asList(qFilters));
        });
    }

    /**
     * Limits expense items to those registered in er_expenseitembill for the cas_recbill bill
     * type. When no registration exists the lookup is left unfiltered. The condition is added to
     * the existing filter list rather than replacing it, so other filters on the list stay.
     */
    protected void expenseItem() {
        BasedataEdit orgCtrl = (BasedataEdit) this.getControl("e_expenseitem");
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The registrations are loaded each time the lookup opens, not once per form.
            DynamicObject[] objects = BusinessDataServiceHelper.load("er_expenseitembill", "id,expenseitem", new QFilter[]{new QFilter("billtype.bill_number.number", "=", "cas_recbill")});
            if (EmptyUtil.isEmpty(objects)) {
                return;
            }
            List<Object> ids = Arrays.stream(objects).map(o -> o.get("expenseitem.id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    /**
     * Mirrors the business-type part of initRowData for an edited row: the text field is
     * refreshed, payer type options and the default receiving type are recomputed, the payer type
     * is reset to other for OtherRec or customer otherwise, and material and expense-item
     * editability are switched to match.
     */
    private void bizTypeChange(Object newValue, int rowIndex) {
        String newBizType = (String) newValue;
        getModel().setValue("biztype", newBizType, rowIndex);
        getModel().setValue("biztypetext", RecTypeEnum.getName(newBizType), rowIndex);

        // fillPayerType runs first so the combo already offers the new options when the payer type
        // is set below.
        this.fillPayerType(rowIndex);
        this.setRecTypeByBizType(rowIndex);
        // 给付款人类型赋默认值
        if (newBizType.equals(RecTypeEnum.OtherRec.toString())) {
            this.setValue("payertype", AsstActTypeEnum.OTHER.getValue(), rowIndex);
            this.setValue("payertypetext", AsstActTypeEnum.OTHER.getName(), rowIndex);
            //控制物料字段只读
            this.getView().setEnable(false, rowIndex, "e_material");
            //收款业务类型其他收款时放开费用项目字段编辑
            this.getView().setEnable(true, rowIndex, "e_expenseitem");
        } else {
            this.setValue("payertype", AsstActTypeEnum.CUSTOMER.getValue(), rowIndex);
            this.setValue("payertypetext", AsstActTypeEnum.CUSTOMER.getName(), rowIndex);
            //物料字段可编辑
            this.getView().setEnable(true, rowIndex, "e_material");
            //控制费用项目字段禁用
            this.getView().setEnable(false, rowIndex, "e_expenseitem");
        }

    }

    /**
     * Opens the shared batch type picker as a modal, telling it which batch bill it serves; the
     * chosen business and payer types come back in the batchpayrectype branch of closedCallBack.
     */
    private void fillPayRecType() {
        //批量单据名称
        Map<String, Object> batchInfo = new HashMap(10);
        batchInfo.put("batchbillname", "cas_batchrecbill");
        //调出选择类型动态表单
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_batchpayrectype");
        parameter.getCustomParams().putAll(batchInfo);
        parameter.setCloseCallBack(new CloseCallBack(this, "batchpayrectype"));
        this.getView().showForm(parameter);
    }

    /**
     * Writes back only those values returned by the change-payee dialog that differ from the row.
     * A new org also resets base currency and settlement org. The org name is read from the
     * returned org directly, so the dialog is expected to return an org whenever it differs from
     * the row's.
     */
    private void changePayeeValue(Map<String, Object> returnMap, int rowIndex) {
        // 收款人组织
        DynamicObject newOrg = (DynamicObject) returnMap.get("org");
        DynamicObject oldOrg = getDynamicObject("org", rowIndex);
        if (!CasHelper.isEquals(newOrg, oldOrg)) {
            this.setValue("org", newOrg, rowIndex);
            this.setValue("orgname", (newOrg.getString("name")), rowIndex);
            // 设置本位币
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long) newOrg.getPkValue());
            this.setValue("basecurrency", baseCurrency, rowIndex);
            // 给结算组织赋值
            this.setESettleOrg(false, rowIndex);
        }
        // 收款银行账号
        DynamicObject newAcctbank = (DynamicObject) returnMap.get("accountbank");
        DynamicObject oldAcctbank = getDynamicObject("accountbank", rowIndex);
        if (!CasHelper.isEquals(newAcctbank, oldAcctbank)) {
            this.setValue("accountbank", newAcctbank, rowIndex);
        }

        // 收款现金账号
        DynamicObject newAcctcash = (DynamicObject) returnMap.get("accountcash");
        DynamicObject oldAcctcash = getDynamicObject("accountcash", rowIndex);
        if (!CasHelper.isEquals(newAcctcash, oldAcctcash)) {
            this.setValue("accountcash", newAcctcash, rowIndex);
        }

        // 设置收款账号
        String payeebanknum = "";
        // The account number text is recomputed on every return, by the same cash-or-bank rule as
        // setPayeeInfo.
        boolean isCash = BaseDataHelper.isSettleTypeCash(getDynamicObject("settletype", rowIndex));
        if (isCash && newAcctcash != null) {
            payeebanknum = newAcctcash.getString("number");
        }
        if (!isCash && newAcctbank != null) {
            payeebanknum = kd.fi.cas.util.StringUtils.splitString(newAcctbank.getString("bankaccountnumber"), 4, " ");
        }
        this.setValue("payeebanknum", payeebanknum, rowIndex);

        // 收款银行(基础资料)
        DynamicObject newBank = (DynamicObject) returnMap.get("payeebank");
        DynamicObject oldBank = getDynamicObject("payeebank", rowIndex);
        if (!CasHelper.isEquals(oldBank, newBank)) {
            this.setValue("payeebank", newBank, rowIndex);
            this.setValue("payeebankname", CasHelper.getLocalValue(newBank, "name"), rowIndex);
        }
        // Rebuilds the display texts from the row as it now stands, after the individual writes
        // above.
        this.setPayeeInfo(rowIndex);
    }

    /**
     * Copies every field the add-payer dialog returned, nulls included, onto the row;
     * hw_payeesiteid and scorg are copied only when the page cache marks hw control. setPayerInfo
     * then fills the payer name from the payer record if the dialog gave none.
     */
    private void addPayerValue(Map<String, Object> resultMap, int rowIndex) {
        this.setValue("payerformid", resultMap.get("payerformid"), rowIndex);
        this.setValue("payer", resultMap.get("payer"), rowIndex);
        this.setValue("payername", resultMap.get("payername"), rowIndex);
        this.setValue("payernumber", resultMap.get("payernumber"), rowIndex);
        if (this.isHwControl()) {
            this.setValue("hw_payeesiteid", resultMap.get("hw_payeesiteid"));
            this.setValue("scorg", resultMap.get("scorg"), rowIndex);
        }
        this.setValue("payeraccformid", resultMap.get("payeraccformid"), rowIndex);
        this.setValue("payeracctbank", resultMap.get("payeracctbank"), rowIndex);
        this.setValue("payeracctbanknum", resultMap.get("payeracctbanknum"), rowIndex);
        this.setValue("f7_payerbank", resultMap.get("payerbank"), rowIndex);
        this.setValue("payerbankname", resultMap.get("payerbankname"), rowIndex);
        this.setPayerInfo(rowIndex);
    }

    /**
     * The open org is chosen in priority order: the company of the payee org, then the bank
     * account's open org if that org is an accounting org; otherwise it is cleared. openorgname is
     * set in the first two cases only.
     */
    private void setDefaultOpenOrg(int rowIndex) {
        DynamicObject org = getDynamicObject("org", rowIndex);
        if (org == null) {
            return;
        }
        Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg((Long) org.getPkValue());
        if (null != companyByOrg && companyByOrg.size() > 0) {
            this.setValue("openorg", companyByOrg.get("id"), rowIndex);
            this.setValue("openorgname", companyByOrg.get("name"), rowIndex);
            return;
        }

        DynamicObject acct = this.getDynamicObject("accountbank", rowIndex);
        if (acct != null) {
            DynamicObject openorg = (DynamicObject) acct.getDynamicObject("openorg");
            if (openorg != null) {
                Object pkValue = openorg.getPkValue();
                openorg = QueryServiceHelper.queryOne("bos_org", "fisaccounting", new QFilter[]{new QFilter("id", "=", pkValue)});
                // openorg now holds a query result with only fisaccounting, so the org and name
                // written below are taken again from the account.
                if (openorg.getBoolean("fisaccounting")) {
                    this.setValue("openorg", acct.getDynamicObject("openorg"), rowIndex);
                    this.setValue("openorgname", acct.getDynamicObject("openorg").getString("name"), rowIndex);
                    return;
                }
            }
        }
        this.setValue("openorg", null, rowIndex);
    }

    /**
     * 可核销收款类型时结算组织可编辑，否则不可编辑；并为结算组织赋值
     */
    private void setESettleOrg(boolean isBindData, int rowIndex) {
        // 设置结算组织是否可编辑
        DynamicObject rectype = this.getDynamicObject("receivingtype", rowIndex);
        // The settlement org is editable only for a write-off (ispartreceivable) receiving type.
        // With isBindData true only an empty settlement org is filled from the open org; with
        // false it is always overwritten. Every call in this class passes false.
        if (rectype != null && rectype.getBoolean("ispartreceivable")) {
            this.getView().setEnable(true, rowIndex, "e_settleorg");
        } else {
            this.getView().setEnable(false, rowIndex, "e_settleorg");
        }
        // 结算组织赋值
        DynamicObject openOrg = getDynamicObject("openorg", rowIndex);
        if (openOrg != null) {
            if (isBindData && CasHelper.isEmpty(getDynamicObject("e_settleorg", rowIndex))) {
                this.setValue("e_settleorg", openOrg.getPkValue(), rowIndex);
            }
            if (!isBindData) {
                this.setValue("e_settleorg", openOrg.getPkValue(), rowIndex);
            }
        }
    }

    /**
     * 结算组织赋默认值 如果org组织账务核算体系，则结算组织=收款人org，否则=收款银行账户openorg
     */
    private void setDefaultSettleValue(int rowIndex) {
        // 收款人组织
        DynamicObject recOrg = getDynamicObject("org", rowIndex);
        // The org is reloaded with only fisaccounting; this needs the row to have an org, which
        // initRowData, the only caller, has already checked.
        recOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
        // 如果org组织账务核算体系,结算组织=收款人org
        if (recOrg.getBoolean("fisaccounting")) {
            // An accounting org settles for itself; otherwise the bank account's open org is used,
            // and with no bank account the settlement org keeps its earlier value.
            this.getModel().setValue("e_settleorg", this.getValue("org", rowIndex), rowIndex);
        } else {
            DynamicObject recAccount = getDynamicObject("accountbank", rowIndex);
            if (recAccount != null) {
                this.getModel().setValue("e_settleorg", recAccount.get("openorg"), rowIndex);
            }
        }
    }

    /**
     * 设置默认汇率表
     */
    private void setDefaultExratetable(Long orgId, int rowIndex) {
        // Starts at 0L; if looking up the org's table fails in any way, including a null result,
        // the error is logged and 0L is written to the field.
        Long exchangeRateTableId = 0l;
        try {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception e) {
            logger.error("RecBillBatchInputPlugin.setDefaultExratetable(), getExrateTable exception:{}", e.toString());
        }
        this.getModel().setValue("exratetable", exchangeRateTableId, rowIndex);
    }

    /**
     * Fills the payer bank, account number, account form id and account id from the user's default
     * personal payee record; with no user or no record all four are cleared.
     */
    private void userF7Changed(PropertyChangedArgs e, Object newValue, int rowIndex) {
        DynamicObject user = (DynamicObject) newValue;
        if (user != null) {
            DynamicObject erPayeeInfo = getErPayeeInfo(user.getLong("id"), user.getString("name"));
            if (erPayeeInfo != null) {
                this.setValue("f7_payerbank", erPayeeInfo.getDynamicObject("payerbank"), rowIndex);
                this.setValue("payeracctbanknum", erPayeeInfo.getString("payeraccount"), rowIndex);
                this.setValue("payeraccformid", ER_PAYEER, rowIndex);
                this.setValue("payeracctbank", erPayeeInfo.getLong("id"), rowIndex);
            } else {
                // 清空
                this.setValue("payeracctbanknum", null, rowIndex);
                this.setValue("f7_payerbank", null, rowIndex);
                this.setValue("payeraccformid", null, rowIndex);
                this.setValue("payeracctbank", null, rowIndex);
            }
        } else {
            // 清空
            this.setValue("payeracctbanknum", null, rowIndex);
            this.setValue("f7_payerbank", null, rowIndex);
            this.setValue("payeraccformid", null, rowIndex);
            this.setValue("payeracctbank", null, rowIndex);
        }
    }

    // 收款银行账户变化
    private void payeeAcctBankF7Changed(Object newValue, int rowIndex) {
        // An account that does not hold the row's currency switches the currency to the account's
        // default; on a bill generated from a source an existing currency is kept and only an
        // empty one is filled. An account that already holds the currency leaves it as it is.
        DynamicObject payeeAcctBank = (DynamicObject) newValue;
        if (payeeAcctBank != null) {
            // 是否包含此币别
            DynamicObject currency = getDynamicObject("currency", rowIndex);
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks",
                    payeeAcctBank.getPkValue(), currency);
            // 币别不包含在账户所设的币别范围之内才能设置默认
            if (!containCurrency) {
                Long currencyId = (Long) payeeAcctBank.get("defaultcurrency.id");

                // 由源单生成时，不覆盖已有币别
                if (isBotpCreate(rowIndex)) {
                    this.setValueIfAbsent("currency", currencyId, rowIndex);
                } else {
                    this.setValue("currency", currencyId, rowIndex);
                }
            }

            // The account's bank must be set, since its name is read directly.
            this.setValue("payeebank", payeeAcctBank.getDynamicObject("bank"), rowIndex);
            this.setValue("payeebankname", payeeAcctBank.getDynamicObject("bank").getString("name"), rowIndex);
            // 根据结算方式设置币别录入控制
            this.setCurrencyEditable(rowIndex);
        } else {
            // Clearing the account clears the payee bank and, unless the bill comes from a source,
            // resets the currency to the row's base currency.
            this.setValue("payeebank", null, rowIndex);
            // 非源单生成时，币别取本位币
            if (!isBotpCreate(rowIndex)) {
                this.setValue("currency", getDynamicObject("basecurrency", rowIndex), rowIndex);
            }
        }
        // 设置开户单位
        this.setDefaultOpenOrg(rowIndex);
        // 给结算组织赋值
        this.setESettleOrg(false, rowIndex);
    }

    /**
     * Currency is locked on bills created from a source. Otherwise a cash account with
     * isbycurrency locks it, a bank account leaves it editable only when ismulcurrency is set, and
     * without the relevant account it stays editable.
     */
    private void setCurrencyEditable(int rowIndex) {
        boolean isCurrencyEditable = true;
        if (isBotpCreate(rowIndex)) {
            isCurrencyEditable = false;
        } else {
            DynamicObject settleType = getDynamicObject("settletype", rowIndex);
            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
            if (isCash) {
                DynamicObject accountCash = getDynamicObject("accountcash", rowIndex);
                if (accountCash != null) {
                    isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
                }
            } else {
                DynamicObject accountBank = getDynamicObject("accountbank", rowIndex);
                if (accountBank != null) {
                    isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
                }

            }
        }
        this.getView().setEnable(isCurrencyEditable, rowIndex, "currency");
    }

    /**
     * getLong returns a primitive long, so != compares ids by value: a currency id equal to the
     * base id disables exchangerate and different ids enable it. A missing currency or base
     * currency leaves editability unchanged.
     */
    private void currencyF7Changed(Object newValue, int rowIndex) {
        DynamicObject srcCurrency = getDynamicObject("currency", rowIndex);
        DynamicObject destCurrency = getDynamicObject("basecurrency", rowIndex);
        if (srcCurrency == null || destCurrency == null) {
            return;
        }
        // 同币别不录入汇率
        this.getView().setEnable(srcCurrency.getLong("id") != destCurrency.getLong("id"), rowIndex, "exchangerate");
    }

    private DynamicObject getErPayeeInfo(long userId, String name) {
        // Only enabled records of the user with status 'C' count; ordering by isdefault descending
        // with a limit of one returns the default record when there is one, otherwise any single
        // match.
        QFilter[] qFilters = new QFilter[]{new QFilter("payer", "=", userId), new QFilter("status", "=", 'C'), new QFilter("enable", "=", "1")};
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02," + "payerbank_id,payerbank.name,payerbank.number";

        // 获取个人收款默认账号
        String orderBys = "isdefault desc";
        DynamicObjectCollection erPayeeList = QueryServiceHelper.query(ER_PAYEER, selectFields, qFilters, orderBys, 1);
        DynamicObject erPayee = null;
        if (erPayeeList != null && erPayeeList.size() > 0) {
            erPayee = (DynamicObject) erPayeeList.get(0);
        }
        return erPayee;
    }

    /**
     * Opens the add-payer dialog in the given status, which click always passes as ADDNEW, with
     * the row's org, payer type and row index, plus the header hw_payeesiteid under hw control;
     * the answer arrives in the addpayer branch of closedCallBack.
     */
    private void addPayer(OperationStatus status, int rowIndex) {
        Map<String, Object> paramMap = new HashMap<>();
        if (this.isHwControl()) {
            paramMap.put("hw_payeesiteid", this.getValue("hw_payeesiteid"));
        }
        paramMap.put("org", this.getDynamicObject("org", rowIndex));
        paramMap.put("asstActType", this.getValue("payertype", rowIndex));
        paramMap.put("rowIndex", rowIndex);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_recaddpayer");
        parameter.setStatus(status);
        parameter.getCustomParams().putAll(paramMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "addpayer"));
        this.getView().showForm(parameter);
    }

    /**
     * 打开“更改收款信息”页面
     */
    private void changePayeePage(int rowIndex) {
        // Tells the change-payee dialog whether the row's settlement type is virtual and that the
        // caller is a receiving bill; its result is applied by changePayeeValue.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_changepayee");

        // 传递是否虚拟结算方式
        DynamicObject settleType = getDynamicObject("settletype", rowIndex);
        Map<String, Object> payerInfo = new HashMap<>();
        payerInfo.put("virtual", BaseDataHelper.isSettleTypeVirtual(settleType));
        payerInfo.put("ReceivingBill", true);
        parameter.getCustomParams().putAll(payerInfo);
        parameter.setCloseCallBack(new CloseCallBack(this, "changepayee"));
        this.getView().showForm(parameter);
    }

    /**
     * 核心单据编号。核心单据类型有值，根据单据类型和组织过滤
     */
    private void getCorebilltypeToChange(int rowIndex) {
        // Opens a picker for the row's core bill type. er_repaymentbill uses a custom modal
        // filtered by payer type, payer and currency; the other listed types use a list form with
        // type-specific filters. Any missing prerequisite shows a tip and opens nothing.
        Object corebilltype = getModel().getValue("e_corebilltype", rowIndex);
        if (corebilltype == null || "".equals(corebilltype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型", "ReceivingBillEdit_15", "fi-cas-formplugin"));
            return;
        }
        if (this.isOpenSelectCorebill(corebilltype)) {
            return;
        }
        ListShowParameter lsp = null;
        // Repayment bills open cas_repaymentbill as a 960 by 580 modal in add-new status instead
        // of a list, with openSource cas_recbill; its result arrives in the same e_corebillno
        // branch of closedCallBack as the list results.
        if (corebilltype.equals("er_repaymentbill")) { //选择还款单
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_repaymentbill");
            para.setCustomParam("openSource", "cas_recbill");
            Object payertype = this.getValue("payertype");
            if (EmptyUtil.isEmpty(payertype)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定付款人类型", "ReceivingBillEdit_22", "fi-cas-formplugin"));
                return;
            }
            para.setCustomParam("payertype", payertype);
            Object payername = null;
            // For payer type "other" the typed payer name is passed; for any other type the payer
            // id.
            if ("other".equals(payertype)) {
                payername = this.getValue("payername");
            } else {
                payername = this.getValue("payer");
            }
            if (CasHelper.isEmpty(payername)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定付款方", "ReceivingBillEdit_23", "fi-cas-formplugin"));
                return;
            }
            para.setCustomParam("payername", payername);
            Object accountcurrency = this.getValue("currency");
            if (EmptyUtil.isEmpty(accountcurrency)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定币别", "ReceivingBillEdit_24", "fi-cas-formplugin"));
                return;
            }
            // Only the currency's primary key is passed on.
            para.setCustomParam("accountcurrency", ((DynamicObject) accountcurrency).getPkValue());

            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setShowTitle(true);
            para.setStatus(OperationStatus.ADDNEW);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setCloseCallBack(new CloseCallBack(this, "e_corebillno"));
            this.getView().showForm(para);
            return;
        } else {
            // The callback treats the result as a ListSelectedRowCollection and may fill several
            // rows from it.
            lsp = ShowFormHelper.createShowListForm(String.valueOf(corebilltype), true, 2);
        }

        ListFilterParameter lfp = new ListFilterParameter();
        switch (String.valueOf(corebilltype)) {
            case "ar_finarbill":
                // 设置组织默认过滤条件
                Object e_settleorg = this.getModel().getValue("e_settleorg", rowIndex);
                if (e_settleorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织", "ReceivingBillEdit_16", "fi-cas-formplugin"));
                    return;
                }
                Object pkValue = ((DynamicObject) e_settleorg).getPkValue();
                // Each condition is added to the filter list of this parameter, so all conditions
                // in each case take effect.
                lfp.getQFilters().add(new QFilter("org", "=", pkValue));
                //财务应收单：单据状态为已审核、结算状态为未结算或部分结算
                lfp.getQFilters().add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                // Financial receivables need the row's settlement org, audited status and an
                // unsettled or part-settled state.
                lfp.getQFilters().add(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
                break;
            case "sm_salorder":
                // 设置组织默认过滤条件
                Object e_settleorg1 = this.getModel().getValue("e_settleorg", rowIndex);
                if (e_settleorg1 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织", "ReceivingBillEdit_16", "fi-cas-formplugin"));
                    return;
                }
                Object pkValue1 = ((DynamicObject) e_settleorg1).getPkValue();
                // Sales orders match on the entry settlement org and on the payer as customer,
                // with 0L used when no payer is set; only audited orders whose change status is
                // not B qualify.
                lfp.getQFilters().add(new QFilter("billentry.entrysettleorg", "=", pkValue1));
                // 设置付款人条件
                Object payer = this.getModel().getValue("payer");
                lfp.getQFilters().add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer) ? payer : 0L));
                //过滤状态:单据状态为已审核。
                lfp.getQFilters().add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                //过滤变更状态: 变更状态不为B
                lfp.getQFilters().add(new QFilter("changestatus", "<>", "B"));
                // QFilter.of compares two columns of the order itself, so only orders with
                // receipts below their total remain.
                lfp.getQFilters().add(QFilter.of(" receiptamount < totalallamount "));
                break;
            case "conm_salcontract":
                //  设置组织默认过滤条件
                Object e_settleorg2 = this.getModel().getValue("e_settleorg", rowIndex);
                if (e_settleorg2 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织", "ReceivingBillEdit_16", "fi-cas-formplugin"));
                    return;
                }
                Object pkValue2 = ((DynamicObject) e_settleorg2).getPkValue();
                lfp.getQFilters().add(new QFilter("billentry.entrysettleorg", "=", pkValue2));
                // 设置付款人条件
                Object payer1 = this.getModel().getValue("payer");
                lfp.getQFilters().add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer1) ? payer1 : 0L));
                //过滤状态:生效状态不为A。
                lfp.getQFilters().add(new QFilter("validstatus", "<>", "A"));
                //过滤变更状态: 变更状态不为B
                lfp.getQFilters().add(new QFilter("changestatus", "<>", "B"));
                // Contracts follow the same org and customer rule, must have validstatus other
                // than A and change status other than B, and their receipts must be below the
                // total.
                lfp.getQFilters().add(QFilter.of(" receiptallamount < totalallamount "));
                break;
            case "cas_paybill":
                // Pay bills must be in status D and are matched by account: the paying cash
                // account equals this row's cash account under a cash settlement type, the paying
                // bank account equals this row's bank account otherwise; with neither, both must
                // be empty. The payee account number must equal this form's payeebanknum, or be
                // empty when that is empty.
                lfp.getQFilters().add(new QFilter("billstatus", "=", "D"));
                //付款单：根据不同的结算方式、银行账户、现金账户进行匹配
                boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject) this.getModel().getValue("settletype"));
                DynamicObject payerAcctBank = getDynamicObject("accountbank", rowIndex);
                DynamicObject accountCash = getDynamicObject("accountcash", rowIndex);

                QFilter payeracctbank = null;
                if (isCash && accountCash != null) {
                    payeracctbank = new QFilter("payeracctcash", "=", accountCash.getPkValue());
                }
                if (!isCash && payerAcctBank != null) {
                    payeracctbank = new QFilter("payeracctbank", "=", payerAcctBank.getPkValue());
                }
                if (EmptyUtil.isEmpty(payeracctbank)) {
                    payeracctbank = (new QFilter("payeracctcash", "=", null).and(new QFilter("payeracctbank", "=", null)));
                }
                lfp.getQFilters().add(payeracctbank);
                Object payeebanknumObj = this.getModel().getValue("payeebanknum");
                if (EmptyUtil.isNoEmpty(payeebanknumObj)) {
                    lfp.getQFilters().add(new QFilter("payeebanknum", "=", (String) payeebanknumObj));
                } else {
                    lfp.getQFilters().add(new QFilter("payeebanknum", "=", null));
                }
                break;
            // These records are filtered by the row's org as accountingorg, status D and a
            // non-negative castorecamount; a missing org shows a tip instead.
            case "fr_glreim_recbill":
                Object org = this.getModel().getValue("org", rowIndex);
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择收款组织", "ReceivingBillEdit_16_1", "fi-cas-formplugin"));
                    return;
                }
                Object orgPkValue = ((DynamicObject) org).getPkValue();
                lfp.getQFilters().add(new QFilter("accountingorg", "=", orgPkValue));
                lfp.getQFilters().add(new QFilter("billstatus", "=", "D"));
                lfp.getQFilters().add(new QFilter("castorecamount", ">=", 0));
                break;
            default:
                break;
        }
        // Limits the selectable entry rows: payentry for sales contracts, recplanentry for sales
        // orders, entry for financial receivables; the callback reads this key from each picked
        // row.
        if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(corebilltype)) {
            // 只返回付款计划分录
            lfp.setSelectEntity("payentry");
        } else if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("recplanentry");
        } else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("entry");
        }
        // Rows are not merged, so each picked entry comes back separately and fills its own grid
        // row.
        lsp.setCustomParam("ismergerows", false);
        lsp.setListFilterParameter(lfp);
        CloseCallBack closeCallBack = new CloseCallBack(this, "e_corebillno");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * Credit settlement types draw from letter-of-credit presentations; every other type goes to
     * draftBillClick, which acts only for the four draft-like types.
     */
    private void settleNumberClick(int rowIndex) {
        DynamicObject settleType = getDynamicObject("settletype", rowIndex);
        if (CasHelper.isEmpty(settleType)) {
            return;
        }
        String settlementtype = settleType.getString("settlementtype");
        if (SettleMentTypeEnum.CREDIT.getValue().equals(settlementtype)) {
            this.creditBillClick(rowIndex);
        } else {
            this.draftBillClick(settleType, rowIndex);
        }
    }

    /**
     * 结算方式为本票、汇票时，弹出收款处理单列表进行选择，要求：
     * 1）票据类型与结算方式一致； 2）收款处理单交付人与付款方名称一致； 3）仅带出未被收款单引用的收款处理单 4）单据状态为已审核
     */
    private void draftBillClick(DynamicObject settleType, int rowIndex) {
        // Each call adds a before-lookup listener to the draftbill field and then clicks it, so
        // the filter is built from this row's org, payer name and currency as captured here.
        String settlementtype = settleType.getString("settlementtype");
        DynamicObject org = getDynamicObject("org", rowIndex);
        this.getValue("payertype", rowIndex);

        Long payer = (Long) this.getValue("payer", rowIndex);
        String payername = (String) this.getValue("payername", rowIndex);

        // 币别
        DynamicObject currency = getDynamicObject("currency", rowIndex);

        // Only promissory, draft, business and bank settlement types open the draft lookup; any
        // other non-credit type makes the click do nothing.
        if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementtype)
                || SettleMentTypeEnum.DRAFT.getValue().equals(settlementtype)
                || SettleMentTypeEnum.BUSINESS.getValue().equals(settlementtype)
                || SettleMentTypeEnum.BANK.getValue().equals(settlementtype)) {
            BasedataEdit settleNumberId = this.getControl("draftbill");
            settleNumberId.addBeforeF7SelectListener(e -> {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                // 公司与收款人组织一致
                QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
                // 收款处理单交付人与付款方名称一致；
                billHandleFilter.and(new QFilter("delivername", "=", payername));

                //按参数中设置的允许单据状态过滤
                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                // Allowed draft statuses come from a cdm app parameter for the org as a comma
                // list; empty pieces are dropped, so "A,,B" gives A and B.
                String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", ((DynamicObject) org).getLong("id"),
                        "noticeclaimallowstatus");
                List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
                List<String> draftBillStatusList = new ArrayList<>();
                for (String allowStatus : allowStatusList) {
                    if (!EmptyUtil.isEmpty(allowStatus)) {
                        draftBillStatusList.add(allowStatus);
                    }
                }
                // draftbillstatus must be one of the allowed statuses from the parameter.
                billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));

                //排除来源为cas的单据
                billHandleFilter.and(new QFilter("source", "!=", "cas"));
                //收款类型的收款处理单
                billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));
                // 仅带出非背书支付的收款处理单
                billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));
                // 币别：收款处理单的币别与当前币别一致
                billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));
                //单据状态：收款处理单的单据状态为已审核
                billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

                // 票据类型：本票/汇票
                if (settleType != null) {
                    // Draft bill types are those DraftHelper maps from this settlement type.
                    List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleType.getPkValue(), settlementtype);
                    billHandleFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
                }

                // 查询过滤后的收款处理单
                DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno", new QFilter[]{billHandleFilter});
                // 仅带出未被收款单引用且未关联认领通知的单据
                List<Object> billIdList = Arrays.stream(billHandleDataArr).filter(i -> !RecBillHepler.existsRecBill(i.getLong("id"))).filter(x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno"))).map(i -> i.get("id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", billIdList);
                List<Long> ids = new ArrayList(0);
                Object draftBillColl = this.getValue("draftbill", rowIndex);
                if (null != draftBillColl) {
                    DynamicObjectCollection colls = (DynamicObjectCollection) draftBillColl;
                    for (DynamicObject coll : colls) {
                        ids.add(((DynamicObject) coll.get("fbasedataid")).getLong("id"));
                    }
                }
                if (ids.size() > 0) {
                    // Drafts already on the row are added with OR, so the current selection stays
                    // visible even when those drafts would fail the reference and claim-notice
                    // checks.
                    qFilter.or(new QFilter("id", "in", ids));
                }
                showParameter.getListFilterParameter().setFilter(qFilter);
                showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin"));
                showParameter.setCustomParam("source", "rec");
            });
            // The programmatic click opens the draft lookup with the listener just added.
            settleNumberId.click();
        }

    }

    /**
     * 结算方式为信用证时，从信用证到单中选择来源单
     */
    private void creditBillClick(int rowIndex) {
        // Runs only when the lc app parameter recmethod for the header org is "0"; otherwise the
        // click does nothing. Presentations must be in present_confirm status, not protested, and
        // have arrivalamount above flockamount; the pick returns through the settletnumber branch
        // of closedCallBack.
        String appId = AppMetadataCache.getAppInfo("lc").getId();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        AppParam param = new AppParam();
        param.setAppId(appId);
        param.setOrgId(((DynamicObject) org).getLong("id"));
        param.setViewType("08");
        String recmethod = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "recmethod");
        if ("0".equals(recmethod)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
            QFilter qFilterSour = new QFilter("arrivalstatus", "=", "present_confirm");
            qFilterSour.and("arrivalway", "!=", "protest");
            qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
            CasBotpHelper.doBeforeDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(), false, qFilterSour, closeCallBack);
        }
    }

    /**
     * True means the type is not handled by this plugin, and callers then return.
     */
    private boolean isOpenSelectCorebill(Object corebilltype) {
        return !CORE_BILLTYPES.contains(corebilltype);
    }

    /**
     * Only the presence of the isHwControl key in the page cache counts; its value is not read.
     */
    private boolean isHwControl() {
        if (this.getPageCache().getAll().containsKey("isHwControl")) {
            return true;
        }
        return false;

    }

    //设置虚拟结算类型过滤条件
    protected void setVirtualSettlementTypeFilter() {
        // Filtering happens only when getControlBankAcctForSettleType names a field, which this
        // class does not do since it returns null. With a field named, virtual types are limited
        // to those on that account, or all virtual types are offered when no account is chosen; an
        // account without settlement types leaves the list unfiltered.
        BasedataEdit settletypeF7 = this.getControl("settletype");
        settletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (kd.fi.cas.util.StringUtils.isNotEmpty(this.getControlBankAcctForSettleType())) {
                DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue(this.getControlBankAcctForSettleType());
                if (payerAcctBank != null) {
                    DynamicObjectCollection colls = payerAcctBank.getDynamicObjectCollection("settlementtype");
                    if (colls != null && colls.size() > 0) {
                        Set<Long> ids = colls.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids), new QFilter("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue())};
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilters));
                    }
                } else {
                    //未选账户时只能选择虚拟结算方式
                    QFilter filter = new QFilter("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue());
                    showParameter.getListFilterParameter().setFilter(filter);
                }
            }
        });
    }

    //设置非虚拟结算类型过滤条件
    protected void setSettlementTypeFilter() {
        // Same hook for non-virtual rows: with an account its settlement types limit the list;
        // without one any filter is removed.
        BasedataEdit settletypeF7 = this.getControl("settletype");
        settletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (kd.fi.cas.util.StringUtils.isNotEmpty(this.getControlBankAcctForSettleType())) {
                DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue(this.getControlBankAcctForSettleType());
                if (payerAcctBank != null) {
                    DynamicObjectCollection colls = payerAcctBank.getDynamicObjectCollection("settlementtype");
                    if (colls != null && colls.size() > 0) {
                        Set<Long> ids = colls.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                        QFilter qFilter = new QFilter("id", "in", ids);
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                } else {
                    showParameter.getListFilterParameter().setFilter(null);
                }
            }
        });
    }

    //带出默认资金流向
    private void fillFundflowItem(boolean isCover, DynamicObject defaultFundsItem, int rowIndex) {
        // A receiving type without a default fund-flow item leaves the row untouched; isCover
        // picks overwrite or fill-if-empty, and both callers overwrite.
        if (defaultFundsItem == null) {
            return;
        }
        if (isCover) {
            this.setValue("e_fundflowitem", defaultFundsItem.getPkValue(), rowIndex);
        } else {
            this.setValueIfAbsent("e_fundflowitem", defaultFundsItem.getPkValue(), rowIndex);
        }

    }

    private void payeeF7Changed(PropertyChangedArgs e, Object newValue, int rowIndex) {
        DynamicObject org = (DynamicObject) newValue;
        if (org == null) {
            return;
        }

        Long orgId = (Long) org.getPkValue();
        DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount(orgId);
        // The org's default receiving account is used only when its virtual flag matches the
        // settlement type's: a virtual settlement type takes only a virtual account and a
        // non-virtual type only a non-virtual one. Otherwise the account stays as it is. The
        // settlement type is read without a row index.
        if (defaultRecAccount != null
                && (BaseDataHelper.isSettleTypeVirtual(this.getDynamicObject("settletype")) && VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount)
                || (!BaseDataHelper.isSettleTypeVirtual(this.getDynamicObject("settletype")) && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount)))) {
            this.setValue("accountbank", defaultRecAccount, rowIndex);
        }
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        // The base currency follows the org every time, even when the account is not replaced.
        this.setValue("basecurrency", baseCurrency, rowIndex);
    }

    /**
     * Hook for subclasses naming the bank account field that limits settlement types; null turns
     * that filtering off.
     */
    protected String getControlBankAcctForSettleType() {
        return null;
    }

    protected boolean isBotpCreate(int rowIndex) {
        // A non-empty sourcebilltype marks the bill as generated from another bill, and the
        // currency handlers then avoid overwriting an existing currency. The value is read without
        // the row index.
        String sourceBillType = (String) this.getString("sourcebilltype");
        return !CasHelper.isEmpty(sourceBillType);
    }

    private void accountCashChanged(int rowIndex) {
        DynamicObject accountCash = getDynamicObject("accountcash", rowIndex);
        // Without a cash account, a bill not generated from a source falls back to the base
        // currency, read without a row index, and nothing else changes.
        if (accountCash == null) {
            // 非源单生成时，币别取本位币
            if (!isBotpCreate(rowIndex)) {
                this.setValue("currency", getDynamicObject("basecurrency"), rowIndex);
            }
            return;
        }
        // 是否包含此币别
        DynamicObject currency = getDynamicObject("currency", rowIndex);
        // Same currency rule as the bank account handler, checked against cas_accountcash.
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", accountCash.getPkValue(),
                currency);

        // 币别不包含在账户所设的币别范围之内才能设置默认
        if (!containCurrency) {
            DynamicObject defaultCurrency = accountCash.getDynamicObject("defaultcurrency");

            // 由源单生成时，不覆盖已有币别
            if (isBotpCreate(rowIndex)) {
                this.setValueIfAbsent("currency", defaultCurrency, rowIndex);
            } else {
                this.setValue("currency", defaultCurrency, rowIndex);
            }
        }
        // 根据结算方式设置币别录入控制
        this.setCurrencyEditable(rowIndex);
        //开户组织取现金账户的开户组织
        this.setValue("openorg", accountCash.getDynamicObject("openorg"), rowIndex);
        // The open org comes from the cash account, which must have one since its name is read
        // directly.
        this.setValue("openorgname", accountCash.getDynamicObject("openorg").getString("name"), rowIndex);
    }

    /**
     * Clears the core bill number, core id and source ids in init mode and then refreshes them,
     * only when isClearAll is true and the core bill type is er_repaymentbill, whose picker
     * depended on payer and currency.
     */
    private void updateCoreBill(boolean isClearAll, int rowIndex) {
        boolean isErBill = "er_repaymentbill".equals((String) this.getValue("e_corebilltype", rowIndex));
        if (isClearAll && isErBill) {
            getModel().beginInit();
            getModel().setValue("e_corebillno", null, rowIndex);
            getModel().setValue("e_corebillid", null, rowIndex);
            getModel().setValue("e_sourcebillentryid", null, rowIndex);
            getModel().setValue("e_sourcebillid", null, rowIndex);
            getModel().endInit();
            this.getView().updateView("e_corebillno", rowIndex);
            this.getView().updateView("e_corebillid", rowIndex);
            this.getView().updateView("e_sourcebillentryid", rowIndex);
            this.getView().updateView("e_sourcebillid", rowIndex);
        }
    }

    /**
     * Empties all eight payer fields on the row so that a payer of the old type cannot remain; the
     * employee field userf7 is not touched.
     */
    private void payerTypeChanged(PropertyChangedArgs e, Object newValue, boolean isChanged, int rowIndex) {
        Object value = null;
        // 清空付款人相关字段
        this.setValue("payerformid", value, rowIndex);
        this.setValue("payer", value, rowIndex);
        this.setValue("payername", value, rowIndex);
        this.setValue("payeraccformid", value, rowIndex);
        this.setValue("payeracctbank", value, rowIndex);
        this.setValue("payeracctbanknum", value, rowIndex);
        this.setValue("f7_payerbank", value, rowIndex);
        this.setValue("payerbankname", value, rowIndex);
    }

    // 根据参数cs117选择按应收金额或实收金额计算
    private void calculateAmt(int rowIndex) {
        DynamicObject org = getDynamicObject("org", rowIndex);
        if (org != null) {
            // cs117 is read per org as an integer and compared as text with
            // RecAmtTypeEnum.RECEIVABLEAMT; a match makes the receivable amount the driver,
            // anything else the actual amount. Without an org no amounts change.
            int cs = SystemParameterHelper.getParameterInteger((Long) org.getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                this.calculateAmtByRecamt(rowIndex);
            } else {
                this.calculateAmtByActamt(rowIndex);
            }
        }
    }

    /**
     * @Description: 已知应收金额，计算实收金额
     * 实收金额 = 应收金额 - 折扣金额 - 手续费，本币金额 = 实收金额 * 汇率
     **/
    private void calculateAmtByRecamt(int rowIndex) {
        // 币别
        DynamicObject currency = getDynamicObject("currency", rowIndex);
        // No currency means no recalculation. A missing rate, quotation or precision defaults to
        // 1, the rate table's quote type and 10 digits; missing amounts count as zero.
        if (currency == null) {
            return;
        }
        // 汇率
        BigDecimal exchangeRate = null != getBigDecimal("exchangerate", rowIndex) ? getBigDecimal("exchangerate", rowIndex) : BigDecimal.ONE;
        // 报价类型
        String quotation = null != getString("quotation", rowIndex) ? getString("quotation", rowIndex) : this.quoteType(rowIndex);
        // 本位币精度
        DynamicObject basecurrency = this.getDynamicObject("basecurrency", rowIndex);
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        // Entry writes happen in init mode and are pushed to the grid by the updateView calls
        // after endInit.
        getModel().beginInit();
        // 应收金额
        BigDecimal eRecAmt = null != getBigDecimal("e_receivableamt", rowIndex) ? getBigDecimal("e_receivableamt", rowIndex) : BigDecimal.ZERO;
        // 折扣金额
        BigDecimal eDiscountamt = null != getBigDecimal("e_discountamt", rowIndex) ? getBigDecimal("e_discountamt", rowIndex) : BigDecimal.ZERO;
        //手续费
        BigDecimal eFee = null != getBigDecimal("e_fee", rowIndex) ? getBigDecimal("e_fee", rowIndex) : BigDecimal.ZERO;
        // 应收本币金额,行上
        BigDecimal eRecLocalAmt = QuotationHelper.callToCurrency(eRecAmt, exchangeRate, quotation, round);
        this.setValue("e_receivablelocamt", eRecLocalAmt, rowIndex);
        // 折扣本币金额，行上
        this.setValue("e_discountlocamt", QuotationHelper.callToCurrency(eDiscountamt, exchangeRate, quotation, round), rowIndex);
        // 实收金额 = 应收金额 - 折扣金额 - 手续费
        BigDecimal eActAmt = eRecAmt.subtract(eDiscountamt).subtract(eFee);
        // Example: receivable 1000, discount 50 and fee 10 give an actual amount of 940; local
        // amounts go through callToCurrency with the same rate, quotation and precision. Unsettled
        // and unclaimed amounts take the receivable 1000, not the actual amount.
        this.setValue("e_actamt", eActAmt, rowIndex);
        // 实收本币金额 = 实收金额 * 汇率
        BigDecimal eLocalAmt = QuotationHelper.callToCurrency(eActAmt, exchangeRate, quotation, round);
        this.setValue("e_localamt", eLocalAmt, rowIndex);
        this.setValue("e_unsettledamt", eRecAmt, rowIndex);// 待核销金额
        this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(eRecAmt, exchangeRate, quotation, round), rowIndex);// 待核销本币金额
        this.setValue("e_unlockamt", eRecAmt, rowIndex);// 待认领金额
        getModel().endInit();
        this.getView().updateView("e_receivablelocamt", rowIndex);
        this.getView().updateView("e_discountlocamt", rowIndex);
        this.getView().updateView("e_fee", rowIndex);
        this.getView().updateView("e_actamt", rowIndex);
        this.getView().updateView("e_localamt", rowIndex);
        this.getView().updateView("e_unsettledamt", rowIndex);
        this.getView().updateView("e_unsettledlocalamt", rowIndex);
        this.getView().updateView("e_unlockamt", rowIndex);
        // 单据头
        this.setValue("actrecamt", eActAmt, rowIndex);
        // These are the bill-header amounts of the row's future bill; convertTargetBill copies
        // actrecamt, fee and localamt into the header of that bill.
        this.setValue("fee", eFee, rowIndex);
        this.setValue("localamt", eLocalAmt, rowIndex);

    }

    /**
     * @Description: 已知实收金额，计算应收金额
     * 应收金额 = 实收金额 + 折扣金额 + 手续费，本币金额 = 实收金额 * 汇率
     **/
    private void calculateAmtByActamt(int rowIndex) {
        // 币别
        DynamicObject currency = getDynamicObject("currency", rowIndex);
        if (currency == null) {
            return;
        }
        // 汇率
        BigDecimal exchangeRate = null != getBigDecimal("exchangerate", rowIndex) ? getBigDecimal("exchangerate", rowIndex) : BigDecimal.ONE;
        // 报价类型
        String quotation = null != getString("quotation", rowIndex) ? getString("quotation", rowIndex) : this.quoteType(rowIndex);
        // 本位币精度
        DynamicObject basecurrency = this.getDynamicObject("basecurrency", rowIndex);
        // Here e_actamt and e_discountamt are used without a null default, so both must hold
        // values; only the fee defaults to zero.
        int round = null != basecurrency ? basecurrency.getInt("amtprecision") : 10;
        getModel().beginInit();
        // 实收金额
        BigDecimal eActamt = getBigDecimal("e_actamt", rowIndex);
        // 收款本币金额 = 实收金额 * 汇率
        BigDecimal eLocalAmt = QuotationHelper.callToCurrency(eActamt, exchangeRate, quotation, round);
        this.setValue("e_localamt", eLocalAmt, rowIndex);
        // 计算折扣本币金额
        BigDecimal eDiscountamt = getBigDecimal("e_discountamt", rowIndex);
        BigDecimal eDiscountLocalAmt = QuotationHelper.callToCurrency(eDiscountamt, exchangeRate, quotation, round);
        this.setValue("e_discountlocamt", eDiscountLocalAmt, rowIndex);
        // 计算待核销金额。根据“实收金额”带出
        this.setValue("e_unsettledamt", eActamt, rowIndex);

        // 计算待认领金额。根据“实收金额”带出
        this.setValue("e_unlockamt", eActamt, rowIndex);
        // 应收金额 = 实收金额 + 折扣金额 + 手续费
        BigDecimal eFee = null != getBigDecimal("e_fee", rowIndex) ? getBigDecimal("e_fee", rowIndex) : BigDecimal.ZERO;
        BigDecimal eRecAmt = eActamt.add(eDiscountamt).add(eFee);
        // Example: actual 940, discount 50 and fee 10 give a receivable of 1000. Unsettled and
        // unclaimed amounts were first set from the actual amount above and are replaced here by
        // the receivable, so 1000 is what remains.
        this.setValue("e_receivableamt", eRecAmt, rowIndex);
        // 计算应收本币金额
        this.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(eRecAmt, exchangeRate, quotation, round), rowIndex);
        // 待核销金额 = 应收金额
        this.setValue("e_unsettledamt", eRecAmt, rowIndex);
        // 待核销本币金额 = 应收本币金额
        this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(eRecAmt, exchangeRate, quotation, round), rowIndex);
        // 待认领金额 = 应收金额
        this.setValue("e_unlockamt", eRecAmt, rowIndex);
        getModel().endInit();
        this.getView().updateView("e_receivablelocamt", rowIndex);
        this.getView().updateView("e_discountlocamt", rowIndex);
        this.getView().updateView("e_fee", rowIndex);
        this.getView().updateView("e_actamt", rowIndex);
        this.getView().updateView("e_localamt", rowIndex);
        this.getView().updateView("e_unsettledamt", rowIndex);
        this.getView().updateView("e_unsettledlocalamt", rowIndex);
        this.getView().updateView("e_unlockamt", rowIndex);
        // 单据头
        this.setValue("actrecamt", eActamt, rowIndex);
        this.setValue("fee", eFee, rowIndex);
        this.setValue("localamt", eLocalAmt, rowIndex);
    }

    //资金下拨或对内结算收款时，同步内部账户币别和金额
    private void changeCurrencyOrActPayAmt(int rowIndex) {
        // Only for funds-down and settlement-collect receiving types: the inner account currency
        // receives the currency name, or an empty string without a currency, and the inner account
        // amount the plain-string form of actrecamt, so 1.5E+3 becomes "1500". Both writes and the
        // actrecamt read omit the row index, and actrecamt must be set.
        DynamicObject paymentType = this.getDynamicObject("receivingtype", rowIndex);
        if (CasHelper.isEmpty(paymentType)) {
            return;
        }
        String bizType = paymentType.getString("biztype");
        if (PayAndRecBizTypeEnum.FUNDS_DOWN.getValue().equals(bizType) ||
                PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType)) {

            DynamicObject currency = getDynamicObject("currency", rowIndex);
            this.setValue("inneraccountcurrency", currency == null ? "" : currency.get("name"));
            //同步金额
            BigDecimal actPayAmt = new BigDecimal(this.getModel().getValue("actrecamt").toString());
            this.setValue("inneraccountamount", actPayAmt.toPlainString());
        }

    }

    // 手续费计算
    private void calculateFee(int rowIndex) {
        DynamicObject org = getDynamicObject("org", rowIndex);
        if (org != null) {
            // Same driver choice as calculateAmt, but through the fee-only variants.
            int cs = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                this.calculateFeeByRec(rowIndex);
            } else {
                this.calculateFeeAct(rowIndex);
            }
        }

    }

    //手续费计算：已知应收金额，实收金额=应收-折扣-手续费、本币金额=实收*汇率
    private void calculateFeeByRec(int rowIndex) {
        // Receivable, discount and fee are used without null defaults. Example: 1000 - 50 - 25
        // gives an actual amount of 925 and a local amount from callToCurrency. Unsettled and
        // unclaimed amounts are not touched, and the header actual, local and fee are written
        // without a row index.
        DynamicObject currency = getDynamicObject("currency", rowIndex);
        if (null == currency) {
            return;
        }
        //汇率
        BigDecimal exchangeRate = null != getBigDecimal("exchangerate", rowIndex) ? getBigDecimal("exchangerate", rowIndex) : BigDecimal.ONE;

        //报价类型
        String quotation = null != getString("quotation", rowIndex) ? getString("quotation", rowIndex) : this.quoteType(rowIndex);
        //本位币精度
        DynamicObject basecurrency = this.getDynamicObject("basecurrency", rowIndex);
        int round = null != basecurrency ? basecurrency.getInt("amtprecision") : 10;

        getModel().beginInit();
        //应收金额
        BigDecimal eRecAmt = this.getBigDecimal("e_receivableamt", rowIndex);
        //折扣金额
        BigDecimal eDiscountAmt = this.getBigDecimal("e_discountamt", rowIndex);
        //手续费
        BigDecimal eFee = this.getBigDecimal("e_fee", rowIndex);

        //实收金额= 应收 - 折扣 - 手续费
        BigDecimal eActAmt = eRecAmt.subtract(eDiscountAmt).subtract(eFee);

        // 本位币=实收*汇率
        BigDecimal eLocalAmt = QuotationHelper.callToCurrency(eActAmt, exchangeRate, quotation, round);
        this.setValue("e_actamt", eActAmt, rowIndex);
        this.setValue("e_localamt", eLocalAmt, rowIndex);

        this.getView().updateView("e_actamt", rowIndex);
        this.getView().updateView("e_localamt", rowIndex);
        this.setValue("actrecamt", eActAmt);
        this.setValue("localamt", eLocalAmt);

        //手续费
        this.setValue("fee", eFee);
        getModel().endInit();
        this.getView().updateView("fee", rowIndex);
        this.getView().updateView("actrecamt", rowIndex);
        this.getView().updateView("localamt", rowIndex);

    }

    //手续费计算：已知实收金额，应收金额=实收+折扣+手续费
    private void calculateFeeAct(int rowIndex) {
        // Example: actual 925 plus discount 50 plus fee 25 gives a receivable of 1000, which is
        // also written to the unsettled and unclaimed amounts; the actual and local amounts stay
        // as they are.
        DynamicObject currency = getDynamicObject("currency", rowIndex);
        if (null == currency) {
            return;
        }
        //汇率
        BigDecimal exchangeRate = null != getBigDecimal("exchangerate", rowIndex) ? getBigDecimal("exchangerate", rowIndex) : BigDecimal.ONE;
        //报价类型
        String quotation = null != getString("quotation", rowIndex) ? getString("quotation", rowIndex) : this.quoteType(rowIndex);
        //本位币精度
        DynamicObject basecurrency = this.getDynamicObject("basecurrency", rowIndex);
        int round = null != basecurrency ? basecurrency.getInt("amtprecision") : 10;

        getModel().beginInit();
        //实收金额
        BigDecimal eActAmt = this.getBigDecimal("e_actamt", rowIndex);
        //折扣金额
        BigDecimal eDiscountAmt = this.getBigDecimal("e_discountamt", rowIndex);
        //手续费
        BigDecimal eFee = this.getBigDecimal("e_fee", rowIndex);

        //应收金额= 实收+ 折扣+手续费
        BigDecimal eRecAmt = eActAmt.add(eDiscountAmt).add(eFee);
        //应收本位币=应收*汇率
        BigDecimal eRecLocalAmt = QuotationHelper.callToCurrency(eRecAmt, exchangeRate, quotation, round);
        this.setValue("e_receivableamt", eRecAmt, rowIndex);
        this.setValue("e_receivablelocamt", eRecLocalAmt, rowIndex);
        this.setValue("e_unsettledamt", eRecAmt, rowIndex);
        this.setValue("e_unlockamt", eRecAmt, rowIndex);

        this.getView().updateView("e_unsettledamt", rowIndex);
        this.getView().updateView("e_unlockamt", rowIndex);
        this.getView().updateView("e_receivableamt", rowIndex);
        this.getView().updateView("e_receivablelocamt", rowIndex);

        this.setValue("fee", eFee, rowIndex);

        getModel().endInit();
        this.getView().updateView("fee", rowIndex);

    }

    // 获取报价类型
    private String quoteType(int rowIndex) {
        // 币别
        DynamicObject currency = getDynamicObject("currency", rowIndex);
        // 本位币
        DynamicObject baseCurrency = getDynamicObject("basecurrency", rowIndex);
        // 汇率表
        DynamicObject exRateTable = getDynamicObject("exratetable", rowIndex);
        // 汇率表日期
        Date exRateDate = (Date) this.getValue("exratedate", rowIndex);
        // 报价类型 0直接标价类型，1间接标价类型
        String quoteType = "0";

        // The quote type stays "0" unless currency, base currency, rate table and rate date are
        // all set and the rate lookup reports quoteType true, which gives "1".
        if (currency != null && baseCurrency != null && exRateTable != null && exRateDate != null) {
            // 获取汇率表汇率信息 返回汇率，报价类型
            Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"), baseCurrency.getLong("id"), exRateTable.getLong("id"), exRateDate);
            if (exchangeRateByRules.get("quoteType") != null) {
                if ((boolean) exchangeRateByRules.get("quoteType")) {
                    quoteType = "1";
                }
            }
        }
        return quoteType;
    }

    // 是不是最后一行
    public Boolean getLastRow(int row) {
        // Example: with 4 rows, row 3 gives true and row 2 false; any index past the end also
        // gives true.
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        if (row < entryRowCount - 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 收款类型变化
     */
    private void recTypeChanged(Object oldValue, Object newValue, int rowIndex) {
        // 可核销属性变化时重算金额
        DynamicObject newobject = (DynamicObject) newValue;
        DynamicObject oldobject = (DynamicObject) oldValue;
        // Amounts are reset only when both old and new types exist and their write-off flags
        // differ: the header actual and local amounts go to zero before calculateAmt recomputes
        // the row from its driver amount.
        if (newobject != null && oldobject != null && newobject.getBoolean("ispartreceivable") != oldobject.getBoolean("ispartreceivable")) {
            this.setValue("actrecamt", BigDecimal.ZERO, rowIndex);
            this.setValue("localamt", BigDecimal.ZERO, rowIndex);
            this.calculateAmt(rowIndex);
        }
        // The new type's default fund-flow item overwrites the row's item; a type without one
        // leaves it.
        if (newobject != null) {
            this.fillFundflowItem(true, newobject.getDynamicObject("fundflowitem"), rowIndex);
        }
    }

    /**
     * 可核销收款类型时应收金额字段只读
     */
    private void setEntryAmountCaption(int rowIndex) {
        DynamicObject recType = this.getDynamicObject("receivingtype", rowIndex);
        if (recType == null) {
            return;
        }
        // Only ever disables: a non-write-off type leaves the two fields as they are.
        boolean isAr = recType.getBoolean("ispartreceivable");
        // 如果为可核销类型，应收金额及应收本币金额只读
        if (isAr) {
            this.getView().setEnable(false, rowIndex, "e_receivableamt", "e_receivablelocamt");
        }
    }

    /**
     * 根据收款类型，设置核心单据类型下拉框选项
     */
    private void setEcorebilltype(int rowIndex) {
        // Without a receiving type both option lists are offered together; otherwise a write-off
        // type gets the settlecorebilltype options and any other type the unsettlecorebilltype
        // options, both read from cas_recbill metadata.
        DynamicObject recType = this.getDynamicObject("receivingtype", rowIndex);
        if (recType == null) {
            this.setByIspartreceivable();
            return;
        }
        boolean isAr = recType.getBoolean("ispartreceivable");
        this.setByIspartreceivable(isAr);
    }

    /**
     * 结算方式变化
     */
    private void settleTypeChanged(DynamicObject settleType, int rowIndex) {
        // 当结算方式为现金时，清空银行账户并带出默认现金账户，否则清空现金账户
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            // Under cash the bank account and payee bank are cleared in init mode, then the org's
            // default payee cash account is set normally; the org is read without a row index. A
            // non-cash type clears the cash account.
            this.getModel().beginInit();
            this.setValue("accountbank", null, rowIndex);
            this.setValue("payeebank", null, rowIndex);
            this.getModel().endInit();
            this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(getPk("org"), "payee"), rowIndex);
        } else {
            this.setValue("accountcash", null, rowIndex);
        }
        // 刷新收款人信息
        this.setPayeeInfo(rowIndex);
    }

    /**
     * 结算方式由信用证改为其他方式时，清空结算号和来源单据
     */
    private void isClearSettleType(DynamicObject oldValue, DynamicObject newValue, int rowIndex) {
        // Only a move away from a credit settlement type with a settle number present clears the
        // settle number and the source bill type and id; the cleared source type also makes
        // isBotpCreate false afterwards. Any null input returns early.
        String settletnumber = (String) this.getValue("settletnumber", rowIndex);
        if (oldValue == null || newValue == null || EmptyUtil.isEmpty(settletnumber)) {
            return;
        }
        boolean oldIsCredit = SettleMentTypeEnum.CREDIT.getValue().equals(oldValue.getString("settlementtype"));
        boolean newIsCredit = SettleMentTypeEnum.CREDIT.getValue().equals(newValue.getString("settlementtype"));
        if ((EmptyUtil.isNotEmpty(settletnumber)) && oldIsCredit && !newIsCredit) {
            this.getModel().setValue("settletnumber", null, rowIndex);
            this.getModel().setValue("sourcebilltype", null, rowIndex);
            this.getModel().setValue("sourcebillid", null, rowIndex);
        }
    }

    /**
     * 未选收款类型时，核心单据类型取可核销与不可核销两类选项
     */
    private void setByIspartreceivable() {
        List<ComboItem> coreComboItem = new ArrayList<>();
        ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("settlecorebilltype");
        ComboProp propertyUn = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("unsettlecorebilltype");
        this.getCoreComboItem(coreComboItem, property);
        this.getCoreComboItem(coreComboItem, propertyUn);
        ComboEdit coreCbo = this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }

    private void setByIspartreceivable(boolean isPart) {
        List<ComboItem> coreComboItem = new ArrayList<>();
        ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(isPart ? "settlecorebilltype" : "unsettlecorebilltype");
        this.getCoreComboItem(coreComboItem, property);
        ComboEdit coreCbo = this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }

    /**
     * Appends to the given list and skips cas_paybill items, so pay bills never appear as core
     * bill types in this combo even if the metadata lists them.
     */
    private void getCoreComboItem(List<ComboItem> coreComboItem, ComboProp property) {
        if (EmptyUtil.isNoEmpty(property)) {
            List<ValueMapItem> comboItems = property.getComboItems();
            if (EmptyUtil.isNoEmpty(comboItems)) {
                ComboItem comboItem = null;
                for (ValueMapItem valueMapItem : comboItems) {
                    if ("cas_paybill".equals(valueMapItem.getValue())) {
                        continue;
                    }
                    comboItem = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                    coreComboItem.add(comboItem);
                }
            }
        }
    }

    /**
     * 结算号是否与所选票据编号一致
     */
    private boolean isEquals(int rowIndex) {
        // Compares in order after removing spaces from the settle number: drafts A1 and B2 match
        // "A1; B2" but not "B2;A1". An empty draft list or empty settle number gives false; the
        // draft collection must not be null.
        DynamicObjectCollection coll = (DynamicObjectCollection) this.getValue("draftbill", rowIndex);
        String settleNumber = (String) this.getValue("settletnumber", rowIndex);
        if (coll.size() == 0 || kd.bos.util.StringUtils.isEmpty(settleNumber)) {
            return false;
        }
        String[] draftNoList = coll.stream().map(o -> ((DynamicObject) o.getDynamicObject("fbasedataid")).getString("draftbillno")).toArray(String[]::new);
        String[] draftNoList2 = settleNumber.replaceAll(" ", "").split(";");
        return Arrays.equals(draftNoList, draftNoList2);
    }

    /**
     * 获取票据编码列表
     */
    private List<String> getDraftNoList(DynamicObjectCollection coll) {
        // Returns an empty list for no drafts, otherwise each draft's draftbillno in collection
        // order.
        List<String> draftNoList = new ArrayList<>(coll.size());
        if (coll.size() == 0) {
            return draftNoList;
        }
        draftNoList = coll.stream().map(o -> ((DynamicObject) o.getDynamicObject("fbasedataid")).getString("draftbillno")).collect(Collectors.toList());
        return draftNoList;
    }

    /**
     * 批量录入保存
     */
    private void checkAndSave() {
        // Each grid row becomes its own bill. Any failure is logged and shown to the user.
        DynamicObjectCollection dataRows = getModel().getEntryEntity(ENTRY);
        // An empty grid saves nothing and shows nothing.
        if (CasHelper.isEmpty(dataRows)) {
            return;
        }
        int size = dataRows.size();
        DynamicObject[] targetBills = new DynamicObject[size];
        // All rows are converted before saving and passed in one call as an array, so the single
        // result covers every row.
        for (int i = 0; i < size; i++) {
            targetBills[i] = convertTargetBill(dataRows.get(i));
        }

        // 批量保存
        OperationResult operationResult = OperateServiceHelper.execOperate("save", "cas_recbill",
                targetBills, OperateOption.create(), true);
        // On failure every error and validation message is logged as one string and shown in the
        // operation result view; the buttons stay enabled so rows can be corrected.
        if (!operationResult.isSuccess()) {
            logger.error(String.valueOf(operationResult.getAllErrorOrValidateInfo()));
            this.getView().showOperationResult(operationResult);
        } else {
            // The count comes from the saved primary keys, so 3 saved rows put 3 into the success
            // message. Afterwards confirm and the row buttons are disabled, so the same grid
            // cannot be saved a second time.
            int okCount = operationResult.getSuccessPkIds().size();
            String msg = String.format(ResManager.loadKDString("已成功录入%s条收款处理单", "RecBillBatch_01", "fi-cas-formplugin"), okCount);
            getView().showSuccessNotification(msg, 3000);
            getView().setEnable(false, "btnok", "newentry", "copyentry", "deleteentry");
        }
    }

    /**
     * 校验手工录入的核心单据编号
     */
    private void checkChangeData(Object newValue, int rowIndex) {
        //核心单据编号
        if (EmptyUtil.isNoEmpty(newValue)) {
            //核心单据类型
            Object coreobj = this.getValue("e_corebilltype", rowIndex);
            if (!kd.fi.cas.util.StringUtils.isNotEmpty((String) coreobj)) {
                getModel().beginInit();
                getModel().setValue("e_corebillno", null, rowIndex);
                getModel().endInit();
                this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型", "ReceivingBillEdit_15", "fi-cas-formplugin"));
                return;
            }
            String corebilltype = (String) coreobj;
            Object corebillnoObj = newValue;
            String corebillno = (String) corebillnoObj;
            // Only listed types are checked; for them a settlement org is required, and without
            // one a tip is shown and the typed number is kept.
            if (CORE_BILLTYPES.contains(corebilltype)) {
                // 结算组织
                DynamicObject org = this.getDynamicObject("e_settleorg", rowIndex);
                if (EmptyUtil.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3", "fi-cas-formplugin"));
                    return;
                }
                QFilter billNoFilter = new QFilter("billno", "=", corebillno);
                // 根据核心单据类型确定筛选条件
                List<QFilter> coreBillFilters = this.getCoreBillFilter(corebilltype, org, rowIndex);
                coreBillFilters.add(billNoFilter);

                // Loads matching ids with the type filters from getCoreBillFilter plus the bill
                // number; types without extra filters are matched by bill number alone.
                DynamicObject[] coreBillColl = BusinessDataServiceHelper.load(corebilltype, "id", coreBillFilters.toArray(new QFilter[0]));
                // 是否由选择核心单据回填
                Object isSelectCoreBillNo = this.getView().getFormShowParameter().getCustomParam("isSelectCoreBillNo");
                // Found, non-repayment bills: sales orders and contracts refresh contract number,
                // entity and an empty row number unless the value came from the picker; other
                // types store the first match's id in e_corebillid.
                if (EmptyUtil.isNoEmpty(coreBillColl) && !corebilltype.equals("er_repaymentbill")) {
                    if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype) || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(corebilltype)) {
                        if (!"true".equals(isSelectCoreBillNo)) {
                            boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype);
                            List<String> conGroupFields = isSalOrder ?
                                    Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid", "billentry.conbillentryid") :
                                    Arrays.asList("id", "billno", "billentry.lineno", "billentry.id");
                            QFilter filter = new QFilter("id", "=", coreBillColl[0].getLong("id"));
                            DynamicObject queryInfo = QueryServiceHelper.queryOne(corebilltype, String.join(",", conGroupFields), new QFilter[]{filter});
                            if (queryInfo != null) {
                                this.getModel().setValue("conbillnumber", isSalOrder ? queryInfo.getString("billentry.conbillnumber") : queryInfo.getString("billno"), rowIndex);
                            }
                            getModel().setValue("conbillentity", "conm_salcontract", rowIndex);
                            this.getModel().setValue("conbillrownum", "", rowIndex);
                        }
                    } else {
                        getModel().setValue("e_corebillid", coreBillColl[0].getLong("id"), rowIndex);
                    }
                } else {
                    // Not found, or any repayment bill: unless the value came from the picker, the
                    // number and related ids are cleared and a tip explains why, so a repayment
                    // bill number can only be set through its picker.
                    if (!"true".equals(isSelectCoreBillNo)) {
                        // 清空核心单据相关字段
                        getModel().beginInit();
                        getModel().setValue("e_corebillno", null, rowIndex);
                        getModel().setValue("e_corebillid", null, rowIndex);
                        getModel().setValue("e_sourcebillentryid", null, rowIndex);
                        getModel().setValue("e_sourcebillid", null, rowIndex);
                        getModel().endInit();
                        String message = ResManager.loadKDString("对应核心单据类型不存在此核心单据号", "ReceivingBillEdit_14", "fi-cas-formplugin");
                        if (corebilltype.equals("er_repaymentbill")) {
                            message = ResManager.loadKDString("核心单据类型为还款单，不允许手工修改核心单据编号", "ReceivingBillCoreBillEdit_0", "fi-cas-formplugin");
                        }
                        this.getView().showTipNotification(message);
                        return;
                    }
                }
            }
        }
    }

    // 根据核心单据类型确定筛选条件
    private List<QFilter> getCoreBillFilter(String corebilltype, DynamicObject org, int rowIndex) {
        // Rebuilds picker filters for validating typed numbers: financial receivables need audited
        // status and an unsettled or part-settled state; sales orders and contracts also need the
        // settlement org, the row's payer as customer with 0L when absent, and the same status and
        // amount checks as the list. Other types get no filters.
        List<QFilter> list = new ArrayList<>(8);

        // 应收单
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.FINARBILL.getValue())) {
            // 财务应收单：单据状态为已审核、结算状态为未结算或部分结算
            list.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            list.add(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
        }
        // 销售订单
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.SALORDER.getValue())) {
            list.add(new QFilter("billentry.entrysettleorg", "=", org.getPkValue()));

            Object payer = this.getModel().getValue("payer", rowIndex);
            list.add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer) ? payer : 0L));

            // 过滤状态:单据状态为已审核。
            list.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            // 过滤变更状态: 变更状态不为B
            list.add(new QFilter("changestatus", "<>", "B"));

            list.add(QFilter.of(" receiptamount < totalallamount "));
        }
        // 销售合同
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.SALCONTRACT.getValue())) {
            list.add(new QFilter("billentry.entrysettleorg", "=", org.getPkValue()));

            Object payer = this.getModel().getValue("payer", rowIndex);
            list.add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer) ? payer : 0L));
            // 过滤状态:生效状态不为A。
            list.add(new QFilter("validstatus", "<>", "A"));
            // 过滤变更状态: 变更状态不为B
            list.add(new QFilter("changestatus", "<>", "B"));
            // 收款金额小于汇总金额
            list.add(QFilter.of(" receiptallamount < totalallamount "));
        }
        return list;
    }

    /**
     * 将批录行转换为收款单
     */
    private DynamicObject convertTargetBill(DynamicObject row) {
        row.getDataEntityType().getProperties();
        // Builds a new cas_recbill object: header fields are copied from the grid row by name,
        // then a single entry line is filled from the row's entry fields, so each grid row yields
        // a bill with exactly one entry. Grid-only fields such as orgname, openorgname,
        // payeebanknum and the inner-account fields are not copied.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_recbill"));

        // 单据状态
        bill.set("billstatus", row.get("billstatus"));
        // 业务日期
        bill.set("bizdate", row.get("bizdate"));
        // 收款类型
        bill.set("receivingtype", row.get("receivingtype"));
        //是否虚拟
        bill.set("isvirtual", row.get("isvirtual"));
        // 付款人类型
        bill.set("payertype", row.get("payertype"));
        // 描述
        bill.set("txt_description", row.get("txt_description"));

        // 组织
        bill.set("org", row.get("org"));
        // 开户组织
        bill.set("openorg", row.get("openorg"));
        // 收款银行账户
        bill.set("accountbank", row.get("accountbank"));
        // 收款现金账户
        bill.set("accountcash", row.get("accountcash"));
        // 收款银行
        bill.set("payeebank", row.get("payeebank"));

        // 付款方名称
        bill.set("payername", row.get("payername"));
        // 付款方
        bill.set("payer", row.get("payer"));
        // 付款方账号
        bill.set("payeracctbanknum", row.get("payeracctbanknum"));
        //付款方账户
        bill.set("payeracctbank", row.get("payeracctbank"));

        // 付款方开户行名称
        bill.set("payerbankname", row.get("payerbankname"));
        // 付款方开户行
        bill.set("f7_payerbank", row.get("f7_payerbank"));
        // 收款业务类型
        bill.set("biztype", row.get("biztype"));
        // 实收金额
        bill.set("actrecamt", row.get("actrecamt"));
        // 手续费
        bill.set("fee", row.get("fee"));

        // 结算方式
        bill.set("settletype", row.get("settletype"));
        // 交易币别
        bill.set("currency", row.get("currency"));
        // 结算号
        bill.set("settletnumber", row.get("settletnumber"));
        // 票据
        bill.set("draftbill", row.get("draftbill"));
        // 汇率表
        bill.set("exratetable", row.get("exratetable"));
        // 汇率日期
        bill.set("exratedate", row.get("exratedate"));
        // 汇率
        bill.set("exchangerate", row.get("exchangerate"));
        // 报价类型
        bill.set("quotation", row.get("quotation"));
        // 付款人编号
        bill.set("payernumber", row.get("payernumber"));

        // 付款人
        bill.set("f7_payer", row.get("f7_payer"));
        // 客户
        bill.set("customerf7", row.get("customerf7"));
        // 付款方账户
        bill.set("f7_payeracctbank", row.get("f7_payeracctbank"));
        //员工
        bill.set("userf7", row.get("userf7"));
        bill.set("payee_company", row.get("payee_company"));
        // 本位币金额
        bill.set("localamt", row.get("localamt"));
        // 本位币
        bill.set("basecurrency", row.get("basecurrency"));
        // 付款方表单标识
        bill.set("payerformid", row.get("payerformid"));
        // 付款方账户表单标识
        bill.set("payeraccformid", row.get("payeraccformid"));
        // 未核销金额
        bill.set("unsettleamount", row.get("unsettleamount"));
        // 未核销本位币金额
        bill.set("unsettleamountbase", row.get("unsettleamountbase"));
        // 已核销金额
        bill.set("settleamount", row.get("settleamount"));
        // 已核销本位币金额
        bill.set("settleamountbase", row.get("settleamountbase"));
        // 核销状态
        bill.set("settlestatus", row.get("settlestatus"));
        // 来源单据类型
        bill.set("sourcebilltype", row.get("sourcebilltype"));
        // 来源单据ID
        bill.set("sourcebillid", row.get("sourcebillid"));
        // The new bill's entry collection starts empty, so addNew creates its only line.
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
        DynamicObject eDyObj = entry.addNew();

        // 结算组织
        eDyObj.set("e_settleorg", row.get("e_settleorg"));
        // 物料
        eDyObj.set("e_material", row.get("e_material"));
        // 应收金额
        eDyObj.set("e_receivableamt", row.get("e_receivableamt"));
        // 应收本币金额
        eDyObj.set("e_receivablelocamt", row.get("e_receivablelocamt"));
        // 折扣金额
        eDyObj.set("e_discountamt", row.get("e_discountamt"));
        // 手续费
        eDyObj.set("e_fee", row.get("e_fee"));
        // 实收金额
        eDyObj.set("e_actamt", row.get("e_actamt"));
        // 实收本币金额
        eDyObj.set("e_localamt", row.get("e_localamt"));

        // 项目
        eDyObj.set("project", row.get("project"));
        // 资金流向项目
        eDyObj.set("e_fundflowitem", row.get("e_fundflowitem"));
        // 成本中心
        eDyObj.set("costcenter", row.get("costcenter"));
        // 核心单据类型
        eDyObj.set("e_corebilltype", row.get("e_corebilltype"));
        // 合同号
        eDyObj.set("contractnumber", row.get("contractnumber"));
        // 核心单据编号
        eDyObj.set("e_corebillno", row.get("e_corebillno"));
        eDyObj.set("e_corebillid", row.get("e_corebillid"));
        eDyObj.set("e_sourcebillid", row.get("e_sourcebillid"));
        eDyObj.set("e_sourcebillentryid", row.get("e_sourcebillentryid"));
        // 合同单据编号
        eDyObj.set("conbillnumber", row.get("conbillnumber"));

        // 备注
        eDyObj.set("e_remark", row.get("e_remark"));
        // 折扣本币金额
        eDyObj.set("e_discountlocamt", row.get("e_discountlocamt"));
        // 已核销金额
        eDyObj.set("e_settledamt", row.get("e_settledamt"));
        // 已核销本币金额
        eDyObj.set("e_settledlocalamt", row.get("e_settledlocalamt"));
        // 待核销金额
        eDyObj.set("e_unsettledamt", row.get("e_unsettledamt"));
        // 待核销本币金额
        eDyObj.set("e_unsettledlocalamt", row.get("e_unsettledlocalamt"));
        // 待认领金额
        eDyObj.set("e_unlockamt", row.get("e_unlockamt"));
        // 已认领金额
        eDyObj.set("e_lockamt", row.get("e_lockamt"));

        // 核心单据分录序号
        eDyObj.set("e_corebillentryseq", row.get("e_corebillentryseq"));
        // 核心单据分录主键
        eDyObj.set("e_corebillentryid", row.get("e_corebillentryid"));
        // 合同单据类型
        eDyObj.set("conbillentity", row.get("conbillentity"));
        // 合同单据主键
        eDyObj.set("conbillid", row.get("conbillid"));
        // 合同单据分录主键
        eDyObj.set("conbillentryid", row.get("conbillentryid"));
        // 合同单据行号
        eDyObj.set("conbillrownum", row.get("conbillrownum"));

        eDyObj.set("e_expenseitem", row.get("e_expenseitem")); // 费用项目
        eDyObj.set("productline", row.get("productline"));
        // The same collection is set back on the bill before it is returned.
        bill.set("entry", entry);

        return bill;
    }

}
