/*
 * Drives the edit form of an agent payment bill: a header with the paying org, a bank or cash
 * payer account, currencies and a payment channel, and payee rows in the "entry" grid.
 * registerListener attaches click listeners and lookup filters. afterCreateNewData, afterLoadData
 * and afterBindData seed defaults, totals and field visibility. propertyChanged then routes each
 * field edit to a handler, and those handlers cascade (org to payer account to bank, currency,
 * channel, settlement type and balance). Submit, pay, cancel pay, void, signing and entry import
 * run across several requests through operation keys, callback ids and page-cache entries. Two
 * instance flags, skipPropChange and cancelProChangedOnce, each swallow the next change event so
 * that writes made by code do not re-trigger the handlers.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.business.helper.AgentFillPropHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.AgentPayBillPluginHelper;
import kd.fi.cas.helper.AgentPayHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BotpFixLinkHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.SCAccountInfo;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FormUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Implements ClickListener so that click() can react to the payee text fields, and
 * SignCallbackLisenter so that signCallback can resume the submit-to-bank flow after the client
 * signs.
 */
public class AgentPayBillEdit extends CasBillEdit implements ClickListener, SignCallbackLisenter {

    private static Log logger = LogFactory.getLog(AgentPayBillEdit.class);
    private static final String SAVE = "bar_save";
    private static final String SUBMIT = "bar_submit";
    private static final String CANCELPAY = "bar_cancelpay";
    private static final String COMMITBE = "bar_commitbe";
    private static final String PAYEENAMEF7 = "payeenamef7";
    private static final String PAYEEACCTBANKF7 = "payeeaccountf7";
    // 选择的收款人类型
    private static final String PAYEETYPELIST = "payeetypelist";

    // cancelProChanged标志
    private boolean cancelProChangedOnce = false;

    // 是否在加载数据过程中
    private boolean isInLoadAction = false;

    //作废的回调标识
    private static final String KEY_CANCELLATION = "cancellation";
    /**
     * 对内组织
     */
    private Long internalID;

    /**
     * Callback id of the modal that pay() opens for different-currency payment. closedCallBack
     * compares the returned action id with this same literal and then forwards the agreed rate,
     * paid amount, fee and quotation into the "pay" operation.
     */
    private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
    /**
     * When true, the next propertyChanged call only resets this flag and dispatches nothing.
     * entryImportDataHandler sets it around each imported e_amount write, so an import does not
     * run calculateAmount once per row; closedCallBack runs calculateAmount once after the import
     * instead.
     */
    private boolean skipPropChange;

