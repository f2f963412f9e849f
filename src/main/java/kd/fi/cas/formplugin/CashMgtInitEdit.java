/*
 * Runs the cash-management initialization form for one organization. It loads the stored
 * cas_cashmgtinit record, rebuilds its cash and bank entry grids from the org's accounts and
 * currencies, and keeps each bank row's adjusted journal balance, adjusted statement balance and
 * match flag in step. Journal and statement sums, grouped by account and currency from
 * cas_bankjournal and cas_bankstatement, feed calcJournalBalanceAdj and calcStatementBalanceAdj.
 * These run on load, when a balance cell changes, after a failed finish and when an unreached-item
 * form closes. Shared state is isSetValueSilent, which mutes property-change recalculation during
 * bulk writes, plus assignOrgId and the authorized org list cached in the page cache. Toolbar
 * visibility and column locking follow whether initialization is finished.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.init.CasInitHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.NumberUtils;
import kd.fi.cas.util.ViewUtils;

/**
 * description: 资金管理初始化
 */
public class CashMgtInitEdit extends BillEditPlugin {
    /**
     * 标志是否处于设值状态，设值时不触发属性变更的计算
     */
    private boolean isSetValueSilent = false;
    /**
     * 界面指定的组织id
     */
    private long assignOrgId=0L;
    /**
     * 当前用户有权限的组织列表
     */
    private List<Long> orgList=null;
    /**
     * Page-cache key for the authorized org ids, stored as a JSON array so initialize can rebuild
     * orgList without repeating the authorization lookup.
     */
    public static final String ORG_LIST="ORG_LIST";
    /**
     * 现金分录金额字段列表
     */
    private static final String[] CASH_FIELDS = new String[] {
        "cash_yeardebit",
        "cash_yearcredit",
        "cash_balance"
    };
    /**
     * 银行分录金额字段列表
     */
    private static final String[] BANK_FIELDS = new String[] {
        "bank_journaldebit",
        "bank_journalcredit",
        "bank_journalbalance",
        "bank_statementdebit",
        "bank_statementcredit",
        "bank_statementbalance",
        "bank_journalbalanceadj",
        "bank_statementbalanceadj"
    };
    /**
     * Registers the toolbar listener, fills orgList and then attaches the F7 filters, which read
     * orgList. The F7 filters therefore depend on this order: orgList must be filled before initF7
     * runs.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 注册工具栏监听
        this.addItemClickListeners("advcontoolbarap");

        // 获取授权的组织列表
        if(this.orgList==null){
            // The page cache is checked first. The authorization service is called only when no
            // JSON is stored, and its result is written back, so later calls for the same page
            // rebuild the list from the cache instead.
            String orglist_str = this.getPageCache().get(ORG_LIST);
            if(orglist_str==null){
                // The app id comes from the form's show parameter, resolved through
                // AppMetadataCache. When the form was opened without one, the "cas" app is used,
                // so the authorization lookup always receives an app id.
                String appId = this.getView().getFormShowParameter().getAppId();
                if(EmptyUtil.isNotEmpty(appId)){
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                }else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                // Asks OrgHelper for the bank orgs the current user is authorized for on
                // cas_cashmgtinit. The permission item string is passed through as it stands.
                orgList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),appId, "cas_cashmgtinit", "47150e89000000ac");
                this.getPageCache().put(ORG_LIST, SerializationUtils.toJsonString(orgList));
            }else{
                // The deserialized list may hold Integer or Long elements, so each one is
                // normalized to Long before use. For example, a cached value read back as Integer
                // 100 is stored as 100L.
                orgList=new ArrayList<Long>();
                List deserialOrgList = SerializationUtils.fromJsonString(orglist_str, List.class);
                for(int i=0;i<deserialOrgList.size();i++){
                    if(deserialOrgList.get(i) instanceof Integer){
                        orgList.add(new BigDecimal((int)deserialOrgList.get(i)).longValue());
                    }else if(deserialOrgList.get(i) instanceof Long){
                        orgList.add((Long)deserialOrgList.get(i));
                    }else {
                        // An element of any other type is not added to orgList. The user only sees
                        // an error notification naming its class, and the loop continues with the
                        // remaining elements.
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("未知的数据类型：%s","CashMgtInitEdit_0", "fi-cas-formplugin", new Object[0]), deserialOrgList.get(i).getClass()));
                    }
                }
            }
        }


        // 初始化界面F7控件功能
        initF7();
    }

    /**
     * Both listeners read orgList and assignOrgId when the lookup opens, not when they are
     * registered. A later change to assignOrgId, such as in afterCreateNewData or
     * afterDoOperation, therefore affects the next start-period lookup.
     */
    private void initF7() {
        // 组织控件
        BasedataEdit orgCtrl = (BasedataEdit) getView().getControl("org");
        orgCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // The org lookup lists only ids held in orgList, so users can pick only orgs the
                // authorization step returned.
                QFilter qFilter = new QFilter("id", "in", orgList);
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }

        });
        // 启用期间
        BasedataEdit startPeriodCtrl = (BasedataEdit) getView().getControl("startperiod");
        startPeriodCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // 仅限于指定的组织
                long orgId = assignOrgId == 0L ? orgList.get(0) : assignOrgId;
                // Only periods whose isadjustperiod is "0" and whose period type equals the one
                // PeriodHelper returns for that org are offered as start periods.
                QFilter qFilter = new QFilter("isadjustperiod", QCP.equals, "0")
                    .and(new QFilter("periodtype", QCP.equals, PeriodHelper.getPeriodTypeId(orgId)));
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }

        });
    }
    /**
     * Item keys are lower-cased with Locale.ENGLISH, so matching ignores the key's case and does
     * not depend on the default locale. The first two checks are independent ifs, while the last
     * two form an if/else-if pair.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        // 余额调节表
        if ("bar_adjustedbalance".equals(key.toLowerCase(Locale.ENGLISH))) {
            // Any failure while opening the adjustment table, checked or unchecked, is rethrown as
            // KDBizException carrying only the original message.
            try {
                jumpToBalAdjTable();
            } catch (Throwable e) {
                throw new KDBizException(e.getMessage());
            }
        }
        // 银行未达账项录入
        if ("bar_bankunreach".equals(key.toLowerCase(Locale.ENGLISH))) {
            // 是否选中分录
            if (!validateSelectEntry()) {
                // Unreached-item entry works on one bank row. At least one row must be selected
                // and then exactly one: zero selected rows gets the first message, and two or more
                // get the second.
                getView().showErrorNotification(ResManager.loadKDString("未选中银行账户，不能进行未达账录入！","CashMgtInitEdit_1", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // 是否选中单行分录
            if (!validateSelectSingleEntry()) {
                getView().showErrorNotification(ResManager.loadKDString("只能选中单行分录，才能进行未达账录入！","CashMgtInitEdit_2", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Opens the bank unreached-item form for the grid's current row. Its close callback
            // makes closedCallBack recompute the statement-side adjusted balances.
            showBankUnreachForm();

        }
        // 企业未达账项录入
        if ("bar_companyunreach".equals(key.toLowerCase(Locale.ENGLISH))) {
            // 是否选中分录
            if (!validateSelectEntry()) {
                getView().showErrorNotification(ResManager.loadKDString("未选中银行账户，不能进行未达账录入！","CashMgtInitEdit_1", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // 是否选中单行分录
            if (!validateSelectSingleEntry()) {
                getView().showErrorNotification(ResManager.loadKDString("只能选中单行分录，才能进行未达账录入！","CashMgtInitEdit_2", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Opens the company unreached-item form. Its close callback "calcCompanyUnreach" makes
            // closedCallBack recompute the journal-side adjusted balances of every bank row.
            showCompanyUnreachForm();
        } else if ("bar_checkgl".equals(key.toLowerCase(Locale.ENGLISH))) {
            //检查总账集成状态
            this.beforeDoOperSave(Boolean.TRUE);
            // Both org and start period must be set, because their ids are read without null
            // checks. The ids are then handed to GLBusinessHelper.checkAndShowWithGL together with
            // this view.
            Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            Long startPeriodId = ((DynamicObject) this.getModel().getValue("startperiod")).getLong("id");
            GLBusinessHelper.checkAndShowWithGL(getView(), orgId, startPeriodId, Boolean.TRUE);
        }
    }


    private void beforeDoOperSave(Boolean isCheck) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        if("finishinit".equals(op.getOperateKey())){
            beforeDoOperSave(Boolean.FALSE);
        }
    }

    /**
     * 判断指定字段的值是否都为零
     */
    public boolean valueEqualsZero(DynamicObject dy, String... values) {
        // Returns false at the first field whose amount is non-zero. Returns true when every
        // listed field is zero or when no field is given. compareTo ignores scale, so 0.00 counts
        // as zero. Example: amounts 0, 5.00, 3 return false after the second field, without
        // reading the third.
        boolean result = true;
        for (String v : values) {
            if (dy.getBigDecimal(v).compareTo(BigDecimal.ZERO) != 0 && result) {
                result = false;
            }
            if (!result) return result;
        }
        return result;
    }

    /**
     * A successful finish or reverse reloads the form and marks it unchanged. A failed finish
     * keeps the entries and only recomputes adjusted balances for authorized rows. Other operation
     * keys change nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 流水
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrybank");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Both org-wide sum maps are queried for every operation, before the key is checked,
        // although only the failed-finish branch reads them.
        Map<String, Map<String, BigDecimal>> statementMap = getBankStatement(0L, 0L);
        Map<String, Map<String, BigDecimal>> journalMap = getBankJournal(0L, 0L);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 结束初始化
        if ("finishinit".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // assignOrgId is taken from the form's org before afterCreateNewData runs.
            // afterCreateNewData replaces it again when the show parameters carry an orgid, then
            // rebuilds the entries from the stored record. The grids, column locking and toolbar
            // then reflect the new isfinishinit state.
            assignOrgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            afterCreateNewData(null);
            // Cleared after the reload so the values written by rebuilding the entries do not
            // leave the model flagged as changed.
            getModel().setDataChanged(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。","CashMgtInitEdit_3", "fi-cas-formplugin", new Object[0]));
        }
        // 反初始化
        else if ("antiinit".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            assignOrgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            afterCreateNewData(null);
            getModel().setDataChanged(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("反初始化成功。","CashMgtInitEdit_4", "fi-cas-formplugin", new Object[0]));
        } else if ("finishinit".equals(operateKey) && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Each row whose account is authorized for the org gets fresh adjusted balances. Rows
            // of accounts the org is not authorized for are left untouched.
            int rowCount = this.getModel().getEntryRowCount("entrybank");
            for (int i = 0; i < rowCount; i++) {
                if (AccountBankHelper.isAuthorityAccount(((DynamicObject) entryEntity.get(i)).getDynamicObject("bank_accountbank"), org)) {
                    // 银行日记账调节后余额
                    this.calcJournalBalanceAdj(i, statementMap);
                    // 银行对账单调节后余额
                    this.calcStatementBalanceAdj(i, journalMap);

                    // calcJournalBalanceAdj runs before calcStatementBalanceAdj because the latter
                    // compares against the bank_journalsumbalanceadj value the former writes. The
                    // updateView calls then push the four recomputed cells of row i to the grid.
                    this.getView().updateView("bank_journalbalanceadj", i);
                    this.getView().updateView("bank_journalsumbalanceadj", i);
                    this.getView().updateView("bank_statementbalanceadj", i);
                    this.getView().updateView("bank_equal", i);
                }
            }

        }
    }

    /**
     * Loads the org's stored record only when the form was opened with an orgid custom parameter.
     * Otherwise the new data stays as created, and only the toolbar is adjusted if an org is
     * already set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        if (customParams!=null&&customParams.get("orgid") != null) {
            // The orgid parameter is parsed from its string form, so it may arrive as a number or
            // a string.
            assignOrgId = Long.parseLong(customParams.get("orgid").toString());
            // 查询当前组织的初始化数据
            DynamicObject cashMgtInit = getCashMgtInit(assignOrgId);
            // When the org has no stored record, initLoad is skipped and the form keeps its
            // freshly created entries.
            if (CasHelper.isNotEmpty(cashMgtInit)) {
                // 加载现金和银行明细信息
                this.initLoad(cashMgtInit);
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Clears the biz-changed state on the header and on every cash and bank row, so the
            // values just loaded are not counted as user modifications.
            dataEntity.getDataEntityState().setBizChanged(false);
            DynamicObjectCollection entryBanks = dataEntity.getDynamicObjectCollection("entrybank");
            for (DynamicObject bank : entryBanks) {
                bank.getDataEntityState().setBizChanged(false);
            }
            DynamicObjectCollection entryCashs = dataEntity.getDynamicObjectCollection("entrycash");
            for (DynamicObject cash : entryCashs) {
                cash.getDataEntityState().setBizChanged(false);
            }
        }
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (null != org) {
            // Toolbar visibility depends on the org's GL integration and on the isfinishinit value
            // in the model. That value is cast straight to Boolean, so the model must hold it.
            this.fillToolBar(org.getLong("id"),(Boolean)this.getModel().getValue("isfinishinit"));
        }

    }
    /**
     * 根据组织id，查询资金管理初始化
     * @param orgId
     * @return
     */
    private DynamicObject getCashMgtInit(long orgId) {
        // Queries ids by org first, then loads the full record of the first match only. Returns
        // null when the org has no record, which afterCreateNewData checks before calling
        // initLoad.
        QFilter[] filters = new QFilter[] {new QFilter("org", QCP.equals, orgId)};
        DynamicObjectCollection cashMgitInitColl = QueryServiceHelper.query("cas_cashmgtinit", "id", filters);
        if (cashMgitInitColl.size() == 0) return null;
        DynamicObject cashMgtInit = BusinessDataServiceHelper.loadSingle(
                ((DynamicObject) cashMgitInitColl.get(0)).getLong("id"),"cas_cashmgtinit"
        );
        return cashMgtInit;
    }
    /**
     * 加载资金管理初始化数据
     * @param cashMgtInit
     */
    private void initLoad(DynamicObject cashMgtInit) {
        // Turns on isSetValueSilent so the many setValue calls below do not trigger the per-row
        // recalculation in propertyChanged. The flag is turned off again at the end, after column
        // visibility is set.
        isSetValueSilent = true;
        DynamicObject org = cashMgtInit.getDynamicObject("org");
        long orgId = org.getLong("id");
        boolean isInit = cashMgtInit.getBoolean("isfinishinit");
        // The view is put in EDIT status and the stored bill is loaded into the model by id. Both
        // entries are then emptied so they can be rebuilt row by row.
        this.getView().setStatus(OperationStatus.EDIT);
        // 加载初始化单据
        IDataModel dataModel = this.getModel();
        BillModel model = (BillModel) dataModel;
        model.load(cashMgtInit.getLong("id"));
        // 清空两个分录
        dataModel.deleteEntryData("entrycash");
        dataModel.deleteEntryData("entrybank");
        // Later steps read startperiod from the model: getUseOrgJournalAmount needs its begin
        // date, and the visibility step needs its period number.
        this.setValue("startperiod", cashMgtInit.getDynamicObject("startperiod"));
        // Unfinished initialization: rows are built from the org's current cash and bank accounts
        // and then overlaid with saved amounts. An account added since the last save appears with
        // zero amounts. A saved row whose account and currency pair has no built row is not shown.
        if (!isInit) {
            // 加载现金管理的账户
            QFilter[] filters = new QFilter[] {new QFilter("org", QCP.equals, orgId)};
            // One cash row is created for each cash account of the org and each currency on that
            // account, with all three amounts starting at zero. Example: two accounts with two and
            // one currencies give three rows.
            Map<Object, DynamicObject> accountCashMap =
                BusinessDataServiceHelper.loadFromCache("cas_accountcash", filters);
            for (DynamicObject accountCash : accountCashMap.values()) {
                // 获取现金账户的币别分录
                DynamicObjectCollection currencyList = accountCash.getDynamicObjectCollection("currency");
                for (DynamicObject currency : currencyList) {
                    int cashEntryIndex = dataModel.createNewEntryRow("entrycash");
                    this.setValue("cash_accountcash", accountCash, cashEntryIndex);
                    this.setValue("cash_accountcashnumber", getAccountCashDisplay(accountCash),
                        cashEntryIndex);
                    this.setValue("cash_currency", currency.get("fbasedataid"), cashEntryIndex);
                    this.setValue("cash_yeardebit", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("cash_yearcredit", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("cash_balance", BigDecimal.ZERO, cashEntryIndex);
                }
            }
            // 加载初始化现金分录到模型中
            DynamicObjectCollection cashEntryList = cashMgtInit.getDynamicObjectCollection("entrycash");
            for (DynamicObject cashEntry : cashEntryList) {
                // 现金账户
                DynamicObject accountcash = cashEntry.getDynamicObject("cash_accountcash");
                // A saved row without an account or currency cannot be matched to a built row, so
                // it is skipped.
                if (accountcash == null)
                    continue;
                // 币别为空时跳过
                DynamicObject cashCurrency = cashEntry.getDynamicObject("cash_currency");
                if (cashCurrency == null)
                    continue;
                long initAccountCashId = accountcash.getLong("id");
                long initCurrencyId = cashCurrency.getLong("id");
                int size = dataModel.getEntryRowCount("entrycash");
                // Each saved row is compared with every built row by account id and currency id
                // together. Every matching row receives the saved year debit, year credit and
                // balance.
                for (int i = 0; i < size; i++) {
                    long entryAccountCashId = this.<Long>getPk("cash_accountcash", i);
                    long entryCurrencyId = this.<Long>getPk("cash_currency", i);
                    if (initAccountCashId == entryAccountCashId && initCurrencyId == entryCurrencyId) {
                        this.setValue("cash_yeardebit", cashEntry.getBigDecimal("cash_yeardebit"), i);
                        this.setValue("cash_yearcredit", cashEntry.getBigDecimal("cash_yearcredit"), i);
                        this.setValue("cash_balance", cashEntry.getBigDecimal("cash_balance"), i);
                    }
                }
            }

            // 加载银行账户对应的币别
            List<Long> orgIds = new ArrayList<>(10);
            orgIds.add(orgId);
            // Bank accounts come from AccountBankHelper's filter for this single org id.
            QFilter accountBankFilterByOrg = AccountBankHelper.getAccountBankFilterByOrg(orgIds);

            // Reads the isshowinternalaccount parameter of the "am" app for this org. When it is
            // false, accounts whose finorgtype is '1' are excluded. The value is unboxed directly,
            // so the parameter must yield a Boolean.
            Boolean isShowInnerAccount  = (Boolean)SystemParamServiceHelper.getAppParameter(
                    AppMetadataCache.getAppInfo("am").getId(), "08",orgId, "isshowinternalaccount");
            if (!isShowInnerAccount) {
                accountBankFilterByOrg.and(new QFilter("finorgtype","!=", '1' ));
            }

            Map<Object, DynamicObject> accountBankMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
                new QFilter[] {accountBankFilterByOrg});
            for (DynamicObject accountbank : accountBankMap.values()) {
                // 获取银行账户的币别分录
                DynamicObjectCollection currencyList = accountbank.getDynamicObjectCollection("currency");
                for (DynamicObject currency : currencyList) {
                    // Currency rows with no currency value are skipped, so every built bank row
                    // has both an account and a currency for the id matching below. Each new row
                    // starts with zero amounts and bank_equal "1". The account's openorg must be
                    // present, because its pk is read directly.
                    if (!CasHelper.isEmpty(currency) && !CasHelper.isEmpty(currency.get("fbasedataid"))) {
                        int cashEntryIndex = dataModel.createNewEntryRow("entrybank");
                        this.setValue("bank_accountbank", accountbank.getPkValue(), cashEntryIndex);
                        this.setValue("bank_openorg", accountbank.getDynamicObject("openorg").getPkValue(), cashEntryIndex);
                        this.setValue("bank_bankaccountnumber", getAccountBankDisplay(accountbank),
                            cashEntryIndex);
                        this.setValue("bank_currency", currency.get("fbasedataid"), cashEntryIndex);
                        this.setValue("bank_journaldebit", BigDecimal.ZERO, cashEntryIndex);
                        this.setValue("bank_journalcredit", BigDecimal.ZERO, cashEntryIndex);
                        this.setValue("bank_journalbalance", BigDecimal.ZERO, cashEntryIndex);
                        this.setValue("bank_journalbalanceadj", BigDecimal.ZERO, cashEntryIndex);
                        this.setValue("bank_statementdebit", BigDecimal.ZERO, cashEntryIndex);
                        this.setValue("bank_statementcredit", BigDecimal.ZERO, cashEntryIndex);
                        this.setValue("bank_statementbalance", BigDecimal.ZERO, cashEntryIndex);
                        this.setValue("bank_statementbalanceadj", BigDecimal.ZERO, cashEntryIndex);
                        this.setValue("bank_journalsumbalanceadj", BigDecimal.ZERO, cashEntryIndex);
                        this.setValue("bank_equal", "1", cashEntryIndex);
                    }
                }
            }
            // 加载初始化银行分录到模型中
            DynamicObjectCollection bankEntryList = cashMgtInit.getDynamicObjectCollection("entrybank");
            for (DynamicObject bankEntry : bankEntryList) {
                int size = dataModel.getEntryRowCount("entrybank");
                for (int i = 0; i < size; i++) {
                    // A saved row without an account cannot be matched, so it is passed over for
                    // every built row.
                    if (CasHelper.isEmpty(bankEntry.getDynamicObject("bank_accountbank")))
                        continue;
                    // 银行账户
                    long initAccountBankId = bankEntry.getDynamicObject("bank_accountbank").getLong("id");
                    // 币别
                    long initCurrencyId = bankEntry.getDynamicObject("bank_currency").getLong("id");
                    // 分录的行定位
                    long entryAccountBankId = this.<Long>getPk("bank_accountbank", i);
                    long entryCurrencyId = this.<Long>getPk("bank_currency", i);

                    if (initAccountBankId == entryAccountBankId && initCurrencyId == entryCurrencyId) {
                        this.setValue("bank_journaldebit", bankEntry.getBigDecimal("bank_journaldebit"), i);
                        this.setValue("bank_journalcredit", bankEntry.getBigDecimal("bank_journalcredit"), i);
                        this.setValue("bank_journalbalance", bankEntry.getBigDecimal("bank_journalbalance"), i);
                        this.setValue("bank_journalbalanceadj", bankEntry.getBigDecimal("bank_journalbalanceadj"), i);
                        this.setValue("bank_statementdebit", bankEntry.getBigDecimal("bank_statementdebit"), i);
                        this.setValue("bank_statementcredit", bankEntry.getBigDecimal("bank_statementcredit"), i);
                        this.setValue("bank_statementbalance", bankEntry.getBigDecimal("bank_statementbalance"), i);
                        this.setValue("bank_statementbalanceadj", bankEntry.getBigDecimal("bank_statementbalanceadj"), i);
                        // The summed adjusted journal balance is recomputed across the orgs using
                        // this account rather than copied from the saved row. It follows the
                        // bank_journalbalanceadj write above because it reads that cell as the
                        // current org's share.
                        this.setValue("bank_journalsumbalanceadj",getUseOrgJournalAmount(i), i);
                        this.setValue("bank_equal", bankEntry.getString("bank_equal"), i);
                    }
                }
            }
            // 获取各个银行账户的调节余额
            Map<String, Map<String, BigDecimal>> statementMap = getBankStatement(0L, 0L);
            Map<String, Map<String, BigDecimal>> journalMap = getBankJournal(0L, 0L);

            // 计算模型中的调节后金额
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrybank");
            List<Integer> indexs = new ArrayList<>();// 需要设置是否能录入的行
            List<Integer> journalIndexs = new ArrayList<>();
            int rowCount = this.getModel().getEntryRowCount("entrybank");
            // Authorized rows get their journal-side adjustment first and their statement-side
            // adjustment second, because the statement comparison reads the summed journal value
            // the first step writes.
            for (int i = 0; i < rowCount; i++) {
                // 不是当前组织的账户，设置为不能处理对账流水数据
                if (!AccountBankHelper.isAuthorityAccount(((DynamicObject) entryEntity.get(i)).getDynamicObject("bank_accountbank"), org)) {
                    // For a row whose account the org is not authorized for, only journal data is
                    // kept. If the account's creating org has a finished initialization, the row
                    // is listed in journalIndexs so its journal columns are locked; otherwise its
                    // journal adjustment is recomputed. In both cases the statement amounts are
                    // zeroed, bank_equal is "0", and the row is listed in indexs so its statement
                    // columns are locked.
                    List<QFilter> lstFilters=new ArrayList<>();
                    lstFilters.add(new QFilter("org","=", ((DynamicObject) entryEntity.get(i)).getDynamicObject("bank_accountbank").getDynamicObject("createorg").getLong("id")));
                    lstFilters.add(new QFilter("isfinishinit","=","1"));
                    // Only the existence of a finished cas_cashmgtinit record for the creating org
                    // is tested; the loaded ids are not otherwise used.
                    DynamicObject[] cashmgtInitDy = BusinessDataServiceHelper.load("cas_cashmgtinit","id",lstFilters.toArray(new QFilter[0]));
                    if(cashmgtInitDy!=null&&cashmgtInitDy.length>0){
                        journalIndexs.add(i);
                    }else{
                        // 银行日记账调节后余额
                        this.calcJournalBalanceAdj(i, statementMap);
                    }

                    // 银行对账单调节后余额清零
                    this.setValue("bank_statementdebit", BigDecimal.ZERO, i);
                    this.setValue("bank_statementcredit", BigDecimal.ZERO, i);
                    this.setValue("bank_statementbalance", BigDecimal.ZERO, i);
                    this.setValue("bank_statementbalanceadj", BigDecimal.ZERO, i);
                    this.setValue("bank_journalsumbalanceadj", BigDecimal.ZERO, i);
                    this.setValue("bank_equal", "0", i);
                    indexs.add(i);
                } else{
                    // 银行日记账调节后余额
                    this.calcJournalBalanceAdj(i, statementMap);
                    // 银行对账单调节后余额
                    this.calcStatementBalanceAdj(i, journalMap);
                }
            }
            // 恢复金额列可编辑
            ViewUtils.setEnable(this, true, new String[] {"cash_yeardebit", "cash_yearcredit",
                    "cash_balance", "bank_journaldebit", "bank_journalcredit", "bank_journalbalance",
                    "bank_statementdebit", "bank_statementcredit", "bank_statementbalance"});
            // 设置不能在银行账户中录入数据的行
            if (indexs.size() > 0) {
                // The amount columns are first re-enabled as a whole, because the finished branch
                // below locks them and the form can be reloaded on the same view. The statement
                // columns of unauthorized rows and the journal columns of rows whose creating org
                // finished are then disabled row by row.
                setEnable(this, false, indexs, "bank_statementdebit", "bank_statementcredit",
                        "bank_statementbalance");
            }
            if (journalIndexs.size() > 0) {
                setEnable(this, false, journalIndexs, "bank_journaldebit", "bank_journalcredit",
                        "bank_journalbalance");
            }
        } else {
            // 设置当前期间
            dataModel.setValue("currentperiod", cashMgtInit.getDynamicObject("currentperiod"));
            // 加载初始化现金分录
            DynamicObjectCollection cashEntryList = cashMgtInit.getDynamicObjectCollection("entrycash");
            // Finished initialization: each saved row is copied into a new row as stored, without
            // rebuilding from the current accounts and without recomputing any adjusted balance.
            for (DynamicObject cashEntry : cashEntryList) {
                int cashEntryIndex = dataModel.createNewEntryRow("entrycash");
                this.setValue("cash_accountcash", cashEntry.getDynamicObject("cash_accountcash"), cashEntryIndex);
                this.setValue("cash_accountcashnumber",
                    getAccountCashDisplay(cashEntry.getDynamicObject("cash_accountcash")),
                    cashEntryIndex);
                this.setValue("cash_currency", cashEntry.getDynamicObject("cash_currency"), cashEntryIndex);
                this.setValue("cash_yeardebit", cashEntry.getBigDecimal("cash_yeardebit"), cashEntryIndex);
                this.setValue("cash_yearcredit", cashEntry.getBigDecimal("cash_yearcredit"), cashEntryIndex);
                this.setValue("cash_balance", cashEntry.getBigDecimal("cash_balance"), cashEntryIndex);
            }
            // 加载初始化银行分录到模型中
            DynamicObjectCollection bankEntryList = cashMgtInit.getDynamicObjectCollection("entrybank");
            Boolean isShowInnerAccount  = (Boolean)SystemParamServiceHelper.getAppParameter(
                    AppMetadataCache.getAppInfo("am").getId(), "08",orgId, "isshowinternalaccount");
            for (DynamicObject bankEntry : bankEntryList) {
                // Rows for internal accounts (finorgtype "1") are dropped here as well when the
                // parameter hides them. Each saved row's bank account must be present, because
                // finorgtype is read from it directly.
                if (!isShowInnerAccount && Objects.equals( bankEntry.getDynamicObject("bank_accountbank").getString("finorgtype"),"1" )) {
                    continue;
                }
                int cashEntryIndex = dataModel.createNewEntryRow("entrybank");
                this.setValue("bank_accountbank", bankEntry.getDynamicObject("bank_accountbank"), cashEntryIndex);
                this.setValue("bank_openorg", bankEntry.getDynamicObject("bank_openorg"), cashEntryIndex);
                this.setValue("bank_bankaccountnumber",
                    getAccountBankDisplay(bankEntry.getDynamicObject("bank_accountbank")),
                    cashEntryIndex);
                this.setValue("bank_currency", bankEntry.getDynamicObject("bank_currency"), cashEntryIndex);
                this.setValue("bank_journaldebit", bankEntry.getBigDecimal("bank_journaldebit"), cashEntryIndex);
                this.setValue("bank_journalcredit", bankEntry.getBigDecimal("bank_journalcredit"), cashEntryIndex);
                this.setValue("bank_journalbalance", bankEntry.getBigDecimal("bank_journalbalance"), cashEntryIndex);
                this.setValue("bank_journalbalanceadj", bankEntry.getBigDecimal("bank_journalbalanceadj"), cashEntryIndex);
                this.setValue("bank_statementdebit", bankEntry.getBigDecimal("bank_statementdebit"), cashEntryIndex);
                this.setValue("bank_statementcredit", bankEntry.getBigDecimal("bank_statementcredit"), cashEntryIndex);
                this.setValue("bank_statementbalance", bankEntry.getBigDecimal("bank_statementbalance"), cashEntryIndex);
                this.setValue("bank_statementbalanceadj", bankEntry.getBigDecimal("bank_statementbalanceadj"), cashEntryIndex);
                this.setValue("bank_journalsumbalanceadj", bankEntry.getBigDecimal("bank_journalsumbalanceadj"), cashEntryIndex);
                this.setValue("bank_equal", bankEntry.getString("bank_equal"), cashEntryIndex);
            }

            // 锁定金额列
            ViewUtils.setEnable(this, false, new String[] {"cash_yeardebit", "cash_yearcredit",
                "cash_balance", "bank_journaldebit", "bank_journalcredit", "bank_journalbalance",
                "bank_statementdebit", "bank_statementcredit", "bank_statementbalance"});
            // Locking the amount columns keeps finished balances read-only. currentperiod is
            // refreshed so the grid shows the value set from the stored record.
            this.getView().updateView("currentperiod");
        }
        // Without a start period there is no period number to decide column visibility, so the
        // method stops here.
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        if (null == startPeriod) {
            return;
        }
        // Period number 1 marks an initialization that starts at the first period of the year, so
        // the year-to-date debit and credit columns of both entries are hidden. Any other period
        // shows them. Example: a start period numbered 4 keeps all six columns visible.
        int periodNumber = PeriodHelper.getPeriodById(startPeriod.getLong("id")).getInt("periodnumber");
        // 如果是年初启用，则隐藏年账字段
        if (periodNumber == 1) {
            ViewUtils.setVisible(this, false, new String[] {"cash_yeardebit", "cash_yearcredit",
                    "bank_journaldebit", "bank_journalcredit", "bank_statementdebit",
                    "bank_statementcredit"});
        } else {
            ViewUtils.setVisible(this, true, new String[] {"cash_yeardebit", "cash_yearcredit",
                    "bank_journaldebit", "bank_journalcredit", "bank_statementdebit",
                    "bank_statementcredit"});
        }
        // Recalculation on property change is re-enabled only after all loading writes are done.
        isSetValueSilent = false;

    }
    /** 
     * 按分录行设置字段是否可编辑
     */
    public static void setEnable(AbstractFormPlugin plugin, boolean enable, List<Integer> indexs,
        String... ctrlId) {
        // Calls innerSetEnable for each control key in turn, using the same row list for all of
        // them.
        for (int i = 0; i < ctrlId.length; i++) {
            innerSetEnable(plugin, enable, ctrlId[i], indexs);
        }
    }

    private static void innerSetEnable(AbstractFormPlugin plugin, boolean enable, String ctrlId,
        List<Integer> indexs) {
        // A key with no control, or a button, is toggled as a whole through the view. An entry
        // field is toggled only on the listed rows. A header field is toggled on row 0 and ignores
        // indexs. Any other control type raises a RuntimeException.
        Object ctrl = plugin.getView().getControl(ctrlId);
        if (ctrl == null || (ctrl instanceof Button)) {
            plugin.getView().setEnable(enable, new String[] {ctrlId});
        } else {
            if (!(ctrl instanceof FieldEdit)) {
                throw new RuntimeException("control error");
            } else {
                FieldEdit edit = (FieldEdit) ctrl;
                if (edit.getProperty().getParent() instanceof EntryType) {
                    for (int i : indexs) {
                        edit.setEnable("", enable, i);
                    }
                } else {
                    edit.setEnable("", enable, 0);
                }
            }
        }
    }

    /**
     * The plugin and view are held in local variables so the anonymous listeners below can reach
     * them.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entrybank");
        CashMgtInitEdit editPlugin = this;
        IFormView view = this.getView();
        //银行分录单元格点击
        entryGrid.addCellClickListener(new CellClickListener() {
            @Override public void cellDoubleClick(CellClickEvent doubleEvt) {
            }
            // Clicking any bank cell enables or disables the bank unreached, company unreached and
            // adjustment-table buttons, depending on whether the clicked row's account is
            // authorized for the org. These actions therefore follow the most recently clicked
            // row.
            @Override public void cellClick(CellClickEvent singEvt) {
                //无权限的账户禁用未达账和余额调节表按钮
                int index = singEvt.getRow();
                Object value = view.getModel().getValue("bank_accountbank", index);
                DynamicObject org = view.getModel().getDataEntity().getDynamicObject("org");
                if (!AccountBankHelper.isAuthorityAccount((DynamicObject)value, org)) {
                    ViewUtils.setEnable(editPlugin,false,new String[] {"bar_bankunreach","bar_companyunreach","bar_adjustedbalance"});
                } else {
                    ViewUtils.setEnable(editPlugin,true,new String[] {"bar_bankunreach","bar_companyunreach","bar_adjustedbalance"});
                }
            }
        });

        //单元格超链接事件
        entryGrid.addHyperClickListener(new HyperLinkClickListener() {
            @Override public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                String fieldName = hyperLinkClickEvent.getFieldName();
                // Only the summed adjusted journal balance cell opens a detail form. It shows
                // cas_totalamount modally with the row's account and currency, the org id and
                // localized name, the start period's begin date, and the row's journal and
                // adjusted journal balances. The start period, account and currency must all be
                // set.
                if (StringUtils.equals(fieldName,"bank_journalsumbalanceadj")) {
                    Object value = editPlugin.getModel().getValue("bank_accountbank",hyperLinkClickEvent.getRowIndex());
                    DynamicObject startPeriod = (DynamicObject) editPlugin.getModel().getValue("startperiod");
                    DynamicObject org = view.getModel().getDataEntity().getDynamicObject("org");
                    Object currency = editPlugin.getModel().getValue("bank_currency",hyperLinkClickEvent.getRowIndex());
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("cas_totalamount");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("accountbankId",((DynamicObject)value).getPkValue());
                    parameter.setCustomParam("currencyId",((DynamicObject)currency).getPkValue());
                    parameter.setCustomParam("orgId",org.getPkValue());
                    parameter.setCustomParam("orgname",org.getLocaleString("name").getLocaleValue());
                    parameter.setCustomParam("modifytime",startPeriod.getDate("begindate"));
                    parameter.setCustomParam("journalbalance", editPlugin.getModel().getValue("bank_journalbalance",hyperLinkClickEvent.getRowIndex()));
                    parameter.setCustomParam("journalbalanceadj", editPlugin.getModel().getValue("bank_journalbalanceadj",hyperLinkClickEvent.getRowIndex()));
                   editPlugin.getView().showForm(parameter);
                }
            }
        });
    }

    /**
     * Builds the account number, a line break, then the name. When the passed object has no
     * number, for example a reference carrying only its id, the account is reloaded by id first. A
     * null account gives an empty string.
     */
    private static String getAccountBankDisplay(DynamicObject accountBank) {
        if (accountBank == null)
            return "";
        // 账号未加载时重新查询账户
        if (accountBank.getString("bankaccountnumber") == null
            || accountBank.getString("bankaccountnumber").trim().equals("")) {
            accountBank = AccountBankHelper.getAccountBankById(accountBank.getLong("id"));
            return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
        }
        return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
    }

    /**
     * Same pattern for cash accounts, using the account's number field. A reloaded account must
     * exist, because its fields are read without a check.
     */
    private static String getAccountCashDisplay(DynamicObject accountCash) {
        if (accountCash == null)
            return "";
        // 编码未加载时重新查询账户
        if (accountCash.getString("number") == null
            || accountCash.getString("number").trim().equals("")) {
            accountCash = AccountCashHelper.getAccountCashById(accountCash.getLong("id"));
            return accountCash.getString("number") + "\n" + accountCash.getString("name");
        }
        return accountCash.getString("number") + "\n" + accountCash.getString("name");
    }

    /**
     * Does nothing while isSetValueSilent is on. Only the first entry of the change set supplies
     * the row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (this.isSetValueSilent)
            return;
        String propertyName = e.getProperty().getName();

        // 银行日记账调节后金额计算
        if (propertyName.equals("bank_journalbalance")) {
            // A changed journal balance only moves the journal-side adjustment, so statement sums
            // are queried just for this row's account and currency instead of the whole org.
            int entryIndex = e.getChangeSet()[0].getRowIndex();
            Long rowAcctbankId = this.getPk("bank_accountbank", entryIndex);
            Long rowCurrencyId = this.getPk("bank_currency", entryIndex);
            Map<String, Map<String, BigDecimal>> statementMap =
                getBankStatement(rowAcctbankId, rowCurrencyId);
            this.calcJournalBalanceAdj(entryIndex, statementMap);
        }
        // 银行对账单调节后金额计算
        else if (propertyName.equals("bank_statementbalance")) {
            // A changed statement balance likewise queries journal sums for this row only. It
            // recomputes the statement-side adjustment and compares it with the row's current
            // summed journal balance.
            int entryIndex = e.getChangeSet()[0].getRowIndex();
            Long rowAcctbankId = this.getPk("bank_accountbank", entryIndex);
            Long rowCurrencyId = this.getPk("bank_currency", entryIndex);
            Map<String, Map<String, BigDecimal>> journalMap =
                getBankJournal(rowAcctbankId, rowCurrencyId);
            this.calcStatementBalanceAdj(entryIndex, journalMap);
        }
    }
    /**
     * 计算银行日记账调节后金额
     */
    private void calcJournalBalanceAdj(int entryIndex,
        Map<String, Map<String, BigDecimal>> statementMap) {
        // Adjusted journal balance = journal balance + statement credits − statement debits for
        // the row's "accountId-currencyId" key. Both sums stay zero when the map has no such key.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        Long rowAcctbankId = this.getPk("bank_accountbank", entryIndex);
        Long rowCurrencyId = this.getPk("bank_currency", entryIndex);
        BigDecimal journalBalance = (BigDecimal) this.getModel().getValue("bank_journalbalance", entryIndex);
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        if (statementMap.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
            debitAmount = statementMap.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
            creditAmount = statementMap.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
        }
        // Example: journal balance 1000, statement credits 200 and debits 50 give 1000 + 200 − 50
        // = 1150.
        BigDecimal journalBalanceAdj = journalBalance.add(creditAmount).subtract(debitAmount);
        this.setValue("bank_journalbalanceadj", journalBalanceAdj, entryIndex);


        // The comparison uses the sum over all orgs using the account, not the row's own figure.
        // Example: a sum of 1150 against an adjusted statement balance of 1150 sets bank_equal
        // "1". For an account the org is not authorized for, the sum is forced to zero and the
        // flag to "0".
        BigDecimal sumBalanceAdj = getUseOrgJournalAmount( entryIndex);
        BigDecimal statementBalanceAdj = (BigDecimal)this.getModel().getValue("bank_statementbalanceadj",entryIndex);

        if (!AccountBankHelper.isAuthorityAccount((DynamicObject)this.getModel().getValue("bank_accountbank",entryIndex),org)){
            this.setValue("bank_journalsumbalanceadj",BigDecimal.ZERO,entryIndex);
            this.setValue("bank_equal","0",entryIndex);
        }else {
            this.setValue("bank_journalsumbalanceadj",sumBalanceAdj,entryIndex);
            this.setValue("bank_equal",
                    NumberUtils.equals(sumBalanceAdj,statementBalanceAdj) ? "1": "0", entryIndex);
        }
    }

    /**
     * 汇总各组织该银行账户和币别的日记账调节后余额（当前组织取界面录入值，其他组织取已结束初始化的数据）
     */
    private BigDecimal getUseOrgJournalAmount(int entryIndex){
        // Loads every cas_cashmgtinit record with an entry for this bank account and adds up their
        // contributions. The form's own org contributes the adjusted journal balance currently on
        // screen. Each other org that finished initialization contributes every entry matching
        // both account and currency. Orgs that have not finished add nothing.
        BigDecimal totalAmount =BigDecimal.ZERO;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject createOegStartPeriod = dataEntity.getDynamicObject("startperiod");
        long accountbankId = ((DynamicObject) this.getModel().getValue("bank_accountbank", entryIndex)).getLong("id");
        long currencyId = ((DynamicObject) this.getModel().getValue("bank_currency", entryIndex)).getLong("id");
        DynamicObject[] cashmgtInitDy =  BusinessDataServiceHelper.load("cas_cashmgtinit","id,org,startperiod,currentperiod,isfinishinit,"
                + "entrybank.bank_accountbank,entrybank.bank_currency,entrybank.bank_journalbalance,entrybank.bank_journalbalanceadj", new QFilter[]{
                new QFilter("entrybank.bank_accountbank", "=", accountbankId)});
        boolean isSave = false;
        for(DynamicObject dyObj : cashmgtInitDy){
            if(dyObj.getDynamicObject("org").getLong("id")== org.getLong("id")){
                isSave = true;
                // 本条记录的，不使用单据上的，从界面录入上获取
                totalAmount = totalAmount.add((BigDecimal) this.getModel().getValue("bank_journalbalanceadj", entryIndex));

            }else{
                if(dyObj.getBoolean("isfinishinit")){
                    DynamicObjectCollection bankCollection = dyObj.getDynamicObjectCollection("entrybank");
                    for (DynamicObject dyObj1:bankCollection) {
                        long  accountBankId1 = dyObj1.getDynamicObject("bank_accountbank").getLong("id");
                        long  currencyId1 =  dyObj1.getDynamicObject("bank_currency").getLong("id");
                        if(accountBankId1 == accountbankId && currencyId1 == currencyId){
                            DynamicObject useorgStartPeriod = dyObj.getDynamicObject("startperiod");
                            Date useOrgBeginDate = useorgStartPeriod.getDate("begindate");
                            Date createOrgBeginDate = createOegStartPeriod.getDate("begindate");
                            // When the other org's start period begins before this org's, its
                            // balance is recalculated by BalanceCountService up to the day before
                            // this org's begin date. For example, if this org begins on the first
                            // day of a month, the end date is the last day of the previous month.
                            // Otherwise the other org's stored adjusted balance is used.
                            if(useOrgBeginDate.compareTo(createOrgBeginDate)< 0){
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(createOrgBeginDate);
                                calendar.add(Calendar.DATE,-1);
                                Date endDate = calendar.getTime();
                                // 重新计算开始启用期间至当前期间
                                BalanceCountService balanceCountService = new BalanceCountService();
                                //获取银行日记账金额
                                BigDecimal accountBalance = balanceCountService.getJournalBalance(dyObj, dyObj.getDynamicObject("org").getLong("id"), accountBankId1, currencyId1, endDate);
                                totalAmount =totalAmount.add(accountBalance);
                            }else{
                                BigDecimal journalbalance1 = dyObj1.getBigDecimal("bank_journalbalanceadj");
                                totalAmount =totalAmount.add(journalbalance1);
                            }
                        }
                    }
                }
            }
        }
        // The current org adds its on-screen value even when it has no stored record yet, so a
        // brand-new initialization is still counted exactly once.
        if( !isSave ){
            // 本条记录的，不使用单据上的，从界面录入上获取
            totalAmount = totalAmount.add((BigDecimal) this.getModel().getValue("bank_journalbalanceadj", entryIndex));
        }
        return  totalAmount;
    }

    /**
     * 计算银行对账单调节后金额
     */
    private void calcStatementBalanceAdj(int entryIndex,
        Map<String, Map<String, BigDecimal>> journalMap) {
        // Adjusted statement balance = statement balance + journal debits − journal credits for
        // the row's key, with zero sums when the key is missing. Example: 800 + 300 − 100 = 1000,
        // which against a summed journal balance of 1000 sets bank_equal "1". The comparison reads
        // bank_journalsumbalanceadj as it stands, so calcJournalBalanceAdj should run first when
        // both sides change.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        Long rowAcctbankId = this.getPk("bank_accountbank", entryIndex);
        Long rowCurrencyId = this.getPk("bank_currency", entryIndex);
        BigDecimal statementBalance = (BigDecimal) this.getModel().getValue("bank_statementbalance", entryIndex);
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        if (journalMap.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
            debitAmount = journalMap.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
            creditAmount = journalMap.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
        }
        BigDecimal statementBalanceAdj = statementBalance.add(debitAmount).subtract(creditAmount);
        BigDecimal journalBalanceAdj = (BigDecimal) this.getModel().getValue("bank_journalsumbalanceadj", entryIndex);

        if (!AccountBankHelper.isAuthorityAccount((DynamicObject)this.getModel().getValue("bank_accountbank",entryIndex),org)){
            this.setValue("bank_statementbalanceadj",BigDecimal.ZERO,entryIndex);
            this.setValue("bank_equal","0",entryIndex);
        }else {
            this.setValue("bank_statementbalanceadj",statementBalanceAdj,entryIndex);
            this.setValue("bank_equal",
                    NumberUtils.equals(journalBalanceAdj,statementBalanceAdj) ? "1": "0", entryIndex);
        }

    }

    /**
     * 计算银行日记账
     */
    private Map<String, Map<String, BigDecimal>> getBankJournal(long bankacctId, long currencyId) {
        // 获取组织
        Long orgId = this.<Long>getPk("org");
        // 查询需要的字段
        String selectors =
            "accountbank as faccountbankid," + "currency as fcurrencyid," + "debitamount,"
                + "creditamount";
        // A non-zero bankacctId narrows the query to that account and currency; zero returns sums
        // for every account of the form's org. Only records whose period is 0 are read.
        QFilter[] filters = null;
        // 组织过滤
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        // 期间过滤
        QFilter periodFilter = new QFilter("period", QCP.equals, 0L);
        if (bankacctId != 0) {
            // 银行过滤，如果传入了银行的参数
            QFilter accountFilter = new QFilter("accountbank", QCP.equals, bankacctId);
            // 币别过滤
            QFilter currencyFilter = new QFilter("currency", QCP.equals, currencyId);
            filters = new QFilter[] {orgFilter, periodFilter, accountFilter, currencyFilter};
        } else {
            filters = new QFilter[] {orgFilter, periodFilter};
        }
        // 结果集
        Map<String, Map<String, BigDecimal>> mapJournal = new HashMap<>();
        // Records are grouped by account and currency with debits and credits summed. Each group
        // is stored under "accountId-currencyId", for example "1001-1" for account id 1001 and
        // currency id 1. Both DataSets are closed by try-with-resources.
        try (DataSet bankStatementDataSet = QueryServiceHelper.queryDataSet(
            "cas.cashmgtinit.bankjournal", "cas_bankjournal", selectors, filters, null);) {
            try (DataSet groupByDataSet = bankStatementDataSet.groupBy(new String[] {
                "faccountbankid", "fcurrencyid"}).sum("debitamount").sum("creditamount").finish();) {
                groupByDataSet.forEach(row -> {
                    Long rowAcctbankId = (Long) row.get("faccountbankid");
                    Long rowCurrencyId = (Long) row.get("fcurrencyid");
                    BigDecimal debitamount = (BigDecimal) row.get("debitamount");
                    BigDecimal creditamount = (BigDecimal) row.get("creditamount");
                    Map<String, BigDecimal> rowData = new HashMap<>();
                    rowData.put("debitamount", debitamount);
                    rowData.put("creditamount", creditamount);
                    mapJournal.put(rowAcctbankId + "-" + rowCurrencyId, rowData);
                });
            }
        }
        return mapJournal;
    }

    /**
     * 计算银行对账单
     */
    private Map<String, Map<String, BigDecimal>> getBankStatement(long bankacctId, long currencyId) {
        // 获取组织
        Long orgId = this.<Long>getPk("org");
        String selectors =
            "accountbank as faccountbankid," + "currency as fcurrencyid," + "debitamount,"
                + "creditamount";
        // Mirrors getBankJournal against cas_bankstatement. Its map feeds calcJournalBalanceAdj,
        // where statement credits raise and statement debits lower the adjusted journal balance.
        QFilter[] filters = null;
        // 组织过滤
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        // 期间过滤
        QFilter periodFilter = new QFilter("period", QCP.equals, 0L);
        if (bankacctId != 0) {
            // 银行过滤，如果传入了银行的参数
            QFilter accountFilter = new QFilter("accountbank", QCP.equals, bankacctId);
            // 币别过滤
            QFilter currencyFilter = new QFilter("currency", QCP.equals, currencyId);
            filters = new QFilter[] {orgFilter, periodFilter, accountFilter, currencyFilter};
        } else {
            filters = new QFilter[] {orgFilter, periodFilter};
        }
        // 结果集
        Map<String, Map<String, BigDecimal>> mapStatement = new HashMap<>();
        // Same grouping and "accountId-currencyId" key as the journal query, so the two maps can
        // be read with the same row key.
        try (DataSet bankStatementDataSet = QueryServiceHelper.queryDataSet(
            "cas.cashmgtinit.bankstatement", "cas_bankstatement", selectors, filters, null);) {
            try (DataSet groupByDataSet = bankStatementDataSet.groupBy(new String[] {
                "faccountbankid", "fcurrencyid"}).sum("debitamount").sum("creditamount").finish();) {
                groupByDataSet.forEach(row -> {
                    Long rowAcctbankId = (Long) row.get("faccountbankid");
                    Long rowCurrencyId = (Long) row.get("fcurrencyid");
                    BigDecimal debitamount = (BigDecimal) row.get("debitamount");
                    BigDecimal creditamount = (BigDecimal) row.get("creditamount");
                    Map<String, BigDecimal> rowData = new HashMap<>();
                    rowData.put("debitamount", debitamount);
                    rowData.put("creditamount", creditamount);
                    mapStatement.put(rowAcctbankId + "-" + rowCurrencyId, rowData);
                });
            }
        }
        return mapStatement;
    }

    /**
     * 跳转到余额调节表
     *
     * @throws Throwable
     */
    private void jumpToBalAdjTable() throws Throwable {
        // A selection is required, but the row actually used is the entry's current row index, not
        // the selected-row array.
        EntryGrid entryBank = (EntryGrid) this.getControl("entrybank");
        int[] rowIndexs = entryBank.getSelectRows();

        if (rowIndexs == null || rowIndexs.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("选中分录，才可以查看余额调节表！","CashMgtInitEdit_5", "fi-cas-formplugin", new Object[0]));
            return;
        }
        int index = this.getModel().getEntryCurrentRowIndex("entrybank");
        DynamicObject cashmgtinitbank = this.getModel().getEntryRowEntity("entrybank", index);
        Long acct = (Long) cashmgtinitbank.getDynamicObject("bank_accountbank").getPkValue();
        Long currency = (Long) cashmgtinitbank.getDynamicObject("bank_currency").getPkValue();
        BigDecimal journal = cashmgtinitbank.getBigDecimal("bank_journalbalance");
        BigDecimal statem = cashmgtinitbank.getBigDecimal("bank_statementbalance");
        Object startPeriod = this.getModel().getValue("startperiod");
        Long startPeriodId = 0L;
        if (startPeriod != null) {
            startPeriodId = ((DynamicObject) startPeriod).getLong("id");
        }
        // Once initialization is finished, the existing cas_balanceadjust record for this org,
        // account, currency and period 0 is opened in a new tab. When none exists, a tip is shown
        // for 3000 ms instead.
        Long orgId = this.<Long>getPk("org");
        // 已结束初始化
        if ((boolean) this.getModel().getValue("isfinishinit")) {
            // 只做查询
            QFilter filter = new QFilter("org", QCP.equals, orgId);
            filter.and(new QFilter("bankaccount", QCP.equals, acct));
            filter.and(new QFilter("currency", QCP.equals, currency)).and("period", QCP.equals, 0);
            // 查询余额调节
            DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id",
                new QFilter[] {filter});
            if (balances == null || balances.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("结束初始化时未生成余额调节表！","CashMgtInitEdit_6", "fi-cas-formplugin", new Object[0]), 3000);
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            // 动态设置显示的表单
            parameter.setFormId("cas_balanceadjust");
            parameter.setCustomParam("isinit","1");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens the first matching record when several exist.
            parameter.setPkId(balances[0].getPkValue());
            this.getView().showForm(parameter);
        } else {
            // Before finishing, the adjustment form opens in view status with the row's current
            // journal and statement balances taken from the model. The end date is computed by
            // DateUtils.getLastDay from the start period's begin date, so the start period must be
            // set.
            Date begindate = this.getModel().getDataEntity().getDynamicObject("startperiod").getDate("begindate");

            FormShowParameter parameter = new FormShowParameter();
            // 动态设置显示的表单
            parameter.setFormId("cas_balanceadjust");
            parameter.setCustomParam("org", orgId);
            parameter.setCustomParam("accountbank", acct);
            parameter.setCustomParam("currency", currency);
            parameter.setCustomParam("enddate", DateUtils.getLastDay(begindate, 1));
            parameter.setCustomParam("isinit","1");
            parameter.setCustomParam("journal", journal);
            parameter.setCustomParam("startPeriod", startPeriodId);
            parameter.setCustomParam("statem", statem);
            parameter.setCustomParam("acct", acct);
            parameter.setCustomParam("acct", acct);

            ShowType showType;
            // A modal parent keeps the child modal. Otherwise the form config's show type is used
            // and the child targets the "tabap" container.
            ShowType parentshowType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
            if(parentshowType==ShowType.Modal){
                showType=ShowType.Modal;
            }else {
                showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
                parameter.getOpenStyle().setTargetKey("tabap");
            }
            parameter.getOpenStyle().setShowType(showType);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }

    }

    /**
     * 校验选中分录有效性
     */
    private boolean validateSelectEntry() {
        // True when at least one bank row is selected; a null selection array counts as no
        // selection.
        EntryGrid entryBank = (EntryGrid) this.getControl("entrybank");
        int[] rowIndexs = entryBank.getSelectRows();

        if (rowIndexs == null || rowIndexs.length == 0) {
            return false;
        }

        return true;
    }

    /**
     * 校验选中单行分录有效性
     */
    private boolean validateSelectSingleEntry() {
        // True only when exactly one row is selected; zero or several give false.
        EntryGrid entryBank =  this.getControl("entrybank");
        int[] rowIndexs = entryBank.getSelectRows();

        if (rowIndexs == null || rowIndexs.length != 1) {
            return false;
        }
        return true;
    }

    /**
     * 显示银行未达账录入
     */
    private void showBankUnreachForm() {
        // Passes the org, the start period, and the current row's account and currency. Their pks
        // are read without checks, so all four must be set.
        Long orgid = this.<Long>getPk("org");
        Long periodid = this.<Long>getPk("startperiod");
        int index = this.getModel().getEntryCurrentRowIndex("entrybank");
        DynamicObject cashmgtinitbank = this.getModel().getEntryRowEntity("entrybank", index);
        Long accountbankid = (Long) cashmgtinitbank.getDynamicObject("bank_accountbank").getPkValue();
        Long currencyid = (Long) cashmgtinitbank.getDynamicObject("bank_currency").getPkValue();

        FormShowParameter parameter = new FormShowParameter();
        // 动态设置显示的表单
        parameter.setFormId("cas_bankunreachedit");
        parameter.setCustomParam("orgid", orgid);
        parameter.setCustomParam("periodid", periodid);
        parameter.setCustomParam("accountbankid", accountbankid);
        parameter.setCustomParam("currencyid", currencyid);
        ShowType showType;
        ShowType parentshowType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
        if(parentshowType==ShowType.Modal){
            showType=ShowType.Modal;
        }else {
            showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
            parameter.getOpenStyle().setTargetKey("tabap");
        }
        parameter.getOpenStyle().setShowType(showType);
        // 设置关闭回调
        parameter.setCloseCallBack(new CloseCallBack(this, "calcBankUnreach"));
        this.getView().showForm(parameter);
    }

    /**
     * 显示企业未达账录入
     */
    private void showCompanyUnreachForm() {
        // Takes the same inputs as the bank form, but opens cas_companyunreachedit and reports
        // back with the "calcCompanyUnreach" action.
        Long orgid = this.<Long>getPk("org");
        Long periodid = this.<Long>getPk("startperiod");
        int index = this.getModel().getEntryCurrentRowIndex("entrybank");
        DynamicObject cashmgtinitbank = this.getModel().getEntryRowEntity("entrybank", index);
        Long accountbankid = (Long) cashmgtinitbank.getDynamicObject("bank_accountbank").getPkValue();
        Long currencyid = (Long) cashmgtinitbank.getDynamicObject("bank_currency").getPkValue();

        FormShowParameter parameter = new FormShowParameter();
        // 动态设置显示的表单
        parameter.setFormId("cas_companyunreachedit");
        parameter.setCustomParam("orgid", orgid);
        parameter.setCustomParam("periodid", periodid);
        parameter.setCustomParam("accountbankid", accountbankid);
        parameter.setCustomParam("currencyid", currencyid);
        ShowType showType;
        ShowType parentshowType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
        if(parentshowType==ShowType.Modal){
            showType=ShowType.Modal;
        }else {
            showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
            parameter.getOpenStyle().setTargetKey("tabap");
        }
        parameter.getOpenStyle().setShowType(showType);
        // 设置关闭回调
        parameter.setCloseCallBack(new CloseCallBack(this, "calcCompanyUnreach"));
        this.getView().showForm(parameter);
    }

    /**
     * 窗口关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // After bank unreached items change, org-wide journal sums are reloaded and every bank
        // row's adjusted statement balance is recomputed. Unauthorized rows are included, and
        // calcStatementBalanceAdj sets them to zero.
        if ("calcBankUnreach".equals(e.getActionId())) {
            Map<String, Map<String, BigDecimal>> journalMap = getBankJournal(0L, 0L);
            int rowCount = this.getModel().getEntryRowCount("entrybank");
            for (int i = 0; i < rowCount; i++) {
                this.calcStatementBalanceAdj(i, journalMap);
            }
        } else if ("calcCompanyUnreach".equals(e.getActionId())) {
            // After company unreached items change, org-wide statement sums are reloaded. Every
            // row's adjusted journal balance, summed balance and match flag are recomputed.
            Map<String, Map<String, BigDecimal>> statementMap = getBankStatement(0L, 0L);
            int rowCount = this.getModel().getEntryRowCount("entrybank");
            for (int i = 0; i < rowCount; i++) {
                this.calcJournalBalanceAdj(i, statementMap);
            }
        }
    }
    /**
     * 填充工具栏的显示
     * @param orgId
     */
    private void fillToolBar(Long orgId,boolean isfinishinit){
        // Starts with all toolbar items visible, then applies the GL rule to bar_checkgl. Finished
        // initialization then hides the edit actions and bar_checkgl, leaving bar_antiinit and
        // currentperiod shown. Unfinished initialization hides bar_antiinit and currentperiod. The
        // finished branch runs last, so it overrides the GL visibility of bar_checkgl.
        ViewUtils.setVisible(this, true,
                new String[] {"bar_save", "casimport", "bar_finishinit",
                        "bar_antiinit", "bar_bankunreach", "bar_companyunreach","currentperiod"});

        // 与总账集成时显示对账按钮
        ViewUtils.setVisible(this, GLBusinessHelper.isCheckWithGl(orgId), new String[] {"bar_checkgl"});
        if(isfinishinit){
            ViewUtils.setVisible(this, false,
                    new String[] {"bar_save", "casimport", "bar_finishinit",
                            "bar_bankunreach", "bar_companyunreach","bar_checkgl"});
                      ViewUtils.setVisible(this, true,new String[] {"currentperiod"});
        }else {
            ViewUtils.setVisible(this, false,
                    new String[] {"bar_antiinit","currentperiod"});
            ViewUtils.setVisible(this, false,
                   new String[] {"currentperiod"});
        }
    }

    public List<Map<String,Object>> getCasInitCashByBatchNo(){
        // Staged cash import rows are fetched for the form's org using the current user id as the
        // batch number. They are deleted right after a non-empty read, so each import is applied
        // only once.
        String sortNo=RequestContext.get().getUserId();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        List<Map<String,Object>> list = CasInitHelper.getCashImportData(org, sortNo);
        if(!CasHelper.isEmpty(list)){
            CasInitHelper.casInitDeleteCash(sortNo);
        }
        return list;
    }

    public List<Map<String,Object>> getCasInitBankByBatchNo(){
        // Same flow for staged bank import rows: read them by the user id as batch number, then
        // delete them when any were found.
        String batchno=RequestContext.get().getUserId();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        List<Map<String,Object>> list = CasInitHelper.getBankImportData(org, batchno);
        if(!CasHelper.isEmpty(list)){
            CasInitHelper.casInitDeleteBank(batchno);
        }
        return list;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
       List<Map<String, Object>> cashList = getCasInitCashByBatchNo();
       if(!CasHelper.isEmpty(cashList)){
           for(Map<String, Object> cashMap : cashList){
               // Ids are converted through their string form, so the staged values may be numbers
               // or strings.
               Long acctId = Long.valueOf(String.valueOf(cashMap.get("faccountcashid")));
               Long currId = Long.valueOf(String.valueOf(cashMap.get("currency")));
               for(int i=0;i<model.getEntryRowCount("entrycash");i++){
                   DynamicObject acct = (DynamicObject) model.getValue("cash_accountcash",i);
                   DynamicObject curr = (DynamicObject) model.getValue("cash_currency", i);
                   if(CasHelper.isEmpty(acct) || acct.getLong("id") != acctId.longValue() || CasHelper.isEmpty(curr) || curr.getLong("id") != currId.longValue()){
                       continue;
                   }
                    this.setValue("cash_balance",cashMap.get("fbalance"),i);
                    this.setValue("cash_yeardebit",cashMap.get("fyeardebit"),i);
                    this.setValue("cash_yearcredit",cashMap.get("fyearcredit"),i);
                   break;
               }
           }
       }
       List<Map<String, Object>> bankList = getCasInitBankByBatchNo();
       if(!CasHelper.isEmpty(bankList)){
           for(Map<String, Object> bankMap : bankList){
               // The bank import also reads its account id from the "faccountcashid" key.
               Long acctId = Long.valueOf(String.valueOf(bankMap.get("faccountcashid")));
               Long currId = Long.valueOf(String.valueOf(bankMap.get("currency")));
               for(int i=0;i<model.getEntryRowCount("entrybank");i++){
                   DynamicObject acct = (DynamicObject) model.getValue("bank_accountbank",i);
                   DynamicObject curr = (DynamicObject) model.getValue("bank_currency", i);
                   if(CasHelper.isEmpty(acct) || acct.getLong("id") != acctId.longValue() || CasHelper.isEmpty(curr) || curr.getLong("id") != currId.longValue()){
                       continue;
                   }
                   // Journal and statement balances are written through setValue while
                   // isSetValueSilent is off, so propertyChanged can recompute the row's adjusted
                   // balances from these imported values.
                   this.setValue("bank_journaldebit",bankMap.get("journaldebit"),i);
                   this.setValue("bank_journalcredit",bankMap.get("journalcredit"),i);
                   this.setValue("bank_journalbalance",bankMap.get("journalbalance"),i);

                   this.setValue("bank_statementdebit",bankMap.get("statementdebit"),i);
                   this.setValue("bank_statementcredit",bankMap.get("statementcredit"),i);
                   this.setValue("bank_statementbalance",bankMap.get("statementbalance"),i);
                   break;
               }
           }
       }
    }
}
