/*
 * Drives the receipt bill edit page: it installs lookup filters, reacts to field changes, button
 * clicks, closed pop-ups, confirmations and operations, and keeps the header and the "entry" rows
 * consistent with each other. Most field edits flow through propertyChanged, which dispatches by
 * field key to handlers that clear dependent fields, rebuild combo lists and recompute amounts
 * through calculateAmt. Pop-ups are opened with a CloseCallBack action id and their results are
 * handled in closedCallBack, while confirmation dialogs come back through confirmCallBack under
 * the callback ids held in the constants. The page cache is shared state: it holds the entry
 * snapshot used when rows are rebuilt, the shown-once flag for the chargeback reason and the
 * isHwControl marker. The platform calls registerListener before data exists, then
 * afterCreateNewData or afterLoadData, beforeBindData and afterBindData, so defaults are filled
 * before the bind-time visibility and recomputation run.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.paywarning.RecWarningHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter;

/**
 * 收款单控制器
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    /**
     * Written to only by setIFilters, which logs a line before handing the core bill list filter
     * to extension plugins.
     */
    private static Log logger = LogFactory.getLog(ReceivingBillEdit.class);
    /**
     * Serves both as the entity queried in getErPayeeInfo and as the value written to
     * payeraccformid when an employee's default account is found, so payeracctbank then holds a
     * record id from this entity.
     */
    public static final  String ER_PAYEER			= "er_payeer";//收款账户维护

    /**
     * Confirmation id for deleting a bill whose source is cas_paybill; answering Yes runs delete
     * with the delrecpay variable set to "1".
     */
    private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
    /**
     * Confirmation id for deleting a virtual bill whose source is cas_recbill; answering Yes runs
     * a plain delete with no extra variable.
     */
    private static final String CONFIRM_DELETE_CALLBACK = "CONFIRM_DELETE_CALLBACK";
    /**
     * Action id of the draft selection pop-up opened in beforeDoOperation; closedCallBack uses it
     * to write the picked drafts and run receivingrec again with their ids.
     */
    private static final String KEY_CLOSECALLBACK_CHARGEBACK  = "CALLBACK_SELECTDRAFT";
    /**
     * Confirmation id shown when multireceivingtype is switched off while some row still has its
     * own receiving type; confirmCallBack clears the types on Yes and switches the flag back on
     * Cancel.
     */
    private static final String KEY_CLOSECALLBACK_CLEARRECEIVINGTYPECONFIRM = "clearReceivingTypeConfirm";
    /**
     * Key of the receipt detail entry; it is also the page-cache key under which addEntryCache
     * stores the row snapshot that getEntryCache restores.
     */
    private static final String ENTRY = "entry";
    /**
     * Passed as isCover to fillFundflowItem, where true overwrites each row's fund flow item and
     * the negated value fills only empty rows.
     */
    private static final boolean ISDIRECTCHANGE = true;
    /**
     * Settlement types for which the trackdown operation gets botp_track_edit_status set to "true"
     * in beforeDoOperation.
     */
    private List<String> settleTypes = Arrays.asList(SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(),
    SettleMentTypeEnum.DRAFT.getValue(), SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue());

    /**
     * 实现的插件初始化方法，构造函数之后最先执行的方法
     */
    @Override
    public void initialize() {
        super.initialize();
        // The entry grid gets this plugin as its bind listener so entryGridBindData can reapply
        // the amount locks of controlRecAmt each time the rows are bound.
        Control entryentity = this.getView().getControl(ENTRY);
        EntryGrid entry = (EntryGrid)entryentity;
        entry.addDataBindListener(this);
    }
    /**
     * 数据加载后执行
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String payertypeTypeID = this.getString("payertype");
        // An employee payer that has neither a payer bank nor an account number gets them from the
        // reimbursement user's default collection account, the same path as editing userf7.
        if (payertypeTypeID.equals(AsstActTypeEnum.EMPLOYEE.getValue()) && CasHelper.isEmpty(this.getValue("f7_payerbank")) &&
                CasHelper.isEmpty(this.getValue("payeracctbanknum"))) {
            this.userF7Changed(null, this.getValue("userf7"));
        }
        FormShowParameter param = this.getView().getFormShowParameter();
        OperationStatus status = param.getStatus();
        // In view mode the fills above are marked as not being user edits, so the page does not
        // report unsaved changes when it is closed.
        if (status.equals(OperationStatus.VIEW)) {
            getModel().setDataChanged(false);

        }
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the controls whose clicks reach click(); the keys are compared in lower case
        // there.
        addClickListeners(new String[]{"changepayee", "addpayerlb2", "addpayerlb1", "changepayer", "e_corebillno", "settletnumber"});
        // Each fill method only attaches a before-lookup listener; the listeners read the model
        // when the lookup opens, so the filters follow values changed after registration.
        fillRecType();
        fillEntryRecType();
        fillPayeeAcctBank();
        fillCurrency();
        this.fillSettleOrg();
        fillFundFlow();
        expenseItem();
        // When isvirtual is unset, neither settlement type filter is attached.
        Object vtual = this.getModel().getValue("isvirtual");
        if (vtual != null) {
            Boolean isvirtual = (Boolean)vtual;
            if (isvirtual) {
                setVirtualSettlementTypeFilter();
            } else {
                setSettlementTypeFilter();
            }

        }
    }


    /**
     * Limits the row receiving type lookup to enabled types whose biztype is not 110; biztype 110
     * types are the ones dealMultiReceType and fillRecType use for the header when
     * multireceivingtype is on.
     */
    private void fillEntryRecType(){
        BasedataEdit receivabletypeF7 = (BasedataEdit) this.getControl("e_receivingtype");
        receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and(new QFilter("biztype", "!=", "110"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

    }


    /**
     * Loads the expense item settings whose bill type number is cas_recbill each time the lookup
     * opens and restricts the list to their expense items; with no such settings no condition is
     * added and the full list is shown.
     */
    protected void expenseItem() {
        BasedataEdit orgCtrl = (BasedataEdit) this.getControl("e_expenseitem");
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject[] objects = BusinessDataServiceHelper.load("er_expenseitembill", "id,expenseitem", new QFilter[] {new QFilter("billtype.bill_number.number", "=", "cas_recbill")});
            if (EmptyUtil.isEmpty(objects)) {
                return;
            }
            // The ids are collected from the expenseitem reference of each setting record, so an
            // item linked by several records appears several times in the in-list without changing
            // the result.
            List<Object> ids = Arrays.stream(objects).map(o -> o.get("expenseitem.id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });

    }

    /**
     * Hands the header org id to the fund flow item lookup as the custom parameter "org", in
     * string form, read at the moment the lookup opens.
     */
    private void fillFundFlow() {
        BasedataEdit fundFlow = (BasedataEdit) this.getControl("e_fundflowitem");
        fundFlow.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            Object org =  getModel().getValue("org");
            showParam.setCustomParam("org", String.valueOf(((DynamicObject)org).getPkValue()));
        });
    }

    /**
     * Tells the inherited settlement type handling which header field holds the bank account.
     */
    @Override
    protected String getControlBankAcctForSettleType() {
        return "accountbank";
    }

    /**
     * Rebuilds the payer type choices from the bill's business type, the header receiving type,
     * multireceivingtype and the org parameter selectallpayertype, then drops a current value that
     * is no longer offered. The business type comes from the recmentType show parameter, else from
     * biztype, else "". Other receipts always offer employee, customer and supplier, and also
     * other and company when multi-type is on, or a receiving type is set and it is either not
     * partreceivable or the org parameter is on. Any other business type offers customer, supplier
     * and employee, adding other and company only when multi-type is on or the type is
     * partreceivable with the parameter on.
     */
    private void fillPayerType() {
        boolean multireceivingtype = (boolean) getModel().getValue("multireceivingtype");
        DynamicObject receivingtype = (DynamicObject) getModel().getValue("receivingtype");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        boolean isSelectallpayertype = false;
        // Without an org the parameter is treated as off, so only multireceivingtype or the
        // receiving type can unlock the extra choices.
        if (EmptyUtil.isNoEmpty(org)) {
            isSelectallpayertype = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "selectallpayertype");
        }
        ComboEdit payertypeCbo = (ComboEdit) this.getView().getControl("payertype");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String rectype = (String) customParams.get("recmentType");
        if (rectype == null) {
            Object type = this.getValue("biztype");
            rectype = type != null ? type.toString() : "";
        }

        List<ComboItem> comboItem = new ArrayList<>();
        if (rectype.equals(RecTypeEnum.OtherRec.toString())) {
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            // The condition reduces to: multi-type, or a receiving type that is either not
            // partreceivable or partreceivable with selectallpayertype on; for example an other
            // receipt whose type is partreceivable and whose org parameter is off gets only the
            // first three choices.
            if(multireceivingtype ||
                    (EmptyUtil.isNoEmpty(receivingtype) && 
                        (!receivingtype.getBoolean("ispartreceivable") || 
                                (receivingtype.getBoolean("ispartreceivable") && isSelectallpayertype)))) {
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            }
        } else {
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            // Unlike the other-receipt branch, a type that is not partreceivable does not unlock
            // other and company here; only multi-type, or a partreceivable type with the parameter
            // on, does.
            if(multireceivingtype ||
                    (EmptyUtil.isNoEmpty(receivingtype) && receivingtype.getBoolean("ispartreceivable") && isSelectallpayertype)) {
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            }
        }
        payertypeCbo.setComboItems(comboItem);
        Object value = getModel().getValue("payertype");
        boolean ishave = false;
        for (ComboItem combo : comboItem) {
            if(value != null && combo.getValue().equals(value)) {
                ishave = true;
                break;
            }
        }
        // A value missing from the new list, such as "other" after multi-type is switched off, is
        // set to null, which reaches the payertype case of propertyChanged and clears the payer
        // fields.
        if(!ishave) {
            getModel().setValue("payertype", null);
        }
    }

    /**
     * 币别过滤
     */
    private void fillCurrency() {
        // Restricts the currency lookup to enabled currencies supported by the account that
        // matches the settlement type: the cash account's currencies for cash settlement,
        // otherwise the bank account's. With no account chosen the in-list stays empty.
        BasedataEdit currencyF7 = (BasedataEdit)this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            DynamicObject settleType = getDynamicObject("settletype");
            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
            Collection<Long> currencyPks = new ArrayList<>();
            if (isCash) {
                DynamicObject accountCash = getDynamicObject("accountcash");
                if (accountCash != null) {
                    currencyPks = AccountCashHelper.getCurrencys(Collections.singletonList((Long)accountCash.getPkValue()));
                }
            } else {
                DynamicObject payerAcctBank = getDynamicObject("accountbank");
                if (payerAcctBank != null) {
                    currencyPks = AccountBankHelper.getCurrencyPks(payerAcctBank.getLong("id"));
                }
            }
            qFilter = qFilter.and(new QFilter("id", "in", currencyPks));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 结算组织过滤
     */
    private void fillSettleOrg() {
        // Passes orgFuncId "10" to the row settlement org lookup as it opens.
        BasedataEdit settleorg = (BasedataEdit) this.getControl("e_settleorg");
        settleorg.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            showParam.setCustomParam("orgFuncId", "10");
        });
    }
    /**
     * 只要属性变化，就触发
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so newValue, oldValue and iRow describe
        // a single row even when a batch of rows changed.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int iRow = changeData[0].getRowIndex();
        // This is a reference comparison: both null, or the very same object, ends processing,
        // while equal values held in different objects still go on to the switch.
        if (newValue == oldValue)
            return;
        switch (key) {
            case "isagent":
                setAgent((Boolean)newValue);
                break;
            // setOpenOrg comes from the base class; the amount locks and the payer type list are
            // then rebuilt because both depend on org-level parameters.
            case "org":
                this.setOpenOrg();
                this.controlRecAmt();
                this.fillPayerType();
                break;
            case "accountbank":
                payeeAcctBankF7Changed(e, newValue);
                break;
            case "accountcash":
                accountCashChanged();
                break;
            // A new currency clears the core bill links of every row, since pay bills offered as
            // core bills are filtered by the bill currency in getRecTypePayBillFilter.
            case "currency":
                currencyF7Changed(newValue);
                updateCoreBill(true, -1);
                break;
            case "bizdate":
                // The business date is copied into exratedate first, so the exchange rate date
                // follows the business date before the editability check runs.
                exratedateChanged(newValue);
                this.currencyF7Changed(newValue);
                break;
            case "exratetable":
                this.currencyF7Changed(newValue);
                break;
            case "exratedate":
                this.currencyF7Changed(newValue);
                break;
            case "payertype":
                // Changing the payer type clears the payer fields and then the core bill links of
                // all rows, because sales order and contract pickers filter on the payer.
                payerTypeChanged(e, newValue, ISDIRECTCHANGE);
                updateCoreBill(true, -1);
                break;
            case "exchangerate":
            case "quotation":
                // Quotation and exchange rate both feed QuotationHelper.callToCurrency, so every
                // local amount is recomputed.
                this.calculateAmt();
                break;
            case "userf7":
                this.userF7Changed(e, newValue);
                break;
            case "billstatus":
                fillToolBar();
                break;
            case "e_actamt":
            case "e_receivableamt":
                this.calculateAmt();
                break;
            case "e_discountamt":
                calculateAmt();
                break;
            // receivingTypeChanged runs first because it may rebuild the entry rows; the
            // settlement org, core bill type combo, payer type list and expense item column are
            // then set against the new rows and type.
            case "receivingtype":
                receivingTypeChanged(oldValue, newValue);
                setSettleOrg(false);
                setEcorebilltype();
                fillPayerType();
                setEntryExpenseitemEnable();
                break;
            case "settletype":
                // The new settlement type is applied before isClearSettleType, which compares the
                // old and new types to decide whether the credit link is dropped.
                settleTypeChanged((DynamicObject)newValue);
                isClearSettleType((DynamicObject)oldValue, (DynamicObject)newValue);
                break;
            case "fee":
                this.calculateAmt();
                break;
            case "e_fee":
                // A row fee edit only adjusts that row's amounts and the header totals through
                // calculateFee, instead of reallocating the header fee.
                calculateFee(iRow);
                break;
            case "e_corebilltype":
                // The row is taken from the grid's current row rather than iRow; updateCoreBill
                // clears the stored links in init mode and the remaining fields are written
                // afterwards.
                int index = getModel().getEntryCurrentRowIndex(ENTRY);
                updateCoreBill(false, index);
                getModel().setValue("e_corebillno", null, index);
                getModel().setValue("e_corebillentryseq", null, index);
                getModel().setValue("conbillentity", null, index);
                getModel().setValue("conbillnumber", null, index);
                getModel().setValue("conbillrownum", null, index);
                break;
            case "e_corebillno":
                // Only clearing the core bill number clears the rest of that row's link fields; a
                // non-empty number set in closedCallBack does nothing here.
                if (EmptyUtil.isEmpty(e.getChangeSet()[0].getNewValue())) {
                    int entryIndex = getModel().getEntryCurrentRowIndex(ENTRY);
                    updateCoreBill(false, entryIndex);
                }
                break;
            case "multireceivingtype":
                // After the flag changes, expense item visibility and the core bill type combo are
                // rebuilt, since getCoreComboItem merges both core bill lists when multi-type is
                // on.
                dealMultiReceType(newValue);
                setEntryExpenseitemEnable();
                setEcorebilltype();
                break;
            case "e_receivingtype":
                dealEntryReceType(newValue, iRow);
                break;
            default:
                break;
                
        }
    }

    /**
     * Copies the fund flow item configured on the row's new receiving type into that row; when the
     * type or its item is empty, the row keeps whatever item it had.
     */
    private void dealEntryReceType(Object newValue, int iRow) {
        DynamicObject e_receivingtype = (DynamicObject) newValue;
        if (EmptyUtil.isEmpty(e_receivingtype)) {
            return;
        }
        DynamicObject fundflowitem = e_receivingtype.getDynamicObject("fundflowitem");
        if (EmptyUtil.isEmpty(fundflowitem)) {
            return;
        }
        setValue("e_fundflowitem", fundflowitem.getPkValue(), iRow);
    }

    /**
     * Hides the expense item column unless multi-type is on or the bill is an other receipt whose
     * header receiving type is set and not partreceivable. For example, a sales receipt without
     * multi-type hides it, while an other receipt with a type that is not partreceivable shows
     * both the expense item and material columns. The partreceivable flag is read only when a type
     * is present, because the preceding conditions stop evaluation when it is empty.
     */
    private void setEntryExpenseitemEnable() {
        String rectype = (String) getModel().getValue("biztype");
        DynamicObject receivingtype = getDynamicObject("receivingtype");
        boolean multireceivingtype = (boolean) getModel().getValue("multireceivingtype");
        if(!multireceivingtype && (!rectype.equals(RecTypeEnum.OtherRec.toString()) ||
                !EmptyUtil.isNoEmpty(receivingtype) || receivingtype.getBoolean("ispartreceivable"))) {
            getView().setVisible(false, "e_expenseitem");
        } else {
            getView().setVisible(true, "e_expenseitem");
            getView().setVisible(true, "e_material");
        }
    }

    /**
     * Handles switching multi-type. Off: with no rows the header type is cleared at once; if any
     * row carries a receiving type, a confirmation is shown and the method returns, leaving
     * confirmCallBack to clear or restore; otherwise the header type is cleared. On: the
     * settlement org column is shown and the header gets the first enabled, default receiving bill
     * type of biztype 110, or null when none exists.
     */
    private void dealMultiReceType(Object newValue) {
        boolean ishave = false;
        String rectype = (String) getModel().getValue("biztype");
        getDynamicObject("receivingtype");
        boolean multireceivingtype = (boolean) newValue;
        if(!multireceivingtype) {
            // Rows are scanned only to find whether any has a type; the first typed row stops the
            // loop.
            int count = getModel().getEntryRowCount(ENTRY);
            if (count == 0) {
                getModel().setValue("receivingtype", null);
                return;
            }
            for (int i = 0; i < count; i++) {
                DynamicObject e_paymenttype = (DynamicObject) getModel().getValue("e_receivingtype", i);
                if(EmptyUtil.isNoEmpty(e_paymenttype)) {
                    ishave = true;
                    break;
                }
            }
            if(ishave) {
                this.getView().showConfirm(ResManager.loadKDString("关闭多收款类型将自动清空收款明细收款类型，请确认是否继续？", "ReceivingBillEdit_35", "fi-cas-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(KEY_CLOSECALLBACK_CLEARRECEIVINGTYPECONFIRM, this));
                return;
            }
            
            getModel().setValue("receivingtype", null);
            
        } else {
            getView().setVisible(true, "e_settleorg");
            // Character '1' is used for the default flag while enable is compared with the string
            // "1".
            QFilter qFilter = new QFilter("biztype", "=", "110");
            qFilter.and("default", "=", Character.valueOf('1'));
            qFilter.and("enable", "=", "1");
            DynamicObject[] payMentBillTypes = BusinessDataServiceHelper.load("cas_receivingbilltype",
                    "id,name,number,ispartpayment,biztype", qFilter.toArray());
            if(EmptyUtil.isEmpty(payMentBillTypes)) {
                getModel().setValue("receivingtype", null);
            } else {
                getModel().setValue("receivingtype", payMentBillTypes[0]);
            }
        }
    }

    /**
     * Drops the credit settlement link when the settlement type moves from credit to a different
     * non-null type and a settlement number exists: the number, source bill type, source bill id
     * and billhead_lk link rows are cleared. Moving to an empty type, or between two credit types,
     * keeps them.
     */
    private void isClearSettleType(DynamicObject oldValue, DynamicObject newValue) {
        String settletnumber = (String) getModel().getValue("settletnumber");
        if (EmptyUtil.isNoEmpty(settletnumber) && Objects.nonNull(oldValue) &&
                SettleMentTypeEnum.CREDIT.getValue().equals(oldValue.getString("settlementtype"))
                && Objects.nonNull(newValue) &&
                !SettleMentTypeEnum.CREDIT.getValue().equals(newValue.getString("settlementtype")) ) {
            getModel().setValue("settletnumber", null);
            getModel().setValue("sourcebilltype", null);
            getModel().setValue("sourcebillid", null);
            getModel().deleteEntryData("billhead_lk");
        }
    }

    /**
     * With isClearAll every row is cleared; otherwise only the row equal to entryIndex, so (false,
     * -1) clears nothing. The writes run in init mode so the e_corebillno and e_corebilltype cases
     * of propertyChanged do not fire for each field, and each field is then pushed to the client
     * with updateView because init-mode writes are not shown otherwise.
     */
    private void updateCoreBill(boolean isClearAll, int entryIndex) {
        DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY);
        if (EmptyUtil.isNoEmpty(entrys)) {
            for (int i = 0; i < entrys.size(); i++) {
                if (isClearAll || entryIndex == i) {
                    getModel().beginInit();
                    getModel().setValue("e_corebillno", null, i);
                    getModel().setValue("e_corebillentryseq", null, i);
                    getModel().setValue("e_corebillid", null, i);
                    getModel().setValue("e_sourcebillentryid", null, i);
                    getModel().setValue("e_sourcebillid", null, i);
                    getModel().setValue("conbillentity", null, i);
                    getModel().setValue("conbillnumber", null, i);
                    getModel().setValue("conbillrownum", null, i);
                    getModel().setValue("conbillid", null, i);
                    getModel().setValue("conbillentryid", null, i);
                    getModel().endInit();
                    this.getView().updateView("e_corebillno", i);
                    this.getView().updateView("e_corebillentryseq", i);
                    this.getView().updateView("e_corebillid", i);
                    this.getView().updateView("e_sourcebillentryid", i);
                    this.getView().updateView("e_sourcebillid", i);
                    this.getView().updateView("conbillentity", i);
                    this.getView().updateView("conbillnumber", i);
                    this.getView().updateView("conbillrownum", i);
                    this.getView().updateView("conbillid", i);
                    this.getView().updateView("conbillentryid", i);
                }
            }
        }
    }

    /**
     * 核心单据类型不在可选择核心单据号的范围内时返回true
     */
    private boolean isOpenSelectCorebill(Object corebilltype) {
        // Returns true for every type other than the six listed, so callers stop and only those
        // six get a picker. corebilltype must not be null because equals is called on it; both
        // callers check that first.
        return !corebilltype.equals("ar_finarbill")
                && !corebilltype.equals("sm_salorder")
                && !corebilltype.equals("cas_paybill")
                && !corebilltype.equals("er_repaymentbill")
                && !corebilltype.equals("fr_glreim_recbill")
                && !corebilltype.equals("conm_salcontract");
    }

    /**
     * 选择收款核心单号
     */
    private void getCorebilltypeToChange() {
        // Opens the picker for the current row's core bill type. Repayment bills open a modal
        // cas_repaymentbill form that needs payer type, payer and currency; the other five types
        // open a list with per-type filters that extension plugins may replace. Every path reuses
        // action id e_corebillno, whose handler in closedCallBack reads the return data as a
        // ListSelectedRowCollection.
        int iRow = getModel().getEntryCurrentRowIndex(ENTRY);
        Object corebilltype = getModel().getValue("e_corebilltype",iRow);
        if (corebilltype == null || "".equals(corebilltype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型", "ReceivingBillEdit_15", "fi-cas-formplugin"));
            return;
        }
		if (isOpenSelectCorebill(corebilltype)){
			return;
		}
        ListShowParameter lsp = null;
        // Each missing prerequisite shows its own tip and stops, so the form opens only with payer
        // type, payer and currency all present.
        if ("er_repaymentbill".equals(String.valueOf(corebilltype))) {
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
            // For the "other" payer type the payer is the free-text payername; for every other
            // type it is the payer reference.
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

            // The currency is passed as its primary key only.
            para.setCustomParam("accountcurrency", ((DynamicObject)accountcurrency).getPkValue());
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setShowTitle(true);
            para.setStatus(OperationStatus.ADDNEW);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.getOpenStyle().setShowType(ShowType.Modal);
            // The repayment form returns through the same action id as the list pickers, so
            // closedCallBack treats it like a list selection.
            para.setCloseCallBack(new CloseCallBack(this, "e_corebillno"));
            this.getView().showForm(para);
            return;
        }
        lsp = ShowFormHelper.createShowListForm(String.valueOf(corebilltype), true, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        Object e_settleorg;
        switch (String.valueOf(corebilltype)) {
            case "ar_finarbill":
                e_settleorg = getModel().getValue("e_settleorg", iRow);
                if (e_settleorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织", "ReceivingBillEdit_16", "fi-cas-formplugin"));
                    return;
                }
                Object pkValue = ((DynamicObject)e_settleorg).getPkValue();
                // The conditions are added to the list's filters, so all of them hold.
                lfp.getQFilters().add(new QFilter("org", "=", pkValue));
                lfp.getQFilters().add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.getQFilters().add(new QFilter("settlestatus", "in", new String[] {"unsettle", "partsettle"}));
                break;
            // Sales orders are limited to the row's settlement org at entry level, audited, not in
            // change status B, and not fully received; the customer must equal the payer, and with
            // no payer 0L is used so no order matches.
            case "sm_salorder":
                e_settleorg = getModel().getValue("e_settleorg", iRow);
                if (e_settleorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织", "ReceivingBillEdit_16", "fi-cas-formplugin"));
                    return;
                }
                Object pkValue1 = ((DynamicObject)e_settleorg).getPkValue();
                lfp.getQFilters().add(new QFilter("billentry.entrysettleorg", "=", pkValue1));
                Object payer = getModel().getValue("payer");
                lfp.getQFilters().add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer) ? payer : 0L));
                lfp.getQFilters().add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.getQFilters().add(new QFilter("changestatus", "<>", "B"));
                lfp.getQFilters().add(QFilter.of(" receiptamount < totalallamount ", new Object[0]));
                break;
            // Contracts use the same settlement org, customer and change-status conditions, plus
            // validstatus other than A and receiptallamount below totalallamount.
            case "conm_salcontract":
                e_settleorg = getModel().getValue("e_settleorg", iRow);
                if (e_settleorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织", "ReceivingBillEdit_16", "fi-cas-formplugin"));
                    return;
                }
                Object pkValue2 = ((DynamicObject)e_settleorg).getPkValue();
                lfp.getQFilters().add(new QFilter("billentry.entrysettleorg", "=", pkValue2));
                Object payer1 = getModel().getValue("payer");
                lfp.getQFilters().add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer1) ? payer1 : 0L));
                lfp.getQFilters().add(new QFilter("validstatus", "<>", "A"));
                lfp.getQFilters().add(new QFilter("changestatus", "<>", "B"));
                lfp.getQFilters().add(QFilter.of(" receiptallamount < totalallamount ", new Object[0]));
                break;
           // With a partreceivable receiving type the pay bill list is built from
           // getRecTypePayBillFilter, which needs the row settlement org and the header currency.
           // Otherwise the conditions are status D, the counterparty account (the cash account for
           // cash settlement, the bank account otherwise, or both empty when none is chosen) and
           // payeebanknum equal to this bill's payer account number, or empty when none is
           // entered; each condition is handed to setFilter in turn.
           case "cas_paybill":
                DynamicObject recType = getDynamicObject("receivingtype");
                boolean isAr = recType.getBoolean("ispartreceivable");
                if (isAr) {
                    Object settleOrg = getModel().getValue("e_settleorg", iRow);
                    if (settleOrg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织", "ReceivingBillEdit_16", "fi-cas-formplugin"));
                        return;
                    }
                    DynamicObject currency = (DynamicObject)getModel().getValue("currency");
                    lfp.setQFilters(getRecTypePayBillFilter(currency, (DynamicObject)settleOrg));
                    break;
                }
                lfp.setFilter(new QFilter("billstatus", "=", "D"));
                boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject)getModel().getValue("settletype"));
                DynamicObject payerAcctBank = getDynamicObject("accountbank");
                DynamicObject accountCash = getDynamicObject("accountcash");
                QFilter payeracctbank = null;
                if (isCash && accountCash != null) {
                    payeracctbank = new QFilter("payeracctcash", "=", accountCash.getPkValue());
                }
                if (!isCash && payerAcctBank != null) {
                    payeracctbank = new QFilter("payeracctbank", "=", payerAcctBank.getPkValue());
                }
                if (EmptyUtil.isEmpty(payeracctbank)) {
                    payeracctbank = (new QFilter("payeracctcash", "=", null)).and(new QFilter("payeracctbank", "=", null));
                }
                lfp.setFilter(payeracctbank);
                Object payeebanknumObj = getModel().getValue("payeracctbanknum");
                if (EmptyUtil.isNoEmpty(payeebanknumObj)) {
                    lfp.setFilter(new QFilter("payeebanknum", "=", (String)payeebanknumObj));
                    break;
                }
                lfp.setFilter(new QFilter("payeebanknum", "=", null));
                break;
            case "fr_glreim_recbill":
                // The org is read with the row index although it is a header field; without it the
                // picker does not open.
                Object org = getModel().getValue("org", iRow);
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择收款组织", "ReceivingBillEdit_16_1", "fi-cas-formplugin"));
                    return;
                }
                Object orgPkValue = ((DynamicObject)org).getPkValue();
                // The conditions handed to setFilter are accounting org equal to the header org,
                // status D and castorecamount of at least 0.
                lfp.setFilter(new QFilter("accountingorg", "=", orgPkValue));
                lfp.setFilter(new QFilter("billstatus", "=", "D"));
                lfp.setFilter(new QFilter("castorecamount", ">=", Integer.valueOf(0)));
                break;
            default:
                break;
        }
        // Extension plugins see the list filter after the built-in conditions, so they can adjust
        // it last.
        setIFilters(lfp, this.getModel().getDataEntity());
        // The select entity makes the picker return entry-level rows, so each ListSelectedRow
        // carries the entry key and entry id that closedCallBack uses for the entry seq and
        // contract fields.
        if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("payentry");
        } else if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("recplanentry");
        } else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(corebilltype)) {
            lfp.setSelectEntity(ENTRY);
        }
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        CloseCallBack closeCallBack = new CloseCallBack(this, "e_corebillno");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * Builds the pay bill conditions used when the receiving type is partreceivable: payment type
     * marked ispartpayment, dpcurrency equal to this bill's currency, status D, an entry whose
     * settlement org matches and whose unsettled amount is not 0. Both arguments must be non-null
     * because their primary keys are read directly.
     */
    private List<QFilter> getRecTypePayBillFilter(DynamicObject currency, DynamicObject settleorg) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("paymenttype.ispartpayment", "=", "1"));
        qFilters.add(new QFilter("dpcurrency", "=", currency.getPkValue()));
        qFilters.add(new QFilter("billstatus", "=", "D"));
        qFilters.add(new QFilter("entry.settleorg", "=", settleorg.getPkValue()));
        qFilters.add(new QFilter("entry.e_unsettledamt", "!=", Integer.valueOf(0)));
        return qFilters;
    }

    /**
     * Works only when the settlement type is credit: it reads the lc application parameter
     * recmethod for the header org with view type "08". Only when that value is "0" does it open a
     * draw from lc_present, limited to records whose arrivalstatus is present_confirm, whose
     * arrivalway is not protest and whose arrivalamount exceeds flockamount. The selected rows
     * return under action id settletnumber.
     */
    private void settleNumberClick() {
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        if (EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {
            String appId = AppMetadataCache.getAppInfo("lc").getId();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            AppParam param = new AppParam();
            param.setAppId(appId);
            param.setOrgId(org.getLong("id"));
            param.setViewType("08");
            String recmethod = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "recmethod");
            if ("0".equals(recmethod)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
                QFilter qFilterSour = new QFilter("arrivalstatus", "=", "present_confirm");
                qFilterSour.and("arrivalway", "!=", "protest");
                qFilterSour.and(QFilter.sqlExpress("arrivalamount",">","flockamount"));
                CasBotpHelper.doBeforeDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(), false, qFilterSour,closeCallBack);
            }
        }
 
    }



    /**
     * 业务日期变化时同步汇率日期
     * 
     * @param newValue
     */
    private void exratedateChanged(Object newValue) {
        // An empty business date leaves the exchange rate date as it was.
        if (newValue == null)
            return;
        this.setValue("exratedate", newValue);
    }

    /**
     * 现金账户改变
     */
    private void accountCashChanged() {
        // Clearing the cash account returns the currency to the base currency, except on converted
        // bills, where the currency came from the source. A chosen account keeps the current
        // currency when it supports it; otherwise the account's default currency is used, which on
        // converted bills fills only an empty currency. The open org is copied only when an
        // account is set.
        DynamicObject accountCash = getDynamicObject("accountcash");
        if (accountCash == null) {
            if(!isBotpCreate()){
                this.setValue("currency", getDynamicObject("basecurrency"));
            }
            return;
        }
        DynamicObject currency = getDynamicObject("currency");
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", accountCash.getPkValue(), currency);
        if (!containCurrency) {
            DynamicObject defaultCurrency = accountCash.getDynamicObject("defaultcurrency");
            if(isBotpCreate()){
                this.setValueIfAbsent("currency", defaultCurrency);
            } else{
                this.setValue("currency", defaultCurrency);
            }
        }
        setCurrencyEditable();
        // 开户单位
        this.setValue("openorg", accountCash.getDynamicObject("openorg"));
    }

    /**
     * 结算方式改变
     */
    private void settleTypeChanged(DynamicObject settleType) {
        // Cash settlement clears the bank account and payee bank in init mode, so
        // payeeAcctBankF7Changed does not run and reset the currency and open org, and then sets
        // the org's default payee cash account, which does reach accountCashChanged. Any other
        // settlement type clears the cash account. The lower-left payee panel is refreshed at the
        // end in both cases.
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            getModel().beginInit();
            setValue("accountbank", null);
            setValue("payeebank", null);
            getModel().endInit();
            setValue("accountcash", AccountCashHelper.getDefaultAccountcash((Long)this.getPk("org"), "payee"));
        } else {
            setValue("accountcash", null);
        }
        setPayeeInfo4Lb();
    }
    /**
     * 收款类型变化
     *
     * @param oldValue
     * @param newValue
     */
    private void receivingTypeChanged(Object oldValue, Object newValue) {
        // Rows are rebuilt only when the old and new types are both set and differ in
        // partreceivable. Six fields of each row are cached, all rows are deleted, one blank row
        // is created, the header totals are zeroed, the cached rows are restored in place of the
        // blank row and the amounts are recomputed. For example, three rows become one blank row
        // and then three restored rows; fields outside the six, such as the actual amounts and
        // core bill links, are not restored.
        DynamicObject newobject = (DynamicObject)newValue;
        DynamicObject oldobject = (DynamicObject)oldValue;
        if (newobject != null && oldobject != null &&
                newobject.getBoolean("ispartreceivable") != oldobject.getBoolean("ispartreceivable")) {
            this.addEntryCache();
            this.getModel().deleteEntryData(ENTRY);
            this.getModel().createNewEntryRow(ENTRY);
            this.setValue("actrecamt", BigDecimal.ZERO);
            this.setValue("localamt", BigDecimal.ZERO);
            this.getEntryCache();
            this.calculateAmt();
        }
        if (newobject != null) {
            // The fund flow item of each row is taken from that row's own receiving type,
            // overwriting what the row had.
            fillFundflowItem(ISDIRECTCHANGE, newobject.getDynamicObject("fundflowitem"));
        }

        this.setEntryAmountCaption(); // 设置应收金额字段的显示
        boolean multireceivingtype = (boolean) getModel().getDataEntity().getBoolean("multireceivingtype");
        // Without multi-type every row gets the header type, and each write reaches the
        // e_receivingtype case, which copies the type's fund flow item to the row; a cleared
        // header type clears every row type.
        if(!multireceivingtype){
            for (int i = 0; i < this.getModel().getEntryRowCount(ENTRY); i++) {
                this.setValue("e_receivingtype", newobject, i);
            }
        }

    }

    /**
     * 设置应收金额的字段title
     */

    private void setEntryAmountCaption() {
        // Relabels the receivable and receivable-local columns only for a partreceivable type;
        // nothing resets the headers for other types.
        DynamicObject recType = getDynamicObject("receivingtype");
        if (recType == null) {
            return;
        }
        boolean isAr = recType.getBoolean("ispartreceivable");
        EntryGrid entryCtr = (EntryGrid)getControl(ENTRY);
        if (isAr) {
            entryCtr.setColumnProperty("e_receivableamt", "header", new LocaleString(ResManager.loadKDString("应收金额", "ReceivingBillEdit_0", "fi-cas-formplugin")));
            entryCtr.setColumnProperty("e_receivablelocamt", "header", new LocaleString(ResManager.loadKDString("应收折本币", "ReceivingBillEdit_1", "fi-cas-formplugin")));
        }
    }

    /**
     * 缓存收款明细数据
     */
    private void addEntryCache() {
        // Primary keys are stored instead of objects so the snapshot can be serialized to JSON,
        // and each call overwrites the previous snapshot under the same page-cache key. Receivable
        // amount and remark are kept as stored, and empty references are stored as null.
        DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : entry) {
            Map<String, Object> map = new HashMap<>();
            map.put("e_expenseitem", row.get("e_expenseitem") == null ? null :  ((DynamicObject)row.get("e_expenseitem")).getPkValue());
            map.put("e_receivableamt", row.get("e_receivableamt"));
            map.put("project", row.get("project") == null ? null : row.getDynamicObject("project").getPkValue());
            map.put("e_fundflowitem", row.get("e_fundflowitem") == null ? null : row.getDynamicObject("e_fundflowitem").getPkValue());
            map.put("e_remark", row.get("e_remark"));
            map.put("e_receivingtype", row.get("e_receivingtype") == null ? null : row.getDynamicObject("e_receivingtype").getPkValue());
            list.add(map);
        }
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        map.put(ENTRY, list);
        String mapJson = SerializationUtils.toJsonString(map);
        getPageCache().put(ENTRY, mapJson);
    }

    /**
     * restore the entry data
     */
    private void getEntryCache() {
        // Expects the caller to have left exactly one placeholder row at index 0, which is deleted
        // before the snapshot rows are added in a single batch. Values come back in the field
        // order declared on the setter, with references restored from their primary keys. The
        // snapshot stays in the page cache; each rebuild writes a fresh one first.
        String str_json = getPageCache().get(ENTRY);
        if (str_json != null) {
            getModel().deleteEntryRow(ENTRY, 0);
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("e_expenseitem", new Object[0])
                    .addField("e_receivableamt", new Object[0])
                    .addField("project", new Object[0])
                    .addField("e_fundflowitem", new Object[0])
                    .addField("e_remark", new Object[0])
                    .addField("e_receivingtype", new Object[0]);
            // The JSON is read back as a plain Map, so the stored values arrive as whatever types
            // the deserializer produces and are handed to the setter without conversion.
            Map<String, ArrayList<Map<String,String>>> maps = SerializationUtils.fromJsonString(str_json, Map.class);
            ArrayList<Map<String, String>> list = maps.get(ENTRY);
            for (Map<String, String> map : list) {
                vs.addRow(new Object[]{map.get("e_expenseitem"),
                        map.get("e_receivableamt"),
                        map.get("project"),
                        map.get("e_fundflowitem"),
                        map.get("e_remark"),
                        map.get("e_receivingtype")});
            }

            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.batchCreateNewEntryRow(ENTRY, vs);
        }
    }

    /**
     * 代收标志
     * 
     * @param newValue
     */
    private void setAgent(boolean newValue) {
        // Turning the collection-on-behalf flag off clears realreccompany on every row; turning it
        // on changes nothing.
        if (newValue == false) {
            int count = getModel().getEntryRowCount(ENTRY);
            for (int i = 0; i < count; i++) {
                this.setValue("realreccompany", null, i);
            }
        }
    }

    /**
     * 报销人改变
     *
     * @param e
     * @param newValue
     */
    private void userF7Changed(PropertyChangedArgs e, Object newValue) {
        // Fills the payer account from the user's default collection account: bank, account
        // number, account form id ER_PAYEER and the account record id. Without a user, or when the
        // user has no enabled account, all four fields are cleared together.
        DynamicObject user = (DynamicObject)newValue;
        if (user != null) {
            DynamicObject erPayeeInfo = getErPayeeInfo(user.getLong("id"), user.get("name").toString());
            if (erPayeeInfo != null) {
                this.setValue("f7_payerbank", erPayeeInfo.getDynamicObject("payerbank"));
                this.setValue("payeracctbanknum", erPayeeInfo.getString("payeraccount"));
                this.setValue("payeraccformid", ER_PAYEER);
                this.setValue("payeracctbank", erPayeeInfo.getLong("id"));
            } else {
                this.setValue("payeracctbanknum", null);
                this.setValue("f7_payerbank", null);
                this.setValue("payeraccformid", null);
                this.setValue("payeracctbank", null);
            }
        } else {
            this.setValue("payeracctbanknum", null);
            this.setValue("f7_payerbank", null);
            this.setValue("payeraccformid", null);
            this.setValue("payeracctbank", null);
        }
    }

    /**
     * 点击事件
     * 
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // The inherited click handling runs first; keys are lower-cased so they match the
        // registered names, and unknown keys fall through without action.
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "changepayee":
                changePayeePage();
                break;
            case "addpayerlb1":
            case "addpayerlb2":
                addPayer(OperationStatus.ADDNEW);
                break;
            case "changepayer":
                addPayer(OperationStatus.EDIT);
                break;
            case "e_corebillno":
                getCorebilltypeToChange();
                break;
            case "settletnumber":
                settleNumberClick();
                break;
        }
    }

    /**
     * 添加或修改付款人信息
     *
     * @param status
     */
    private void addPayer(OperationStatus status) {
        // Opens cas_recaddpayer modally with the org, the payer type and, when the page cache
        // holds the isHwControl marker, the site id; ADDNEW or EDIT decides the form's status, and
        // the result returns as action id addpayer.
        Map<String, Object> paramMap = new HashMap<>();
        if (isHwControl()) {
            paramMap.put("hw_payeesiteid", this.getValue("hw_payeesiteid"));
        }
        paramMap.put("org", this.getDynamicObject("org"));
        paramMap.put("asstActType", this.getString("payertype"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_recaddpayer");
        parameter.setStatus(status);
        parameter.getCustomParams().putAll(paramMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "addpayer"));
        this.getView().showForm(parameter);
    }

    /**
     * 修改收款人信息弹框
     */
    private void changePayeePage() {
        // The settlement type tells the pop-up whether only virtual accounts apply; the result
        // returns as action id changepayee.
        DynamicObject settleType = this.getDynamicObject("settletype");
        Map<String, Object> payerInfo = new HashMap<>();
        payerInfo.put("virtual", BaseDataHelper.isSettleTypeVirtual(settleType));
        // 标记来源为收款单
        payerInfo.put("ReceivingBill", true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_changepayee");
        parameter.getCustomParams().putAll(payerInfo);
        parameter.setCloseCallBack(new CloseCallBack(this, "changepayee"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Each action id is checked by a separate if, so only the branch whose id matches acts;
        // empty return data makes every branch do nothing.
        super.closedCallBack(e);
        if ("changepayee".equals(e.getActionId())) {
            Map<String, Object> resultMap = (Map<String, Object>)e.getReturnData();
            if (resultMap != null) {
                changePayeeValue(resultMap);
            }
        }
        if ("addpayer".equals(e.getActionId())) {
            Map<String, Object> resultMap = (Map<String, Object>)e.getReturnData();
            if (resultMap != null) {
                addPayerValue(resultMap);
            }
        }
        // A true result from the beforeSubmit pop-up runs submit; any other value, or no data,
        // leaves the bill as it is.
        if ("beforeSubmit".equals(e.getActionId()) && e != null && e.getReturnData() != null) {
            boolean confirm = (boolean) e.getReturnData();
            if (confirm) {
                this.getView().invokeOperation("submit");
            }

        }
        // Only the exact string "ok" from the beforesubmitnew pop-up runs submitandnew.
        if ("beforesubmitnew".equals(e.getActionId())) {
            String confirm = (String) e.getReturnData();
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submitandnew");
            }
        }

        if ("e_corebillno".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (!CasHelper.isEmpty(returnData)) {
                IDataModel model = this.getModel();
                int currentRowIndex = model.getEntryCurrentRowIndex(ENTRY);
                String coreBillType = (String) model.getValue("e_corebilltype", currentRowIndex);
				// The type is re-checked from the current row, so a result arriving for a type
				// outside the six handled ones is ignored.
				if (isOpenSelectCorebill(coreBillType)){
					return;
				}

                // 如果是多选的核心单据，需要新增分录
                ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
                // Picked rows fill the current row and the rows below it in order, overwriting
                // their values; missing rows are appended after the last row. For example, with
                // three rows, the current one at index 1 and four picks, followingRowCount is 1,
                // so 4 - 1 - 1 = 2 rows are appended and picks land on indexes 1 to 4.
                int entryRowCount = model.getEntryRowCount(ENTRY);
                int followingRowCount = entryRowCount - currentRowIndex - 1;
                if (coreBillCollection.size() - 1 > followingRowCount) {
                    model.appendEntryRow(ENTRY, entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
                }
                // The current row's settlement org is copied onto every row that receives a pick.
                DynamicObject settleorg = (DynamicObject) model.getValue("e_settleorg", currentRowIndex);
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // The show parameter flag is "true" only while the picked rows are written and is
                // set back to "false" at the end of this branch.
                formShowParameter.setCustomParam("isSelectCoreBillNo", "true");
                // Maps row index to the picked id, a repayment entry id or a payment bill id, used
                // for the amount lookup further down.
                Map<Integer, Long> actMap = new HashMap<>(coreBillCollection.size());
                for (int i = 0; i < coreBillCollection.size(); i++) {
                    ListSelectedRow listSelectedRow = coreBillCollection.get(i);
                    // 设置核心单据时，需要重新设置结算组织
                    model.setValue("e_settleorg", settleorg, currentRowIndex + i);
                    // The type is written in init mode so the e_corebilltype case of
                    // propertyChanged does not fire and wipe the link fields of rows that receive
                    // picks.
                    getModel().beginInit();
                    model.setValue("e_corebilltype", coreBillType, currentRowIndex + i);
                    getModel().endInit();
                    this.getView().updateView("e_corebilltype", currentRowIndex + i);
                    model.setValue("e_corebillno", listSelectedRow.getBillNo(), currentRowIndex + i);
                    // 支持还款单，来源单据和核心单据一样
                    if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
                        // For repayment bills the picked bill becomes the source bill, and the
                        // repayment entry id serves as both source entry id and core bill id; the
                        // entry id is kept in actMap for the amount lookup and must be a Long.
                        model.setValue("e_sourcebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
                        model.setValue("e_sourcebillentryid", listSelectedRow.getEntryPrimaryKeyValue(), currentRowIndex + i);
                        model.setValue("e_corebillid", listSelectedRow.getEntryPrimaryKeyValue(), currentRowIndex + i);
                        actMap.put(currentRowIndex + i, (Long) listSelectedRow.getEntryPrimaryKeyValue());
                    } else if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                        // For pay bills the header id is kept instead, since the actual paid
                        // amount is stored on the pay bill header.
                        actMap.put(currentRowIndex + i, (Long) listSelectedRow.getPrimaryKeyValue());
                    }
                    String entryEntityKey = listSelectedRow.getEntryEntityKey();
                    Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
                    // When the pick carries an entry key and entry id, the entry's seq is queried
                    // and stored together with the entry id; if the query finds nothing both
                    // fields keep their previous values. A pick without an entry clears both.
                    if (!kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey)
                            && !ObjectUtils.isEmpty(entryPKValue)) {
                        QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                        DynamicObject coreBill = QueryServiceHelper.queryOne(coreBillType,
                                entryEntityKey + ".seq", filters);
                        if (coreBill != null) {
                            model.setValue("e_corebillentryseq", coreBill.getString(entryEntityKey + ".seq"), currentRowIndex + i);
                            model.setValue("e_corebillentryid", entryPKValue, currentRowIndex + i);
                        }
                    } else {
                        model.setValue("e_corebillentryseq", null, currentRowIndex + i);
                        model.setValue("e_corebillentryid", null, currentRowIndex + i);
                    }
                    // The contract link fields are written in init mode and then pushed to the
                    // client, so writing them does not fire the conbill field handlers.
                    getModel().beginInit();
                    // 当为销售合同或者销售订单时
                    if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType)
                            || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
                        // 当为销售订单时，需要单独处理
                        boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                        boolean isSelectEntry = !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue);
                        boolean isMaterialEntry = !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && "billentry".equals(entryEntityKey);
                        // For an entry picked from billentry, a sales order supplies the contract
                        // number and row number stored on its billentry, while a sales contract
                        // supplies its own bill number and line number; conbillentity is
                        // conm_salcontract in both cases.
                        if (isSelectEntry && isMaterialEntry) {
                            List<String> conGroupFields = isSalOrder
                                    ? Arrays.asList(
                                    entryEntityKey + ".conbillnumber",
                                    entryEntityKey + ".conbillrownum",
                                    entryEntityKey + ".conbillid",
                                    entryEntityKey + ".conbillentryid")
                                    : Arrays.asList("id", "billno", entryEntityKey + ".lineno", entryEntityKey + ".id");
                            QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                            DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType,
                                    String.join(",", conGroupFields), filters);
                            model.setValue("conbillentity", "conm_salcontract", currentRowIndex + i);
                            model.setValue("conbillnumber", isSalOrder
                                    ? queryInfo.getString(entryEntityKey + ".conbillnumber")
                                    : queryInfo.getString("billno"), currentRowIndex + i);
                            model.setValue("conbillrownum", isSalOrder
                                    ? queryInfo.getString(entryEntityKey + ".conbillrownum")
                                    : queryInfo.getString(entryEntityKey + ".lineno"), currentRowIndex + i);
                        } else {
                            // 未选中物料分录的销售订单，按单据查询关联合同号
                            if (isSalOrder) {
                                // For a sales order picked without a billentry row, the contract
                                // number is read from a single billentry row found by the order
                                // id, and the contract row number is set to "".
                                List<String> conGroupFields =
                                        Arrays.asList(
                                                "billentry.conbillnumber",
                                                "billentry.conbillrownum",
                                                "billentry.conbillid",
                                                "billentry.conbillentryid");
                                QFilter filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
                                DynamicObject queryInfo = QueryServiceHelper.queryOne(
                                        coreBillType,
                                        String.join(",", conGroupFields), new QFilter[]{filter});
                                model.setValue("conbillnumber", queryInfo.getString("billentry.conbillnumber"),
                                        currentRowIndex + i);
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
                // 当核心单据类型为付款单时，按付款单实付金额给应收金额赋值
                if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                    // Each row picked from a pay bill gets that bill's actual paid amount as its
                    // receivable amount; a bill missing from the query result sets null. These
                    // writes run outside init mode, so each one reaches the e_receivableamt case
                    // and recomputes amounts.
                    QFilter qFilter = new QFilter("id", "in", actMap.values());
                    Map<Long, BigDecimal> actpayamt = QueryServiceHelper.query("cas_paybill", "id , actpayamt",
                            new QFilter[]{qFilter}).stream()
                            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getBigDecimal("actpayamt")));
                    for (Map.Entry<Integer, Long> act : actMap.entrySet()) {
                        getModel().setValue("e_receivableamt", actpayamt.get(act.getValue()), act.getKey().intValue());
                    }
                } else if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
                    // Repayment entries are queried with aliases; when the same id comes back more
                    // than once, the first record is kept. Receivable and actual amount both
                    // become orirepayamount minus orirecamount, for example 1000 - 300 = 700, and
                    // the remark and expense item come from the same entry. Rows whose entry is
                    // not found have all four fields cleared.
                    QFilter qFilter = new QFilter("er_repaymentbill.repaymententry.id", "in", actMap.values());
                    Map<Long, DynamicObject> actpayamt = QueryServiceHelper.query("er_repaymentbill",
                                    "er_repaymentbill.repaymententry.id id, er_repaymentbill.repaymententry.orirepayamount orirepayamount," +
                                            " er_repaymentbill.repaymententry.orirecamount orirecamount," +
                                            "er_repaymentbill.repaymententry.remarks remarks," +
                                            "er_repaymentbill.repaymententry.sourceexpenseitem.id expenseitem",
                                    new QFilter[]{qFilter}).stream()
                            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (m1, m2) -> m1));
                    DynamicObject repayDy = null;
                    for (Map.Entry<Integer, Long> act : actMap.entrySet()) {
                        repayDy = actpayamt.get(act.getValue());
                        if(EmptyUtil.isNoEmpty(repayDy)){
                            getModel().setValue("e_receivableamt",
                                    repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")), act.getKey().intValue());
                            getModel().setValue("e_actamt",
                                    repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")), act.getKey().intValue());
                            getModel().setValue("e_remark",
                                    repayDy.get("remarks"), act.getKey().intValue());
                            getModel().setValue("e_expenseitem",
                                    repayDy.get("expenseitem"), act.getKey().intValue());
                        } else {
                            getModel().setValue("e_receivableamt", null, act.getKey().intValue());
                            getModel().setValue("e_actamt", null, act.getKey().intValue());
                            getModel().setValue("e_remark", null, act.getKey().intValue());
                            getModel().setValue("e_expenseitem", null, act.getKey().intValue());
                        }
                    }
                }
                formShowParameter.setCustomParam("isSelectCoreBillNo", "false");
            }
        }
        // 选择票据后回写票据信息并执行收款
        if (StringUtils.equals(e.getActionId(), KEY_CLOSECALLBACK_CHARGEBACK)) {
            // The drafts picked in the pop-up are written as draft rows, and receivingrec is run
            // again with their ids in draftids; because draftids is then non-empty,
            // beforeDoOperation skips automatic allocation and does not reopen the pop-up.
            Map<String, Object> returnData =  (HashMap<String, Object>)e.getReturnData();
            Object draftIdList = null;
            if (!EmptyUtil.isEmpty(returnData)) {
                  draftIdList = returnData.get("draftBillIdList");
            }
            if (draftIdList != null) {
                this.displayDraftInfo(draftIdList);
                OperateOption option = OperateOption.create();
                option.setVariableValue("draftids", JSON.toJSONString(draftIdList));
                option.setVariableValue("selectdraft", "true");
                this.getView().invokeOperation("receivingrec", option);
            }
        }
        if ("settletnumber".equals(e.getActionId())) {
            // The detail, detailinfo_entry and infoentry rows are cleared before the draw from
            // lc_present, so the drawn data replaces them rather than being added to them.
            ListSelectedRowCollection rows =  (ListSelectedRowCollection)e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                getModel().deleteEntryData(ENTRY);
                getModel().deleteEntryData("detailinfo_entry");
                getModel().deleteEntryData("infoentry");
                CasBotpHelper.doDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(), rows);
            }

        }
    }

    /**
     * Loads the picked drafts and appends one cas_draftinfo row per draft, holding its id,
     * currency id and available amount, with log id 0, source type cas_recbill and index 1. The
     * rows are written in init mode and then shown with a single updateView; existing rows are not
     * removed.
     */
    private void displayDraftInfo(Object draftIdList) {
        if (EmptyUtil.isEmpty(draftIdList)) {
            return;
        }
        List<Object> draftIds = (List) draftIdList;
        DynamicObject[] draftBills = BusinessDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("draftbillinfo", new Object[0]);
        vs.addField("recbillcurrency", new Object[0]);
        vs.addField("transamount", new Object[0]);
        vs.addField("draftbilllogid", new Object[0]);
        vs.addField("srcbilltype", new Object[0]);
        vs.addField("srcbillindex", new Object[0]);
        for (DynamicObject bill : draftBills) {
            vs.addRow(new Object[]{bill.getLong("id"),
                    bill.getDynamicObject("currency").getLong("id"),
                    bill.getBigDecimal("availableamount"),
                    0, "cas_recbill", 1 });
        }
        model.batchCreateNewEntryRow("cas_draftinfo", vs);
        model.endInit();
        this.getView().updateView("cas_draftinfo");
    }

    /**
     * Copies the pop-up's result into the payer fields, with the returned key payerbank going to
     * f7_payerbank; the site id and scorg are copied only when the page cache holds the
     * isHwControl marker. The lower-left panel is refreshed afterwards.
     */
    private void addPayerValue(Map<String, Object> resultMap) {
        this.setValue("payerformid", resultMap.get("payerformid"));
        this.setValue("payer", resultMap.get("payer"));
        this.setValue("payername", resultMap.get("payername"));
        this.setValue("payernumber", resultMap.get("payernumber"));
        if (isHwControl()) {
            this.setValue("hw_payeesiteid", resultMap.get("hw_payeesiteid"));
            this.setValue("scorg", resultMap.get("scorg"));
        }
        this.setValue("payeraccformid", resultMap.get("payeraccformid"));
        this.setValue("payeracctbank", resultMap.get("payeracctbank"));
        this.setValue("payeracctbanknum", resultMap.get("payeracctbanknum"));
        this.setValue("f7_payerbank", resultMap.get("payerbank"));
        this.setValue("payerbankname", resultMap.get("payerbankname"));
        setPayerInfo4Lb();
        this.getValue("f7_payerbank");
    }

    /**
     * 左下付款人展示信息
     */
    private void setPayerInfo4Lb() {
        // Refreshes the lower-left payer panel. The payer field holds an id whose string form is
        // parsed, and 0L stands for no payer. For supplier, customer and user payers the name is
        // reloaded in the local language and overwrites payername; other types keep the typed
        // name. The add-payer panel and the payer info panel are shown in turn according to
        // hasPayerInfo.
        IBillModel model = (IBillModel)this.getModel();
        String payername = getString("payername");
        Image payeePic = (Image)this.getControl("payeepic");
        Long payeeId = 0L;
        if (model.getValue("payer") != null) {
            payeeId = Long.parseLong(model.getValue("payer").toString());
        }
        String payertype = this.getString("payertype");
        String defaultUrl = BaseDataHelper.getPictureUrl(payeeId, payertype);
        // When no picture is found for the payer, the fixed default icon path is used.
        defaultUrl = defaultUrl == null ? "/icons/pc/entrance/cn_fk_80_80.png" : defaultUrl;
        // 客户或供应商或人员
        if (!CasHelper.isEmpty(payeeId)) {
            DynamicObject obj = null;
            if (payertype.equals("bd_supplier")
                || payertype.equals("bd_customer")) {
                obj = BusinessDataServiceHelper.loadSingle(payeeId, payertype, "name");
            } else if (payertype.equals("bos_user")) {
                obj = BusinessDataServiceHelper.loadSingle(payeeId, payertype, "name");
            }
            if (obj != null) {
                payername = CasHelper.getLocalValue(obj, "name");
            }
        }
        this.setValue("payername", payername);
        this.setValue("payeenamev", payername);
        payeePic.setUrl(defaultUrl);
        ((Label)this.getControl("payerbanknumv")).setText(kd.fi.cas.util.StringUtils.splitString((String)model.getValue("payeracctbanknum"), 4, " "));
        ((Label)this.getControl("payerbanknamev")).setText(getString("payerbankname"));
        //是否需要隐藏无付款人信息界面（新增付款人信息按钮所在界面）
        boolean hasPayerInfo = hasPayerInfo();
        this.getView().setVisible(!hasPayerInfo, "flex_addpayee");
        this.getView().setVisible(hasPayerInfo, "flex_payeeinfo");
    }

    /**
     * 收款人信息改变
     * 
     * @param returnMap
     */
    private void changePayeeValue(Map<String, Object> returnMap) {
        // Applies the change-payee result field by field, writing only values that differ from the
        // current ones. The org goes first, resetting the base currency and every row's settlement
        // org, so the account handlers triggered next see the new org. A new open org overwrites
        // the settlement org of every row, and the payee panel is refreshed last.
        DynamicObject new_org = (DynamicObject)returnMap.get("org");
        DynamicObject old_org = this.getDynamicObject("org");
        if (!CasHelper.isEquals(new_org, old_org)) {
            this.setValue("org", new_org);
            DynamicObject cur = (DynamicObject)OrgHelper.getBaseCurrency(((Long)new_org.getPkValue()));
            this.setValue("basecurrency", cur);
            setSettleOrg(false);
        }

        DynamicObject new_acctbank = (DynamicObject)returnMap.get("accountbank");
        DynamicObject old_acctbank = this.getDynamicObject("accountbank");
        if (!CasHelper.isEquals(new_acctbank, old_acctbank)) {
            this.setValue("accountbank", new_acctbank);
        }
        DynamicObject new_acctcash = (DynamicObject)returnMap.get("accountcash");
        DynamicObject old_acctcash = this.getDynamicObject("accountcash");
        if (!CasHelper.isEquals(new_acctcash, old_acctcash)) {
            this.setValue("accountcash", new_acctcash);
        }
        DynamicObject new_bank = (DynamicObject)returnMap.get("payeebank");
        DynamicObject old_bank = this.getDynamicObject("payeebank");
        if (!CasHelper.isEquals(old_bank, new_bank)) {
            this.setValue("payeebank", new_bank);
        }

        DynamicObject newOpenOrg = (DynamicObject)returnMap.get("openorg");
        DynamicObject oldOpenOrg = this.getDynamicObject("openorg");
        if (!CasHelper.isEquals(oldOpenOrg, newOpenOrg)) {
            this.setValue("openorg", newOpenOrg);
            // newOpenOrg must not be null here, because its primary key is read for each row.
            for (int i = 0; i < getModel().getEntryRowCount(ENTRY); i++) {
                this.setValue("e_settleorg", newOpenOrg.getPkValue(), i);
            }
        }
        setPayeeInfo4Lb();
    }

    /**
     * 报销人默认收支信息维护页
     * 
     * @param userId
     * @return
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {
        // 报销人查询条件
        QFilter uFilter = new QFilter("payer", "=", userId);
        // Only records with status 'C' that are enabled are considered; sorting by isdefault
        // descending with a limit of 1 returns the default account when there is one, otherwise
        // any one matching account.
        uFilter = uFilter.and(new QFilter("status", "=", 'C'));
        // 是否启用条件
        QFilter eFilter = new QFilter("enable", "=", "1");
        QFilter[] qFilters = {uFilter, eFilter};
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        String orderBys = "isdefault desc";
        DynamicObjectCollection defaultAccounts =
            QueryServiceHelper.query(ER_PAYEER, selectFields, qFilters, orderBys, 1);
        DynamicObject dynamicObject = null;
        if (defaultAccounts != null && defaultAccounts.size() > 0) {
            dynamicObject = defaultAccounts.get(0);
        }
        return dynamicObject;
    }

    /**
     * 收款人改变
     * 
     * 
     * @param e
     * @param newValue
     */
    private void payeeF7Changed(PropertyChangedArgs e, Object newValue) {
        // Sets the org's default receiving account only when it fits the settlement type: a
        // virtual type accepts only a virtual account, any other type only a non-virtual one, and
        // a mismatch leaves the current account. The base currency is then set from the org
        // whether or not an account was found.
        DynamicObject org = (DynamicObject)newValue;
        if (org == null) {
            return;
        }
        Long orgId = (Long)org.getPkValue();
        // 设置账号默认值
        DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount(orgId);
        if (defaultRecAccount != null) {
            if (BaseDataHelper.isSettleTypeVirtual(getDynamicObject("settletype"))
                && VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount)) {
                this.setValue("accountbank", defaultRecAccount);
            } else if (!BaseDataHelper.isSettleTypeVirtual(getDynamicObject("settletype"))) {
                if (!VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount)) {
                    this.setValue("accountbank", defaultRecAccount);
                }
            }
        }
        // 设置本位币
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        this.setValue("basecurrency", baseCurrency);
    }

    /**
     * 付款人类型改变
     * 
     * @param e
     * @param newValue
     */
    private void payerTypeChanged(PropertyChangedArgs e, Object newValue, boolean isChanged) {
        // Any payer type change, including to null, shows the add-payer panel, hides the payer
        // info panel and clears all eight payer fields.
        this.getView().setVisible(true, "flex_addpayee");
        this.getView().setVisible(false, "flex_payeeinfo");
        Object value = null;
        this.setValue("payerformid", value);
        this.setValue("payer", value);
        this.setValue("payername", value);
        this.setValue("payeraccformid", value);
        this.setValue("payeracctbank", value);
        this.setValue("payeracctbanknum", value);
        this.setValue("f7_payerbank", value);
        this.setValue("payerbankname", value);
    }

    /**
     * 币别、汇率相关字段变化后控制汇率可编辑性
     * 
     * @param newValue
     */
    private void currencyF7Changed(Object newValue) {
        // Only re-evaluates whether the exchange rate can be edited; amounts are not recomputed
        // here.
        setExchangerateEditable();
    }

    /**
     * 以金额(e_actamt)来算
     */
    private void calculateAmtByActamt() {
        // Recomputes rows from the actual amount: receivable = actual + discount + fee share. The
        // header fee is split across rows in proportion to actual plus discount, each share
        // rounded down to the currency precision, and the last row takes what remains. For
        // example, fee 10 over rows of 100 and 200 (total 300, precision 2): the first row gets
        // 3.33, the last gets 10 - 3.33 = 6.67, so receivables are 103.33 and 206.67. The header
        // then receives the sums of actual amounts, fee shares and local amounts.
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        if(null == quotation){
            // An empty quotation falls back to the rate table's quote type for the current
            // currency pair and date.
            quotation = this.quoteType();
        }
        BigDecimal fee = this.getBigDecimal("fee");
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        if (fee == null) {
            fee = BigDecimal.ZERO;
        }
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        // Local amounts are rounded to the base currency's precision, or 10 digits when no base
        // currency is set.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount(ENTRY);
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        // The first pass only totals actual plus discount over all rows; this total is the divisor
        // for every fee share.
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            BigDecimal actAndDisc = rowInfo.getBigDecimal("e_actamt").add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        BigDecimal countFee = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            // Each row is written in init mode so the amount fields do not re-enter
            // propertyChanged and start another calculation; updateView then pushes the written
            // values to the client.
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            // 实际收款金额
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            if (actAmount != null) {
                // 本币金额
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            // 折本币优惠金额(根据优惠金额和汇率换算)
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }
            // These two fields first get the bare actual amount, and are overwritten below with
            // the amount including the fee share when the actual amount is present.
            setValue("e_unsettledamt", actAmount, i);
            setValue("e_unlockamt", actAmount, i);
            if (actAmount != null) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                // 手续费按行金额比例分摊，尾差计入最后一行
                setValue("e_fee", BigDecimal.ZERO, i);
                // When the total is 0, every row fee stays 0 and sumFee stays 0, so the header fee
                // written at the end becomes 0.
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal efee = actAmtAndDisc.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
                    // The last row absorbs the rounding remainder so the row fees add up exactly
                    // to the header fee.
                    if (getLastRow(i)) {
                        efee = fee.subtract(countFee);
                    }
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                }
                // 应收金额及应收折本币
                setValue("e_receivableamt", actAmtAndDisc, i);
                setValue("e_receivablelocamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                // 未结算金额
                setValue("e_unsettledamt", actAmtAndDisc, i);
                // 未结算本币金额
                if (actAmtAndDisc != null) {
                    setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                // 待核销金额
                setValue("e_unlockamt", actAmtAndDisc, i);
            }
            // 实际收款金额合计
            if (actAmount != null) {
                sumAmt = sumAmt.add(actAmount);
            }
            getModel().endInit();
            // 单据更新完并初始化后，view去刷新UI界面
            getView().updateView("e_fee", i);
            getView().updateView("e_receivableamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_localamt", i);
        }
        this.setValue("actrecamt", sumAmt);
        // 手续费合计写入表头
        this.setValue("fee", sumFee);
        // 主单收款本位币合计
        this.setValue("localamt", sumLocalAmt);

    }

    /**
     * 获取直接/间接汇率
     * @return
     */
    private String quoteType(){
        // Returns "1" only when the rate lookup reports quoteType true for the bill currency, base
        // currency, rate table and rate date; with any of the four missing, or no flag, it returns
        // "0".
        DynamicObject currency = this.getDynamicObject("currency");
        DynamicObject baseCurrency = this.getDynamicObject("basecurrency");
        DynamicObject exRateTable = this.getDynamicObject("exratetable");
        Date exRateDate = (Date)this.getValue("exratedate");
        String quoteType = "0";
        if (currency == null || baseCurrency == null || exRateTable == null || exRateDate == null) {
            return quoteType;
        }
        Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"), baseCurrency.getLong("id"),
                exRateTable.getLong("id"), exRateDate);
        if (exchangeRateByRules.get("quoteType") != null && (boolean) exchangeRateByRules.get("quoteType")) {
            quoteType = "1";
        }
        return quoteType;
    }

    /**
     * 计算总收款金额、总本币金额
     */
    private void calculateAmt() {
        // Org parameter cs117 chooses which amount drives the calculation: the receivable value
        // selects calculateAmtByRecamt, any other value calculateAmtByActamt. Without an org
        // nothing is recomputed.
        IDataModel model = getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateAmtByRecamt();
            } else {
                calculateAmtByActamt();
            }
        }

    }
    /**
     * 以应收金额(e_receivableamt)来算
     */
    private void calculateAmtByRecamt() {
        // Recomputes rows from the receivable amount: actual = receivable - discount - fee share.
        // Shares are proportional to receivable minus discount and rounded down, with the
        // remainder on the last row. For example, fee 10 over receivables 100 and 200 with no
        // discount gives shares 3.33 and 6.67 and actual amounts 96.67 and 193.33, so actrecamt
        // becomes 290.00. Unlike the actual-amount variant, exchange rate and fee get no defaults
        // here.
        String quotation = this.getString("quotation");
        if(null == quotation){
            quotation = this.quoteType();
        }
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        BigDecimal fee = this.getBigDecimal("fee");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount(ENTRY);
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            BigDecimal subtract = rowInfo.getBigDecimal("e_receivableamt").subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        BigDecimal countFee = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            // 应收金额
            BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
            if (recAmount != null) {
                // 本币应收
                setValue("e_receivablelocamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            // 折本币优惠金额
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }

            // The unsettled, unlock and unsettled local amounts are based on the receivable
            // amount, not on the actual amount after the fee.
            if (recAmount != null) {
                // 实收金额
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                setValue("e_fee", BigDecimal.ZERO, i);
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal efee = actAmt.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
                    if (getLastRow(i)) {
                        efee = fee.subtract(countFee);
                    }
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    actAmt = actAmt.subtract(efee);
                }
                sumAmt = sumAmt.add(actAmt);
                setValue("e_actamt", actAmt, i);
                // 本币
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            // 未结算金额
            setValue("e_unsettledamt", recAmount, i);
            // 未结算本币金额
            if (recAmount != null) {
                setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            // 待核销
            setValue("e_unlockamt", recAmount, i);
            getModel().endInit();
            // 单据更新完并初始化后，view去刷新UI界面
            getView().updateView("e_fee", i);
            getView().updateView("e_actamt", i);
            getView().updateView("e_localamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_unsettledlocalamt", i);
        }
        this.setValue("actrecamt", sumAmt);
        // 手续费合计写入表头
        this.setValue("fee", sumFee);
        // 主单收款本位币合计
        this.setValue("localamt", sumLocalAmt);

    }

    /**
     * Same cs117 switch as calculateAmt, used after import so fees supplied in the imported rows
     * can be kept.
     */
    private void calculateAmtImport() {
        IDataModel model = getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateAmtByRecamtImport();
            } else {
                calculateAmtByActamtImport();
            }
        }

    }

    /**
     * Import variant of the actual-amount calculation. The resolved quotation is written back to
     * the bill. If any row came with a non-empty fee, as CasHelper judges it, every row keeps its
     * imported fee, receivable = actual + discount + row fee, and the header fee becomes their
     * sum, for example 1 + 2 = 3. Otherwise the header fee is allocated as in calculateAmtByActamt
     * and the header fee itself is left unchanged.
     */
    private void calculateAmtByActamtImport() {
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        if(null == quotation){
            quotation = this.quoteType();
        }
        this.getModel().setValue("quotation", quotation);
        BigDecimal fee = this.getBigDecimal("fee");
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        if (fee == null) {
            fee = BigDecimal.ZERO;
        }
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount(ENTRY);
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            BigDecimal actAndDisc = rowInfo.getBigDecimal("e_actamt").add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        BigDecimal sumFee = BigDecimal.ZERO;
        // feeTemp is decided once for the whole bill: a single row with a fee switches every row
        // to the imported-fee path.
        boolean feeTemp = false;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            // 实际收款金额
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            if (actAmount != null) {
                // 本币金额
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            // 折本币优惠金额(根据优惠金额和汇率换算)
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }
            setValue("e_unsettledamt", actAmount, i);
            setValue("e_unlockamt", actAmount, i);
            // Exactly one of the two blocks below runs for a row with an actual amount, selected
            // by feeTemp.
            if (actAmount != null && !feeTemp) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                // 手续费按行金额比例分摊，尾差计入最后一行
                setValue("e_fee", BigDecimal.ZERO, i);
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal efee = actAmtAndDisc.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
                    if (getLastRow(i)) {
                        efee = fee.subtract(countFee);
                    }
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                }
                // 应收金额及应收折本币
                setValue("e_receivableamt", actAmtAndDisc, i);
                setValue("e_receivablelocamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                // 未结算金额
                setValue("e_unsettledamt", actAmtAndDisc, i);
                // 未结算本币金额
                if (actAmtAndDisc != null) {
                    setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                // 待核销金额
                setValue("e_unlockamt", actAmtAndDisc, i);
            }
            // 导入手续费
            if (actAmount != null && feeTemp) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
                if (e_fee != null) {
                    sumFee = e_fee.add(sumFee);
                    actAmtAndDisc = actAmtAndDisc.add(e_fee);
                }
                // 应收金额及应收折本币
                setValue("e_receivableamt", actAmtAndDisc, i);
                setValue("e_receivablelocamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                // 未结算金额
                setValue("e_unsettledamt", actAmtAndDisc, i);
                // 未结算本币金额
                if (actAmtAndDisc != null) {
                    setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                // 待核销金额
                setValue("e_unlockamt", actAmtAndDisc, i);
            }
            // 实际收款金额合计
            if (actAmount != null) {
                sumAmt = sumAmt.add(actAmount);
            }
            getModel().endInit();
            // 单据更新完并初始化后，view去刷新UI界面
            getView().updateView("e_fee", i);
            getView().updateView("e_receivableamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_localamt", i);
        }
        this.setValue("actrecamt", sumAmt);
        this.setValue("localamt", sumLocalAmt);
        if (feeTemp) {
            this.setValue("fee", sumFee);
        }

    }

    /**
     * Import variant of the receivable-amount calculation: with imported row fees, actual =
     * receivable - discount - row fee and the header fee becomes their sum; without them the
     * header fee is allocated proportionally as in calculateAmtByRecamt and left unchanged on the
     * header.
     */
    private void calculateAmtByRecamtImport() {
        String quotation = this.getString("quotation");
        if(null == quotation){
            quotation = this.quoteType();
        }
        this.getModel().setValue("quotation", quotation);
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        BigDecimal fee = this.getBigDecimal("fee");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount(ENTRY);
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            BigDecimal subtract = rowInfo.getBigDecimal("e_receivableamt").subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        BigDecimal sumFee = BigDecimal.ZERO;
        boolean feeTemp = false;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            // 应收金额
            BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
            if (recAmount != null) {
                // 本币应收
                setValue("e_receivablelocamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            // 折本币优惠金额
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }

            if (recAmount != null && !feeTemp) {
                // 实收金额
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                setValue("e_fee", BigDecimal.ZERO, i);
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal efee = actAmt.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
                    if (getLastRow(i)) {
                        efee = fee.subtract(countFee);
                    }
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    actAmt = actAmt.subtract(efee);
                }
                sumAmt = sumAmt.add(actAmt);
                setValue("e_actamt", actAmt, i);
                // 本币
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            // 导入手续费
            if (recAmount != null && feeTemp) {
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
                if (e_fee != null) {
                    sumFee = e_fee.add(sumFee);
                    actAmt = actAmt.subtract(e_fee);
                }
                sumAmt = sumAmt.add(actAmt);
                setValue("e_actamt", actAmt, i);
                // 本币
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            // 未结算金额
            setValue("e_unsettledamt", recAmount, i);
            // 未结算本币金额
            if (recAmount != null) {
                setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            // 待核销
            setValue("e_unlockamt", recAmount, i);
            getModel().endInit();
            // 单据更新完并初始化后，view去刷新UI界面
            getView().updateView("e_fee", i);
            getView().updateView("e_actamt", i);
            getView().updateView("e_localamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_unsettledlocalamt", i);
        }
        this.setValue("actrecamt", sumAmt);
        this.setValue("localamt", sumLocalAmt);
        if (feeTemp) {
            this.setValue("fee", sumFee);
        }

    }

    /**
     * Uses the same cs117 switch to decide which amount a row fee edit adjusts; without an org
     * nothing happens.
     */
    private void calculateFee(int iRow) {
        IDataModel model = getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateFeeByRec(iRow);
            } else {
                calculateFeeAct(iRow);
            }
        }
    }

    /**
     * 以应收金额(e_receivableamt)来算
     */
    private void calculateFeeByRec(int iRow) {
        // Recomputes only the edited row's actual amount as receivable - discount - fee, for
        // example 500 - 20 - 5 = 475, and its local amount. The header actual total, local total
        // and fee total are then summed from all rows, with the other rows' stored values used as
        // they are. The whole pass runs in init mode, and the three header fields are pushed to
        // the client afterwards.
        IFormView view  = getView();
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount(ENTRY);
        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            if (iRow == i) {
                // 应收金额
                BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
                // 折本币优惠金额
                BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                // 实收金额
                actAmt = recAmount.subtract(discountAmt);
                actAmt = actAmt.subtract((BigDecimal)rowInfo.getBigDecimal("e_fee"));
                // 本币
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                setValue("e_actamt", actAmt, i);
                setValue("e_localamt", actLocalAmt, i);
                view.updateView("e_actamt", i);
                view.updateView("e_localamt", i);
            } else {
                actAmt = rowInfo.getBigDecimal("e_actamt");
            }
            sumAmt = sumAmt.add(actAmt);
            sumLocalAmt = sumLocalAmt.add(rowInfo.getBigDecimal("e_localamt"));
            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        setValue("actrecamt", sumAmt);
        setValue("localamt", sumLocalAmt);
        setValue("fee", countFee);

        getModel().endInit();
        view.updateView("fee");
        view.updateView("actrecamt");
        view.updateView("localamt");
    }

    /**
     * 以金额(e_actamt)来算
     */
    private void calculateFeeAct(int iRow) {
        // Recomputes only the edited row's receivable as actual + discount + fee, for example 475
        // + 20 + 5 = 500, copies it to the unsettled and unlock amounts, and sets the header fee
        // to the sum of row fees. The actual total is untouched because no actual amount changes.
        IFormView view = getView();
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount(ENTRY);
        BigDecimal countFee = BigDecimal.ZERO;
        // 实际收款金额
        BigDecimal actAmt = BigDecimal.ZERO;
        // 手续费
        BigDecimal fee = BigDecimal.ZERO;
        getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity(ENTRY, i);
            if (iRow == i) {
                // 实际收款金额
                BigDecimal recAmount = rowInfo.getBigDecimal("e_actamt");
                // 折本币优惠金额
                BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                // 应收金额
                actAmt = recAmount.add(discountAmt);
                actAmt = actAmt.add((BigDecimal)rowInfo.getBigDecimal("e_fee"));
                // 本币
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                setValue("e_receivableamt", actAmt, i);
                setValue("e_receivablelocamt", actLocalAmt, i);
                setValue("e_unsettledamt", actAmt, i);
                setValue("e_unlockamt", actAmt, i);
                view.updateView("e_unsettledamt", i);
                view.updateView("e_unlockamt", i);
                view.updateView("e_receivableamt", i);
                view.updateView("e_receivablelocamt", i);
            }
            // 手续费直接取分录的总和
            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        // 手续费合计写入表头
        this.setValue("fee", countFee);
        getModel().endInit();
        view.updateView("fee");
    }

    /**
     * True for the last row index and for any index beyond it; the fee loops use it to give the
     * rounding remainder to the final row.
     */
    public Boolean getLastRow(int row) {
        int entryRowCount = getModel().getEntryRowCount(ENTRY);
        if (row < entryRowCount - 1) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * 收款银行账号改变 增加控制账户支持的币别，默认币别
     * 
     * @param e
     * @param newValue
     */
    private void payeeAcctBankF7Changed(PropertyChangedArgs e, Object newValue) {
        // A chosen bank account keeps the current currency when the account supports it; otherwise
        // the account's default currency is used, which on converted bills fills only an empty
        // currency. The payee bank follows the account. Clearing the account clears the payee bank
        // and returns the currency to the base currency except on converted bills. In both cases
        // the open org and every row's settlement org are reset afterwards.
        DynamicObject payeeAcctBank = (DynamicObject)newValue;
        if (payeeAcctBank != null) {
            DynamicObject currency = getDynamicObject("currency");
            boolean containCurrency =
                    AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payeeAcctBank.getPkValue(), currency);
            if (!containCurrency) {
                Long currencyId = (Long)payeeAcctBank.get("defaultcurrency.id");
                if (isBotpCreate()) {
                    this.setValueIfAbsent("currency", currencyId);
                } else {
                    this.setValue("currency", currencyId);
                }
            }
            this.setValue("payeebank", payeeAcctBank.getDynamicObject("bank"));
            setCurrencyEditable();
        } else {
            this.setValue("payeebank", null);
            if (!isBotpCreate()) {
                setValue("currency", getDynamicObject("basecurrency"));
            }
        }
        this.setOpenOrg();
        setSettleOrg(false);
    }

    /**
     * 收款银行
     */
    private void fillPayeeAcctBank() {
        // Org isolation is turned off so accounts are limited only by the usable-account filter of
        // the header org, or by the generic usable filter when no org is set.
        BasedataEdit payerAcctBankF7 = (BasedataEdit)this.getControl("accountbank");
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.setIsolationOrg(false);
            // 根据组织过滤对应的账户
            DynamicObject payee = (DynamicObject)this.getModel().getValue("org");
            if (payee != null) {
                QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter((Long)payee.getPkValue());
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(usableAccountFilter));
            } else {
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(AccountBankHelper.getUsableFilter());
            }
        });
    }

    /**
     * 收款类型过滤
     * 
     */
    private void fillRecType() {
        // The filter is built when the lookup opens. Enabled types only; a sales receipt adds
        // partreceivable; a bill sourced from a sales order or contract adds biztype 101 and
        // partreceivable; then biztype 110 is excluded, or required when multi-type is on. With
        // multi-type on the whole filter is replaced by enabled and biztype 110, so the earlier
        // conditions no longer apply.
        BasedataEdit receivabletypeF7 = (BasedataEdit)this.getControl("receivingtype");
        receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            String rectype = getModel().getValue("biztype").toString();
            if (RecTypeEnum.SalesRec.toString().equals(rectype)) {
                qFilter.and("ispartreceivable", "=", "1");
            }
            if ("sm_salorder".equals(this.getString("sourcebilltype")) || "conm_salcontract".equals(this.getString("sourcebilltype"))) {
                qFilter.and(new QFilter("biztype", "=", "101"));
                qFilter.and(new QFilter("ispartreceivable", "=", "1"));
            }
            if(multireceivingtype) {
                qFilter.and(new QFilter("biztype", "=", "110"));
            } else {
                qFilter.and(new QFilter("biztype", "!=", "110"));
            }
            if (multireceivingtype) {
                QFilter multipaymenttypeqFilter = new QFilter("enable", "=", "1"); 
                multipaymenttypeqFilter.and(new QFilter("biztype", "=", "110"));
                qFilter = multipaymenttypeqFilter;
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }


    /**
     * 新建数据后触发
     * 
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A true IGNORE_RELOADDATAMODEL context variable skips all defaults; imported bills also
        // skip them here, since afterImportData sets their values.
        super.afterCreateNewData(e);
        Object obj = getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        if(null != obj && (boolean)obj){
            return;
        }
        BillModel model = (BillModel)this.getModel();
        if (!model.isFromImport()) {
            this.createNewModel();
        }
    }

    /**
     * 新增单据时初始化默认值
     */
    private void createNewModel() {
        // Fills the defaults of a new bill. The org defaults to the first org the current user is
        // authorized for under the app, entity cas_recbill and permission item 47156aff000000ac. A
        // recmentType show parameter sets the business type, payer type, column visibility and a
        // fixed receiving bill type for each business type. With an org, the rate table,
        // init-status check, settlement type, account, currency, panels, payer types, open org and
        // settlement orgs follow in that order; without one, saving and submitting are disabled.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        IBillModel model = (IBillModel)getModel();
        Object org = model.getValue("org");
        // 设置默认收款组织
        if (org == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            // The app id from the show parameter is resolved through the app metadata; without one
            // the cas app is used.
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> authorizedBankOrgId =
                    OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cas_recbill", "47156aff000000ac");
            if (!CollectionUtils.isEmpty(authorizedBankOrgId)) {
                this.setValue("org", authorizedBankOrgId.get(0));
            }

        }

        // Rows get the current header type by writing the data entity directly, which raises no
        // change events.
        DynamicObject receivingtype = this.getDynamicObject("receivingtype");
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY);
        for (DynamicObject entry : entrys) {
            entry.set("e_receivingtype", receivingtype);
        }
        // 根据入参设置收款单类型
        if (customParams != null && customParams.containsKey("recmentType")) {
            String receivingBillTypeId = "180953578175745024";
            String rectype = (String)customParams.get("recmentType");
            boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
            getModel().setValue("biztype", rectype);
            // Other receipts default the payer type to "other" and get one fixed receiving bill
            // type id; any other business type defaults to customer and gets the other id. The
            // type is used only if it exists and is enabled, otherwise the header type is cleared.
            if (rectype.equals(RecTypeEnum.OtherRec.toString())) {
                this.setValue("payertype", AsstActTypeEnum.OTHER.getValue());
                if(!multireceivingtype){
                    getView().setVisible(false, "e_material");
                }
                if (multireceivingtype || EmptyUtil.isNoEmpty(receivingtype) && !receivingtype.getBoolean("ispartreceivable")) {
                    getView().setVisible(true, "e_expenseitem");
                }
            } else {
                receivingBillTypeId = "180951994582732800";
                this.setValue("payertype", AsstActTypeEnum.CUSTOMER.getValue());
                getView().setVisible(true, "e_material");
                if (multireceivingtype) {
                    getView().setVisible(true, "e_expenseitem");
                } else {
                    getView().setVisible(false, "e_expenseitem");
                }
            }

            DynamicObject[] recbilltypes = BusinessDataServiceHelper.load("cas_receivingbilltype",
                    "fid,enable,fundflowitem,number,name,biztype,ispartreceivable,description,predata,default",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(receivingBillTypeId))
                        .and(new QFilter("enable", "=", "1"))});
            if (EmptyUtil.isNoEmpty(recbilltypes)) {
                setValue("receivingtype", recbilltypes[0]);
                setEntryExpenseitemEnable();
                for (DynamicObject entry : entrys) {
                    entry.set("e_receivingtype", recbilltypes[0]);
                }
            } else {
                this.setValue("receivingtype", null);
            }
        }
        // 设置默认业务日期
        Date currentDate = DateUtils.getCurrentDate();
        this.setValueIfAbsent("bizdate", currentDate);
        this.setValueIfAbsent("exratedate", currentDate);
        // 设置默认汇率表
        org = model.getValue("org");
        if (org != null) {
            Long orgId = (Long)((DynamicObject)org).getPkValue();
            setDefaultExratetable(orgId);
            // When the org has not finished initialization, save and submit stay disabled, an
            // error is shown and the remaining defaults are skipped.
            if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
                this.getView().setEnable(Boolean.valueOf(false), "bar_save", "bar_submit");
                this.getView()
                    .showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject)org, "name")));
                return;
            }
            this.getView().setEnable(Boolean.valueOf(true), "bar_save", "bar_submit");
            this.getView().setEnable(Boolean.valueOf(false), "payeebank");
            // 设置默认结算方式
            this.setValueIfAbsent("settletype", BaseDataHelper.getDefaultSettleType());
            // 设置本位币
            payeeF7Changed(null, this.getValue("org"));
            // 设置收款人银行账号，自动带出收款人银行
            payeeAcctBankF7Changed(null, this.getDynamicObject("accountbank"));
            currencyF7Changed(this.getDynamicObject("currency"));
            this.getView().setVisible(true, "customerf7");
            this.setPayeeInfo4Lb();
            this.fillPayerType();// 设置付款人类型过滤
            this.setOpenOrg();
            this.setSettleOrg(false);
            // Only row 0 gets its settlement org here, so this path expects the new bill to have
            // at least one row.
            this.setSettleValue(0);
            // 根据收款公司和结算方式默认现金账户
            DynamicObject settleType = this.getDynamicObject("settletype");
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                Long orgId1 = (Long)((DynamicObject)org).getPkValue();
                // 默认现金账号
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId1, "payee"));
            }
        } else {
            this.getView().setEnable(Boolean.valueOf(false), "bar_save", "bar_submit");
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择收款人", "ReceivingBillEdit_34", "fi-cas-formplugin"));
            return;
        }
        // This uses the receiving type read at the start of the method, before the recmentType
        // branch may have set a different one.
        if (receivingtype != null) {
            fillFundflowItem(ISDIRECTCHANGE, receivingtype.getDynamicObject("fundflowitem"));
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Only new bills created by conversion are adjusted: missing payer bank data is filled,
        // cash settlement replaces the bank account with the org's default cash account, and an
        // empty exchange rate becomes 1.
        super.beforeBindData(e);
        if (isBotpNew()) {
            supplePayerInfo();
            DynamicObject settleType = this.getDynamicObject("settletype");
            Object org = getModel().getValue("org");
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                this.setValue("accountbank", null);
                Long orgId = (Long)((DynamicObject)org).getPkValue();
                // 默认现金账号
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId, "payee"));
            }
            if (CasHelper.isEmpty(getModel().getValue("exchangerate"))){
                getModel().setValue("exchangerate", BigDecimal.ONE);
            }
        }
    }

    /**
     * 补充付款人数据
     */
    private void supplePayerInfo() {
        // Runs only for bills with a source bill type when both the payer account number and the
        // payer bank are empty. The account number returned by the helper is written even when
        // absent from the result, while the bank and its local-language name are written only when
        // a bank is returned.
        Object sourcebilltype = getModel().getValue("sourcebilltype");
        if (!CasHelper.isEmpty(sourcebilltype)) {
            Object payer = getModel().getValue("payer"); // 付款人
            Object payeracctbanknumMo = getModel().getValue("payeracctbanknum"); // 付款人账号
            Object payeebankMo = getModel().getValue("f7_payerbank"); // 付款人银行
            Object payertype = this.getValue("payertype"); // 付款人类型
            if (CasHelper.isEmpty(payeracctbanknumMo) && CasHelper.isEmpty(payeebankMo)) {
                String billName =  getModel().getDataEntityType().getName();
                Map<String, Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo( payer,payertype, billName);
                if( resultMap.size() > 0){
                    Object payeracctbanknum = resultMap.get("payeracctbanknum");
                    DynamicObject f7_payerbank = (DynamicObject)resultMap.get("f7_payerbank");
                    getModel().setValue("payeracctbanknum", payeracctbanknum);
                    if (!CasHelper.isEmpty(f7_payerbank)) {
                        getModel().setValue("f7_payerbank", f7_payerbank);
                        getModel().setValue("payerbankname", CasHelper.getLocalValue(f7_payerbank, "name"));
                    }
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting rows from any entry recomputes the amounts, so header totals follow the
        // remaining rows.
        this.calculateAmt();
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // After import the base currency comes from the org, and a bank account supplies the payee
        // bank, the open org and the settlement org of rows that have none, where seq - 1 serves
        // as the 0-based row index. Amounts are then recomputed with the import variants, and the
        // fund flow items are overwritten from each row's receiving type.
        super.afterImportData(e);
        DynamicObject cur = (DynamicObject)OrgHelper.getBaseCurrency(((Long)this.getPk("org")));
        this.setValue("basecurrency", cur);
        DynamicObject accountBank = this.getDynamicObject("accountbank");
        if (accountBank != null) {
            this.setValue("payeebank", accountBank.getDynamicObject("bank"));
            this.setValue("openorg", accountBank.getDynamicObject("openorg"));
            DynamicObjectCollection entry = getModel().getEntryEntity(ENTRY);
            for (DynamicObject rowInfo : entry) {
                this.setValueIfAbsent("e_settleorg", accountBank.getDynamicObject("openorg"), rowInfo.getInt("seq") - 1);
            }
        }
        this.calculateAmtImport();
        DynamicObject receivingtype = this.getDynamicObject("receivingtype");
        if (receivingtype != null) {
            receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(), "cas_receivingbilltype", "id,fundflowitem");
            fillFundflowItem(ISDIRECTCHANGE, receivingtype.getDynamicObject("fundflowitem"));
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A missing operate parameter or COPY runs the normal copy; OFFSET runs the copy with
        // amounts negated; any other value skips both. The refund flags and draft rows are reset
        // in every case.
        super.afterCopyData(e);
        BillShowParameter parameter = (BillShowParameter)this.getView().getFormShowParameter();
        Object operate = parameter.getCustomParam("operate");
        if (operate != null && !operate.equals(OperateTypeEnum.COPY.name())) {
            if (operate.equals(OperateTypeEnum.OFFSET.name())) {
                create4Copy(true);
            }
        } else {
            create4Copy(false);
        }
        // 复制时重置字段
        getModel().setValue("isrefund", false);
        getModel().setValue("isfullrefund", false);
        getModel().setValue("cas_draftinfo", null);
    }

    private void create4Copy(boolean isOffset) {
        // Unlock and unsettled amounts restart from each row's receivable amount before an offset
        // negates amounts. The org is locked, both panels are refreshed, an employee payer without
        // account data gets the user's default account, and a bank account without multi-currency
        // support locks the currency.
        IBillModel model = (IBillModel)getModel();
        int count = model.getEntryRowCount(ENTRY);
        // 复制时未结算金额、待核销金额取应收金额
        for (int i = 0; i < count; i++) {
            BigDecimal e_receivableamt = (BigDecimal)getModel().getValue("e_receivableamt", i);
            model.setValue("e_unlockamt", e_receivableamt, i);
            model.setValue("e_unsettledamt", e_receivableamt, i);
        }
        if (isOffset) {
            setNegateAmt(model);
        }
        getView().setEnable(Boolean.valueOf(false), "org");
        // 刷新收付款人展示信息
        setPayerInfo4Lb();
        setPayeeInfo4Lb();
        String payeeTypeID = (String)model.getValue("payertype");
        // 付款人为职员且无账户信息时带出报销人收款信息
        if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payeeTypeID) && CasHelper.isEmpty((Object)getModel().getValue("f7_payerbank"))
            && CasHelper.isEmpty((Object)getModel().getValue("payeracctbanknum"))) {
            this.userF7Changed(null, model.getValue("userf7"));
        }
        // 当收款银行账户不支持多币别时，币别不可编辑
        DynamicObject payeeAcctBank = (DynamicObject)getModel().getValue("accountbank");
        if (payeeAcctBank != null && !(boolean)payeeAcctBank.get("ismulcurrency")) {
            getView().setEnable(Boolean.valueOf(false), "currency");
        }
    }

    /**
     * Negates seven amount fields on each row and the actual and local header totals, for example
     * 150.00 becoming -150.00; each value read must be non-null.
     */
    private void setNegateAmt(IBillModel model) {
        int count = model.getEntryRowCount(ENTRY);
        for (int i = 0; i < count; i++) {
            model.setValue("e_actamt", ((BigDecimal)model.getValue("e_actamt", i)).negate(), i);
            model.setValue("e_localamt", ((BigDecimal)model.getValue("e_localamt", i)).negate(), i);
            model.setValue("e_receivableamt", ((BigDecimal)model.getValue("e_receivableamt", i)).negate(), i);
            model.setValue("e_receivablelocamt", ((BigDecimal)model.getValue("e_receivablelocamt", i)).negate(), i);
            model.setValue("e_discountamt", ((BigDecimal)model.getValue("e_discountamt", i)).negate(), i);
            model.setValue("e_discountlocamt", ((BigDecimal)model.getValue("e_discountlocamt", i)).negate(), i);
            model.setValue("e_unlockamt", ((BigDecimal)model.getValue("e_unlockamt", i)).negate(), i);
        }
        model.setValue("actrecamt", ((BigDecimal)model.getValue("actrecamt")).negate());
        model.setValue("localamt", ((BigDecimal)model.getValue("localamt")).negate());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Delegates to the public no-argument version, which also runs after operations that
        // rebind the page.
        this.afterBindData();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        // Runs each time the entry grid binds, so the amount field locks apply to newly bound rows
        // as well.
        this.controlRecAmt();
    }


    /**
     * cs117 decides which row amount the user types: by default the actual amount is locked and
     * the receivable amount is editable and required; when cs117 equals the actual-amount value
     * the roles swap. Every call also enables or disables save and submit according to the org's
     * init status, showing the error each time the org is not initialized. Without an org the
     * default roles apply.
     */
    public void controlRecAmt() {
        IDataModel model = getModel();
        IFormView view = getView();
        int entryCount = model.getEntryRowCount(ENTRY);
        Object org = model.getValue("org");
        String field = "e_actamt";
        if (org != null) {
            boolean isFinish = SystemStatusCtrolHelper.isInitEnable(((DynamicObject)org).getLong("id"));
            this.getView().setEnable(Boolean.valueOf(isFinish), "bar_save", "bar_submit");
            if (!isFinish) {
                this.getView()
                    .showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject)org, "name")));
            }
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.ACTAMT.getValue().equals(String.valueOf(cs))) {
                field = "e_receivableamt";
            }
        }
        // 可编辑的金额字段设为必录
        String enableField = field.equals("e_actamt") ? "e_receivableamt" : "e_actamt";
        ((FieldEdit)view.getControl(enableField)).setMustInput(true);
        for (int i = 0; i < entryCount; i++) {
            // 锁定由系统计算的金额字段
            view.setEnable(Boolean.valueOf(true), i, new String[] {enableField});
            view.setEnable(Boolean.valueOf(false), i, new String[] {field});
        }
    }

    /**
     * 绑定数据后设置界面状态
     */
 public void afterBindData() {
        // Sets the page state after binding. Row receiving types are reconciled with the header
        // first, so multi-type and the header type are settled before the payer types and combos
        // are built. Converted new bills with a base currency get bank details, recalculated
        // amounts (except in cas_recbill_change) and fund flow items filled only where empty. The
        // dirty flag is cleared at the end so these writes do not count as user changes.
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        IBillModel model = (IBillModel)getModel();
        DynamicObject editData = model.getDataEntity();
        // 设置工具按钮的显示逻辑
        fillToolBar();
        String sourcebilltype = editData.getString("sourcebilltype");
        //收款单 收款类型过滤（收款类型跟随表头逻辑一致）
        fillterEntryReceType();
        if (!CasHelper.isEmpty(sourcebilltype)) {
            getView().setVisible(false, "copyentryrow");
        }
        // 来源为付款单时不能修改收付款人
        if ("cas_paybill".equals(sourcebilltype)) {
            getView().setVisible(false, "changepayee");
            getView().setVisible(false, "changepayer");
        }
        this.fillPayerType();
        if (isBotpNew()) {
            DynamicObject cur = (DynamicObject)OrgHelper.getBaseCurrency(((Long)this.getPk("org")));
            // Without a base currency for the org, a converted bill cannot be saved or submitted
            // and the rest of the setup is skipped.
            if(cur == null){
                this.getView().setEnable(Boolean.valueOf(false), "bar_save", "bar_submit");
                this.getView()
                    .showErrorNotification(SystemStatusCtrolHelper.notFinishInitSetMsg(CasHelper.getLocalValue(this.getDynamicObject("org"), "name")));
                return;
            }
            DynamicObject accountBank = this.getDynamicObject("accountbank");
            if (accountBank != null) {
                this.setValueIfAbsent("payeebank", accountBank.getDynamicObject("bank"));
                this.setValueIfAbsent("openorg", accountBank.getDynamicObject("openorg"));
            }
            if(!getModel().getDataEntityType().getName().equals("cas_recbill_change")){
                this.calculateAmt();
            }


            DynamicObject receivingtype = this.getDynamicObject("receivingtype");
            if (receivingtype != null) {
                receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(), "cas_receivingbilltype", "id,fundflowitem");
                fillFundflowItem(!ISDIRECTCHANGE, receivingtype.getDynamicObject("fundflowitem"));
            }

        }
        this.setSettleOrg(true);
        this.setPayerInfo4Lb();
        this.setPayeeInfo4Lb();
        this.setCurrencyEditable();
        this.setEntryAmountCaption();// 设置应收金额字段的显示
        this.setExchangerateEditable();
        this.setEcorebilltype();
        showChargeReason();
        // Bills sourced from cas_recbill hide the change-payer button and disable the actual
        // amount column.
        if ("cas_recbill".equals(sourcebilltype)) {
            getView().setVisible(false, "changepayer");
            getView().setEnable(false, "e_actamt");
        }
        DynamicObject receivingtype = (DynamicObject)this.getValue("receivingtype");
        boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
        // The settlement org column is shown for partreceivable types and hidden only when
        // multi-type is off; otherwise its visibility is left unchanged.
        if (receivingtype != null && receivingtype.getBoolean("ispartreceivable")) {
            getView().setVisible(true, "e_settleorg");
        } else if (!multireceivingtype) {
            getView().setVisible(false, "e_settleorg");
        }
        // A disabled receiving type (enable "0") is removed from the header when the bill is
        // opened.
        if (receivingtype != null && "0".equals(receivingtype.getString("enable"))) {
            this.setValue("receivingtype", null);
        }
        getModel().setDataChanged(false);
    }

     /**
      * Derives the header state from the row receiving types. More than one distinct row type
      * switches multi-type on and, if the header has no type, gives it the type loaded by the
      * fixed id at the top. One distinct type with no untyped row switches multi-type off, and
      * fills an empty header with that type. No typed rows at all copies the header type to every
      * row and switches multi-type off, provided the header has a type.
      */
     private void fillterEntryReceType() {
         boolean ishavenull = false;// 收款明细有没有收款类型为空的行
         DynamicObject defaultPayMentBillType = BusinessDataServiceHelper.loadSingle(1833464176371407872L,
                 "cas_receivingbilltype");
         DynamicObject receivingtype = (DynamicObject)getModel().getValue("receivingtype");
         // Distinctness follows the equality of the row objects as the HashSet judges it.
         Set<DynamicObject> entryReceTypes = new HashSet<>(4);
         DynamicObjectCollection entrys = (DynamicObjectCollection) getModel().getValue("entry");
         for (DynamicObject entry : entrys) {
             DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
             if (e_paymenttype != null) {
                 entryReceTypes.add(e_paymenttype);
             } else {
                 ishavenull = true;
             }
         }
         if (entryReceTypes != null && entryReceTypes.size() > 0) {
             if (entryReceTypes.size() > 1) {
                 getModel().setValue("multireceivingtype", true);
                 if (receivingtype == null) {
                     getModel().setValue("receivingtype", defaultPayMentBillType);
                 }
             } else {
                 // With one type and some untyped rows, the multi-type flag is left as it was.
                 if (!ishavenull) {
                     getModel().setValue("multireceivingtype", false);
                 }
                 if (receivingtype == null) {
                     Iterator<DynamicObject> iterator = entryReceTypes.iterator();
                     if (iterator.hasNext()) {
                         getModel().setValue("receivingtype", iterator.next());
                     }
                 }
             }
         } else {
             // 如果分录行为空且表头有收款类型则给每一行赋予表头收款类型
             if (receivingtype != null) {
                 for (int i = 0; i < entrys.size(); i++) {
                     getModel().setValue("e_receivingtype", receivingtype, i);
                 }
                 getModel().setValue("multireceivingtype", false);
             }
         }
 
    }

    /**
     * 显示退单原因
     */
    private void showChargeReason() {
        Object chargereason = getModel().getValue("reason");
        // The page-cache flag makes the chargeback reason appear only once per page, even though
        // afterBindData runs after every rebind.
        if (chargereason != null && !"".equals(chargereason) && getPageCache().get("chargereason") == null) {
            String msg = String.format(ResManager.loadKDString("收款单(%1$s)已退单。退单原因:%2$s", "ReceivingBillEdit_17", "fi-cas-formplugin"),
                getModel().getValue("billno"), String.valueOf(chargereason));
            this.getView().showMessage(msg);
            getPageCache().put("chargereason", "yes");
        }
    }

    /**
     * 设置核心单据类型下拉选择框
     */
    private void setEcorebilltype() {
        // Without a receiving type the combo gets both core bill lists; with one it gets the
        // settle list for partreceivable types and the unsettle list otherwise, plus the other
        // list when multi-type is on.
        DynamicObject recType = getDynamicObject("receivingtype");
        if (recType == null) {
            setByIspartreceivable();
            return;
        }
        boolean isAr = recType.getBoolean("ispartreceivable");
        // 设置下拉选项值
        setByIspartreceivable(isAr);

    }

    /**
     * Both calls pass false, so with multi-type on each call also appends the settle list without
     * cas_paybill.
     */
    private void setByIspartreceivable() {
        List<ComboItem> coreComboItem = new ArrayList<>();
        ComboProp property = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("settlecorebilltype");
        ComboProp propertyUn = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("unsettlecorebilltype");
        getCoreComboItem(coreComboItem, property, false);
        getCoreComboItem(coreComboItem, propertyUn, false);
        ComboEdit coreCbo = (ComboEdit)this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }

    private void setByIspartreceivable(boolean isPart) {
        List<ComboItem> coreComboItem = new ArrayList<>();
        ComboProp property = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(isPart ? "settlecorebilltype" : "unsettlecorebilltype");
        getCoreComboItem(coreComboItem, property, isPart);
        ComboEdit coreCbo = (ComboEdit)this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }

    /**
     * Copies a combo property's name and value pairs into the list; when multi-type is on it also
     * appends the opposite list, skipping cas_paybill. For example, isPart true with multi-type on
     * yields every settle item followed by the unsettle items other than cas_paybill.
     */
    private void getCoreComboItem(List<ComboItem> coreComboItem, ComboProp property, boolean isPart) {
        boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
        if (EmptyUtil.isNoEmpty(property)) {
            List<ValueMapItem> comboItems = property.getComboItems();
            if (EmptyUtil.isNoEmpty(comboItems)) {
                ComboItem comboItem = null;
                for (ValueMapItem valueMapItem :comboItems) {
                    comboItem = new ComboItem(valueMapItem.getName() , valueMapItem.getValue());
                    coreComboItem.add(comboItem);
                }
            }
        }
        if (multireceivingtype) {
            ComboProp propertyOther = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(isPart ? "unsettlecorebilltype" : "settlecorebilltype");
            if (EmptyUtil.isNoEmpty(propertyOther)) {
                List<ValueMapItem> comboItemsOther = propertyOther.getComboItems();
                if (EmptyUtil.isNoEmpty(comboItemsOther)) {
                    ComboItem comboItem = null;
                    for (ValueMapItem valueMapItem :comboItemsOther) {
                        // 排除付款单
                        if ("cas_paybill".equals(valueMapItem.getValue())) {
                            continue;
                        } else {
                            comboItem = new ComboItem(valueMapItem.getName() , valueMapItem.getValue());
                            coreComboItem.add(comboItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置默认汇率表
     * 
     * @param orgId
     */
    private void setDefaultExratetable(Long orgId) {
        // 兼容性处理，如果默认汇率表不存在不报错处理
        Long exchangeRateTableId = 0L;
        // Any exception while reading the org's default rate table is swallowed, and the 0L
        // initial value is then written unchanged.
        try {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception ex) {

        }
        getModel().setValue("exratetable", exchangeRateTableId);
    }

    /**
     * 设置结算组织
     */
    private void setSettleOrg(boolean isBindData) {
        // A partreceivable type shows the settlement org column. Bills sourced from ar_finarbill
        // keep their row settlement orgs. Otherwise, with an open org, bind time fills only rows
        // that have no settlement org, while every other caller overwrites all rows.
        IDataModel model = getModel();
        // 收款明细结算组织
        DynamicObject receivingtype = (DynamicObject)this.getValue("receivingtype");
        Object openOrg = model.getValue("openorg");
        if (receivingtype != null && receivingtype.getBoolean("ispartreceivable")) {
            this.getView().setVisible(true, "e_settleorg");
        }
        Object sourceBillType = model.getValue("sourcebilltype");// 来源单据类型
        if ("ar_finarbill".equals(sourceBillType)) {
            return;
        }
        if (openOrg != null) {
            DynamicObject accountOrg = (DynamicObject)openOrg;
            for (int i = 0; i < model.getEntryRowCount(ENTRY); i++) {
                if (isBindData) {
                    if (CasHelper.isEmpty((Object)model.getValue("e_settleorg", i))) {
                        this.setValue("e_settleorg", accountOrg.getPkValue(), i);
                    }
                } else {
                    this.setValue("e_settleorg", accountOrg.getPkValue(), i);
                }
            }
        }
    }

    /**
     * 原币与本位币相同时汇率不可编辑
     */
    protected void setExchangerateEditable() {
        // Only disables the exchange rate when the two currencies have the same id; it never
        // re-enables it, so an earlier disable stays after the currency changes.
        DynamicObject srcCurrency = this.getDynamicObject("currency");
        DynamicObject destCurrency = this.getDynamicObject("basecurrency");
        if (srcCurrency != null && destCurrency != null) {
            if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
                getView().setEnable(Boolean.valueOf(false), "exchangerate");
            }
        } else {
            return;
        }

    }

    /**
     * 设置币别管控
     */
    private void setCurrencyEditable() {
        // Converted bills lock the currency. Otherwise the account matching the settlement type
        // decides: a cash account allows editing unless isbycurrency is set, a bank account only
        // when ismulcurrency is set, and no account leaves the currency editable.
        boolean isCurrencyEditable = true;
        // 1.转换生成的收款单币别不可编辑
        if (isBotpCreate()) {
            isCurrencyEditable = false;
        } else {
            // 2.通过结算方式，获取对应的账户
            DynamicObject settleType = this.getDynamicObject("settletype");
            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
            if (isCash) {
                DynamicObject accountCash = getDynamicObject("accountcash");
                if (accountCash != null) {
                    isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
                }
            } else {
                DynamicObject accountBank = getDynamicObject("accountbank");
                if (accountBank != null) {
                    isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
                }
            }
        }
        this.getView().setEnable(Boolean.valueOf(isCurrencyEditable), "currency");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id must not be null, since equals is called on it.
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Yes on the voucher warning reloads the bill by number; without settlement records
        // cancelrec runs at once, otherwise cancelRecCheckSettle shows the settlement confirmation
        // and cancelrec waits for that answer.
        if (StringUtils.equals(id, "CONFIRM_CANCELREC_CALLBACK")) {
            if (MessageBoxResult.Yes.equals(res)) {
                String billno = (String)this.getModel().getValue("billno");
                DynamicObject recObj = BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billno",
                    new QFilter[] {new QFilter("billno", "=", billno)});
                if (!cancelRecCheckSettle(recObj)) {
                    this.getView().invokeOperation("cancelrec");
                }
            }
        }
        if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK")) {
            if (MessageBoxResult.Yes.equals(res)) {
                this.getView().invokeOperation("cancelrec");
            }
        }
        // The two delete confirmations differ only in the delrecpay variable, which is set only
        // for bills that came from a pay bill.
        if (id.equals(CONFIRM_DEL_CALLBACK)) {
            OperateOption option = OperateOption.create();
            if (MessageBoxResult.Yes.equals(res)) {
                option.setVariableValue("delrecpay", "1");
                this.getView().invokeOperation("delete", option);
            }
        } else if (id.equals(CONFIRM_DELETE_CALLBACK)) {
            if (MessageBoxResult.Yes.equals(res)) {
                this.getView().invokeOperation("delete");
            }
        }
        // Yes clears the header type and every row type; Cancel sets multi-type back on, because
        // the flag had already been switched off when the confirmation was shown.
        if (KEY_CLOSECALLBACK_CLEARRECEIVINGTYPECONFIRM.equals(id)) {
            if (MessageBoxResult.Yes.equals(res)) {
                getModel().setValue("receivingtype", null);
                for (int i = 0; i < getModel().getEntryRowCount(ENTRY); i++) {
                    this.setValue("e_receivingtype", null, i);
                }
            }
        }
        if (KEY_CLOSECALLBACK_CLEARRECEIVINGTYPECONFIRM.equals(id) && MessageBoxResult.Cancel.equals(res)) {
            getModel().setValue("multireceivingtype", true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks run in order and several end the method early. An empty row selection for
        // copyentryrow or deleteentry shows a tip and skips the later checks, trackdown is flagged
        // for the listed settlement types, and a closed bank account aborts recbook with an
        // exception. For receivingrec the saved bill must be audited in the database, and when no
        // drafts are given they are allocated automatically or chosen in a pop-up.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("copyentryrow".equals(operateKey)) {
            EntryGrid entry = (EntryGrid)getControl(ENTRY);
            if (entry.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "ReceivingBillEdit_9", "fi-cas-formplugin"));
                return;
            }
        }

        if ("trackdown".equals(operateKey)) {
            DynamicObject settleType = (DynamicObject)getModel().getValue("settletype");
            if (settleType != null) {
                String  settlementtype = settleType.getString("settlementtype");
                if (EmptyUtil.isNoEmpty(settlementtype) && settleTypes.contains(settlementtype)) {
                    // The flag is placed on the operation's own options, so it applies to this
                    // trackdown run only.
                    op.getOption().setVariableValue("botp_track_edit_status", "true");
                }
            }
        }

        if ("deleteentry".equals(operateKey)) {
            EntryGrid entry = (EntryGrid)getControl(ENTRY);
            if (entry.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "ReceivingBillEdit_9", "fi-cas-formplugin"));
                return;
            }
        }
        if ("recbook".equals(operateKey)) {
            DynamicObject accountBank = this.getDynamicObject("accountbank");
            if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。","PaymentErrorCode_47", "fi-cas-business"), accountBank.getString("number")));
            }
        }

        // This runs before the receivingrec branch, so a bill with settlement records is refused
        // before any draft handling.
        if ((Arrays.asList("unaudit", "chargeback", "delete", "receivingrec").contains(operateKey))
            && PayBillHepler.getViewSettle(this.getModel().getDataEntity()).size() > 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s已存在结算记录，导致操作失败。如需继续执行操作，请先反结算。",
                "PaymentBillList_36", "fi-cas-formplugin"), ""));
            args.setCancel(true);
            return;
        }
        if ("receivingrec".equals(operateKey)) {
            Object recPkValue = this.getModel().getDataEntity().getPkValue();
            if (!CasHelper.isEmpty(recPkValue)) {
                // The status is read from the database rather than the page, so an unsaved status
                // change on the page does not pass; an unsaved bill with no primary key skips this
                // check.
                DynamicObject recdb = BusinessDataServiceHelper.loadSingle(recPkValue, "cas_recbill", "id,billstatus");
                String billstatus = recdb.getString("billstatus");
                if (!billstatus.equals(BillStatusEnum.AUDIT.getValue())) {
                    throw new KDBizException(new ReceivErrorCode().STATUS_CANNOT_REC());
                }
            }
            String sourceBillType = (String)this.getValue("sourcebilltype");
            // Bills sourced from cas_claimcenterbill skip draft handling entirely.
            if ("cas_claimcenterbill".equals(sourceBillType)) {
                return;
            }
            String draftIds = op.getOption().getVariableValue("draftids", "");
            // 未指定票据时进行票据分配
            if (StringUtils.isEmpty(draftIds)) {
                // Automatic allocation uses the saved bill; when it finds drafts their ids are put
                // into draftids and the operation continues without the pop-up.
                List<DynamicObject> fillDraft = RecDraftHelper.fillDraft(new Object[] {recPkValue}, false);
                if (fillDraft != null && fillDraft.size() > 0) {
                    DynamicObjectCollection draftDataColl = fillDraft.get(0).getDynamicObjectCollection("draftbill");
                    List<Object> draftNoList =
                            (List<Object>)draftDataColl.stream().map(o -> ((DynamicObject)o.getDynamicObject("fbasedataid")).getPkValue())
                                .collect(Collectors.toList());
                    // 将获取到的票据ID存放在参数中
                    op.getOption().setVariableValue("draftids", JSON.toJSONString(draftNoList));
                    
                    return;
                }
                DynamicObject orgData = (DynamicObject)this.getValue("org");
                Long pkValue = (Long)orgData.getPkValue();
                // 收款组织参数：收款时是否选择票据
                boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs123");
                // 获取单据所有的数据
                DynamicObject data = this.getModel().getDataEntity(true);
                // The pop-up is opened only when org parameter cs123 is on and the helper says the
                // bill needs drafts; the operation is then cancelled and rerun from closedCallBack
                // with the picked ids.
                if(selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(data)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setAppId("cas");
                    showParameter.setFormId("cas_receiver_selectdraft");
                    showParameter.setCustomParam("recBillId", data.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CLOSECALLBACK_CHARGEBACK));
                    this.getView().showForm(showParameter);
                    // 取消当前操作
                    args.setCancel(true);
                }
            }
        }
        return;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        // A successful beforesubmit runs the warning check against the current data. copyentryrow
        // recomputes totals, and newentry gives the new last row the header type when multi-type
        // is off. After any successful operation the change buttons follow the status and source
        // bill, the amount locks are reapplied after submit, unsubmit or unaudit, the type fields
        // are refreshed after save or submit, and the toolbar is rebuilt.
        super.afterDoOperation(arg);
        // 调用预警系数check方法
        if ("beforesubmit".equals(arg.getOperateKey()) && arg.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            RecWarningHelper.submitValidate(dataEntity, this);

        }
        if ("copyentryrow".equals(arg.getOperateKey())) {
            // 实收金额合计
            this.calculateAmt();
        }
        if ("newentry".equals(arg.getOperateKey())) {
            boolean multireceivingtype = this.getModel().getDataEntity().getBoolean("multireceivingtype");
            DynamicObject receivingtype = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("receivingtype");
            if (!multireceivingtype) {
                int index = getModel().getEntryRowCount(ENTRY) - 1;
                getModel().setValue("e_receivingtype", receivingtype, index);
            }
        }
        OperationResult result = arg.getOperationResult();
        if (result != null) {// 更新
            boolean isSuccess = result.isSuccess();
            if (isSuccess) {
                String billStatus = (String)this.getModel().getValue("billstatus");
                if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                    this.getView().setVisible(false, "changepayee", "changepayer");
                } else {
                    Object sourceBillType = getModel().getValue("sourcebilltype");
                    if ("cas_recbill".equals(sourceBillType)) {
                        this.getView().setVisible(false, "changepayer");
                        this.getView().setVisible(true, "changepayee");
                    } else if ("cas_paybill".equals(sourceBillType)) {
                        this.getView().setVisible(false, "changepayee", "changepayer");
                    } else {
                        this.getView().setVisible(true, "changepayee", "changepayer");
                    }
                }
                if ("submit".equals(arg.getOperateKey()) || "unsubmit".equals(arg.getOperateKey())
                    || "unaudit".equals(arg.getOperateKey())) {
                    this.controlRecAmt();
                }
                if ("save".equals(arg.getOperateKey()) || "submit".equals(arg.getOperateKey())) {
                    this.getView().updateView("multireceivingtype");
                    this.getView().updateView("receivingtype");
                    for (int i = 0; i < getModel().getEntryRowCount(ENTRY); i++) {
                        this.getView().updateView("e_receivingtype", i);
                        this.getView().updateView("e_settleorg", i);
                    }
                }
                fillToolBar();
           }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Keys are lower-cased before matching the toolbar items.
        super.itemClick(evt);
        String key = evt.getItemKey().toLowerCase();
        if ("bar_cancelrec".equals(key)) {
            this.cancelRec();
        } else if ("viewarsettle".equals(key)) {
            this.viewArSettle();
        } else if ("viewdrafbill".equals(key)) {
            this.viewDrafBill();
        }
    }

    private void viewDrafBill() {
        // Collects the ids of the drafts linked on the bill and opens them in a new tab in lookup
        // mode; with no linked drafts a tip is shown instead.
        DynamicObjectCollection draftBills = (DynamicObjectCollection)getModel().getValue("draftbill");
        if (draftBills != null && draftBills.size() > 0) {
           Set<Long> idSet = new HashSet<>();
           for (DynamicObject draftBill : draftBills) {
               idSet.add(((DynamicObject)draftBill.get("fbasedataid")).getLong("id"));
               
           }
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("cdm_payandrecdraft_f7");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setLookUp(true);
            
            QFilter qFilter = new QFilter("id", "in", idSet);
            parameter.getListFilterParameter().getQFilters().add(qFilter);

            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin"));
        }
        
    }

    /**
     * 收款单取消收款
     */
    public void cancelRec() {
        // The bill is reloaded by bill number. Any status other than D runs cancelrec at once. For
        // status D, org parameter cs114 equal to 3 together with a generated voucher asks for
        // confirmation first; otherwise existing settlement records ask for confirmation through
        // cancelRecCheckSettle, and without records cancelrec runs. The entry and amount area are
        // refreshed at the end.
        String billno = (String)this.getModel().getValue("billno");
        DynamicObject recObj = BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billno,isvoucher,billstatus",
            new QFilter[] {new QFilter("billno", "=", billno)});
        String billstatus = recObj.getString("billstatus");
        if (!billstatus.equals("D")) {
            this.getView().invokeOperation("cancelrec");
            return;
        }
        Object org = getModel().getValue("org");
        if (org == null) {
            return;
        }
        int CS114 = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"), "cs114");
        Boolean isv = (Boolean)recObj.getBoolean("isvoucher");
        if (3 == CS114 && isv) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("(%s)单据已经生成凭证，是否继续取消收款？", "ReceivingBillEdit_10", "fi-cas-formplugin"), billno),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELREC_CALLBACK", this));
        } else {
            if (!cancelRecCheckSettle(recObj)) {
                this.getView().invokeOperation("cancelrec");
            }
        }
        this.getView().updateView("entry");
        this.getView().updateView("flex_amountinfo");
    }

    /**
     * 非补充合同且非组织分拆的单据，按单据状态控制工具栏按钮可见性
     */
    private void fillToolBar() {
        // Applies only when the bill is neither a supplementary contract nor an org-split bill.
        // Every toolbar and row button is hidden first, then the ones for the current status are
        // shown: save, submit, delete and row tools for SAVE; unsubmit and audit for SUBMIT;
        // unaudit, receive and voucher buttons for AUDIT; cancel-receive, voucher buttons and
        // baritemap for D. Other statuses keep everything hidden, and bar_new and bar_submitandnew
        // stay hidden in every status.
        if (!(boolean)getModel().getValue("issupplecontract") && !(boolean)getModel().getValue("isorgsdivide")) {
            getView().setVisible(false, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_audit",
                "bar_unaudit", "bar_rec", "bar_cancelrec", "genvoucher", "deletevoucher");
            getView().setVisible(false, "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup", "contractnumber");
            String billStatus = getModel().getDataEntity().getString("billstatus");
            if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                this.getView().setVisible(true, "changepayee", "changepayer");
                Object sourceBillType = getModel().getValue("sourcebilltype");
                if ("cas_recbill".equals(sourceBillType)) {
                    this.getView().setVisible(false, "changepayer");
                } else if ("cas_paybill".equals(sourceBillType)) {
                    this.getView().setVisible(false, "changepayee", "changepayer");
                }
                getView().setVisible(true, "bar_save", "bar_submit", "bar_del");
                getView().setVisible(true, "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup");
            } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
                this.getView().setVisible(false, "changepayee");
                this.getView().setVisible(false, "changepayer");
                getView().setVisible(true, "bar_unsubmit", "bar_audit");
            } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
                this.getView().setVisible(false, "changepayee");
                this.getView().setVisible(false, "changepayer");
                getView().setVisible(true, "bar_unaudit", "bar_rec", "genvoucher", "deletevoucher");
            } else if (billStatus.equals("D")) {
                this.getView().setVisible(false, "changepayee");
                this.getView().setVisible(false, "changepayer");
                getView().setVisible(true, "bar_cancelrec", "genvoucher", "deletevoucher");
                getView().setVisible(true, "baritemap");
            }
        }
    }

    /**
     * 左下收款人展示信息
     */
    private void setPayeeInfo4Lb() {
        // Fills the lower-left payee panel: org name, fixed org icon, the cash account number for
        // cash settlement or the bank account number split into groups of four otherwise, and the
        // payee bank name. The bank name controls are hidden for cash settlement.
        DynamicObject org = this.getDynamicObject("org");
        ((Label)this.getControl("orgv")).setText(CasHelper.getLocalValue(org, "name"));
        // 收款组织默认图片
        Image orgPic = (Image)this.getControl("orgpic");
        String defaultUrl = "/icons/pc/entrance/cn_sk_80_80.png";
        orgPic.setUrl(defaultUrl);
        // 账户信息
        boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject)getModel().getValue("settletype"));
        DynamicObject payerAcctBank = getDynamicObject("accountbank");
        DynamicObject accountCash = getDynamicObject("accountcash");
        String v_payeebanknum = "";
        if (isCash && accountCash != null) {
            v_payeebanknum = accountCash.getString("number");
        }
        if (!isCash && payerAcctBank != null) {
            v_payeebanknum = kd.fi.cas.util.StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
        }
        ((Label)this.getControl("payeebanknumv")).setText(v_payeebanknum);
        DynamicObject payerBank = this.getDynamicObject("payeebank");
        String v_payerbankname = "";
        if (payerBank != null) {
            v_payerbankname = CasHelper.getLocalValue(payerBank, "name");
        }
        ((Label)this.getControl("payeebanknamev")).setText(v_payerbankname);
        // 隐藏银行信息
        this.getView().setVisible(!isCash, "payerbanknamelb", "payeebanknamev");
    }

    @Override
    protected String recPayAccount() {
        return "accountbank";
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // For rows added to the detail entry, an empty settlement org is filled by setSettleValue,
        // and without multi-type the header receiving type is copied onto the row; the amount
        // locks are reapplied after any row is added.
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
        DynamicObject receivingtype = (DynamicObject)getModel().getValue("receivingtype");
		
        if (ENTRY.equals(entryProp.getName())) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                if (row.getDataEntity().get("e_settleorg") == null) {
                    this.setSettleValue(row.getRowIndex());
                }
                if (!multireceivingtype) {
                    getModel().setValue("e_receivingtype", receivingtype, row.getRowIndex());
                }
            }
            
        }
        this.controlRecAmt();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 来源为付款单或虚拟收款单时，删除前需确认
        String opKey = evt.getOperationKey();
        if ("delete".equals(opKey)) {
            if ("cas_paybill".equals(this.getString("sourcebilltype"))) {
                evt.setCancel(true);
                String billno = this.getString("billno");
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s收款单由内部收付协同业务自动生成，是否确认删除？","ReceivingBillEdit_19", "fi-cas-formplugin"),
                        billno),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DEL_CALLBACK, this));
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            boolean isvirtual = dataEntity.getBoolean("isvirtual");
            if ("cas_recbill".equals(this.getString("sourcebilltype")) && isvirtual) {
                evt.setCancel(true);
                String billno = dataEntity.getString("billno");
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("%s虚拟收款单由组织间清分业务触发自动下推的单据，请确认是否删除？", "ReceivingBillEdit_33", "fi-cas-formplugin"), billno),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DELETE_CALLBACK, this));

            }
        }
    }

    /**
     * 设置分录结算组织
     * 
     * @param index
     */
    private void setSettleValue(int index) {
        // The org is reloaded to read fisaccounting. An accounting org becomes the row's
        // settlement org; otherwise the bank account's open org is used, and with no bank account
        // the row is left unchanged. The header org must be set.
        DynamicObject recOrg = getModel().getDataEntity().getDynamicObject("org");// 收款组织
        recOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(),
            "fisaccounting");
        if (recOrg.getBoolean("fisaccounting")) {
            getModel().setValue("e_settleorg", getValue("org"), index);
            return;
        } else {
            DynamicObject recAccount = getModel().getDataEntity().getDynamicObject("accountbank");
            if (recAccount != null) {
                getModel().setValue("e_settleorg", recAccount.get("openorg"), index);
                return;
            }
        }
    }

    private void viewArSettle() {
        // A primary key of 0 shows the no-record tip without querying. Otherwise the settlement
        // records where the bill is the main side and where it is the assistant side are merged
        // into one set and opened in a new tab.
        Long billId = (Long)this.getModel().getDataEntity().getPkValue();
        if (billId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无结算记录。", "ReceivingBillList_2", "fi-cas-formplugin"));
            return;
        }
        Set<Long> mainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ar_settlerecord", "cas_recbill", new Object[] {billId});
        Set<Long> asstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ar_settlerecord", "cas_recbill", new Object[] {billId});
        Set<Long> settleRecordIds = new HashSet<>();
        settleRecordIds.addAll(mainSettleIds);
        settleRecordIds.addAll(asstSettleIds);
        if (settleRecordIds.size() > 0) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ar_settlerecord");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("id", "in", settleRecordIds));
            parameter.setListFilterParameter(param);
            parameter.setCustomParam("checkKey", true);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无结算记录。", "ReceivingBillList_2", "fi-cas-formplugin"));
        }

    }
    
    /**
     * 页面缓存中是否存在地址簿管控标识
     * 
     * @return
     */
    private boolean isHwControl() {
        // Only the presence of the key matters; its value is never read.
        if (getPageCache().getAll().containsKey("isHwControl")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否存在结算记录，存在时弹出反结算确认
     * @param recObj 收款单
     * @return true 存在结算记录
     */
    public Boolean cancelRecCheckSettle(DynamicObject recObj) {
        // Returns TRUE after showing the settlement confirmation when the bill appears in any AR
        // settlement record, as main or assistant; callers then skip cancelrec, and Yes on the
        // confirmation runs it from confirmCallBack.
        Boolean result = Boolean.FALSE;
        boolean exists = SettleRecordQueryHelperForCas.isExistsSettlesByMain("ar_settlerecord", "cas_recbill", new Object[] {recObj.getPkValue()},null);
        boolean exists2 =  SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ar_settlerecord", "cas_recbill", new Object[] {recObj.getPkValue()}, null);
        if (exists || exists2) {
            StringBuilder settleSb = new StringBuilder();
            String billno = recObj.getString("billno");
            settleSb.append(
                    String.format(ResManager.loadKDString("(%s)单据已经完成结算", "PaymentBillList_28", "fi-cas-formplugin"), billno));
            this.getView().showConfirm(settleSb.append("，")
                    .append(ResManager.loadKDString("如果继续操作将会自动反结算对应的结算记录，是否继续？", "PaymentBillList_29", "fi-cas-formplugin")).toString(),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", this));
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * Each row takes the fund flow item of its own receiving type; rows without a type, or whose
     * type has no item, are skipped. isCover overwrites existing items, otherwise only empty ones
     * are filled.
     */
    private void fillFundflowItem(boolean isCover, DynamicObject defaultFundsItem) {
        for (int i = 0; i < getModel().getEntryRowCount(ENTRY); i++) {
            DynamicObject e_receivingtype = (DynamicObject)getModel().getValue("e_receivingtype", i);
            if (EmptyUtil.isEmpty(e_receivingtype)) {
                continue;
            }
            DynamicObject fundflowitem = e_receivingtype.getDynamicObject("fundflowitem");
            if (EmptyUtil.isEmpty(fundflowitem)) {
                continue;
            }
            if (isCover) {
                setValue("e_fundflowitem", fundflowitem.getPkValue(),i);
            } else {
                setValueIfAbsent("e_fundflowitem", fundflowitem.getPkValue() ,i);
            }
        }
    }


    /**
     * For the "other" payer type any non-blank payername counts; for every other type a non-empty
     * payer id is required, with a missing payer treated as 0.
     */
    private boolean hasPayerInfo() {
        Long payerId = Long.parseLong(this.getValue("payer") == null ? "0" : this.getValue("payer").toString());
        String payertype = getString("payertype");
        if (isOther(payertype)) {
            return !kd.fi.cas.util.StringUtils.isBlank(this.getString("payername"));
        } else {
            if (CasHelper.isNotEmpty(payerId)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean isOther(Object payertype) {
        return isAimType(AsstActTypeEnum.OTHER, payertype);
    }
    
    /**
     * A null payer type never matches, because equals is called on the enum value.
     */
    private static boolean isAimType(AsstActTypeEnum asstactType, Object payertype) {
        return asstactType.getValue().equals(payertype);
    }

     /**
     * 新增二开扩展字段对外服务业务埋点
     *
     * @param lfp
     * @param recBill
     */
    private void setIFilters(ListFilterParameter lfp, DynamicObject recBill) {
        // Every IRecbillFilter registered under fi.cas.filter.recbill receives the list filter and
        // the bill and may change the filter in place; the null returned from the lambda carries
        // no result.
        logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter");
        PluginProxy<IRecbillFilter> pluginProxy = PluginProxy.create(IRecbillFilter.class, "fi.cas.filter.recbill");
        pluginProxy.callReplace(filter -> {
            filter.setIFilters(lfp, recBill);
            return null;
        });
    }

}