    /**
     * Registers the five text fields whose clicks open lookups in click(), then installs every
     * lookup filter through initF7. The lookup filters are built when a lookup opens, not at
     * registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The payee account fields and the bank-name and applicant-name text fields have no lookup
        // of their own. Clicking one of them opens a hidden lookup from click().
        this.addClickListeners(new String[]{"payeename", "payeeacctbank", "encryptpayeeacctbank", "payeebankname", "applyname"});
        initF7();
    }

    /**
     * Attaches before-select listeners to the lookup fields. Each listener reads the current model
     * values at the moment the lookup opens and narrows its list from them, so the filters follow
     * later edits without being registered again.
     */
    private void initF7() {
        BasedataEdit openorg = getControl("openorg");
        // The opening-org lookup is limited to accounting orgs the current user may use for agent
        // payment bills in the current app. When the form was opened without an app id, the "cas"
        // app is used instead.
        openorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 是否是当前应用
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            DynamicObjectCollection orgList = OrgHelper.getAuthorizedAcctOrg(Long.valueOf(RequestContext.get().getUserId()), appId,
                    "cas_agentpaybill", "47156aff000000ac");
            // A null result from the permission helper leaves the range parameter unset, so this
            // listener then adds no org restriction.
            if (orgList != null) {
                showParameter.setCustomParam("range", OrgHelper.getIdList(orgList));
            }
        });

        BasedataEdit orgF7 = getControl("org");
        // The paying-org lookup uses the same permission item as the opening-org lookup but asks
        // getAuthorizedBankOrg for the list, so only orgs the user may use as bank orgs are
        // offered.
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 是否是当前应用
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()), appId,
                    "cas_agentpaybill", "47156aff000000ac");
            if (orgList != null) {
                showParameter.setCustomParam("range", OrgHelper.getIdList(orgList));
            }
        });
        // 付款账户
        BasedataEdit payerAcctBankF7 = getControl("payeracctbank");
        // The payer-account lookup combines several filters: usable accounts of the header org (or
        // the general usable filter when no org is chosen), a currency match for pushed bills, a
        // virtual or non-virtual account filter that follows the settlement type, and the
        // exclusion of inner accounts.
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filters = new ArrayList<>();
            Long orgId = getPk("org");
            DynamicObject settletype = getDynamicObject("settletype");
            boolean settleTypeVirtual = BaseDataHelper.isSettleTypeVirtual(settletype);

            if (orgId != null) {
                QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter(orgId);
                filters.addAll(Arrays.asList(usableAccountFilter));
            } else {
                filters.add(AccountBankHelper.getUsableFilter());
            }

            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
            // The currency filter applies only to bills created by push in same-currency mode. The
            // payer account must then hold the currency that came from the source bill.
            // Different-currency bills pay in dpcurrency, so they skip this filter.
            if (isBotpCreate() && !isDiffCur) {
                Long currencyId = getPk("currency");
                if (currencyId != null) {
                    filters.add(new QFilter("currency.fbasedataid.id", "=", currencyId));
                }
            }
            filters.add(VisibleVirtualAcctHelper.virtualOrNotAcctQf(settleTypeVirtual));

            // 排除内部账户
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ifm_inneracct", "id", new QFilter[]{});
            // Every id in ifm_inneracct is read each time the lookup opens and excluded through
            // "not in" on inneracct.id. The payer account therefore can never be linked to an
            // inner account.
            List<Object> innerAcctIds = Stream.of(dynamicObjects).map(v -> v.get("id")).collect(Collectors.toList());
            filters.add(new QFilter("inneracct.id", "not in", innerAcctIds));


            // Org isolation is turned off on the lookup, so the org limit comes only from the
            // usable-account filters added above.
            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setQFilters(filters);
        });
        // 现金账户
        BasedataEdit accountCashF7 = getControl("accountcash");
        // The cash-account lookup mirrors the bank-account lookup: usable cash accounts of the
        // header org, plus a currency match for pushed same-currency bills. It has no
        // virtual-account or inner-account filter.
        accountCashF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filters = new ArrayList<>();
            Long orgId = getPk("org");
            if (orgId != null) {
                QFilter[] usableAccountFilter = AccountCashHelper.getUsableAccountFilter(orgId);
                filters.addAll(Arrays.asList(usableAccountFilter));
            } else {
                filters.add(AccountCashHelper.getUsableFilter());
            }

            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
            if (isBotpCreate() && !isDiffCur) {
                Long currencyId = getPk("currency");
                if (currencyId != null) {
                    filters.add(new QFilter("currency.fbasedataid.id", "=", currencyId));
                }
            }


            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setQFilters(filters);
        });

        // 币别
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        // isdiffcur is read once, when the listeners are registered. Delegated bills and bills
        // already in different-currency mode at that point get no currency filter at all, and
        // later changes to isdiffcur neither add nor remove it.
        if (!this.isDelegAgent() && !isDiffCur) {
            BasedataEdit currencyF7 = getControl("currency");
            currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The filter starts with enabled currencies. It is then narrowed to the currencies
                // of the cash account for a cash settlement type, or of the payer bank account
                // otherwise. With no account chosen, or no currencies found, every enabled
                // currency stays selectable.
                QFilter filter = new QFilter("enable", "=", "1");
                DynamicObject settletype = getDynamicObject("settletype");
                boolean isCash = BaseDataHelper.isSettleTypeCash(settletype);

                Collection<Long> currencys = new ArrayList<>();
                if (isCash) {
                    Long accountId = getPk("accountcash");
                    if (accountId != null) {
                        currencys = AccountCashHelper.getCurrencys(Collections.singletonList(accountId));
                    }
                } else {
                    Long accountId = getPk("payeracctbank");
                    if (accountId != null) {
                        currencys = AccountBankHelper.getCurrencyPks(accountId);
                    }
                }

                if (!currencys.isEmpty()) {
                    filter = filter.and(new QFilter("id", "in", currencys));
                }
                showParameter.getListFilterParameter().setFilter(filter);
            });

        }
        // 收款人是个人，设置按条件过滤的员工收款信息F7
        BasedataEdit erPayeeF7 = getControl("erpayeef7");
        // The employee payee-info lookup works on the current entry row. It always filters on
        // status 'C', then narrows by the row's payee user and falls back to the payee name typed
        // on the row.
        erPayeeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            int index = getModel().getEntryCurrentRowIndex("entry");
            Object payeeName = getModel().getValue("payeename", index);
            DynamicObject user = getDynamicObject("payee", index);
            QFilter filter = new QFilter("status", "=", 'C');
            if (user != null) {
                QFilter payerFilter = new QFilter("payer", "=", user.getPkValue());
                QFilter isemployeeFilter = new QFilter("isemployee", "=", '1');
                // When a payee user is set, the lookup first reads that user's employee payee
                // records with the same status.
                DynamicObjectCollection query = QueryServiceHelper.query("er_payeer", "id", new QFilter[]{filter, payerFilter, isemployeeFilter});
                // If the user has no employee records but the row has a name, the lookup is
                // narrowed by that name. In every other case with a user set, it shows exactly the
                // ids found. For example, no records and a blank name yields an "id in" over an
                // empty array.
                if (query.isEmpty() && !StringUtils.isBlank(payeeName.toString().trim())) {
                    filter = filter.and(new QFilter("name", "=", payeeName));
                    filter.and(new QFilter("isemployee", "=", '0'));
                } else {
                    filter = new QFilter("id", "in", query.stream().map(dy -> dy.get("id")).toArray());
                }
            } else {
                // Without a payee user, a non-blank row name narrows the list by name, and a blank
                // name leaves only the status filter.
                if (!StringUtils.isBlank(payeeName.toString().trim())) {
                    filter = filter.and(new QFilter("name", "=", payeeName));
                }
            }
            showParameter.getListFilterParameter().setFilter(filter);
        });
        // 收款账户
        BasedataEdit payeeAcctBankF7 = getControl("payeeaccountf7");
        // The payee-account lookup adds no filters when the payee type is a bank account.
        // Otherwise the filters depend on the current row's payee and fall back to normal or
        // frozen accounts when the row has no payee.
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filters = new ArrayList<QFilter>();
            if (this.isPayeeAccountBank()) {
                // 收款人是银行账户；不给F7赋值
            } else { // 收款人是除银行账户外其它类型，按对内组织或收款组织过滤
                int index = getModel().getEntryCurrentRowIndex("entry");
                DynamicObject payee = this.getDynamicObject("payee", index);
                if (payee != null) {
                    Long orgId = null;
                    // Customers and suppliers use internalID, the internal org that
                    // addPayeeAccountBank resolved when the account field was last clicked. An org
                    // payee uses its own id. Other payee types leave orgId null.
                    if (this.isPayeeCustomer() || this.isPayeeSupplier()) {
                        orgId = this.internalID;
                    } else if (this.isPayeeOrg()) {
                        orgId = payee.getLong("id");
                    }

                    // 获取收款账号F7
                    if (orgId != null && (this.isPayeeCustomer() || this.isPayeeSupplier() || this.isPayeeOrg())) {
                        QFilter tempQ = new QFilter("company", "in", orgId);
                        filters.add(tempQ);
                        String[] temp = {"normal", "freeze"};
                        QFilter qFilter = new QFilter("acctstatus", "in", temp);
                        filters.add(qFilter);
                    } else {
                        // Without a resolved org (for example a user payee), the usable-account
                        // filter of AccountBankHelper is used, called with the null org.
                        filters.addAll(Arrays.asList(AccountBankHelper.getUsableAccountFilter(orgId)));
                    }
                    // The lookup's use-org is set to the same org, or to null when none was
                    // resolved.
                    showParameter.setUseOrgId(orgId);
                } else {
                    String[] temp = {"normal", "freeze"};
                    QFilter qFilter = new QFilter("acctstatus", "in", temp);
                    filters.add(qFilter);
                }
            }
            showParameter.getListFilterParameter().setQFilters(filters);
        });
        BasedataEdit payeeF7 = getControl("payee");
        // For an org payee, the payee lookup locks the org function and passes function id "08".
        // Customers and suppliers must have status C and be enabled. Suppliers must also have
        // payhold "0". Other payee types get no filter here.
        payeeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filters = new ArrayList<QFilter>();
            if (this.isPayeeOrg()) {
                showParameter.setCustomParam("islockfunc", Boolean.TRUE);
                showParameter.setCustomParam("orgFuncId", "08");
            } else if (this.isPayeeCustomer() || this.isPayeeSupplier()) {
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", "1"));
                if (this.isPayeeSupplier()) {
                    filters.add(new QFilter("payhold", "=", "0"));
                }
                showParameter.setCustomParam("orgFuncId", "08");
            }
            showParameter.getListFilterParameter().setQFilters(filters);
        });
        BasedataEdit delegorg = getView().getControl("delegorg");
        // The delegating-org lookup receives the same org function id as the payee lookup.
        delegorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCustomParam("orgFuncId", "08");
        });
        // These three helpers attach the remaining listeners: net-bank account, settlement type
        // and fund flow item.
        this.fillNetBankAcct();
        this.setSettlementTypeFilter();
        this.fillFundFlow();
    }

    /**
     * Sends the header org id to the fund flow item lookup as the custom parameter "org". The cast
     * and getPkValue call require that an org is already chosen when the lookup opens.
     */
    private void fillFundFlow() {
        BasedataEdit fundFlow = this.getControl("e_fundflowitem");
        fundFlow.addBeforeF7SelectListener((select) -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            Object org = this.getModel().getValue("org");
            showParam.setCustomParam("org", String.valueOf(((DynamicObject) org).getPkValue()));
        });
    }

    /**
     * Limits the settlement-type lookup to the types listed on the account field named by
     * getControlBankAcctForSettleType. When that field is empty, or its account lists no
     * settlement types, the lookup is left unfiltered.
     */
    protected void setSettlementTypeFilter() {
        BasedataEdit settletypeF7 = (BasedataEdit) this.getControl("settletype");
        settletypeF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (StringUtils.isNotEmpty(this.getControlBankAcctForSettleType())) {
                DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue(this.getControlBankAcctForSettleType());
                if (payerAcctBank != null) {
                    DynamicObjectCollection settlementypes = payerAcctBank.getDynamicObjectCollection("settlementtype");
                    // Each listed settlement type sits in a multi-value base data row under
                    // "fbasedataid", so its id is read from there.
                    if (settlementypes != null && settlementypes.size() > 0) {
                        Set<Long> idSet = new HashSet<>();
                        for (DynamicObject settlementype : settlementypes) {
                            idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
                        }

                        QFilter qFilter = new QFilter("id", "in", idSet);
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                }
            }

        });
    }

    /**
     * Names the account field that setSettlementTypeFilter reads. The method is protected and
     * non-final, so a subclass can point the filter at another account field.
     */
    protected String getControlBankAcctForSettleType() {
        return "payeracctbank";
    }

    /**
     * Returns true only when a payer account is chosen and it lists at least one net-bank account
     * under "netbank". setNetBankAcctVisible and paymentchannelChange use it to decide whether to
     * show the net-bank field.
     */
    private boolean isAcctBankExistOnlineBankAcct() {
        DynamicObject payeracctbank = (DynamicObject) this.getValue("payeracctbank");
        if (null != payeracctbank) {
            DynamicObjectCollection onlineBankAccts = payeracctbank.getDynamicObjectCollection("netbank");
            if (null != onlineBankAccts && onlineBankAccts.size() != 0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Limits the net-bank account lookup to the ids listed on the payer account's "netbank"
     * entries. The filter is appended to the lookup's existing filters, not set in place of them.
     */
    private void fillNetBankAcct() {
        BasedataEdit onlinebankacct = (BasedataEdit) this.getControl("netbankacct");
        onlinebankacct.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject payeracctbank = (DynamicObject) this.getValue("payeracctbank");
            List<Long> ids = new ArrayList<>();
            if (null != payeracctbank) {
                DynamicObjectCollection onlineBankAccts = payeracctbank.getDynamicObjectCollection("netbank");
                if (null != onlineBankAccts && onlineBankAccts.size() > 0) {
                    for (DynamicObject bankAcct : onlineBankAccts) {
                        ids.add((Long) bankAcct.getDynamicObject("fbasedataid").getPkValue());
                    }
                }
            }

            // When the payer account lists no net-bank accounts, 0L is added so that the "in"
            // filter is never built from an empty list.
            if (ids.size() == 0) {
                ids.add(0L);
            }

            QFilter qFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    /**
     * Seeds a new bill. The channel is reset to counter first. createNewModel fills defaults only
     * when the bill is not being created by import. The net-bank field starts hidden, a cash
     * settlement type gets its default cash account, and the exchange-rate, different-currency and
     * cross-border field states are set last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setDefaultPaymentChannelValue();
        BillModel model = (BillModel) this.getModel();
        if (!model.isFromImport()) {
            this.createNewModel();
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"netbankacct"});
        DynamicObject settleType = this.getDynamicObject("settletype");
        // A default cash account is set only when the default settlement type is cash.
        // accountCashChanged is then called directly, so the currency, opening org and balance
        // follow that account.
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payer"));
            this.accountCashChanged();
        }

        this.setCountryValue();
        this.currencyChanged(this.getValue("currency"), false);
        this.setDiffCurInfo();
        DynamicObject crossTranType0 = (DynamicObject) this.getModel().getValue("crosstrantype");
        if (crossTranType0 != null) {
            DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranType0.getPkValue(), "bei_crosstrantype");
            DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
            this.isCrossTranTypeHide(dynamicObjectCollection);
        }

    }

    /**
     * Gives the channel combo a single "counter" item and selects it. setPaymentChannelValue later
     * rebuilds the list once a payer account is known.
     */
    private void setDefaultPaymentChannelValue() {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit paymentChannel = this.getControl("paymentchannel");
        ComboItem comboItem = new ComboItem();
        comboItem.setValue("counter");
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("柜台", "AgentPayBillEdit_13",
                "fi-cas-formplugin")));
        comboItems.add(comboItem);
        paymentChannel.setComboItems(comboItems);
        this.getModel().setValue("paymentchannel", comboItem.getValue());
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        this.afterImport();
    }

    /**
     * Fills header defaults for a new bill. bizdate is set only when empty, and the settlement
     * type is always set. It then picks the bill type and payment type, runs the org and account
     * cascade, and reads the encryption default of the bill type.
     */
    private void createNewModel() {
        this.setValueIfAbsent("bizdate", DateUtils.getCurrentDate());
        this.setValue("settletype", BaseDataHelper.getDefaultSettleType());
        String billType = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        String paymentTypeNum = null;
        String billtypeId = "";
        // When the form was not opened with a billtype parameter and the page cache holds a bill
        // type (afterBindData stores it), that id is reused. paymentTypeNum then stays null and
        // billtypeId stays empty, so no fund flow item is copied and the encryption default is not
        // read.
        if (!this.isAddNew() && this.getPageCache().get("billtype") != null) {
            this.setValue("billtype", Long.valueOf((String) this.getPageCache().get("billtype")));
        } else if ("fee".equals(billType)) {
            this.setValue("billtype", 343122285806233600L);
            paymentTypeNum = "211";
            billtypeId = "343122285806233600";
        } else if ("salary".equals(billType)) {
            this.setValue("billtype", 343121063871251456L);
            paymentTypeNum = "997";
            billtypeId = "343121063871251456";
        } else {
            this.setValue("billtype", 343121063871251456L);
            paymentTypeNum = "997";
            billtypeId = "343121063871251456";
        }

        // The payment type is the first enabled cas_paymentbilltype, read from cache, whose
        // biztype matches. Its fund flow item overwrites e_fundflowitem on every existing row
        // (isCover is true).
        QFilter[] filters = new QFilter[]{new QFilter("biztype", "=", paymentTypeNum).and(new QFilter("enable", "=", "1"))};
        DynamicObject paymentType = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentbilltype", filters);
        this.setValue("paymenttype", paymentType);
        if (paymentType != null) {
            this.fillFundflowItem(true, paymentType.getDynamicObject("fundflowitem"));
        }

        // Runs the org cascade in order: default exchange-rate table, then payerChanged, which
        // clears and re-defaults the payer account. payerAcctBankChanged is then called with the
        // resulting account, so the payer bank, currency, channel and balance follow it.
        Long orgId = this.getPk("org");
        this.setDefaultExratetable(orgId);
        this.payerChanged(orgId);
        this.payerAcctBankChanged(this.getValue("payeracctbank"));
        this.setOpenOrg();
        // Reads the bill type's field-control rows for "isencryption". Only when exactly one such
        // row exists does its default decide the flag. The text "true" turns encryption on and any
        // other text turns it off. Zero rows, or two or more, leave the field untouched.
        if (StringUtils.isNotEmpty(billtypeId)) {
            DynamicObject dyBilltype = BusinessDataServiceHelper.loadSingle(billtypeId, "bos_billtype");
            DynamicObjectCollection coll = dyBilltype.getDynamicObjectCollection("fieldcontrolentry");
            List<String> value = (List) coll.stream().filter((field) -> {
                return "isencryption".equals(field.get("fieldkey").toString());
            }).map((dy) -> {
                return dy.get("defaultvalue").toString();
            }).collect(Collectors.toList());
            if (value.size() == 1) {
                boolean isencryption = value.get(0) != null && "true".equals(value.get(0));
                this.setValue("isencryption", isencryption);
            }
        }

    }

    /**
     * Runs after a saved bill is read. isInLoadAction tells afterBindData to clear the dirty flag,
     * and payeetypelist is restored from payeetype. The "loaddata" cache entry makes isLoadData
     * true, which lifts the import guard in propertyChanged.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.isInLoadAction = true;
        this.setValue("payeetypelist", this.getValue("payeetype"));
        this.getPageCache().put("loaddata", "true");
        BigDecimal payAmount = this.getBigDecimal("payamount");
        payAmount = payAmount == null ? BigDecimal.ZERO : payAmount;
        BigDecimal actPayAmt = this.getBigDecimal("actpayamount");
        actPayAmt = actPayAmt == null ? BigDecimal.ZERO : actPayAmt;
        // A missing amount counts as zero. For example, payamount 1000 and actpayamount 800 give
        // amountveriance 200.
        this.setValue("amountveriance", payAmount.subtract(actPayAmt));
        int count = (Integer) this.getValue("count");
        int actCount = (Integer) this.getValue("actcount");
        // countveriance is count minus actcount. For example, 10 rows planned and 7 paid gives 3.
        // Both fields are unboxed directly, so they must hold values.
        this.setValue("countveriance", (count - actCount));
        this.showBalance((DynamicObject) null);
    }

    /**
     * Shows the net-bank account field only when the channel is "onlinebank" and the payer account
     * lists at least one net-bank account. Otherwise the field is hidden.
     */
    private void setNetBankAcctVisible() {
        String paymentchannel = (String) this.getValue("paymentchannel");
        if (null != paymentchannel && "onlinebank".equals(paymentchannel) && this.isAcctBankExistOnlineBankAcct()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"netbankacct"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"netbankacct"});
        }

    }

    /**
     * Shows e_paytime and acttradedate only when the channel is "bei" and at least one row has
     * e_issuccess set. acttradedate is then shown read-only. In every other case both fields are
     * hidden.
     */
    private void setPayTimeVisible() {
        boolean tempBoolean = false;
        String paymentchannel = (String) this.getValue("paymentchannel");
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entry");

        for (DynamicObject entry : entryCol) {
            boolean success = entry.getBoolean("e_issuccess");
            if (success) {
                tempBoolean = true;
                break;
            }
        }

        if (null != paymentchannel && "bei".equals(paymentchannel) && tempBoolean) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"e_paytime"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"acttradedate"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"acttradedate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"e_paytime"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"acttradedate"});
        }

    }

    /**
     * Shows refundtype when at least one row has e_isrefund set, and hides it otherwise.
     */
    private void setRefundtyprVisible() {
        boolean tempBoolean = false;
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entry");

        for (DynamicObject entry : entryCol) {
            boolean refund = entry.getBoolean("e_isrefund");
            if (refund) {
                tempBoolean = true;
                break;
            }
        }

        if (tempBoolean) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"refundtype"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"refundtype"});
        }

    }

    /**
     * Runs after the model is bound to the view. It prepares pushed bills, restores defaults and
     * field states, then clears the dirty flag once after a load so that these writes do not count
     * as user edits.
     */
    public void afterBindData(EventObject e) {
        DynamicObject org = this.getDynamicObject("org");
        // InitCheckPluginHelper receives the org together with the save and submit button keys.
        InitCheckPluginHelper.checkInitForPlugin(this.getView(), org, new String[]{"bar_save", "bar_submit"});
        // New bills already had their balance shown during creation, so only existing bills read
        // it here.
        if (!this.isAddNew()) {
            this.showBalance((DynamicObject) null);
        }
        // Stores the bill type id in the page cache. createNewModel reads it back when it runs
        // again on a page that was not opened with a billtype parameter. This line requires
        // billtype to be set.
        this.getPageCache().put("billtype", String.valueOf(((DynamicObject) this.getModel().getValue("billtype")).getLong("id")));
        // Bills created by push get their cross-border flag, payee type, payer bank, opening org,
        // base currency, amounts and fund flow items derived here, since the push only copies
        // fields.
        if (this.isBotpNew()) {
            this.setCrossPayValue();
            // The page-cache flag makes beforePayeeTypeChanged skip its confirmation when
            // payeetypelist is set from payeetype on the next line. The entry is not removed later
            // in this class, so later payee-type changes on the same page also skip the
            // confirmation.
            this.getPageCache().put("setdefaultpayeetypelist", "true");
            this.setValue("payeetypelist", this.getValue("payeetype"));
            DynamicObject acctBank = this.getDynamicObject("payeracctbank");
            if (acctBank != null) {
                DynamicObject bank = acctBank.getDynamicObject("bank");
                // The payer bank and opening org come from the payer account only when the push
                // left them empty.
                this.setValueIfAbsent("payerbank", bank);
                this.setValueIfAbsent("openorg", acctBank.getDynamicObject("openorg"));
            }

            if (org != null) {
                DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long) org.getPkValue());
                // An org without a base currency blocks the pushed bill: save and submit are
                // disabled, most toolbar items are hidden, the form switches to view status and an
                // error is shown. The return skips every step below.
                if (baseCurrency == null) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save", "bar_submit"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_del", "bar_unsubmit", "bar_submitandnew", "bar_audit", "bar_more", "bar_unaudit", "bar_pay", "bar_cancelpay", "bar_commitbe", "genvoucher"});
                    this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    this.getView().showErrorNotification(SystemStatusCtrolHelper.notFinishInitSetMsg(CasHelper.getLocalValue(org, "name")));
                    return;
                }

                this.setValue("basecurrency", baseCurrency);
            }

            this.setDiffCurInfo();
            this.calculateAmount();
            this.setCountryValue();
            // The payment type is reloaded from cache with only its fund flow item. isCover false
            // fills e_fundflowitem only on rows that have none, so values from the source bill are
            // kept.
            DynamicObject paymentType = this.getDynamicObject("paymenttype");
            if (paymentType != null) {
                paymentType = BusinessDataServiceHelper.loadSingleFromCache(paymentType.getPkValue(), "cas_paymentbilltype", "id,fundflowitem");
                this.fillFundflowItem(false, paymentType.getDynamicObject("fundflowitem"));
            }
        }

        // An exchange-rate table missing after binding is defaulted from the org.
        // setDefaultExratetable writes 0L when that lookup fails.
        if (null == this.getDynamicObject("exratetable")) {
            Long orgId = this.getPk("org");
            this.setDefaultExratetable(orgId);
        }

        this.setBeInfoVisibility();
        this.setAccountVisibility();
        this.setCurrencyEditable();
        // Clears the dirty flag that the writes above set on a freshly loaded bill, so closing it
        // without edits does not prompt. The flag is consumed here.
        if (this.isInLoadAction) {
            this.getModel().setDataChanged(false);
            this.isInLoadAction = false;
        }

        // A non-empty sourcebilltype marks the bill as pushed from a source, and its base currency
        // is then taken from the org's standard currency.
        if (this.isDelegPush()) {
            this.setBaseCurrency();
        }

        DynamicObject accountBank = this.getDynamicObject("payeracctbank");
        // isAdd is false, so the channel choices are rebuilt but the stored channel is kept. The
        // only exception is a new pushed bill whose channel is empty.
        this.setPaymentChannelValue(accountBank, false);
        // A copied bill re-syncs payeetypelist and recomputes totals and the balance, since the
        // copy carries the values but not the derived state.
        if (this.isCopy()) {
            this.setValue("payeetypelist", this.getValue("payeetype"));
            this.calculateAmount();
            this.showBalance((DynamicObject) null);
        }

        this.setExchangerateEditable();
        this.isCrossPayVisibility();
        this.setCrossPayValue();
        this.setNetBankAcctVisible();
        this.isDiffCurVisibility();
        AgentPayBillPluginHelper.setMenuVisibility(this, this.getModel(), this.getView());
        this.setPayTimeVisible();
        this.setRefundtyprVisible();
        this.smartMatchInfoHandel();
        DynamicObject crossTranType0 = (DynamicObject) this.getModel().getValue("crosstrantype");
        if (crossTranType0 != null) {
            DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranType0.getPkValue(), "bei_crosstrantype");
            DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
            this.isCrossTranTypeHide(dynamicObjectCollection);
        }

        // Reads the bill type's isencryption default again on every bind, with the same single-row
        // rule as createNewModel. This can overwrite the stored isencryption of a loaded bill.
        String billtypeId = String.valueOf(((DynamicObject) this.getModel().getValue("billtype")).getLong("id"));
        if (StringUtils.isNotEmpty(billtypeId)) {
            DynamicObject dyBilltype = BusinessDataServiceHelper.loadSingle(billtypeId, "bos_billtype");
            DynamicObjectCollection coll = dyBilltype.getDynamicObjectCollection("fieldcontrolentry");
            List<String> value = (List) coll.stream().filter((field) -> {
                return "isencryption".equals(field.get("fieldkey").toString());
            }).map((dy) -> {
                return dy.get("defaultvalue").toString();
            }).collect(Collectors.toList());
            if (value.size() == 1) {
                boolean isencryption = value.get(0) != null && "true".equals(value.get(0));
                this.setValue("isencryption", isencryption);
            }
        }

    }

    /**
     * Sets exratetable to the org's table id. If the helper throws, or returns null so that
     * getLong throws, the exception is dropped and 0L is written.
     */
    private void setDefaultExratetable(Long orgId) {
        Long exchangeRateTableId = 0L;

        try {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception e) {
        }

        this.getModel().setValue("exratetable", exchangeRateTableId);
    }

    /**
     * Shows the cash account for a cash settlement type, and the payer bank account and payer bank
     * for any other type.
     */
    private void setAccountVisibility() {
        boolean isCash = BaseDataHelper.isSettleTypeCash(this.getDynamicObject("settletype"));
        this.getView().setVisible(isCash, new String[]{"accountcash"});
        this.getView().setVisible(!isCash, new String[]{"payeracctbank", "payerbank"});
    }

    /**
     * Runs the settlement-type cascade in order. setDefaultValueByCash swaps the bank and cash
     * accounts before the channel is rebuilt from whatever payer account remains.
     */
    private void settleTypeChanged() {
        this.setBeInfoVisibility();
        this.setAccountVisibility();
        this.setDefaultValueByCash();
        this.setPaymentChannelValue(this.getDynamicObject("payeracctbank"), true);
    }

    /**
     * Reconciles the currency with a newly chosen cash account, sets the opening org, refreshes
     * currency editability and shows the balance. With no cash account, only editability and the
     * balance are refreshed.
     */
    private void accountCashChanged() {
        DynamicObject accountCash = this.getDynamicObject("accountcash");
        if (accountCash == null) {
            this.setCurrencyEditable();
            this.showBalance((DynamicObject) null);
        } else {
            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
            DynamicObject payCurrency = null;
            if (isDiffCur) {
                payCurrency = this.getDynamicObject("dpcurrency");
            } else {
                payCurrency = this.getDynamicObject("currency");
            }

            // The currency checked is dpcurrency for different-currency bills and currency
            // otherwise.
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", accountCash.getPkValue(), payCurrency);
            // When the account does not hold that currency, the account's default currency
            // replaces it. Pushed bills only fill an empty currency, so a currency that came from
            // the source bill survives.
            if (!containCurrency) {
                long defaultCurrencyId = accountCash.getLong("defaultcurrency.id");
                if (isDiffCur) {
                    this.setValue("dpcurrency", defaultCurrencyId);
                } else if (!this.isBotpCreate()) {
                    this.setValue("currency", defaultCurrencyId);
                } else {
                    this.setValueIfAbsent("currency", defaultCurrencyId);
                }
            }

            // The opening org is taken from the account only when the bill has none, so an opening
            // org chosen earlier is kept.
            DynamicObject openOrg = (DynamicObject) this.getModel().getValue("openorg");
            if (openOrg == null) {
                this.setValue("openorg", accountCash.getDynamicObject("openorg"));
            }

            this.setCurrencyEditable();
            this.showBalance((DynamicObject) null);
        }
    }

    /**
     * Shows expectdealtime only when isBEPay is true, that is when the payment goes through
     * bank-enterprise connection.
     */
    private void setBeInfoVisibility() {
        if (isBEPay()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"expectdealtime"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"expectdealtime"});
        }

    }

    /**
     * True only when a payer account is chosen, the channel equals "bei" (case ignored) and the
     * account has issetbankinterface set.
     */
    private boolean isBEPay() {
        DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
        if (payerAcctBank == null) {
            return false;
        } else {
            boolean isPayThroughBE = "bei".equalsIgnoreCase((String) this.getModel().getValue("paymentchannel"));
            boolean isSetBankInterface = payerAcctBank.getBoolean("issetbankinterface");
            return isPayThroughBE && isSetBankInterface;
        }
    }

    /**
     * Checks its guards in order. A pending skipPropChange is consumed. A bill whose source is
     * "import" ignores every change until isLoadData is true. A pending cancelProChangedOnce, set
     * by the four-argument setValue, is consumed. Only then is the change routed by property name,
     * using the first entry of the change set.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (this.skipPropChange) {
            this.skipPropChange = false;
        } else if ("import".equals(this.getModel().getValue("source")) && !this.isLoadData()) {
            return;
        } else if (this.cancelProChangedOnce) {
            this.cancelProChangedOnce = false;
        } else {
            String key = e.getProperty().getName();
            ChangeData[] changeData = e.getChangeSet();
            // Only changeData[0] is used, so a batch change is handled as if only its first row
            // changed.
            Object newValue = changeData[0].getNewValue();
            final int rowIndex = changeData[0].getRowIndex();
            switch (key) {
                case "org":
                    this.payerChanged(newValue);
                    break;
                case "payeracctbank":
                    this.payerAcctBankChanged(newValue);
                    break;
                case "accountcash":
                    this.accountCashChanged();
                    break;
                case "settletype":
                    this.settleTypeChanged();
                    break;
                // A currency change refreshes the balance and the exchange-rate editability,
                // copies the new currency into dpcurrency when the bill is not in
                // different-currency mode, and re-evaluates whether the exchange-rate table fields
                // are shown.
                case "currency":
                    this.currencyChanged(newValue, true);
                    this.setRecInfo("dpcurrency", newValue);
                    this.setExratetableVisibility();
                    break;
                case "basecurrency":
                    this.currencyChanged(newValue, false);
                    break;
                // bizdate is copied into exratedate when it is not null. That write raises an
                // exratedate change, which re-runs currencyChanged.
                case "bizdate":
                    this.exratedateChanged(newValue);
                    break;
                case "exratetable":
                    this.currencyChanged(newValue, false);
                    break;
                case "exratedate":
                    this.currencyChanged(newValue, false);
                    break;
                // Changes to a rate, a quotation or a row amount all recompute the totals and the
                // different-currency split through calculateAmount.
                case "exchangerate":
                case "agreedquotation":
                case "payquotation":
                case "dppayquotation":
                    this.calculateAmount();
                    break;
                case "e_amount":
                    this.calculateAmount();
                    break;
                case "billstatus":
                    AgentPayBillPluginHelper.setMenuVisibility(this, this.getModel(), this.getView());
                    break;
                // A bank union number typed on a row fills that row's foreign bank codes and
                // location from bd_bebank.
                case "payeebanknumber":
                    this.payeeBankNumberChanged((String) newValue, rowIndex);
                    break;
                case "payeebank":
                    this.payeeBankChanged(newValue, rowIndex);
                    break;
                case "payeenamef7":
                    this.payeeNameF7Changed(newValue);
                    break;
                case "erpayeef7":
                    this.erPayeeInfoChanged(newValue);
                    break;
                case "payeetypelist":
                    this.beforePayeeTypeChanged(changeData[0]);
                    break;
                case "payeeaccountf7":
                    this.payeeAcctBankChanged(newValue, rowIndex);
                    break;
                case "payee":
                    this.payeeChanged(newValue);
                    break;
                case "payeename":
                    this.payeeNameTextChanged(newValue, rowIndex);
                    break;
                // The encrypted account text is mirrored into payeeacctbank on the same row before
                // the dependent bank fields are checked.
                case "encryptpayeeacctbank":
                    this.setValue("payeeacctbank", newValue, rowIndex);
                    this.payeeAcctBankTextChanged(newValue, rowIndex);
                    break;
                case "payeeacctbank":
                    this.payeeAcctBankTextChanged(newValue, rowIndex);
                    break;
                case "payeebankname":
                    this.payeeBankNameChanged(newValue, rowIndex);
                    break;
                case "bebank":
                    this.beBankChanged(newValue);
                    break;
                case "paymentchannel":
                    this.paymentchannelChange();
                    break;
                case "paymenttype":
                    if (newValue != null) {
                        this.fillFundflowItem(true, ((DynamicObject) newValue).getDynamicObject("fundflowitem"));
                    }
                    break;
                // A cross-border transaction type hides the fields it does not list. Its row whose
                // field name equals the localized label AgentPayBillEdit_23 supplies a default for
                // settlementmethod when that default is non-empty.
                case "crosstrantype":
                    DynamicObject crossTranType0 = (DynamicObject) this.getModel().getValue("crosstrantype");
                    if (crossTranType0 != null) {
                        DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranType0.getPkValue(), "bei_crosstrantype");
                        DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
                        this.isCrossTranTypeHide(dynamicObjectCollection);

                        // 按跨境交易类型的默认值带出清算方式
                        for (DynamicObject dyobj : dynamicObjectCollection) {
                            String settleMethod = ResManager.loadKDString("清算方式", "AgentPayBillEdit_23", "fi-cas-formplugin");
                            // The rows are matched by localized display text, so the default
                            // applies only when the stored fieldname equals the resource string in
                            // the current language.
                            if (StringUtils.equals(settleMethod, dyobj.getString("fieldname")) && StringUtils.isNotEmpty(dyobj.getString("defaultvalue"))) {
                                this.getModel().setValue("settlementmethod", dyobj.getString("defaultvalue"));
                            }
                        }
                    }
                    break;
                // A chosen applicant fills applyname, and applyphone when a phone exists. An empty
                // phone leaves the current applyphone unchanged.
                case "applyid":
                    DynamicObject applyDo = (DynamicObject) newValue;
                    if (applyDo != null) {
                        String name = applyDo.getString("name");
                        String phone = applyDo.getString("phone");
                        // applyname is written between beginInit and endInit. updateView then
                        // pushes the written value to the screen.
                        this.getModel().beginInit();
                        this.getModel().setValue("applyname", name);
                        this.getModel().endInit();
                        if (StringUtils.isNotEmpty(phone)) {
                            this.getModel().setValue("applyphone", phone);
                        }

                        this.getView().updateView("applyname");
                    }
            }

        }

    }

    /**
     * Loads every enabled cross-border field definition and hides each control whose key equals
     * the field's number, unless the field's id appears among the passed rows' ids. Fields are
     * only hidden here, never shown again.
     */
    private void isCrossTranTypeHide(DynamicObjectCollection dyobj) {
        QFilter qFilter = new QFilter("enable", "=", '1');
        DynamicObject[] crossTransType = BusinessDataServiceHelper.load("bei_crosstranfield", "id,number", new QFilter[]{qFilter});
        List<Long> number = (List) dyobj.stream().map((e) -> {
            return e.getLong("id");
        }).collect(Collectors.toList());
        Arrays.stream(crossTransType).forEach((e) -> {
            if (!number.contains(e.getLong("id"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{e.getString("number")});
            }

        });
    }

    /**
     * Prepares a row added to "entry" with getValue. It assumes the new row is the last one, at
     * index size minus one.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("entry".equals(entryName)) {
            DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entry");
            int length = entry.size();
            if (length > 0) {
                Object payeetypelist = this.getModel().getValue("payeetypelist");
                // The payee type is stamped on the row as importpayeetype unless it is "other".
                if (!"other".equals(payeetypelist)) {
                    this.getModel().setValue("importpayeetype", payeetypelist, length - 1);
                }

                Boolean isHeadPush = (Boolean) this.getValue("isheadpush");
                // Head-pushed bills link every new row to the header's source bill and source
                // entry ids.
                if (isHeadPush) {
                    this.getModel().setValue("sourcebillid", this.getValue("hsourcebillid"), length - 1);
                    this.getModel().setValue("sourceentryid", this.getValue("hsourceentryid"), length - 1);
                }
            }
        }

    }

    /**
     * Shows the net-bank account field only for the "onlinebank" channel with an account that
     * lists net-bank accounts, and keeps the cross-border flag visible.
     */
    private void paymentchannelChange() {
        String paymentchannel = (String) this.getValue("paymentchannel");
        if ("onlinebank".equals(paymentchannel) && this.isAcctBankExistOnlineBankAcct()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"netbankacct"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"netbankacct"});
        }

        this.isCrossPayVisibility();
    }

    /**
     * Returns TRUE as soon as one row's payee bank has a country that CountryHelper does not treat
     * as China. Rows without a bank or without a country are skipped. For example, rows with a
     * domestic bank and with no bank give FALSE. An empty grid also gives FALSE.
     */
    private Boolean isRecCountryCross() {
        Boolean isCross = Boolean.FALSE;
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entry");
        if (entrys != null && entrys.size() > 0) {
            for (DynamicObject row : entrys) {
                DynamicObject payeeBank = row.getDynamicObject("payeebank");
                DynamicObject recCountry = payeeBank != null ? payeeBank.getDynamicObject("country") : null;
                if (recCountry != null && !CountryHelper.isChina(recCountry)) {
                    isCross = Boolean.TRUE;
                    break;
                }
            }

            return isCross;
        } else {
            return isCross;
        }
    }

    /**
     * A null bizdate leaves exratedate unchanged.
     */
    private void exratedateChanged(Object newValue) {
        if (newValue != null) {
            this.setValue("exratedate", newValue);
        }
    }

    /**
     * Clearing a row's payee name also clears its account numbers and bank fields, since they
     * described the removed payee.
     */
    private void payeeNameTextChanged(Object newValue, int rowIndex) {
        if (CasHelper.isEmpty(newValue)) {
            this.clearField(rowIndex, "payeeacctbank", "encryptpayeeacctbank", "payeebank", "payeebankname", "payeebanknumber");
        }

    }

    /**
     * Clearing a row's account number clears its bank, bank name and bank number, but keeps the
     * payee name.
     */
    private void payeeAcctBankTextChanged(Object newValue, int rowIndex) {
        if (CasHelper.isEmpty(newValue)) {
            this.clearField(rowIndex, "payeebank", "payeebankname", "payeebanknumber");
        }

    }

    /**
     * Writes null to each key on the row with the three-argument setValue. Each cleared field can
     * therefore raise its own change handling, unlike the four-argument setValue, which suppresses
     * it.
     */
    private void clearField(int rowIndex, String... fieldKeys) {
        for (String key : fieldKeys) {
            this.setValue(key, (Object) null, rowIndex);
        }

    }

    /**
     * Reacts to a paying-org change. The payer account and base currency are cleared first, so a
     * null value or a value that is neither a DynamicObject nor a Long leaves both empty.
     */
    private void payerChanged(Object newValue) {
        this.setValue("payeracctbank", (Object) null);
        this.setValue("basecurrency", null);
        if (newValue == null) {
            return;
        }
        Long orgId = null;
        if (newValue instanceof DynamicObject) {
            DynamicObject org = (DynamicObject) newValue;
            orgId = org.getLong("id");
        } else {
            if (!(newValue instanceof Long)) {
                return;
            }
            orgId = (Long) newValue;
        }

        this.setValue("basecurrency", OrgHelper.getBaseCurrency(orgId));
        // Delegated bills and cash settlement types get no default payer account.
        if (!this.isDelegAgent() && !BaseDataHelper.isSettleTypeCash(this.getDynamicObject("settletype"))) {
            DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount(orgId);
            // The org's default pay account is taken only when its virtual status matches the
            // settlement type. A virtual settlement type needs a virtual account, and any other
            // type needs a non-virtual one. For example, a virtual default account with an
            // ordinary settlement type leaves payeracctbank empty.
            if (defaultPayAccount != null
                    && ((BaseDataHelper.isSettleTypeVirtual(this.getDynamicObject("settletype"))
                    && VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount))
                    || !BaseDataHelper.isSettleTypeVirtual(this.getDynamicObject("settletype"))
                    && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount))) {
                this.setValue("payeracctbank", defaultPayAccount);
            }
        }

    }

    /**
     * Reacts to a payer-account change. The payer bank and fee account are cleared first. A null
     * account only refreshes currency editability and the balance.
     */
    private void payerAcctBankChanged(Object newValue) {
        this.getModel().setValue("payerbank", null);
        this.setValue("feeactbank", null);
        if (newValue == null) {
            this.setCurrencyEditable();
            this.showBalance((DynamicObject) null);
        } else {
            DynamicObject payerAcctBank = (DynamicObject) newValue;
            // The fee account follows the payer account unless the fee payer is the receiver
            // (FeePayerEnum.REC).
            if (!FeePayerEnum.REC.getValue().equals(this.getString("feepayer"))) {
                this.setValue("feeactbank", payerAcctBank);
            }

            this.setValue("payerbank", payerAcctBank.getDynamicObject("bank"));
            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
            DynamicObject payCurrency = null;
            if (isDiffCur) {
                payCurrency = this.getDynamicObject("dpcurrency");
            } else {
                payCurrency = this.getDynamicObject("currency");
            }

            // Same currency rule as accountCashChanged, checked against bd_accountbanks.
            // dpcurrency is replaced in different-currency mode, currency is replaced on manual
            // bills, and currency is only filled when empty on pushed bills.
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payerAcctBank.getPkValue(), payCurrency);
            if (!containCurrency) {
                long defaultCurrencyId = payerAcctBank.getLong("defaultcurrency.id");
                if (isDiffCur) {
                    this.setValue("dpcurrency", defaultCurrencyId);
                } else if (!this.isBotpCreate()) {
                    this.setValue("currency", defaultCurrencyId);
                } else {
                    this.setValueIfAbsent("currency", defaultCurrencyId);
                }
            }

            DynamicObject openOrg = (DynamicObject) this.getModel().getValue("openorg");
            if (openOrg == null) {
                this.setValue("openorg", payerAcctBank.getDynamicObject("openorg"));
            }

            // The new account object is passed in directly. After that, the expected-deal-time
            // visibility, currency editability, channel list (isAdd true, so a new default is
            // chosen) and settlement type are derived from it.
            this.showBalance(payerAcctBank);
            this.setBeInfoVisibility();
            this.setCurrencyEditable();
            this.setPaymentChannelValue(payerAcctBank, true);
            this.setSettleTypeValue(payerAcctBank);
        }
    }

    /**
     * Rebuilds the channel choices from the payer account. "counter" is always offered,
     * "onlinebank" when isopenbank is set and "bei" when issetbankinterface is set. The last item
     * added becomes the candidate default, so "bei" wins over "onlinebank", and "onlinebank" wins
     * over "counter".
     */
    private void setPaymentChannelValue(DynamicObject payerAcctBank, boolean isAdd) {
        DynamicObject dynamicObject = payerAcctBank;
        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit paymentChannel = this.getControl("paymentchannel");
        ComboItem comboItem = new ComboItem();
        comboItem.setValue("counter");
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("柜台", "AgentPayBillEdit_13",
                "fi-cas-formplugin")));
        ComboItem selectedItem = comboItem;
        comboItems.add(comboItem);
        // Without an account, only "counter" is offered and selected, whatever isAdd is.
        if (null == dynamicObject) {
            paymentChannel.setComboItems(comboItems);
            this.getModel().setValue("paymentchannel", selectedItem.getValue());
        } else {
            if (dynamicObject.getBoolean("isopenbank")) {
                ComboItem item = new ComboItem();
                item.setValue("onlinebank");
                item.setCaption(new LocaleString(ResManager.loadKDString("网上银行", "AgentPayBillEdit_14",
                        "fi-cas-formplugin")));
                selectedItem = item;
                comboItems.add(item);
            }

            if (dynamicObject.getBoolean("issetbankinterface")) {
                ComboItem item = new ComboItem();
                item.setValue("bei");
                item.setCaption(new LocaleString(ResManager.loadKDString("银企互联", "AgentPayBillEdit_15",
                        "fi-cas-formplugin")));
                selectedItem = item;
                comboItems.add(item);
            }

            paymentChannel.setComboItems(comboItems);
            // When not adding, the stored channel is kept. The only exception is a new pushed bill
            // with no channel yet, which still gets a default below.
            if (!isAdd && (!this.isBotpNew() || !Objects.isNull(this.getModel().getValue("paymentchannel")))) {
                return;
            }

            DynamicObject settletype = this.getDynamicObject("settletype");
            String defChannel = selectedItem.getValue();
            // Any settlement type whose settlementtype is not COLLECT forces the default to
            // counter. For example, an account with both flags gives "bei" under COLLECT and
            // "counter" otherwise. With no settlement type, the candidate is kept.
            if (settletype != null && !SettleMentTypeEnum.COLLECT.getValue().equals(settletype.getString("settlementtype"))) {
                defChannel = PaymentChannelEnum.COUNTER.getValue();
            }

            this.getModel().setValue("paymentchannel", defChannel);
        }

    }

    /**
     * Decides whether the payment currency can be edited. A cash account with isbycurrency set
     * locks it, and a bank account is editable only when ismulcurrency is set. With no account,
     * the currency stays editable.
     */
    private void setCurrencyEditable() {
        boolean isCurrencyEditable = true;
        DynamicObject accountBank;
        boolean isCash = BaseDataHelper.isSettleTypeCash(this.getDynamicObject("settletype"));
        if (isCash) {
            accountBank = this.getDynamicObject("accountcash");
            if (accountBank != null) {
                isCurrencyEditable = !accountBank.getBoolean("isbycurrency");
            }
        } else {
            accountBank = this.getDynamicObject("payeracctbank");
            if (accountBank != null) {
                isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
            }
        }

        // The result applies to dpcurrency in different-currency mode and to currency otherwise.
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        if (isDiffCur) {
            this.getView().setEnable(isCurrencyEditable, new String[]{"dpcurrency"});
        } else {
            this.getView().setEnable(isCurrencyEditable, new String[]{"currency"});
        }

        // Bills created by push always lock currency, even when the account would allow editing.
        if (this.isBotpCreate()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
        }

    }

    /**
     * Refreshes the balance only when isReBalance is true (a user currency change). It always
     * updates the exchange-rate editability.
     */
    private void currencyChanged(Object newValue, boolean isReBalance) {
        if (isReBalance) {
            this.showBalance((DynamicObject) null);
        }

        this.setExchangerateEditable();
    }

    /**
     * Recomputes payamount and localamt from the rows, then the different-currency amounts.
     * Amounts round to the base currency's amtprecision, or to 10 places when there is no base
     * currency.
     */
    private void calculateAmount() {
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("payquotation");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        // When amounts are encoded, e_localamt is not written on the rows, but each row's local
        // amount still adds to the header total.
        boolean isNotInAmount = !AgentPayBillPluginHelper.isEncodeAmount(this.getModel(), this.getView());

        for (int i = 0; i < count; ++i) {
            DynamicObject rowInfo = (DynamicObject) this.getModel().getEntryRowEntity("entry", i);
            // AgentPayBillPluginHelper.getEntryAmount supplies each row's amount, whether it is
            // stored plainly or encoded. For example, rows of 100.00 and 50.00 give payamount
            // 150.00.
            BigDecimal amount = AgentPayBillPluginHelper.getEntryAmount(this.getModel(), this.getView(), rowInfo);
            sumAmt = sumAmt.add(amount);
            BigDecimal localamt = BigDecimal.ZERO;
            // Each row is converted to local currency with the header exchange rate and quotation,
            // rounded to the base precision. The rounded row amounts are summed, so localamt is a
            // sum of rounded values.
            localamt = QuotationHelper.callToCurrency(amount, exchangeRate, quotation, round);
            if (isNotInAmount) {
                this.setValue("e_localamt", localamt, i);
            }

            sumLocalAmt = sumLocalAmt.add(localamt);
        }

        this.setValue("payamount", sumAmt);
        this.setValue("localamt", sumLocalAmt);
        this.calculateDpAmt();
    }

    /**
     * Recomputes the different-currency totals, but only when agreedrate is non-zero. With a zero
     * rate, dpamt, dplocalamt and lossamt keep their previous values.
     */
    private void calculateDpAmt() {
        DynamicObject dpcurrency = this.getDynamicObject("dpcurrency");
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        DynamicObject currency = this.getDynamicObject("currency");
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

        BigDecimal payamount = this.getBigDecimal("payamount");
        if (currency != null) {
            // payamount is first rounded to the pay currency's precision with rounding mode 4
            // (HALF_UP). For example, 100.005 at 2 places becomes 100.01.
            payamount = payamount.setScale(currency.getInt("amtprecision"), 4);
        }

        BigDecimal localAmt = this.getBigDecimal("localamt");
        BigDecimal agreedRate = this.getBigDecimal("agreedrate");
        // Then dpamt equals payamount converted with the agreed rate and quotation, and dplocalamt
        // equals dpamt converted with dpexchangerate.
        if (agreedRate.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal dpAmt = BigDecimal.ZERO;
            dpAmt = QuotationHelper.callToCurrency(payamount, agreedRate, agreedquotation, dppayround);
            BigDecimal dpExchangeRate = this.getBigDecimal("dpexchangerate");
            BigDecimal dpLocalAmt = BigDecimal.ZERO;
            dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);
            // The three totals are written in init mode and then pushed to the screen with
            // updateView, before the row split runs.
            this.getModel().beginInit();
            this.setValue("dpamt", dpAmt);
            this.setValue("dplocalamt", dpLocalAmt);
            // lossamt is localamt minus dplocalamt. For example, 700.00 minus 690.00 gives 10.00.
            this.setValue("lossamt", localAmt.subtract(dpLocalAmt));
            this.getModel().endInit();
            this.getView().updateView("dpamt");
            this.getView().updateView("dplocalamt");
            this.getView().updateView("lossamt");
            this.calculateEntryDpAmt();
        }
    }

    /**
     * Spreads dpamt and dplocalamt over the rows. Same-currency bills get both row fields cleared
     * on every row.
     */
    private void calculateEntryDpAmt() {
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        if (!isDiffCur) {
            this.clearEntryField("e_dpamt", "e_dplocalamt");
            return;
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        if (entry != null && entry.size() > 0) {
            List<Integer> rowIndexs = new ArrayList<>();
            for (DynamicObject row : entry) {
                // Row positions come from seq minus one. Rows with a missing or non-positive
                // amount are cleared and left out of the split.
                int rowIdx = row.getInt("seq") - 1;
                BigDecimal amount = AgentPayBillPluginHelper.getEntryAmount(this.getModel(), this.getView(), row);
                if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                    rowIndexs.add(rowIdx);
                } else {
                    this.setValue("e_dpamt", (Object) null, rowIdx);
                    this.setValue("e_dplocalamt", (Object) null, rowIdx);
                }
            }

            int size = rowIndexs.size();
            if (size <= 0) {
                return;
            }

            BigDecimal dpamt = this.getBigDecimal("dpamt");
            BigDecimal dplocalamt = this.getBigDecimal("dplocalamt");
            BigDecimal dpexchangerate = this.getBigDecimal("dpexchangerate");
            BigDecimal agreedrate = this.getBigDecimal("agreedrate");
            DynamicObject dpcurrency = this.getDynamicObject("dpcurrency");
            DynamicObject basecurrency = this.getDynamicObject("basecurrency");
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

            BigDecimal sumDpamt = BigDecimal.ZERO;
            BigDecimal sumDpLocalamt = BigDecimal.ZERO;

            // 最后一行用汇总金额减去已分摊金额，避免尾差
            for (int i = 0; i < size; ++i) {
                int rowIdx = rowIndexs.get(i);
                BigDecimal edpamt = BigDecimal.ZERO;
                BigDecimal edplocalamt = BigDecimal.ZERO;
                // The last kept row receives the header total minus what the earlier rows
                // received, so the rows always add up to the header. For example, 100.00 over
                // three equal rows gives 33.33, 33.33 and 34.00 minus 0.66, which is 33.34.
                if (i == size - 1) {
                    edpamt = dpamt.subtract(sumDpamt);
                    edplocalamt = dplocalamt.subtract(sumDpLocalamt);
                } else {
                    BigDecimal eamount = AgentPayBillPluginHelper.getEntryAmount(this.getModel(), this.getView(), rowIdx);
                    edpamt = QuotationHelper.callToCurrency(eamount, agreedrate, agreedquotation, dppayround);
                    sumDpamt = sumDpamt.add(edpamt);
                    edplocalamt = QuotationHelper.callToCurrency(edpamt, dpexchangerate, dppayquotation, round);
                    sumDpLocalamt = sumDpLocalamt.add(edplocalamt);
                }

                this.setValue("e_dpamt", edpamt, rowIdx);
                this.setValue("e_dplocalamt", edplocalamt, rowIdx);
            }
        }
    }

    /**
     * Handles a payee-type change. It returns early for a copied bill's first set (old value null)
     * and while the default-payee-type cache flag is set.
     */
    private void beforePayeeTypeChanged(ChangeData changeData) {
        if (this.isCopy() && changeData.getOldValue() == null) {
            return;
        }
        String isSetDefaultPayeeTypeList = this.getPageCache().get("setdefaultpayeetypelist");
        if (Boolean.parseBoolean(isSetDefaultPayeeTypeList)) {
            return;
        }
        // When at least one row has a payee name, payee or account (rowCount greater than the
        // number of empty rows), the user must confirm. The new and old types are cached for
        // confirmCallBack "payeetypechanged". For example, 3 rows with 2 empty trigger the
        // confirmation, and 3 empty rows switch the type at once.
        List<Integer> emptyRows = FormUtils.getEmptyRows(this.getModel(), new String[]{"payeename", "payee", "payeeacctbank"});
        int rowCount = this.getModel().getEntryRowCount("entry");
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        if (rowCount > emptyRows.size()) {
            String confirmMessage = ResManager.loadKDString("切换收款人类型将清空应维护的分录数据，是否继续？", "AgentPayBillEdit_4",
                    "fi-cas-formplugin");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("payeetypechanged", this);
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, confirmCallBacks);
            this.getPageCache().put("newpayeetype", newValue.toString());
            this.getPageCache().put("oldpayeetype", oldValue == null ? "" : oldValue.toString());
        } else {
            this.payeeTypeChanged(newValue);
            this.setPayeeTypeImport();
        }

    }

    /**
     * Stamps the current payee type as importpayeetype on every row unless the type is "other",
     * then refreshes the grid.
     */
    private void setPayeeTypeImport() {
        if (null != this.getModel().getValue("payeetypelist")) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
            int length = entry.size();
            if (length > 0) {
                for (int i = 0; i < entry.size(); ++i) {
                    if (!"other".equals(this.getPayeeType())) {
                        this.getModel().setValue("importpayeetype", this.getPayeeType(), i);
                    }
                }

                this.getView().updateView("entry");
            }
        }

    }

    /**
     * Copies the current payeetypelist into payeetype. The value comes from the field, not from
     * the argument.
     */
    private void payeeTypeChanged(Object value) {
        if (null != this.getModel().getValue("payeetypelist")) {
            this.setValue("payeetype", this.getPayeeType());
        }
    }

    /**
     * Skipped while an entry import is open. beforeDoOperation sets the "cas_entryimportCache"
     * entry, and closedCallBack removes it. Otherwise the handler for the selected payee type
     * fills the row.
     */
    private void payeeChanged(Object value) {
        if (!CasHelper.isEmpty(this.getPageCache().get("cas_entryimportCache"))) {
            return;
        }
        if (this.isPayeeUser()) {
            this.userF7Changed(value);
        } else if (this.isPayeeOrg()) {
            this.payeeOrgF7Changed(value);
        } else if (this.isPayeeCustomer() || this.isPayeeSupplier()) {
            this.supplierOrCustomerF7Changed(value);
        }

    }

    /**
     * Fills the current row from a chosen org payee. The org's default receiving account goes into
     * payeeaccountf7, whose handler fills the name, account and bank. The org's postcode and
     * contact address go into recemail and recaddress. A null org clears those two fields.
     */
    private void payeeOrgF7Changed(Object value) {
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (value != null) {
            DynamicObject org = (DynamicObject) value;
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long) org.getPkValue());
            this.setValue("payeeaccountf7", defaultRecAccount);
            DynamicObject o = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org", "postcode,contactaddress");
            if (o != null) {
                this.setValue("recemail", o.getString("postcode"), entryIndex, true);
                this.setValue("recaddress", o.getString("contactaddress"), entryIndex, true);
            }
        } else {
            this.setValue("recemail", (Object) null, entryIndex, true);
            this.setValue("recaddress", (Object) null, entryIndex, true);
        }

    }

    /**
     * Fills the current row from a chosen user payee. The name defaults to the user's name and is
     * replaced by the account name of the user's employee payee record when one is found. The
     * email comes from bos_user. A null user writes null to every field.
     */
    private void userF7Changed(Object value) {
        DynamicObject user = (DynamicObject) value;
        String payeeName = null;
        String payerAccount = null;
        String payerAccount02 = null;
        DynamicObject payerBank = null;
        String recemail = null;
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (user != null) {
            payeeName = user.getLocaleString("name").getLocaleValue();
            Long orgId = this.getPk("org");
            DynamicObject payeeInfo = this.getErPayeeInfo(user, orgId);
            if (payeeInfo != null) {
                payerAccount = payeeInfo.getString("payeraccount");
                payerAccount02 = payeeInfo.getString("payeraccount02");
                payerBank = payeeInfo.getDynamicObject("payerbank");
                payeeName = payeeInfo.getString("payeraccountname");
            }

            DynamicObject u = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user", "email");
            if (u != null) {
                recemail = u.getString("email");
            }
        }

        // The name, account and email writes suppress their change handlers, so
        // payeeNameTextChanged does not clear the account just set. payeebank is written normally,
        // so payeeBankChanged fills the bank name and number.
        this.setValue("payeename", payeeName, entryIndex, true);
        this.setValue("payeeacctbank", payerAccount, entryIndex, true);
        this.setValue("encryptpayeeacctbank", payerAccount02, entryIndex, true);
        this.setValue("payeebank", payerBank, entryIndex);
        this.setValue("recemail", recemail, entryIndex, true);
    }

    /**
     * Fills the current row from a chosen customer or supplier, after clearing the account, name,
     * email and address. A null payee stops after the clearing.
     */
    private void supplierOrCustomerF7Changed(Object value) {
        DynamicObject basedata = (DynamicObject) value;
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        this.clearField(entryIndex, "payeeacctbank", "payeename", "recemail", "recaddress");
        if (basedata == null) {
            return;
        }
        Long internalOrgId = this.getInternalOrgID(basedata);
        // A payee that maps to an internal org gets that org's default receiving account through
        // payeeaccountf7. Any other payee gets its own default bank information.
        if (internalOrgId != null && internalOrgId != 0L) {
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount(internalOrgId);
            if (defaultRecAccount != null) {
                this.setValue("payeeaccountf7", defaultRecAccount);
            }
        } else {
            SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(basedata);
            this.setSCBankInfo(defaultBankInfo);
        }

        // The payee's name is used only when the steps above left payeename empty.
        if (CasHelper.isEmpty(this.getModel().getValue("payeename", entryIndex))) {
            this.setValue("payeename", basedata.getString("name"), entryIndex, true);
        }

        String entity = basedata.getDataEntityType().getName();
        // The address field name follows the payee's entity: supplieraddress for bd_supplier and
        // customeraddress otherwise.
        String addressPropName = "bd_supplier".equals(entity) ? "supplieraddress" : "customeraddress";
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(basedata.getPkValue(), entity, "entry_address." + addressPropName);
        DynamicObjectCollection addressls = supplier.getDynamicObjectCollection("entry_address");
        if (addressls != null && addressls.size() > 0) {
            Set<Object> addressIds = new HashSet<>();
            addressls.forEach((a) -> {
                addressIds.add(a.get(addressPropName + "_id"));
            });
            DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "default,detailaddress,addemail", new QFilter[]{new QFilter("id", "in", addressIds)});
            if (addresses != null) {
                // 取默认地址的邮箱和详细地址
                for (DynamicObject address : addresses) {
                    // The first address marked default supplies the email and detailed address.
                    // Without a default address, the cleared values stay empty.
                    if (address.getBoolean("default")) {
                        this.setValue("recemail", address.getString("addemail"), entryIndex, true);
                        this.setValue("recaddress", address.getString("detailaddress"), entryIndex, true);
                        break;
                    }
                }

            }
        }
    }

    /**
     * Writes a customer or supplier bank record into the current row. A null record clears the
     * account, name and bank. An empty account name falls back to the row payee's localized name.
     */
    private void setSCBankInfo(SCAccountInfo scBankInfo) {
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (scBankInfo == null) {
            this.clearField(entryIndex, "payeeacctbank", "payeename", "payeebank");
        } else {
            this.setValue("payeeacctbank", scBankInfo.getAccount(), entryIndex, true);
            this.setValue("payeebank", scBankInfo.getBeBank(), entryIndex);
            String payeeAccountName = scBankInfo.getAccountName();
            if (CasHelper.isEmpty(payeeAccountName)) {
                DynamicObject payee = this.getDynamicObject("payee", entryIndex);
                payeeAccountName = payee != null ? payee.getLocaleString("name").getLocaleValue() : null;
            }

            this.setValue("payeename", payeeAccountName, entryIndex, true);
        }
    }

    /**
     * Fills the row from a payee picked in the name lookup. The picked name is written first, then
     * replaced with the account name of the first matching payee record, which also supplies the
     * account and bank. A null pick does nothing.
     */
    private void payeeNameF7Changed(Object newValue) {
        if (newValue == null) {
            return;
        }
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        String payeeName = ((DynamicObject) newValue).getLocaleString("name").getLocaleValue();
        this.setValue("payeename", payeeName, entryIndex, true);
        DynamicObject payeeInfo = this.getErPayeeInfo(payeeName);
        if (payeeInfo != null) {
            this.setValue("payeeacctbank", payeeInfo.getString("payeraccount"), entryIndex, true);
            this.setValue("encryptpayeeacctbank", payeeInfo.getString("payeraccount02"), entryIndex, true);
            this.setValue("payeebank", payeeInfo.getDynamicObject("payerbank"), entryIndex);
            this.setValue("payeename", payeeInfo.getString("payeraccountname"), entryIndex, true);
        }

    }

    /**
     * Returns at most one payee record with this exact name and status 'C'. Sorting isdefault
     * descending puts a default record first. null means no match.
     */
    private DynamicObject getErPayeeInfo(String name) {
        DynamicObject dynamicObject = null;
        QFilter uFilter = new QFilter("name", "=", name);
        uFilter = uFilter.and(new QFilter("status", "=", 'C'));
        QFilter[] qFilters = new QFilter[]{uFilter};
        String selectFields = "id,name,payer,creator,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number,payeraccountname";
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys, 1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }

        return dynamicObject;
    }

    /**
     * Returns at most one employee payee record of the user that is status 'C', enabled and
     * created by an org the current user may use for er_payeer in the "em" app. Default records
     * come first.
     */
    private DynamicObject getErPayeeInfo(DynamicObject user, Long orgID) {
        DynamicObject dynamicObject = null;
        QFilter payerFilter = new QFilter("payer", "=", user.getPkValue());
        QFilter isemployeeFilter = new QFilter("isemployee", "=", '1');
        QFilter uFilter = new QFilter("status", "=", 'C');
        QFilter eFilter = new QFilter("enable", "=", "1");
        List<Long> allPermCompanyIds = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "em", "er_payeer", "47150e89000000ac");
        QFilter useFilter = new QFilter("createorg.id", "in", allPermCompanyIds);
        QFilter[] qFilters = new QFilter[]{payerFilter, isemployeeFilter, uFilter, useFilter, eFilter};
        String selectFields = "id,name,payer,creator,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number,payeraccountname";
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys, 1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }

        return dynamicObject;
    }

    /**
     * Builds the base-data sharing filter of er_payeer for the given org through
     * BaseDataServiceHelper.
     */
    public static QFilter getErPayeerFilterByOrg(Long orgID) {
        return BaseDataServiceHelper.getBaseDataFilter("er_payeer", orgID);
    }

    /**
     * Copies a chosen employee payee record into the current row: the payer as payee, then the
     * account name, the account numbers and the bank. The suppressed writes keep the payee handler
     * from refilling the row.
     */
    private void erPayeeInfoChanged(Object newValue) {
        int currentIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject payeeInfo = (DynamicObject) newValue;
        if (payeeInfo != null) {
            this.setValue("payee", payeeInfo.get("payer"), currentIndex, true);
            this.setValue("payeename", payeeInfo.getString("payeraccountname"), currentIndex, true);
            this.setValue("payeeacctbank", payeeInfo.getString("payeraccount"), currentIndex, true);
            this.setValue("encryptpayeeacctbank", payeeInfo.getString("payeraccount02"), currentIndex, true);
            DynamicObject payerbank = payeeInfo.getDynamicObject("payerbank");
            this.setValue("payeebank", payerbank, currentIndex);
        }

    }

    /**
     * Fills the current row from an account picked in payeeaccountf7. A null pick does nothing.
     */
    private void payeeAcctBankChanged(Object newValue, int rowIndex) {
        DynamicObject accountBank = (DynamicObject) newValue;
        if (accountBank == null) {
            return;
        }
        String actName = null;
        // The account name comes from acctname when the account has a bank interface, or when the
        // payee is an org or a customer or supplier with an internal org. An external customer or
        // supplier uses the header-level payee's name. Any other type uses the account's
        // opening-org name.
        if (accountBank.getBoolean("issetbankinterface")) {
            actName = accountBank.getString("acctname");
        } else {
            DynamicObject payee = (DynamicObject) this.getModel().getValue("payee", rowIndex);
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), payee);
            if (!this.isPayeeCustomer() && !this.isPayeeSupplier()) {
                if (this.isPayeeOrg()) {
                    actName = accountBank.getString("acctname");
                } else {
                    actName = accountBank.getString("openorg.name");
                }
            } else if (internalOrg != null) {
                actName = accountBank.getString("acctname");
            } else {
                actName = this.getDynamicObject("payee").getString("name");
            }
        }

        int currentIndex = this.getModel().getEntryCurrentRowIndex("entry");
        this.setValue("payeename", actName, currentIndex, true);
        this.setValue("payeeacctbank", accountBank.getString("bankaccountnumber"), currentIndex, true);
        this.getModel().beginInit();
        // payeeaccountf7 is cleared in init mode after use, so it acts as a one-shot picker that
        // does not keep a value on the bill.
        this.setValue("payeeaccountf7", null);
        this.getModel().endInit();
        this.getView().updateView("payeeaccountf7");
        // The bank's name and union number are read from cache and written to the row. The normal
        // write of payeebanknumber lets payeeBankNumberChanged fill the foreign codes.
        DynamicObject bank = BusinessDataServiceHelper.loadSingleFromCache(accountBank.getLong("bank.id"), "bd_finorginfo", "name,union_number");
        this.setValue("payeebankname", bank.getString("name"), currentIndex, true);
        this.setValue("payeebanknumber", bank.getString("union_number"), currentIndex);
    }

    /**
     * Copies the bank picked in the hidden bebank lookup into the current row's payeebank, which
     * then runs payeeBankChanged.
     */
    private void beBankChanged(Object newValue) {
        int currentIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (newValue == null) {
            this.setValue("payeebank", (Object) null, currentIndex);
        } else {
            this.setValue("payeebank", (DynamicObject) newValue, currentIndex);
        }

    }

    /**
     * A cleared bank clears the row's bank name, number, country, province, city and foreign codes
     * with suppressed writes, so none of those fields triggers another lookup.
     */
    private void payeeBankChanged(Object newValue, int entryIndex) {
        if (newValue == null) {
            this.setValue("payeebanknumber", null, entryIndex, true);
            this.setValue("payeebankname", null, entryIndex, true);
            this.setValue("reccountry", null, entryIndex, true);
            this.setValue("recprovince", null, entryIndex, true);
            this.setValue("reccity", null, entryIndex, true);
            this.setValue("recswiftcode", null, entryIndex, true);
            this.setValue("recroutingnum", null, entryIndex, true);
            this.setValue("recothercode", null, entryIndex, true);
            this.setValue("recbankaddress", null, entryIndex, true);
        } else {
            DynamicObject bankInfo = (DynamicObject) newValue;
            this.getModel().beginInit();
            // The bank name is written in init mode, so payeeBankNameChanged does not search
            // bd_bebank by that name again. The union number is then written normally, so
            // payeeBankNumberChanged fills the location and codes.
            this.setValue("payeebankname", bankInfo.getString("name"), entryIndex, true);
            this.getModel().endInit();
            this.getView().updateView("payeebankname", entryIndex);
            this.setValue("payeebanknumber", bankInfo.getString("union_number"), entryIndex);
        }

    }

    /**
     * Looks up an enabled, status-C bd_bebank by the exact typed name. The first match supplies
     * the union number and payeebank. No match writes null to payeebank and keeps the number. A
     * blank name clears only the number.
     */
    private void payeeBankNameChanged(Object newValue, int entryIndex) {
        if (newValue != null && StringUtils.isNotBlank(newValue.toString())) {
            QFilter[] qFilters = new QFilter[]{new QFilter("name", "=", newValue), new QFilter("enable", "=", "1"), new QFilter("status", "=", 'C')};
            DynamicObject[] colls = BusinessDataServiceHelper.load("bd_bebank", "id, name, number,union_number", qFilters);
            DynamicObject beBank = null;
            if (colls != null && colls.length > 0) {
                beBank = colls[0];
                this.setValue("payeebanknumber", colls[0].getString("union_number"), entryIndex);
            }

            this.setValue("payeebank", beBank, entryIndex, true);
        } else {
            this.setValue("payeebanknumber", null, entryIndex);
        }

    }

    /**
     * Reads the bd_bebank record with this union number and copies its SWIFT code, routing number,
     * other code, English address, country, province and city to the row. An unknown number writes
     * null to all seven fields.
     */
    private void payeeBankNumberChanged(Object newValue, int entryIndex) {
        String bankNumber = (String) newValue;
        BaseDataHelper.getAdminDivision(bankNumber);
        QFilter[] filters = new QFilter[]{new QFilter("union_number", "=", bankNumber)};
        DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank", "id,name,country.id,provincetxt,citytxt,swift_code,routingnum,other_code,address_eng", filters);
        if (beBank != null) {
            this.setValue("recswiftcode", beBank.getString("swift_code"), entryIndex, true);
            this.setValue("recroutingnum", beBank.getString("routingnum"), entryIndex, true);
            this.setValue("recothercode", beBank.getString("other_code"), entryIndex, true);
            this.setValue("recbankaddress", beBank.getString("address_eng"), entryIndex, true);
            this.setValue("reccountry", beBank.getLong("country.id"), entryIndex);
            this.setValue("recprovince", beBank.getString("provincetxt"), entryIndex);
            this.setValue("reccity", beBank.getString("citytxt"), entryIndex);
        } else {
            this.setValue("recswiftcode", (Object) null, entryIndex, true);
            this.setValue("recroutingnum", (Object) null, entryIndex, true);
            this.setValue("recothercode", (Object) null, entryIndex, true);
            this.setValue("recbankaddress", (Object) null, entryIndex, true);
            this.setValue("reccountry", (Object) null, entryIndex);
            this.setValue("recprovince", (Object) null, entryIndex);
            this.setValue("reccity", (Object) null, entryIndex);
        }

    }

    /**
     * Routes clicks on the text fields to hidden lookups. Both payee account fields go to
     * addPayeeAccountBank. The bank-name field empties bebank and then opens its lookup, so
     * choosing the same bank still raises a change. The applicant name opens the applyid lookup.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if (!"payeeacctbank".equals(key) && !"encryptpayeeacctbank".equals(key)) {
            if ("payeebankname".equals(key)) {
                this.setValue("bebank", (Object) null);
                BasedataEdit beBankF7 = this.getControl("bebank");
                beBankF7.click();
            } else if ("applyname".equals(key)) {
                BasedataEdit applyF7 = this.getControl("applyid");
                applyF7.click();
            }
        } else {
            this.addPayeeAccountBank();
        }

    }

    private void addPayeeAccountBank() {
        // Payees of type "other" have no lookup to open.
        if (this.isPayeeOther()) {
            return;
        }
        DynamicObject basedata = (DynamicObject) this.getDynamicObject("payee", this.getModel().getEntryCurrentRowIndex("entry"));
        if (basedata == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人！", "AgentPayBillEdit_5",
                    "fi-cas-formplugin"));
        } else {
            BasedataEdit erPayeeF7;
            // Salary bills and user payees pick from employee payee records through erpayeef7.
            if (this.isPaySalary()) {
                erPayeeF7 = this.getControl("erpayeef7");
                erPayeeF7.click();
            } else if (this.isPayeeUser()) {
                erPayeeF7 = this.getControl("erpayeef7");
                erPayeeF7.click();
            } else {
                SCAccountInfo defaultBankInfo;
                if (this.isPayeeCustomer()) {
                    this.internalID = this.getInternalOrgID(basedata);
                    // A customer or supplier without an internal org must have default bank
                    // information, or a tip is shown. Its own bank list then opens with callback
                    // "payeeaccountbank". internalID is stored here for the payeeaccountf7 filter.
                    if (this.internalID == null || this.internalID == 0L) {
                        defaultBankInfo = BaseDataHelper.getDefaultBankInfo(basedata);
                        if (defaultBankInfo == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "AgentPayBillEdit_6",
                                    "fi-cas-formplugin"));
                            return;
                        }

                        if (basedata != null) {
                            this.showOuterCustomerBankInfoF7(basedata.getPkValue());
                        }

                        return;
                    }
                } else if (this.isPayeeSupplier()) {
                    this.internalID = this.getInternalOrgID(basedata);
                    if (this.internalID == null || this.internalID == 0L) {
                        defaultBankInfo = BaseDataHelper.getDefaultBankInfo(basedata);
                        if (defaultBankInfo == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "AgentPayBillEdit_6",
                                    "fi-cas-formplugin"));
                            return;
                        }

                        if (basedata != null) {
                            this.showOuterSupplierBankInfoF7(basedata.getPkValue());
                        }

                        return;
                    }
                }

                // Payees with an internal org, and the org and bank-account types, pick from
                // payeeaccountf7. Its filter reads internalID as set above.
                BasedataEdit payeeAccountF7 = this.getControl("payeeaccountf7");
                payeeAccountF7.click();
            }
        }

    }

    /**
     * Returns the id of the internal org that BaseDataHelper maps from the header org and this
     * payee, or null when there is none.
     */
    private Long getInternalOrgID(DynamicObject basedata) {
        DynamicObject org = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), basedata);
        return org == null ? null : (Long) org.getPkValue();
    }

    /**
     * Opens the supplier's bank list for the given supplier id. The close callback
     * "payeeaccountbank" hands the selection to closedCallBack.
     */
    private void showOuterSupplierBankInfoF7(Object pk) {
        ListShowParameter lsp = DynamicListHelper.getSupplierBankInfoShowParameter(pk);
        CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * Opens the customer's bank list for the given customer id, with the same "payeeaccountbank"
     * close callback as the supplier list.
     */
    private void showOuterCustomerBankInfoF7(Object pk) {
        ListShowParameter lsp = DynamicListHelper.getCustomerBankInfoShowParameter(pk);
        CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * Handles the forms opened by this plugin, matched by action id.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> data;
        // A row picked from a customer or supplier bank list is read by its first entry primary
        // key and written through setSCBankInfo. A closed list with no selection changes nothing.
        if ("payeeaccountbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }

            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
            SCAccountInfo scBankinfo = BaseDataHelper.loadBankInfo(this.getPayeeType(), (Long) entryKey);
            this.setSCBankInfo(scBankinfo);
        } else if ("beforesubmit".equals(actionId)) {
            String confirm = (String) closedCallBackEvent.getReturnData();
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submit");
            }
        } else if ("cas_entryimport".equals(actionId)) {
            Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                this.getPageCache().remove("cas_entryimportCache");
                return;
            }

            logger.info("EntryImport >> Data>> " + SerializationUtils.toJsonString(returnData));
            this.entryImportDataHandler(returnData);
            if (AgentPayBillPluginHelper.isEncodeAmount(this.getModel(), this.getView())) {
                AgentPayBillPluginHelper.setEncodeField(this.getModel(), this.getView());
            }

            this.calculateAmount();
            this.getPageCache().remove("cas_entryimportCache");
        } else if (StringUtils.equals(actionId, "KEY_DIFFPAY_CALLBACK")) {
            data = (Map) closedCallBackEvent.getReturnData();
            if (data != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("agreedrate", data.get("agreedrate").toString());
                option.setVariableValue("dpamt", data.get("dpamt").toString());
                option.setVariableValue("fee", data.get("fee").toString());
                option.setVariableValue("agreedquotation", data.get("agreedquotation").toString());
                this.getView().invokeOperation("pay", option);
            }
        }

    }

    /**
     * Loads rows returned by the entry import form. In "cover" mode every existing row is deleted
     * first. Each source row becomes a new grid row, and a row that fails is deleted and reported
     * by its excel row number.
     */
    private void entryImportDataHandler(Map<String, Object> returnData) {
        Object imptMethod = returnData.get("imptmethod");
        if (imptMethod != null && "cover".equals(imptMethod)) {
            this.getModel().deleteEntryData("entry");
        }

        Boolean isHeadPush = (Boolean) this.getValue("isheadpush");
        List<Map<String, String>> rowDatas = (List) returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();

        for (int rowNum = 0; rowNum < rowDatas.size(); ++rowNum) {
            Map<String, String> row = rowDatas.get(rowNum);
            int rowIndex = this.getModel().createNewEntryRow("entry");

            try {
                boolean rowDeleted = false;
                for (Map.Entry<String, String> r : row.entrySet()) {
                    String key = r.getKey();
                    String value = r.getValue();
                    // Blank cells are skipped, except payeename, which stays so that the payee
                    // lookups below can check whether a name was given.
                    if ((value == null || "".equals(value.trim())) && !"payeename".equals(key)) {
                        continue;
                    }

                    IDataEntityProperty property = null;
                    // Keys such as "payee.number" or "payeebank.name" are resolved to the base
                    // property by dropping the suffix. Keys with no matching property are ignored.
                    if (key.contains(".number")) {
                        String keyNum = key.replace(".number", "");
                        property = this.getModel().getProperty(keyNum);
                    } else if (key.contains(".name")) {
                        String keyName = key.replace(".name", "");
                        property = this.getModel().getProperty(keyName);
                    } else {
                        property = this.getModel().getProperty(key);
                    }

                    if (property == null) {
                        continue;
                    }

                    // 超长文本截取
                    if ("e_remark".equals(key) || "payeename".equals(key)) {
                        // For e_remark and payeename, a property that is not a TextAreaProp is
                        // checked against a fresh TextAreaProp, whose max length must be above
                        // zero before it truncates.
                        TextAreaProp text = new TextAreaProp();
                        if (property instanceof TextAreaProp) {
                            text = (TextAreaProp) property;
                        }

                        // Text longer than the limit keeps its first maxLength characters and adds
                        // a notice for that row. For example, a 15-character remark with a limit
                        // of 10 keeps 10 characters.
                        if (text.getMaxLenth() > 0 && value != null && value.length() > text.getMaxLenth()) {
                            value = value.substring(0, text.getMaxLenth());
                            String agentPayBillEdit_16 = String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段数据超出最大限制, 已截取有效部分!", "AgentPayBillEdit_16", "fi-cas-formplugin"), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(agentPayBillEdit_16);
                        }
                    }

                    if (!(property instanceof AmountProp) && !(property instanceof DecimalProp)) {
                        if (property instanceof BasedataProp) {
                            String payeetype = this.getModel().getValue("payeetype").toString();
                            if (key.contains(".number")) {
                                // A payee number stamps the payee type and sets payee by number.
                                // When the row has no name and the type is not "other", the name
                                // is read from the payee type's entity, and a number with no
                                // enabled match fails the row through the outer catch.
                                if (key.equals("payee.number") && row.get("payee.number") != null) {
                                    if (!"other".equals(payeetype)) {
                                        this.getModel().setValue("importpayeetype", payeetype, rowIndex);
                                    }

                                    this.getModel().setItemValueByNumber("payee", value, rowIndex);
                                    String payeeNameValue = row.get("payeename");
                                    if (!"other".equals(payeetype) && (payeeNameValue == null || "".equals(payeeNameValue.trim()))) {
                                        // When the sheet gives the payee number but no name, the
                                        // name is read from the payee entity, whose entity name is
                                        // the payee type ("other" has none).
                                        DynamicObject payeeDyms = BusinessDataServiceHelper.loadSingle(payeetype, "id, number,name", new QFilter[]{new QFilter("number", "=", value), new QFilter("enable", "=", "1")});
                                        Object payname = payeeDyms.get("name");
                                        this.getModel().setValue("payeename", payname, rowIndex);
                                    }
                                } else {
                                    // Any other ".number" key sets the base data field by number.
                                    this.getModel().setItemValueByNumber(key.replace(".number", ""), value, rowIndex);
                                }
                            }

                            // Name keys are resolved by exact name among enabled records: payee
                            // (for types other than "other"), payee bank in bd_bebank and fund
                            // flow item in cas_fundflowitem. A name with no match makes getPkValue
                            // fail, which drops the row.
                            if (key.contains(".name")) {
                                if (key.equals("payee.name") && row.get("payee.name") != null) {
                                    // Looking up a payee by name assumes the name matches an
                                    // enabled record. If it does not, the lookup throws and the
                                    // row is dropped through the catch below. An "other" payee is
                                    // only its name.
                                    if (!"other".equals(payeetype)) {
                                        DynamicObject payeeNameDyms = BusinessDataServiceHelper.loadSingle(payeetype, "id, number,name", new QFilter[]{new QFilter("name", "=", value), new QFilter("enable", "=", "1")});
                                        this.getModel().setValue("importpayeetype", payeetype, rowIndex);
                                        this.getModel().setValue("payee", payeeNameDyms.getPkValue(), rowIndex);
                                    }
                                    String payeeNameValue = row.get("payeename");
                                    if (payeeNameValue == null || "".equals(payeeNameValue.trim())) {
                                        this.getModel().setValue("payeename", value, rowIndex);
                                    }
                                }

                                if (key.equals("payeebank.name") && row.get("payeebank.name") != null) {
                                    DynamicObject payeebankNameDyms = BusinessDataServiceHelper.loadSingle("bd_bebank", "id, number,name", new QFilter[]{new QFilter("name", "=", value), new QFilter("enable", "=", "1")});
                                    this.getModel().setValue("payeebank", payeebankNameDyms.getPkValue(), rowIndex);
                                }

                                if (key.equals("e_fundflowitem.name") && row.get("e_fundflowitem.name") != null) {
                                    DynamicObject e_fundflowitemNameDyms = BusinessDataServiceHelper.loadSingle("cas_fundflowitem", "id, number,name", new QFilter[]{new QFilter("name", "=", value), new QFilter("enable", "=", "1")});
                                    this.getModel().setValue("e_fundflowitem", e_fundflowitemNameDyms.getPkValue(), rowIndex);
                                }
                            }
                            // Base data cells are fully handled above, so the loop moves to the
                            // next cell.
                            continue;
                        }

                        if (!(property instanceof DateProp)) {
                            // A plain payeename cell is written only when non-blank, so a name set
                            // earlier from the payee lookup is not erased.
                            if ("payeename".equals(key)) {
                                if (value != null && !"".equals(value.trim())) {
                                    this.getModel().setValue(key, value, rowIndex);
                                }
                                continue;
                            }

                            this.getModel().setValue(key, value, rowIndex);
                            continue;
                        }

                        // A date cell that the model cannot accept deletes the row and adds a
                        // format message with an example date.
                        try {
                            this.getModel().setValue(key, value, rowIndex);
                            continue;
                        } catch (Exception e) {
                            this.getModel().deleteEntryRow("entry", rowIndex);
                            String agentPayBillEdit_19 = String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段,格式不正确! (示例:2020-01-01)\n", "AgentPayBillEdit_19", "fi-cas-formplugin"), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(agentPayBillEdit_19);
                        }
                    } else {
                        BigDecimal amount = BigDecimal.ZERO;

                        try {
                            amount = new BigDecimal(value);
                            // A negative or unparsable amount deletes the row. The KDBizException
                            // thrown here is caught by the catch just below, so "-5" produces the
                            // AgentPayBillEdit_18 format message, not the generic one.
                            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                                throw new KDBizException(ResManager.loadKDString("输入数据格式不正确", "AgentPayBillEdit_17", "fi-cas-formplugin"));
                            }

                            if ("e_amount".equals(key)) {
                                // skipPropChange stops the e_amount handler from recomputing
                                // totals for every imported row.
                                this.skipPropChange = true;
                                this.getModel().setValue(key, amount, rowIndex);
                                this.skipPropChange = false;
                                continue;
                            }

                            this.getModel().setValue(key, amount, rowIndex);
                            continue;
                        } catch (Exception e) {
                            this.getModel().deleteEntryRow("entry", rowIndex);
                            String agentPayBillEdit_18 = String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段, 输入数据格式有误!\n", "AgentPayBillEdit_18", "fi-cas-formplugin"), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(agentPayBillEdit_18);
                        }
                    }
                    // 当前行已因格式错误删除，不再处理其余字段
                    rowDeleted = true;
                    // After a cell error has deleted the row, the rest of its cells are skipped,
                    // and rowDeleted keeps the steps below from writing to a row index that no
                    // longer exists.
                    break;
                }

                if (rowDeleted) {
                    continue;
                }

                // Head-pushed bills link each imported row to the header's source ids.
                if (isHeadPush) {
                    this.getModel().setValue("sourcebillid", this.getValue("hsourcebillid"), rowIndex);
                    this.getModel().setValue("sourceentryid", this.getValue("hsourceentryid"), rowIndex);
                }

                // Each row's amount and local amount are stored again in encoded form in
                // e_encryptamount and e_encryptlocalamt.
                BigDecimal amount = this.getBigDecimal("e_amount", rowIndex);
                if (amount != null) {
                    String encrptyAmountStr = AgentPayBillHelper.encodeAmount(amount);
                    this.getModel().setValue("e_encryptamount", encrptyAmountStr, rowIndex);
                }

                BigDecimal loaclAmount = this.getBigDecimal("e_localamt", rowIndex);
                if (loaclAmount != null) {
                    String encrptyLocalAmountStr = AgentPayBillHelper.encodeAmount(loaclAmount);
                    this.getModel().setValue("e_encryptlocalamt", encrptyLocalAmountStr, rowIndex);
                }
            } catch (KDBizException bizExp) {
                // Any other failure, such as a failed lookup, deletes the row and records its
                // excel row with the exception message.
                this.getModel().deleteEntryRow("entry", rowIndex);
                String agentPayBillEdit_20 = String.format(ResManager.loadKDString("第 %1$s 行: %2$s\n", "AgentPayBillEdit_20", "fi-cas-formplugin"), row.get("excelrow"), bizExp.getMessage());
                errorInfo.append(agentPayBillEdit_20);
                logger.info("EntryImport >> data >> " + bizExp);
            } catch (Exception e) {
                this.getModel().deleteEntryRow("entry", rowIndex);
                String agentPayBillEdit_20 = String.format(ResManager.loadKDString("第 %1$s 行: %2$s\n", "AgentPayBillEdit_20", "fi-cas-formplugin"), row.get("excelrow"), e.getMessage());
                errorInfo.append(agentPayBillEdit_20);
                logger.info("EntryImport >> data >> " + e.getMessage());
            }
        }

        // The collected notices appear in one message whose detail text lists every affected row.
        if (!"".equals(errorInfo.toString())) {
            this.getView().showMessage(ResManager.loadKDString("部分数据导入异常, 请点击\"展示详情\"查看!", "AgentPayBillEdit_21",
                    "fi-cas-formplugin"), errorInfo.toString(), MessageTypes.Default);
        }

    }

    /**
     * Deleting rows recomputes the totals and the different-currency split.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.calculateAmount();
    }

    /**
     * Shows the payer account's balance in the balance field. The currency is dpcurrency in
     * different-currency mode and currency otherwise, and a null account argument falls back to
     * payeracctbank.
     */
    private void showBalance(DynamicObject acctbank) {
        boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
        DynamicObject currency = this.getDynamicObject("currency");
        if (isDiffCur) {
            currency = this.getDynamicObject("dpcurrency");
        }

        if (acctbank == null) {
            acctbank = this.getDynamicObject("payeracctbank");
        }

        DynamicObject acctCash = this.getDynamicObject("accountcash");
        DynamicObject org = this.getDynamicObject("org");
        BigDecimal balance = BigDecimal.ZERO;
        AmountEdit control = (AmountEdit) this.getControl("balance");
        LocaleString content;
        // The caption and tip describe a book balance for a cash account and a running balance for
        // a bank account.
        if (acctCash != null) {
            control.setCaption(new LocaleString(ResManager.loadKDString("账面余额", "AgentPayBillEdit_8", "fi-cas-formplugin")));
            content = new LocaleString(ResManager.loadKDString("付款账户为现金账户时，账面余额即为当前时点现金日记账账面余额。", "AgentPayBillEdit_2", "fi-cas-formplugin"));
            control.addTips(new Tips("text", (String) null, content, false, (LocaleString) null));
        } else {
            control.setCaption(new LocaleString(ResManager.loadKDString("即时余额", "AgentPayBillEdit_7", "fi-cas-formplugin")));
            content = new LocaleString(ResManager.loadKDString("付款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往【系统服务云】-【配置工具】-【系统参数】-【资金云】-【资金公共服务】中查看。",
                    "AgentPayBillEdit_3", "fi-cas-formplugin"));
            control.addTips(new Tips("text", (String) null, content, false, (LocaleString) null));
        }

        // The balance stays zero unless an org, an account and a currency are all present.
        if (org != null && (acctbank != null || acctCash != null) && currency != null) {
            try {
                if (acctbank != null && acctCash == null) {
                    // A bank account without a cash account gets its running balance from the
                    // remote "balanceModelService" of the "tmc" app. The org's "balancevalue"
                    // parameter is passed along to choose the source.
                    String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
                    Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[]{balanceType, acctbank.getLong("id"), currency.getLong("id")});
                    // The remote result is serialized to JSON and read back as BizBalanceModelBean
                    // to convert its type.
                    BizBalanceModelBean bizBalanceModelBean = (BizBalanceModelBean) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
                    balance = bizBalanceModelBean.getAmount();
                } else {
                    // A cash account gets its current-date balance from the cash records through
                    // AcctBalanceHelper.
                    balance = AcctBalanceHelper.getAccountCashCurrBalance(org.getLong("id"), acctCash.getLong("id"), currency.getLong("id"), new Date());
                }
            } catch (Exception e) {
                // A failure is logged and the balance falls back to zero.
                logger.error("showBalance error", e);
                this.getModel().setValue("balance", BigDecimal.ZERO);
            }
        }

        // The final write always runs, so a failed or skipped lookup leaves zero in the field.
        this.getModel().setValue("balance", balance);
    }

    /**
     * Prepares the bill before platform operations run, by operation key.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Save and submit run doBeforeSave, then strip spaces from the payee fields.
        if ("save".equals(operateKey)) {
            this.doBeforeSave();
            this.removeSpaces();
        } else if ("beforesubmit".equals(operateKey)) {
            // beforesubmit is cancelled while confirmSubmitInfo is waiting for the user. Only when
            // it proceeds does doBeforeSave run.
            args.cancel = !this.confirmSubmitInfo();
            if (!args.cancel) {
                this.doBeforeSave();
            }
        } else if ("invalid".equals(operateKey)) {
            // A void without the "cancellation" variable is always cancelled. It is allowed for
            // one selected row only, and after a confirmation confirmCallBack runs "invalid" again
            // with that variable.
            boolean result = op.getOption().tryGetVariableValue("cancellation", new RefObject());
            if (!result) {
                BillList list = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection lstCollection = list.getSelectedRows();
                args.cancel = true;
                if (lstCollection.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("作废仅支持对单张单据处理，请修改选择范围。", "AgentPayBillEdit_10", "fi-cas-formplugin"));
                    return;
                }

                this.getView().showConfirm(ResManager.loadKDString("作废选中记录后,将无法恢复,确认要作废该记录吗？", "AgentPayBillEdit_11", "fi-cas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancellation", this));
            }
        } else if ("submit".equals(operateKey)) {
            this.doBeforeSave();
            this.removeSpaces();
        } else if ("deleteentry".equals(operateKey)) {
            // A row matched to a bank transaction (e_bankcheckflag set) cannot be deleted.
            Object value = this.getModel().getValue("e_bankcheckflag");
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("该分录匹配了交易明细，不能删除", "AgentPayBillEdit_24",
                        "fi-cas-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        // Entry import opens the import form as a modal, passing the payee type, bill form id and
        // grid key. The cache entry pauses payeeChanged until closedCallBack removes it.
        if ("entryimport".equals(operateKey)) {
            this.getPageCache().put("cas_entryimportCache", "true");
            FormShowParameter showForm = new FormShowParameter();
            Object payeetype = this.getModel().getValue("payeetype");
            showForm.setFormId("cas_entryimport");
            showForm.getOpenStyle().setShowType(ShowType.Modal);
            String billFormId = this.getModel().getDataEntityType().getName();
            logger.info("billFormId: " + billFormId);
            Map<String, Object> params = new HashMap<>();
            params.put("payeetype", payeetype);
            params.put("BillFormId", billFormId);
            params.put("BillEntryId", "entry");
            showForm.setCustomParams(params);
            showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));
            this.getView().showForm(showForm);
        }

        // Before both submit steps, rows without an amount are deleted. Encrypted bills test the
        // decoded e_encryptamount, and other bills test e_amount.
        if ("beforesubmit".equals(operateKey) || "submit".equals(operateKey)) {
            if ((Boolean) this.getModel().getValue("isencryption")) {
                int i = 0;

                // The index moves on only when a row is kept, because deleting a row shifts the
                // next row into the same index.
                while (i < this.getModel().getEntryRowCount("entry")) {
                    BigDecimal decodeAmount = AgentPayBillHelper.decodeAmount((String) this.getModel().getValue("e_encryptamount", i));
                    if (CasHelper.isEmpty(decodeAmount)) {
                        this.getModel().deleteEntryRow("entry", i);
                    } else {
                        ++i;
                    }
                }
            } else {
                FormUtils.deleteEmptyRows(this.getModel(), new String[]{"e_amount"});
            }
        }

    }

    /**
     * Matches the payer account to the settlement type, except on delegated bills. Cash clears the
     * bank account, defaults the cash account and turns off and hides different-currency mode. Any
     * other type clears the cash account, shows isdiffcur and defaults the bank account.
     */
    private void setDefaultValueByCash() {
        if (this.getDynamicObject("delegorg") == null) {
            boolean isCash = BaseDataHelper.isSettleTypeCash(this.getDynamicObject("settletype"));
            if (isCash) {
                this.setValue("payeracctbank", (Object) null);
                DynamicObject accountCash = this.getDynamicObject("accountcash");
                if (accountCash == null) {
                    this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payer"));
                }

                this.setValue("isdiffcur", "0");
                this.getView().setVisible(Boolean.FALSE, new String[]{"isdiffcur"});
            } else {
                this.setValue("accountcash", (Object) null);
                this.getView().setVisible(Boolean.TRUE, new String[]{"isdiffcur"});
                DynamicObject accountBank = this.getDynamicObject("payeracctbank");
                if (accountBank == null) {
                    this.setValue("payeracctbank", AccountBankHelper.getDefaultPayAccount(this.getPk("org")));
                }
            }

        }
    }

    /**
     * Updates the form after an operation, by key and result.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        OperationResult result = args.getOperationResult();
        if (result != null) {
            boolean isSuccess = result.isSuccess();
            List<Object> pks;
            if (isSuccess) {
                // A successful beforesubmit that returned saved ids starts submit.
                if ("beforesubmit".equals(key)) {
                    pks = result.getSuccessPkIds();
                    if (!EmptyUtil.isEmpty(pks)) {
                        this.getView().invokeOperation("submit");
                    }
                }

                if (!"refresh".equals(key)) {
                    // After pay or cancelpay, the dirty flag is cleared and the paid fields, grid
                    // and pay-time fields are refreshed.
                    if ("pay".equals(key) || "cancelpay".equals(key)) {
                        this.getModel().setDataChanged(false);
                        this.getView().updateView("actpayinfo");
                        this.getView().updateView("entry");
                        this.setPayTimeVisible();
                    }

                    // A different-currency payment also refreshes the amounts, rate, fee and loss
                    // that the payment wrote.
                    if ("pay".equals(key) && (Boolean) this.getValue("isdiffcur")) {
                        this.getView().updateView("dpamt");
                        this.getView().updateView("agreedrate");
                        this.getView().updateView("fee");
                        this.getView().updateView("dplocalamt");
                        this.getView().updateView("lossamt");
                    }
                }

                if (Arrays.asList("save", "submit").contains(key)) {
                    this.getView().updateView("delegorg");
                }

                AgentPayBillPluginHelper.setMenuVisibility(this, this.getModel(), this.getView());
            } else if ("pay".equals(key) || "cancelpay".equals(key)) {
                // A failed pay resets billstatus to AUDIT, and a failed cancelpay resets it to
                // PAY, the status before each operation.
                this.getModel().setValue("billstatus", "pay".equals(key) ? BillStatusEnum.AUDIT.getValue() : BillStatusEnum.PAY.getValue());
            }
        }

        // On delegated bills, every save, submit or audit clears the payer account, cash account
        // and settlement type, even when the operation failed or returned no result.
        if (this.getModel().getValue("delegorg") != null && Arrays.asList("save", "submit", "audit").contains(key)) {
            this.getModel().setValue("payeracctbank", null);
            this.getModel().setValue("accountcash", null);
            this.getModel().setValue("settletype", null);
        }

    }

    /**
     * Opens the receipt viewer in a new main tab with the bill's receipt flag, receipt numbers and
     * detail ids, the last two as JSON. The rights app is "cbei" when the form's app is "cas" and
     * "bei" otherwise.
     */
    private void showReviceNo(Object[] billIds) {
        Set<Long> isAllSet = HandLinkBillHelper.showBotpRtansDetails(billIds, "cas_agentpaybill");
        List<String> receiptNos = HandLinkBillHelper.getReceiptNoByDetails(billIds, "cas_agentpaybill");
        String bankcheckflag = HandLinkBillHelper.getBankCheckFlagNoDetail(billIds, "cas_agentpaybill");
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_multitag");
        String appId = this.getView().getFormShowParameter().getAppId();
        if (appId != null && "cas".equals(appId)) {
            appId = "cbei";
        } else {
            appId = "bei";
        }

        para.getCustomParams().put("checkRightAppId", appId);
        para.setCustomParam("receiptID", bankcheckflag);
        para.setCustomParam("receiptNo", JSON.toJSONString(receiptNos));
        para.setCustomParam("detailIds", JSON.toJSONString(isAllSet));
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(para);
    }

    /**
     * Runs before toolbar actions. pay goes through pay(), which may throw or open the
     * different-currency dialog.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        if ("pay".equals(opKey)) {
            this.pay(evt);
        }

        // commitbe first runs beforecommitbe on the server with ishasright. When that fails only
        // because a signature is needed, a secondary signing starts with callback
        // "signbeforecommitbe" and this click is cancelled. signCallback then continues. A plain
        // success lets commitbe proceed.
        if ("commitbe".equals(opKey)) {
            OperateOption op = OperateOption.create();
            op.setVariableValue("ishasright", "true");
            OperationResult operationResult = OperationServiceHelper.executeOperate("beforecommitbe", "cas_agentpaybill", new Object[]{this.getModel().getDataEntity().getPkValue()}, op);
            if (!operationResult.isSuccess() && operationResult.isNeedSign()) {
                SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this, op, ClientCallback.SignClientType.Secondry, "signbeforecommitbe");
                OperationResult ops = signOperate.sign(operationResult);
                evt.setCancel(true);
                if (!ops.isSuccess()) {
                    logger.info(" beforecommitbe sign error ");
                    if (ops.isShowMessage() && EmptyUtil.isNoEmpty(ops.getMessage())) {
                        this.getView().showTipNotification(ops.getMessage());
                    }
                }
            }
        }

    }

    /**
     * The submit button runs beforesubmit only after confirmSubmitInfo agrees. Submit itself
     * follows from afterDoOperation.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_submit".equals(itemKey)) {
            if (this.confirmSubmitInfo()) {
                this.getView().invokeOperation("beforesubmit", this.getOperteOption("beforesubmit"));
            }
        } else if ("bar_cancelpay".equals(itemKey)) {
            this.cancelPay();
        } else if ("viewreceipt".equalsIgnoreCase(itemKey)) {
            // A bill not yet saved has id 0 and no receipts, so only a tip is shown.
            Long billId = (Long) this.getModel().getDataEntity().getPkValue();
            if (billId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无对应的电子回单记录！", "ViewReceiptService_0",
                        "fi-cas-business"));
                return;
            }

            Object[] billIds = new Object[]{billId};
            this.showReviceNo(billIds);
        }

    }

    /**
     * Handles confirmation dialogs by callback id.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("beforesubmit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Confirming a submit with missing bank data sets both ignore flags, so
                // confirmSubmitInfo lets beforesubmit through, then resets them for the next
                // submit.
                this.setIgnoreEmptyBEInfo(true);
                this.setIgnoreEmptyRow(true);
                this.getView().invokeOperation("beforesubmit", this.getOperteOption("beforesubmit"));
                this.setIgnoreEmptyRow(false);
                this.setIgnoreEmptyBEInfo(false);
            }
        } else if ("payeetypechanged".equals(callBackId)) {
            // Confirming a payee-type switch deletes every row, zeroes the totals and applies the
            // cached new type. Declining restores the cached old type with a suppressed write, so
            // no second confirmation appears.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("entry");
                this.setValue("payamount", BigDecimal.ZERO);
                this.setValue("localamt", BigDecimal.ZERO);
                String payeeType = (String) this.getPageCache().get("newpayeetype");
                this.payeeTypeChanged(payeeType);
            } else {
                String payeeType = (String) this.getPageCache().get("oldpayeetype");
                this.setValue("payeetypelist", payeeType, 0, true);
            }
        } else {
            OperateOption operateOption;
            // Confirming the void runs "invalid" with cancellation "yes", which beforeDoOperation
            // lets through. Confirming the cancel-pay warning runs "cancelpay".
            if (StringUtils.equals(callBackId, "cancellation")) {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    operateOption = OperateOption.create();
                    operateOption.setVariableValue("cancellation", "yes");
                    this.getView().invokeOperation("invalid", operateOption);
                }
            } else if (callBackId.equals("CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("cancelpay");
            }
        }

    }

    /**
     * Returns false and asks the user when a bank-enterprise payment has rows missing data the
     * bank needs. It returns true when the data is complete, when both ignore flags are set, or
     * when the payment does not go through bank-enterprise connection.
     */
    private boolean confirmSubmitInfo() {
        if (this.ignoreEmptyBEInfo() && this.ignoreEmptyRow()) {
            return true;
        } else if (!this.ignoreEmptyBEInfo() && this.isBEPay()) {
            Boolean isCrossPay = (Boolean) this.getValue("iscrosspay");
            if (!isCrossPay) {
                boolean emptyBeInfo = false;
                DynamicObject type = (DynamicObject) this.getValue("crosstrantype");
                DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");

                String bankNum;
                String province;
                String city;
                String usage;
                // A domestic payment needs the bank number, province, city and remark on every
                // row. A cross-border payment needs only the bank number. A cross-border
                // transaction type numbered "BOCHK05" waives the check. The first incomplete row
                // triggers the prompt.
                for (int j = 0; j < entry.size(); ++j) {
                    bankNum = ((DynamicObject) entry.get(j)).getString("payeebanknumber");
                    province = ((DynamicObject) entry.get(j)).getString("recprovince");
                    city = ((DynamicObject) entry.get(j)).getString("reccity");
                    usage = ((DynamicObject) entry.get(j)).getString("e_remark");
                    if ((CasHelper.isEmpty(bankNum) || CasHelper.isEmpty(province) || CasHelper.isEmpty(city) || CasHelper.isEmpty(usage)) && (null == type || !"BOCHK05".equals(type.getString("number")))) {
                        emptyBeInfo = true;
                        break;
                    }
                }

                if (emptyBeInfo) {
                    String confirmMessage = ResManager.loadKDString("转账附言、收款行行号或者收款省市为空将不能正常提交银企，是否继续提交？", "AgentPayBillEdit_12", "fi-cas-formplugin");
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforesubmit", this);
                    this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, confirmCallBacks);
                    return false;
                } else {
                    return true;
                }
            } else {
                DynamicObject type = (DynamicObject) this.getValue("crosstrantype");
                boolean emptyBeInfo = false;
                DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");

                String bankNum;
                for (int j = 0; j < entry.size(); ++j) {
                    bankNum = ((DynamicObject) entry.get(j)).getString("payeebanknumber");
                    if (CasHelper.isEmpty(bankNum) && (null == type || !"BOCHK05".equals(type.getString("number")))) {
                        emptyBeInfo = true;
                        break;
                    }
                }

                if (emptyBeInfo) {
                    String confirmMessage = ResManager.loadKDString("收款行行号为空将不能正常提交银企，是否继续提交？", "AgentPayBillEdit_22", "fi-cas-formplugin");
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforesubmit", this);
                    this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, confirmCallBacks);
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * The flag lives in the page cache, so it survives across the requests of the confirmation
     * round trip.
     */
    private void setIgnoreEmptyBEInfo(boolean ignore) {
        this.getPageCache().put("IgnoreEmptyBEInfo", String.valueOf(ignore));
    }

    private boolean ignoreEmptyBEInfo() {
        String value = this.getPageCache().get("IgnoreEmptyBEInfo");
        return value == null ? false : Boolean.parseBoolean(value);
    }

    /**
     * Runs before save and submit. Amounts are passed to setEncodeAmount when they are not
     * encoded, the accounts are matched to the settlement type, and head-pushed bills have each
     * row's link to the source bill fixed.
     */
    private void doBeforeSave() {
        if (!AgentPayBillPluginHelper.isEncodeAmount(this.getModel(), this.getView())) {
            AgentPayBillPluginHelper.setEncodeAmount(this.getModel(), false);
        }

        this.setDefaultValueByCash();
        Boolean isHeadPush = (Boolean) this.getValue("isheadpush");
        if (isHeadPush) {
            (new BotpFixLinkHelper()).fixRowLink(this.getModel().getDataEntity(), "entry",
                    "sourcebilltype", String.valueOf(this.getValue("hsourcebillid")), this.getString("hsourceentry"), "sourceentryid");
        }

    }

    private boolean isPayeeCustomer() {
        return "bd_customer".equals(this.getPayeeType());
    }

    private boolean isPayeeSupplier() {
        return "bd_supplier".equals(this.getPayeeType());
    }

    private boolean isPayeeOrg() {
        return "bos_org".equals(this.getPayeeType());
    }

    private boolean isPayeeAccountBank() {
        return "bd_accountbanks".equals(this.getPayeeType());
    }

    private boolean isPayeeUser() {
        return "bos_user".equals(this.getPayeeType());
    }

    private boolean isPayeeOther() {
        return "other".equals(this.getPayeeType());
    }

    private String getPayeeType() {
        return this.getString("payeetypelist");
    }

    /**
     * True when the bill type is the id that createNewModel assigns for salary and for default
     * bills. Requires billtype to be set.
     */
    private boolean isPaySalary() {
        DynamicObject billType = this.getDynamicObject("billtype");
        return billType.getLong("id") == 343121063871251456L;
    }

    /**
     * True when the form was opened with a billtype parameter, that is as a fresh new bill from a
     * menu.
     */
    private boolean isAddNew() {
        return this.getView().getFormShowParameter().getCustomParam("billtype") != null;
    }

    private boolean isLoadData() {
        return "true".equalsIgnoreCase((String) this.getPageCache().get("loaddata"));
    }

    /**
     * Sets cancelProChangedOnce so that the change event raised during this write is swallowed by
     * propertyChanged, then resets it. A write that raises no event therefore does not leave the
     * flag set for a later, unrelated change. A DynamicObject is written by its primary key.
     */
    private void setValue(String key, Object value, int rowIndex, boolean cancelProChanged) {
        this.cancelProChangedOnce = cancelProChanged;
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }

        this.getModel().setValue(key, value, rowIndex);
        this.cancelProChangedOnce = false;
    }

    protected String recPayAccount() {
        return "payeracctbank";
    }

    /**
     * A delegating org marks the bill as delegated. Delegated bills skip default accounts and
     * cannot be paid here.
     */
    private boolean isDelegAgent() {
        return this.getValue("delegorg") != null;
    }

    private boolean isDelegPush() {
        String sourceBillType = this.getString("sourcebilltype");
        return !CasHelper.isEmpty(sourceBillType);
    }

    /**
     * Replaces basecurrency with the org's standard currency. If the helper throws, null is
     * written.
     */
    private void setBaseCurrency() {
        Long orgId = (Long) this.getPk("org");
        DynamicObject standardCurrency = null;

        try {
            standardCurrency = SystemStatusCtrolHelper.getStandardCurrency(orgId);
        } catch (Exception e) {
        }

        this.setValue("basecurrency", standardCurrency);
    }

    /**
     * Skips the unsaved-changes prompt when the bill is not in SAVE status or the form is in view
     * status. Any exception, for example from a parameter that is not a BillShowParameter, leaves
     * the default check.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        try {
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            String billStatus = (String) this.getModel().getValue("billstatus");
            if (!BillStatusEnum.SAVE.getValue().equals(billStatus) || billShowParameter.getStatus() == OperationStatus.VIEW) {
                e.setCheckDataChange(false);
            }
        } catch (Exception e1) {
        }

    }

    private boolean isCopy() {
        Object value = this.getView().getFormShowParameter().getCustomParam("iscopy");
        return value != null && "true".equals(value.toString());
    }

    /**
     * Reloads the bill by billno to read its stored status. Any status other than "D" cancels
     * payment at once. "D" asks first when a voucher exists. No stored bill means nothing happens.
     */
    private void cancelPay() {
        String billno = (String) this.getModel().getValue("billno");
        DynamicObject payObj = BusinessDataServiceHelper.loadSingle("cas_agentpaybill", "id,billno,isvoucher,billstatus", new QFilter[]{new QFilter("billno", "=", billno)});
        if (payObj != null) {
            String billstatus = payObj.getString("billstatus");
            if (!billstatus.equals("D")) {
                this.getView().invokeOperation("cancelpay");
            } else {
                Boolean isv = payObj.getBoolean("isvoucher");
                if (isv) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("(%s)单据已经生成凭证，是否继续取消付款？", "PaymentBillEdit_15", "fi-cas-formplugin"), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
                } else {
                    this.getView().invokeOperation("cancelpay");
                }
            }
        }

    }

    /**
     * Checks, in order, that the channel is not "bei", that the bill is audited, that the org is
     * initialized and that the bill is not delegated, each failing with a KDBizException. A
     * different-currency bill with the DIFF option in org parameter cs1046 opens the rate dialog
     * and cancels the click. Otherwise the normal pay proceeds.
     */
    private void pay(BeforeItemClickEvent evt) {
        if ("bei".equals(this.getString("paymentchannel"))) {
            throw new KDBizException(ResManager.loadKDString("支付渠道为银企互联，请提交银企进行付款。", "AgentPayBillList_17", "fi-cas-formplugin"));
        } else if (!BillStatusEnum.AUDIT.getValue().equals(this.getString("billstatus"))) {
            throw new KDBizException((new AgentPayErrorCode()).STATUS_CANNOT_PAY(), new Object[0]);
        } else if (!SystemStatusCtrolHelper.isInitEnable(this.getDynamicObject("org").getLong("id"))) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(this.getDynamicObject("org"), "name")));
        } else if (this.isDelegAgent()) {
            throw new KDBizException((new AgentPayErrorCode()).DELEG_AGENTPAY(), new Object[0]);
        } else {
            long orgId = (Long) this.getDynamicObject("org").getPkValue();
            Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
            boolean isDiffPay = (Boolean) this.getValue("isdiffcur");
            if (isDiffPay && cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_agentpaybill_diffpay");
                para.setCloseCallBack(new CloseCallBack(this, "KEY_DIFFPAY_CALLBACK"));
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setCustomParam("dpcurrency", this.getDynamicObject("dpcurrency").getPkValue());
                para.setCustomParam("payamount", this.getBigDecimal("payamount"));
                para.setCustomParam("payamt", this.getBigDecimal("dpamt"));
                para.setCustomParam("agreedrate", this.getBigDecimal("agreedrate"));
                para.setCustomParam("agreedquotation", this.getString("agreedquotation"));
                this.getView().showForm(para);
                evt.setCancel(true);
            }

        }
    }

    /**
     * Disables the exchange rate when the pay currency equals the base currency. Nothing here
     * enables it again.
     */
    private void setExchangerateEditable() {
        DynamicObject srcCurrency = this.getDynamicObject("currency");
        DynamicObject destCurrency = this.getDynamicObject("basecurrency");
        if (srcCurrency != null && destCurrency != null) {
            if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"exchangerate"});
            }

        }
    }

    /**
     * Mirrors a value into the given field only for same-currency bills.
     */
    private void setRecInfo(String key, Object value) {
        Boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
        if (!isDiffCur) {
            this.getModel().setValue(key, value);
        }

    }

    /**
     * For same-currency bills, fills empty different-currency fields from their pay-side values.
     * The fee account and currency follow the payer side unless the receiver pays the fees.
     */
    private void setDiffCurInfo() {
        Boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
        if (!isDiffCur) {
            this.setValueIfAbsent("dpcurrency", this.getModel().getValue("currency"));
            this.setValueIfAbsent("dpamt", this.getModel().getValue("payamount"));
            if (!FeePayerEnum.REC.getValue().equals(this.getString("feepayer"))) {
                this.setValueIfAbsent("feeactbank", this.getModel().getValue("payeracctbank"));
                this.setValueIfAbsent("feecurrency", (DynamicObject) this.getModel().getValue("currency"));
            }

        }
    }

    /**
     * Hides the exchange-rate table and date when both currency and dpcurrency are empty or equal
     * to the base currency. For example, CNY on both sides with a CNY base hides them, and a USD
     * dpcurrency shows them.
     */
    private void setExratetableVisibility() {
        Long currencyId = this.getPk("currency");
        Long dpCurrencyId = this.getPk("dpcurrency");
        Long basecurrencyId = this.getPk("basecurrency");
        if ((currencyId == null || currencyId.equals(basecurrencyId)) && (dpCurrencyId == null || dpCurrencyId.equals(basecurrencyId))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"exratetable"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"exratedate"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"exratetable"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"exratedate"});
        }

    }

    /**
     * Fits the settlement type to the payer account. An account listing exactly one type sets that
     * type. An account listing several clears a current type that is not among them. An account
     * listing none changes nothing.
     */
    private void setSettleTypeValue(DynamicObject payerAcctBank) {
        if (payerAcctBank != null) {
            DynamicObjectCollection settlementypes = payerAcctBank.getDynamicObjectCollection("settlementtype");
            if (settlementypes != null && settlementypes.size() > 0) {
                Set<Long> idSet = new HashSet<>();
                for (DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
                }

                DynamicObject settleType = this.getDynamicObject("settletype");
                if (idSet.size() == 1) {
                    this.setValue("settletype", idSet.iterator().next());
                } else if (settleType != null && !idSet.contains((Long) settleType.getPkValue())) {
                    this.setValue("settletype", (Object) null);
                }
            }

        }
    }

    /**
     * Enables iscrosspay. When the org parameter autoopencrosspay is on, sets it from whether the
     * payer bank's country or any payee bank's country is outside China. Requires an org.
     */
    private void setCrossPayValue() {
        this.getView().setEnable(Boolean.TRUE, new String[]{"iscrosspay"});
        long orgId = (Long) this.getDynamicObject("org").getPkValue();
        boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
        DynamicObject payerBank = this.getDynamicObject("payerbank");
        DynamicObject payCountry = payerBank != null ? payerBank.getDynamicObject("country") : null;
        if (autoOpenCrossPay) {
            if (payCountry != null && !CountryHelper.isChina(payCountry) || this.isRecCountryCross()) {
                this.setValue("iscrosspay", true);
            } else {
                this.setValue("iscrosspay", false);
            }
        }

    }

    private void isCrossPayVisibility() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"iscrosspay"});
    }

    /**
     * A cash settlement type forces isdiffcur to "0" and hides it. Otherwise isdiffcur is shown.
     */
    private void isDiffCurVisibility() {
        DynamicObject settleType = this.getDynamicObject("settletype");
        if (CasHelper.isNotEmpty(settleType) && BaseDataHelper.isSettleTypeCash(settleType)) {
            this.setValue("isdiffcur", "0");
            this.getView().setVisible(false, new String[]{"isdiffcur"});
        } else {
            this.getView().setVisible(true, new String[]{"isdiffcur"});
        }

    }

    /**
     * Copies the payer bank's country to paycountry when a payer bank is set.
     */
    private void setCountryValue() {
        DynamicObject payerBank = this.getDynamicObject("payerbank");
        if (payerBank != null) {
            this.setValue("paycountry", payerBank.getDynamicObject("country"));
        }

    }

    /**
     * Writes null to each given field on every row.
     */
    private void clearEntryField(String... keys) {
        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
            for (String key : keys) {
                this.setValue(key, null, i);
            }
        }

    }

    /**
     * Copies the default fund flow item to every row. isCover true overwrites, and false fills
     * only empty rows. A null item changes nothing.
     */
    private void fillFundflowItem(boolean isCover, DynamicObject defaultFundsItem) {
        if (defaultFundsItem != null) {
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
                if (isCover) {
                    this.setValue("e_fundflowitem", defaultFundsItem.getPkValue(), i);
                } else {
                    this.setValueIfAbsent("e_fundflowitem", defaultFundsItem.getPkValue(), i);
                }
            }

        }
    }

    /**
     * Before save and submit, normalizes each row's account number through bankNumberCheck and
     * strips spaces from the payee name and bank name.
     */
    private void removeSpaces() {
        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
            this.setValue("payeeacctbank", CheckUtils.bankNumberCheck((String) this.getModel().getValue("payeeacctbank", i)), i);
            this.setValue("payeename", CheckUtils.removeSpaces((String) this.getModel().getValue("payeename", i)), i);
            this.setValue("payeebankname", CheckUtils.removeSpaces((String) this.getModel().getValue("payeebankname", i)), i);
        }

    }

    /**
     * Completes a bill created by import. Salary bills get the payment type with biz type "997"
     * and user payees. Every bill defaults an empty payee type to "other" and syncs payeetype.
     */
    private void afterImport() {
        Long billtypeId = 0L;
        if (this.isPaySalary()) {
            QFilter[] filters = new QFilter[]{new QFilter("biztype", "=", "997")};
            DynamicObject paymentType = BusinessDataServiceHelper.loadSingle("cas_paymentbilltype", "id,name,number,fundflowitem", filters);
            this.setValue("paymenttype", paymentType);
            this.setValue("payeetypelist", "bos_user");
            billtypeId = 343121063871251456L;
        } else {
            billtypeId = 343122285806233600L;
        }

        this.setValueIfAbsent("payeetypelist", "other");
        this.payeeTypeChanged((Object) null);
        // source "import" makes propertyChanged ignore every edit until the bill is saved and
        // loaded again.
        this.setValue("source", "import");
        int entryRowCount = this.getModel().getEntryRowCount("entry");

        // Rows with a payee but no name take the payee's name.
        for (int i = 0; i < entryRowCount; ++i) {
            DynamicObject payee = this.getDynamicObject("payee", i);
            if (payee != null) {
                this.setValueIfAbsent("payeename", payee.getString("name"), i);
            }
        }

        // billtypeId is always one of the two fixed ids here, so the encryption default is read
        // with the same single-row rule as createNewModel.
        if (CasHelper.isNotEmpty(billtypeId)) {
            DynamicObject dyBilltype = BusinessDataServiceHelper.loadSingle(billtypeId, "bos_billtype");
            DynamicObjectCollection coll = dyBilltype.getDynamicObjectCollection("fieldcontrolentry");
            List<String> value = (List) coll.stream().filter((field) -> {
                return "isencryption".equals(field.get("fieldkey").toString());
            }).map((dy) -> {
                return dy.get("defaultvalue").toString();
            }).collect(Collectors.toList());
            if (value.size() == 1) {
                boolean isencryption = value.get(0) != null && "true".equals(value.get(0));
                this.setValue("isencryption", isencryption);
            }
        }

        AgentPayBillPluginHelper.setEncodeAmount(this.getModel(), false);
        AgentFillPropHelper.fillProp(this.getModel().getDataEntity());
    }

    /**
     * Locks data already matched to bank transactions. When the header and at least one row carry
     * a bank check flag, adding, deleting and importing rows are hidden. A matched bill shows its
     * match info and disables its main panels.
     */
    private void smartMatchInfoHandel() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String bankFlag = dataEntity.getString("bankcheckflag");
        DynamicObjectCollection entryInfo = dataEntity.getDynamicObjectCollection("entry");
        List<DynamicObject> matchedEntryInfo = (List) entryInfo.stream().filter((item) -> {
            return StringUtils.isNotEmpty(item.getString("e_bankcheckflag"));
        }).collect(Collectors.toList());
        if (StringUtils.isNotEmpty(bankFlag) && matchedEntryInfo.size() != 0) {
            this.getView().setVisible(false, new String[]{"m_addrow", "m_deleterow", "m_entryimport"});
        }

        boolean matched = AgentPayHelper.isMatched(dataEntity);
        if (matched) {
            this.getView().setVisible(true, new String[]{"matchhitinfo"});
            this.getView().setEnable(false, new String[]{"fs_baseinfo", "agentinfo", "actpayinfo", "agententry", "attachmentpanel"});
        } else {
            this.getView().setVisible(false, new String[]{"matchhitinfo"});
        }

        // 已匹配交易明细的分录锁定关键字段
        for (int i = 0; i < entryInfo.size(); ++i) {
            // Each matched row locks its payee, account, bank, amount, fund flow item, remark and
            // location fields, so they stay as they were when matched.
            DynamicObject currEntry = (DynamicObject) entryInfo.get(i);
            if (StringUtils.isNotEmpty(currEntry.getString("e_bankcheckflag"))) {
                this.getView().setEnable(false, i, new String[]{"payee", "payeename", "payeeacctbank", "encryptpayeeacctbank", "payeebankname", "e_amount", "payeebanknumber", "e_fundflowitem", "e_remark", "recprovince", "reccity"});
            }
        }

    }

    /**
     * Resumes commitbe after the client signature. A successful signature reruns beforecommitbe
     * with the sign result and clear text, and commitbe runs only when that succeeds. Failures are
     * logged, and a server message is shown when one exists.
     */
    public void signCallback(SignCallbackEvent evt) {
        if (evt.getCallbackId().equals("signbeforecommitbe")) {
            ClientMethodResult ret = evt.getResult();
            if (ret.getSuccess()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("signCallbackFlag", "true");
                operateOption.setVariableValue("signFirstSave", "false");
                operateOption.setVariableValue("signResult", SerializationUtils.toJsonString(evt.getResult().getResult()));
                operateOption.setVariableValue("clearResult", evt.getClearText());
                OperationResult operationResult = this.getView().invokeOperation("beforecommitbe", operateOption);
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("commitbe");
                } else {
                    logger.info(" signcallback fail ");
                    if (EmptyUtil.isNoEmpty(operationResult.getMessage())) {
                        evt.getView().showTipNotification(operationResult.getMessage());
                    }
                }
            } else {
                logger.info(" signbeforecommitbe SignCallbackEvent fail ");
            }

        }
    }
}
