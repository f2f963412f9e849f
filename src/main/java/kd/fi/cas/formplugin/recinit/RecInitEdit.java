/*
 * Drives the reconciliation initialization edit form. For the chosen organization it fills a bank
 * grid and a cash grid with one row per account and currency. Each bank row is reconciled two
 * ways: the journal opening balance is adjusted by statement debit and credit totals, and the
 * statement balance is adjusted by journal totals. bank_equal records whether the two adjusted
 * figures match. New forms are filled through afterCreateNewData and initLoad, opened forms
 * through afterBindData, and edits, operation results and closed child forms recalculate through
 * calcJournalBalanceAdj and calcStatementBalanceAdj. Each of those two reads a field the other
 * writes, so whichever runs last sets bank_equal.
 */
package kd.fi.cas.formplugin.recinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.BalanceCountHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.NumberUtils;
import kd.fi.cas.util.ViewUtils;

/**
 * 对账初始化编辑页面
 */
public class RecInitEdit extends BillEditPlugin {
    private final static Log logger = LogFactory.getLog(RecInitEdit.class);

    @Override
    public void initialize() {
        // Registers the click listener on the advcontoolbarap toolbar so that itemClick receives
        // its button keys. Then installs the organization picker filter.
        super.initialize();
        addItemClickListeners(new String[]{"advcontoolbarap"});
        initF7();
    }

    /**
     * 组织F7只能选择已经结束初始化的组织
     */
    private void initF7() {
        // The query runs inside the listener, so every opening of the organization picker reads
        // cas_cashmgtinit afresh. An organization that finishes cash initialization while this
        // form is open is offered the next time the picker opens.
        BasedataEdit orgCtrl = this.getView().getControl("org");
        orgCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            //获取所有已结束的组织
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit",
                        "cas_cashmgtinit",
                        "org as id",
                        new QFilter[]{new QFilter("isfinishinit", "=", "1")},
                        null);
                // The query aliases org as id so that OrgHelper.getIdList can collect organization
                // ids. The picker list is then limited to those ids, meaning only organizations
                // whose cash initialization has isfinishinit set to 1.
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", OrgHelper.getIdList(coll)));

            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Each key is lower-cased with the English locale before comparison, so a button key in
        // any letter case matches whatever the user's locale is.
        String key = evt.getItemKey();
        // 跳转到余额调节表
        if ("bar_adjustedbalance".equals(key.toLowerCase(Locale.ENGLISH))) {
            // Any failure while opening the balance adjustment table, checked or unchecked, is
            // rethrown as a business exception carrying only the original message text.
            try {
                jumpToBalAdjTable();
            } catch (Throwable e) {
                throw new KDBizException(e.getMessage());
            }
        }
        // 银行未达录入
        if ("bar_bankunreach".equals(key.toLowerCase(Locale.ENGLISH))) {
            // isFinishInit reads the stored record rather than the form flag and shows its own
            // tip, so this branch only needs to return.
            if (isFinishInit()) {
                return;
            }
            // The two checks differ. The first rejects an empty selection. The second rejects
            // anything but exactly one row, so selecting two rows produces the second message, not
            // the first.
            boolean entrySelect = validateSelectEntry();
            if (!entrySelect) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选中银行账户，不能进行未达账录入！", "CashMgtInitEdit_1", "fi-cas-formplugin"));
                return;
            }
            boolean selectSingle = validateSelectSingleEntry();
            if (!selectSingle) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能选中单行分录，才能进行未达账录入！", "CashMgtInitEdit_2", "fi-cas-formplugin"));
                return;
            }
            // 显示银行未达账
            showBankUnreachForm();
        }
        // 企业未达录入
        if ("bar_companyunreach".equals(key.toLowerCase(Locale.ENGLISH))) {
            // Same guards as the bank branch: a stored record that is already finished, no
            // selected row, or more than one selected row each stop here before the company-side
            // form opens.
            if (isFinishInit()) {
                return;
            }
            boolean entrySelect = validateSelectEntry();
            if (!entrySelect) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选中银行账户，不能进行未达账录入！", "CashMgtInitEdit_1", "fi-cas-formplugin"));
                return;
            }
            boolean selectSingle = validateSelectSingleEntry();
            if (!selectSingle) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能选中单行分录，才能进行未达账录入！", "CashMgtInitEdit_2", "fi-cas-formplugin"));
                return;
            }
            // 显示企业未达账
            showCompanyUnreachForm();
        } else if ("bar_checkgl".equals(key.toLowerCase(Locale.ENGLISH))) {
            // Reached only when the key is not bar_companyunreach. The organization and start
            // period ids are read without null checks, so both fields must be filled before the GL
            // check can run.
            Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            Long startPeriodId = ((DynamicObject) this.getModel().getValue("startperiod")).getLong("id");
            GLBusinessHelper.checkAndShowWithGL(this.getView(), orgId, startPeriodId, true);
        }
    }

    private Boolean isFinishInit() {
        // A form that was never saved has no id, null or 0, and counts as not finished. Otherwise
        // the answer comes from the stored cas_rec_init row, so an unsaved change to isfinishinit
        // on the form has no effect here.
        Long id = (Long) this.getModel().getValue("id");
        if (id != null && id != 0) {
            // Loads only id and isfinishinit. When no stored row matches the id, the result is
            // empty and the method falls through to return false without a tip.
            DynamicObject casRecInit = BusinessDataServiceHelper.loadSingle("cas_rec_init",
                    "id, isfinishinit",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (EmptyUtil.isNoEmpty(casRecInit)) {
                if (casRecInit.getBoolean("isfinishinit")) {
                    this.getView().showTipNotification(ResManager.loadKDString("已结束对账初始化，不允许操作！", "CashMgtInitEdit_7", "fi-cas-formplugin"));
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 对账初始化的保存/结束初始化/反初始化 在此方法中进行后续处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The parentheses make success a condition for all three keys. A successful finishinit,
        // antiinit or save reloads the form through the refresh operation so the grids show what
        // was stored.
        if ((("finishinit".equals(operateKey))
                || ("antiinit".equals(operateKey)
                || ("save".equals(operateKey))))
                && (afterDoOperationEventArgs.getOperationResult().isSuccess())) {
            this.getView().invokeOperation("refresh", OperateOption.create());
        } else if ("finishinit".equals(operateKey) && (!afterDoOperationEventArgs.getOperationResult().isSuccess())) {
            // 结束初始化失败时，重算授权账户分录的调节金额
            DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
            // A failed finishinit leaves the model unchanged, so adjusted amounts are recomputed
            // here. Passing zero ids fetches statement and journal totals for every account and
            // currency of the organization, one query each, instead of one query per row.
            Map<String, Map<String, BigDecimal>> statementMap = getBankStatement(0L, 0L);
            Map<String, Map<String, BigDecimal>> journalMap = getBankJournal(0L, 0L);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrybank");

            int rowCount = this.getModel().getEntryRowCount("entrybank");
            // Rows whose account is not authorized for the organization are left as they are. On
            // each authorized row the journal step runs before the statement step, so the
            // statement step compares against the fresh journal total. updateView then pushes the
            // four recomputed fields of that row to the client.
            for (int i = 0; i < rowCount; i++) {
                if (AccountBankHelper.isAuthorityAccount(entryEntity.get(i).getDynamicObject("bank_accountbank"), org)) {
                    calcJournalBalanceAdj(i, statementMap);
                    calcStatementBalanceAdj(i, journalMap);
                    this.getView().updateView("bank_journalbalanceadj", i);
                    this.getView().updateView("bank_journalsumbalanceadj", i);
                    this.getView().updateView("bank_statementbalanceadj", i);
                    this.getView().updateView("bank_equal", i);
                }
            }
        }
    }

    /**
     * 打开单据时，刷新分录上的 银行账号/现金账号 文本字段
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //刷新分录上的银行账号与显示名称
        //刷新分录上的现金账号与显示名称
        DynamicObjectCollection entrybank = this.getModel().getEntryEntity("entrybank");
        int rowBankCount = this.getModel().getEntryRowCount("entrybank");
        Set<String> bankIdCurrents = new HashSet<>(rowBankCount);
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject initPeriod = this.getDynamicObject("initperiod");
        DynamicObjectCollection entryCash = this.getModel().getEntryEntity("entrycash");
        Boolean isFinishInit = (Boolean) this.getValue("isfinishinit");
        for (int i = 0; i < rowBankCount; i++) {
            DynamicObject accountbank = entrybank.get(i).getDynamicObject("bank_accountbank");
            DynamicObject bankCurrency = entrybank.get(i).getDynamicObject("bank_currency");
            if (accountbank != null && bankCurrency != null) {

                Long bankId = accountbank.getLong("id");
                Long currentId = bankCurrency.getLong("id");
                bankIdCurrents.add(bankId + "_" + currentId);

                // The display text is rewritten on every open so it follows the account's current
                // number and name.
                this.setValue("bank_bankaccountnumber", this.getAccountBankDisplay(accountbank), i);
                //增加银行开户组织取值
                DynamicObject bankOpenOrg = entrybank.get(i).getDynamicObject("bank_openorg");
                // A row without an opening organization takes it from the account's openorg.
                if (bankOpenOrg == null) {
                    DynamicObject addBankOpenOrg = accountbank.getDynamicObject("openorg");
                    this.setValue("bank_openorg", addBankOpenOrg.getPkValue(), i);
                }
            }
        }

        // Only for unfinished records are accounts or currencies added since the last save
        // appended as new rows. Finished records keep exactly their stored rows.
        if (!isFinishInit) {
            //银行剩余分录
            remainBankEntry(org, initPeriod, bankIdCurrents, rowBankCount);
        }

        // 已结束初始化，就不过滤账号变更了
        if (!isFinishInit) {
            // 现金剩余分录
            remainCashEntry(org, initPeriod);
            // remainCashEntry deletes and rebuilds the cash grid, so the collection read at the
            // start no longer matches the rows and is fetched again before the display loop.
            entryCash = this.getModel().getEntryEntity("entrycash");
        }
        // getAccountCashDisplay returns an empty string for a row without a cash account, so such
        // rows get blank display text instead of failing.
        int rowCount = this.getModel().getEntryRowCount("entrycash");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject accountcash = entryCash.get(i).getDynamicObject("cash_accountcash");
            this.setValue("cash_accountcashnumber", this.getAccountCashDisplay(accountcash), i);
        }
        // 已结束初始化，就不需要重新计算了
        if (!isFinishInit) {
            // The statement step runs first and the journal step second. The bank_equal left on
            // each row therefore comes from calcJournalBalanceAdj, which compares the journal
            // total with the statement adjustment just computed.
            calculateStatementBalance();
            calculateJournalBalance();
        }

        // The setValue calls above mark the model as changed. Resetting the flag here means an
        // opened form that the user has not touched is not reported as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 新增时触发, 在此方法中进行页面相关的预校验
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Nothing is loaded while the new form has no organization.
        DynamicObject org = this.getDynamicObject("org");
        if (org != null) {
            initLoad(org, isAddNew());

            DynamicObject dataEntity = getModel().getDataEntity();
            // Clears the business-changed state on the header and on each bank and cash row. Rows
            // generated by initLoad therefore count as unchanged rather than as user edits.
            dataEntity.getDataEntityState().setBizChanged(false);
            // 银行分录行
            DynamicObjectCollection entryBanks = dataEntity.getDynamicObjectCollection("entrybank");
            for (DynamicObject bank : entryBanks) {
                bank.getDataEntityState().setBizChanged(false);
            }
            // 现金分录行
            DynamicObjectCollection entryCashs = dataEntity.getDynamicObjectCollection("entrycash");
            for (DynamicObject cash : entryCashs) {
                cash.getDataEntityState().setBizChanged(false);
            }
            //工具按钮显示
            fillToolBar((Boolean) this.getValue("isfinishinit"));
        }
    }

    /**
     * 获取对账初始化表记录
     *
     * @param orgId    组织ID
     * @param periodId 期间ID
     * @return 对账初始化记录
     */
    private DynamicObject getRecInit(long orgId, long periodId) {
        // Matches on organization and initialization period. When several records match, the id of
        // the first returned row is used.
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("initperiod", "=", periodId)};
        DynamicObjectCollection recInitInfo = QueryServiceHelper.query(
                "cas_rec_init",
                "id",
                filters);
        // An empty result means no record exists yet for this organization and period, and callers
        // treat null that way.
        if (recInitInfo.size() == 0) {
            return null;
        }
        // The query returned only the id, so the full record, including its entry rows, is loaded
        // separately by that id.
        DynamicObject recInit = BusinessDataServiceHelper.loadSingle(
                recInitInfo.get(0).getLong("id"),
                "cas_rec_init");
        return recInit;
    }

    /**
     * 打开页面时的数据初始化
     *
     * @param org      当前组织对象
     * @param isAddNew 是否新增
     */
    private void initLoad(DynamicObject org, Boolean isAddNew) {
        long orgId = org.getLong("id");
        // 新增
        if (isAddNew) {
            // 从系统状态控制默认带出
            DynamicObject cashMgtInit = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
            // When the organization has no status record or has not finished cash initialization,
            // the organization is cleared and nothing else is filled.
            if (EmptyUtil.isEmpty(cashMgtInit) || !cashMgtInit.getBoolean("isfinishinit")) {
                // 此组织还没有初始化或者未结束初始化的，清空组织
                getModel().setValue("org", null);
                return;
            } else {
                // 已初始化，组织联动过来的
                DynamicObject currentperiod = cashMgtInit.getDynamicObject("currentperiod");
                // The start period is copied when present. initperiod and currentperiod both take
                // the status record's current period.
                if (cashMgtInit.getDynamicObject("startperiod") != null) {
                    this.setValue("startperiod", cashMgtInit.getDynamicObject("startperiod").getLong("id"));
                }
                if (currentperiod != null) {
                    this.setValue("initperiod", currentperiod.getLong("id"));
                    this.setValue("currentperiod", currentperiod.getLong("id"));
                }
                // standardcurrency, exratetable and periodtype are read without null checks, so
                // the status record must carry all three.
                this.setValue("standardcurrency", cashMgtInit.getDynamicObject("standardcurrency").getLong("id"));
                this.setValue("exratetable", cashMgtInit.getDynamicObject("exratetable").getLong("id"));
                this.setValue("periodtype", cashMgtInit.getDynamicObject("periodtype").getLong("id"));

                // Without a current period no duplicate check is possible, and recInit stays null.
                DynamicObject recInit = null;
                if (currentperiod != null) {
                    recInit = getRecInit(orgId, currentperiod.getLong("id"));
                }
                // An existing record for the same organization and period disables save and
                // submit, shows the error and returns before either grid is filled. Otherwise both
                // buttons are explicitly enabled.
                if (recInit != null) {
                    this.getView().setEnable(false, "bar_save", "bar_submit");
                    this.getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("组织:%1$s，已存在%2$s期间的对账初始化数据，请修改",
                                            "RecInitEdit_0", "fi-cas-formplugin"),
                                    CasHelper.getLocalValue(org, "name"),
                                    CasHelper.getLocalValue(currentperiod, "name")
                            )
                    );
                    return;
                } else {
                    this.getView().setEnable(true, "bar_save", "bar_submit");
                }

            }
        }
        // Finished records keep their stored rows and only get display text. The return skips
        // rebuilding, recalculation and field locking.
        boolean isfinishinit = (boolean) this.getValue("isfinishinit");
        if (isfinishinit) {
            // 显示银行账号和现金账号
            // 显示分录中银行账号文本
            DynamicObjectCollection entrybank = this.getModel().getEntryEntity("entrybank");
            int rowCount = this.getModel().getEntryRowCount("entrybank");
            for (int i = 0; i < rowCount; i++) {
                DynamicObject accountbank = entrybank.get(i).getDynamicObject("bank_accountbank");
                this.setValue("bank_bankaccountnumber", this.getAccountBankDisplay(accountbank), i);
            }
            // 显示分录中现金账号文本
            DynamicObjectCollection entrycash = this.getModel().getEntryEntity("entrycash");
            int rowCount1 = this.getModel().getEntryRowCount("entrycash");
            for (int i = 0; i < rowCount1; i++) {
                DynamicObject accountcash = entrycash.get(i).getDynamicObject("cash_accountcash");
                this.setValue("cash_accountcashnumber", this.getAccountCashDisplay(accountcash), i);
            }
            return;
        } else {
            // 填充银行分录行和现金分录行
            DynamicObject initperiod = this.getDynamicObject("initperiod");
            // For an unfinished record, both grids are emptied and rebuilt from the account master
            // data, so the rows follow the current account list.
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData("entrycash");
            dataModel.deleteEntryData("entrybank");

            // 现金账户分录
            QFilter[] filters1 = {
                    new QFilter("org", "=", orgId)
            };

            // Adds one cash row for each cash account of the organization and each of that
            // account's currencies. getMapKey builds the same key used by the balance map, so a
            // pair missing from the map leaves cash_balance null.
            Map<Object, DynamicObject> accountCashMap = BusinessDataServiceHelper.loadFromCache("cas_accountcash", filters1);
            //获取所有现金账户的 现金期初金额
            Map<String, BigDecimal> cashBalance = BalanceCountHelper.getCashBalance(orgId, initperiod);
            for (DynamicObject accountCash : accountCashMap.values()) {
                DynamicObjectCollection currencyList = accountCash.getDynamicObjectCollection("currency");
                for (DynamicObject currency : currencyList) {
                    int cashEntryIndex = dataModel.createNewEntryRow("entrycash");
                    this.setValue("cash_accountcash", accountCash, cashEntryIndex);
                    this.setValue("cash_accountcashnumber", this.getAccountCashDisplay(accountCash), cashEntryIndex);
                    this.setValue("cash_currency", currency.get("fbasedataid"), cashEntryIndex);
                    this.setValue("cash_yeardebit", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("cash_yearcredit", BigDecimal.ZERO, cashEntryIndex);
                    String key = BalanceCountHelper.getMapKey(org, accountCash, currency.getDynamicObject("fbasedataid"));
                    this.setValue("cash_balance", cashBalance.get(key), cashEntryIndex);
                }
            }
            // 银行分录
            QFilter accountBankFilterByOrg = new QFilter("createorg", "=", orgId);
            // 是否显示内部账户
            boolean isShowInnerAccount = (boolean) SystemParamServiceHelper.getAppParameter(
                    AppMetadataCache.getAppInfo("am").getId(),
                    "08",
                    orgId,
                    "isshowinternalaccount");
            if (!isShowInnerAccount) {
                accountBankFilterByOrg.and(new QFilter("finorgtype", "!=", '1'));
            }

            QFilter[] filters = {
                    accountBankFilterByOrg
            };
            Map<Object, DynamicObject> accountBankMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", filters);
            //获取所有银行账户的 日记账期初金额
            Map<String, BigDecimal> journalBalance = BalanceCountHelper.getJournalBalance(orgId, initperiod);
            for (DynamicObject accountbank : accountBankMap.values()) {
                DynamicObjectCollection currencyList = accountbank.getDynamicObjectCollection("currency");
                for (DynamicObject currency : currencyList) {
                    // A currency entry without a currency produces no row. remainBankEntry applies
                    // the same rule when it counts expected rows.
                    if (CasHelper.isEmpty(currency) || CasHelper.isEmpty(currency.get("fbasedataid"))) {
                        continue;
                    }
                    // Each new bank row starts with zero statement and adjustment amounts and
                    // bank_equal "1". Only bank_journalbalance comes from the journal balance map.
                    int cashEntryIndex = dataModel.createNewEntryRow("entrybank");
                    this.setValue("bank_accountbank", accountbank.getPkValue(), cashEntryIndex);
                    this.setValue("bank_openorg", accountbank.getDynamicObject("openorg").getPkValue(), cashEntryIndex);
                    this.setValue("bank_bankaccountnumber", this.getAccountBankDisplay(accountbank), cashEntryIndex);
                    this.setValue("bank_currency", currency.get("fbasedataid"), cashEntryIndex);
                    this.setValue("bank_journaldebit", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("bank_journalcredit", BigDecimal.ZERO, cashEntryIndex);
                    String key = BalanceCountHelper.getMapKey(org, accountbank, currency.getDynamicObject("fbasedataid"));
                    this.setValue("bank_journalbalance", journalBalance.get(key), cashEntryIndex);
                    this.setValue("bank_journalbalanceadj", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("bank_statementdebit", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("bank_statementcredit", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("bank_statementbalance", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("bank_statementbalanceadj", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("bank_journalsumbalanceadj", BigDecimal.ZERO, cashEntryIndex);
                    this.setValue("bank_equal", "1", cashEntryIndex);
                }
            }

            // Values from a stored record for the same organization and period overwrite the fresh
            // zeros. These are the journal adjustment and the statement debit, credit, balance and
            // adjusted balance, matched by account id and currency id. bank_journalbalance keeps
            // the freshly computed value. Each stored row is compared with every grid row. Grid
            // rows without a match keep zeros.
            if (initperiod != null) {
                // 判断对账初始化记录表
                DynamicObject recInit = getRecInit(orgId, initperiod.getLong("id"));
                if (recInit != null) {
                    DynamicObjectCollection bankEntryList = recInit.getDynamicObjectCollection("entrybank");
                    for (DynamicObject bankEntry : bankEntryList) {
                        int size = dataModel.getEntryRowCount("entrybank");
                        for (int i = 0; i < size; i++) {
                            if (CasHelper.isEmpty(bankEntry.getDynamicObject("bank_accountbank")) || CasHelper.isEmpty(bankEntry.getDynamicObject("bank_currency"))) {
                                continue;
                            }
                            long initAccountBankId = bankEntry.getDynamicObject("bank_accountbank").getLong("id");
                            long initCurrencyId = bankEntry.getDynamicObject("bank_currency").getLong("id");
                            long entryAccountBankId = this.getPk("bank_accountbank", i);
                            long entryCurrencyId = this.getPk("bank_currency", i);
                            if ((initAccountBankId == entryAccountBankId) && (initCurrencyId == entryCurrencyId)) {
                                // 日记账期初调节金额
                                this.setValue("bank_journalbalanceadj", bankEntry.getBigDecimal("bank_journalbalanceadj"), i);
                                // 对账单借方发生金额(银行流水)
                                this.setValue("bank_statementdebit", bankEntry.getBigDecimal("bank_statementdebit"), i);
                                // 对账单贷方发生金额(银行流水)
                                this.setValue("bank_statementcredit", bankEntry.getBigDecimal("bank_statementcredit"), i);
                                // 对账单期末余额(银行流水)
                                this.setValue("bank_statementbalance", bankEntry.getBigDecimal("bank_statementbalance"), i);
                                // 对账单期末调节余额(银行流水)
                                this.setValue("bank_statementbalanceadj", bankEntry.getBigDecimal("bank_statementbalanceadj"), i);
                            }
                        }
                    }
                }
            }
        }
        // Statement and journal totals are fetched once for all accounts and currencies of the
        // organization and shared by every row below.
        Map<String, Map<String, BigDecimal>> statementMap = getBankStatement(0L, 0L);
        Map<String, Map<String, BigDecimal>> journalMap = getBankJournal(0L, 0L);
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrybank");
        List<Integer> indexs = new ArrayList<>();
        List<Integer> journalIndexs = new ArrayList<>();

        int fRowCount = this.getModel().getEntryRowCount("entrybank");
        // Each bank row is classified by whether its account is authorized for this organization.
        // That decides which amounts are computed and which fields are locked.
        for (int i = 0; i < fRowCount; i++) {
            if (!AccountBankHelper.isAuthorityAccount(entryEntity.get(i).getDynamicObject("bank_accountbank"), org)) {

                //前台使用使用组织 后台为创建组织
                List<QFilter> lstFilters = new ArrayList<>();
                // For an unauthorized account, the code checks whether the account's creating
                // organization has finished cash initialization.
                lstFilters.add(new QFilter("org", "=", ((DynamicObject) entryEntity.get(i).getDynamicObject("bank_accountbank")).getDynamicObject("createorg").getLong("id")));
                lstFilters.add(new QFilter("isfinishinit", "=", "1"));
                final String STR = "id";
                final DynamicObject[] cashmgtInitDy = BusinessDataServiceHelper.load(
                        "cas_cashmgtinit",
                        STR,
                        lstFilters.toArray(new QFilter[0]));
                // When that organization has finished, the row goes to journalIndexs and its
                // journal adjustment is not recomputed. Otherwise the adjustment is computed. For
                // these rows that also zeroes bank_journalsumbalanceadj and sets bank_equal to
                // "0".
                if (cashmgtInitDy != null && cashmgtInitDy.length > 0) {
                    //  续建银行账户分录不计算 日记账期初调节余额
                    journalIndexs.add(i);
                } else {
                    calcJournalBalanceAdj(i, statementMap);
                }

                // 非授权账户的对账单金额清零
                this.setValue("bank_statementdebit", BigDecimal.ZERO, i);
                this.setValue("bank_statementcredit", BigDecimal.ZERO, i);
                this.setValue("bank_statementbalance", BigDecimal.ZERO, i);
                this.setValue("bank_statementbalanceadj", BigDecimal.ZERO, i);
                this.setValue("bank_journalsumbalanceadj", BigDecimal.ZERO, i);
                this.setValue("bank_equal", "0", i);
                indexs.add(i);
            } else {
                // On authorized rows the journal step runs first, so the statement step compares
                // against the new journal total and decides bank_equal.
                calcJournalBalanceAdj(i, statementMap);
                calcStatementBalanceAdj(i, journalMap);
            }
        }
        // Enables the amount fields across the whole form first. The two lists below then disable
        // fields only on the listed rows, and every other row stays editable.
        ViewUtils.setEnable(this, true, "cash_yeardebit", "cash_yearcredit", "cash_balance", "bank_journaldebit",
                "bank_journalcredit", "bank_journalbalance", "bank_statementdebit", "bank_statementcredit", "bank_statementbalance");
        if (indexs.size() > 0) {
            RecInitEdit.setEnable(this, false, indexs, "bank_statementdebit", "bank_statementcredit", "bank_statementbalance");
        }
        if (journalIndexs.size() > 0) {
            RecInitEdit.setEnable(this, false, journalIndexs, "bank_journaldebit",
                    "bank_journalcredit", "bank_journalbalance");
        }
    }

    /**
     * Applies one enable state to each named control in turn. For entry fields, only the given row
     * indexes are affected.
     */
    public static void setEnable(AbstractFormPlugin plugin, boolean enable, List<Integer> indexs, String... ctrlId) {
        for (int i = 0; i < ctrlId.length; i++) {
            innerSetEnable(plugin, enable, ctrlId[i], indexs);
        }
    }

    private static void innerSetEnable(AbstractFormPlugin plugin, boolean enable, String ctrlId
            , List<Integer> indexs) {
        // A control the view does not return, or a button, is toggled through the view as a whole.
        // An entry field is toggled on each listed row, and a header field at row 0. Any other
        // control type throws a RuntimeException with "control error".
        Object ctrl = plugin.getView().getControl(ctrlId);
        if (ctrl == null || ctrl instanceof Button) {
            plugin.getView().setEnable(enable, new String[]{ctrlId});
        } else if (ctrl instanceof FieldEdit) {
            FieldEdit edit = (FieldEdit) ctrl;
            if (edit.getProperty().getParent() instanceof EntryType) {
                for (int i : indexs) {
                    edit.setEnable("", enable, i);
                }
            } else {
                edit.setEnable("", enable, 0);
            }
        } else {
            throw new RuntimeException("control error");
        }

    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid entryGrid = this.getView().getControl("entrybank");
        // 加入点击监听
        final RecInitEdit recInitEdit = this;
        // The anonymous listeners capture this plugin and its view so they can read the model when
        // grid events fire later.
        final IFormView view = this.getView();
        entryGrid.addCellClickListener(new CellClickListener() {

            public void cellDoubleClick(CellClickEvent doubleEvt) {
            }

            // For unfinished records, clicking a bank row enables the unreach and adjusted-balance
            // buttons only when that row's account is authorized for the organization. Finished
            // records leave the buttons unchanged.
            public void cellClick(CellClickEvent singEvt) {
                int index = singEvt.getRow();
                Object value = view.getModel().getValue("bank_accountbank", index);
                DynamicObject org = view.getModel().getDataEntity().getDynamicObject("org");
                boolean isfinishInit = (boolean) RecInitEdit.this.getValue("isfinishinit");
                if (!isfinishInit) {//未完成初始化才执行
                    if (!AccountBankHelper.isAuthorityAccount((DynamicObject) value, org)) {
                        ViewUtils.setEnable(recInitEdit, false, "bar_bankunreach", "bar_companyunreach", "bar_adjustedbalance");
                    } else {
                        ViewUtils.setEnable(recInitEdit, true, "bar_bankunreach", "bar_companyunreach", "bar_adjustedbalance");
                        // The adjusted-balance button is hidden by fillToolBar on new forms, so it
                        // is shown here only after a click on an authorized row.
                        ViewUtils.setVisible(recInitEdit, true, "bar_adjustedbalance");
                    }
                }
            }
        });
        entryGrid.addHyperClickListener(new HyperLinkClickListener() {

            public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                String fieldName = hyperLinkClickEvent.getFieldName();
                // Only the journal sum adjustment column opens a form: cas_totalamount as a modal.
                // It receives the row's account and currency ids, the organization id and name,
                // the start period's begin date as modifytime, and the row's journal balance and
                // adjustment. The start period is read without a null check.
                if (StringUtils.equals(fieldName, "bank_journalsumbalanceadj")) {
                    Object value = recInitEdit.getModel().getValue("bank_accountbank", hyperLinkClickEvent.getRowIndex());
                    DynamicObject startPeriod = (DynamicObject)recInitEdit.getModel().getValue("startperiod");
                    DynamicObject org = view.getModel().getDataEntity().getDynamicObject("org");
                    Object currency = recInitEdit.getModel().getValue("bank_currency", hyperLinkClickEvent.getRowIndex());
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("cas_totalamount");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("accountbankId", ((DynamicObject) value).getPkValue());
                    parameter.setCustomParam("currencyId", ((DynamicObject) currency).getPkValue());
                    parameter.setCustomParam("orgId", org.getString("id"));
                    parameter.setCustomParam("orgname", org.getLocaleString("name").getLocaleValue());
                    parameter.setCustomParam("modifytime", startPeriod.getDate("begindate"));
                    parameter.setCustomParam("journalbalance", recInitEdit.getModel().getValue("bank_journalbalance", hyperLinkClickEvent.getRowIndex()));
                    parameter.setCustomParam("journalbalanceadj", recInitEdit.getModel().getValue("bank_journalbalanceadj", hyperLinkClickEvent.getRowIndex()));
                    recInitEdit.getView().showForm(parameter);
                }

            }
        });
    }

    /**
     * 通过银行账户信息，获取银行账号和账户名称，显示于单据上
     *
     * @return 返回账户显示文本
     */
    private static String getAccountBankDisplay(DynamicObject accountBank) {
        // Returns an empty string when there is no account. Otherwise it returns the number and
        // name on two lines; an account numbered 6222 named Main gives "6222\nMain".
        if (accountBank == null) {
            return "";
        }
        // When the passed account has a null or blank bankaccountnumber, the account is reloaded
        // by id and the text is built from the reloaded object.
        if (accountBank.getString("bankaccountnumber") == null || accountBank.getString("bankaccountnumber").trim().equals("")) {
            // 【银行账号】为空时重新加载银行账户
            accountBank = AccountBankHelper.getAccountBankById(accountBank.getLong("id"));
            return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
        }
        return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
    }

    /**
     * 通过现金账户信息，获取现金账户和账户名称，显示于单据上
     *
     * @return 返回账户显示文本
     */
    private static String getAccountCashDisplay(DynamicObject accountCash) {
        // Same rule as for bank accounts, using the cash account's number field and a reload by id
        // when it is null or blank.
        if (accountCash == null) {
            return "";
        }
        if (accountCash.getString("number") == null || accountCash.getString("number").trim().equals("")) {
            // 【现金账号】为空时重新加载现金账户
            accountCash = AccountCashHelper.getAccountCashById(accountCash.getLong("id"));
            return accountCash.getString("number") + "\n" + accountCash.getString("name");
        }

        return accountCash.getString("number") + "\n" + accountCash.getString("name");
    }

    /**
     * 单据字段值发生变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only two fields trigger recalculation. The row index is taken from the first entry of
        // the change set.
        if (propertyName.equals("bank_journalbalance")) {
            // 【日记账期初金额】发生改变,重算该分录的 日记账期初调节金额、日记账期初调节余额、相等
            int entryIndex = e.getChangeSet()[0].getRowIndex();
            Long rowAcctbankId = this.getPk("bank_accountbank", entryIndex);
            Long rowCurrencyId = this.getPk("bank_currency", entryIndex);
            // 查询期初对账单金额数据
            Map<String, Map<String, BigDecimal>> statementMap = getBankStatement(rowAcctbankId, rowCurrencyId);
            calcJournalBalanceAdj(entryIndex, statementMap);
        } else if (propertyName.equals("bank_statementbalance")) {
            // 【对账单期末余额】发生改变,重算该分录的 对账单期末调节余额、相等
            int entryIndex = e.getChangeSet()[0].getRowIndex();
            Long rowAcctbankId = this.getPk("bank_accountbank", entryIndex);
            Long rowCurrencyId = this.getPk("bank_currency", entryIndex);
            // 查询期初日记账金额数据
            Map<String, Map<String, BigDecimal>> journalMap = getBankJournal(rowAcctbankId, rowCurrencyId);
            calcStatementBalanceAdj(entryIndex, journalMap);
        }
    }

    /**
     * Adjusts the journal opening balance by the statement totals, then totals the adjustment
     * across organizations and sets bank_equal. The map key is accountId-currencyId with a hyphen,
     * matching getBankStatement.
     */
    private void calcJournalBalanceAdj(int entryIndex, Map<String, Map<String, BigDecimal>> statementMap) {
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        Long rowAcctbankId = this.getPk("bank_accountbank", entryIndex);
        Long rowCurrencyId = this.getPk("bank_currency", entryIndex);
        BigDecimal journalBalance = (BigDecimal) this.getModel().getValue("bank_journalbalance", entryIndex);
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        // With no statement lines for the pair, debit and credit stay zero and the adjustment
        // equals the journal balance.
        if (statementMap.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
            debitAmount = statementMap.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
            creditAmount = statementMap.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
        }
        // 期初日记账余额调节
        BigDecimal journalBalanceAdj = journalBalance.add(creditAmount).subtract(debitAmount);
        this.setValue("bank_journalbalanceadj", journalBalanceAdj, entryIndex);
        // The adjustment is written before getUseOrgJournalAmount runs, because that method reads
        // it back from the model.
        BigDecimal sumBalanceAdj = getUseOrgJournalAmount(entryIndex);
        BigDecimal statementBalanceAdj = (BigDecimal) this.getModel().getValue("bank_statementbalanceadj", entryIndex);

        // 非授权账户不计算日记账调节合计金额
        if (!AccountBankHelper.isAuthorityAccount((DynamicObject) this.getModel().getValue("bank_accountbank", entryIndex), org)) {
            this.setValue("bank_journalsumbalanceadj", BigDecimal.ZERO, entryIndex);
            this.setValue("bank_equal", "0", entryIndex);
        } else {
            // 期初日记账合计余额调节
            this.setValue("bank_journalsumbalanceadj", sumBalanceAdj, entryIndex);
            // 日记账调节合计与对账单期末调节余额是否一致
            this.setValue("bank_equal", NumberUtils.equals(sumBalanceAdj, statementBalanceAdj) ? "1" : "0", entryIndex);
        }
    }

    /**
     * 汇总当前组织及其他已结束初始化的使用组织在该银行账户、币别下的日记账调节金额
     */
    private BigDecimal getUseOrgJournalAmount(int entryIndex) {

        // Sums journal amounts for this row's account and currency across every cash
        // initialization record that has an entry for the account, starting from zero.
        BigDecimal totalAmount = BigDecimal.ZERO;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = (DynamicObject) dataEntity.getDynamicObject("org");
        DynamicObject createOegStartPeriod = dataEntity.getDynamicObject("initperiod");

        //银行账户 币别
        long accountbankId = ((DynamicObject)this.getModel().getValue("bank_accountbank",entryIndex)).getLong("id");
        long currencyId = ((DynamicObject) this.getModel().getValue("bank_currency", entryIndex)).getLong("id");

        // Loads each cash initialization record, from any organization, that holds an entry for
        // this bank account, together with the needed entry fields.
        final String SELECT_PROPERTIES = "id,org,startperiod,currentperiod,isfinishinit,"
                + "entrybank.bank_accountbank,"
                + "entrybank.bank_currency,"
                + "entrybank.bank_journalbalance,"
                + "entrybank.bank_journalbalanceadj";

        final DynamicObject[] cashmgtInitDy = BusinessDataServiceHelper.load(
                "cas_cashmgtinit",
                SELECT_PROPERTIES,
                new QFilter[]{new QFilter("entrybank.bank_accountbank", "=", accountbankId)});


        boolean isSave = false;
        for(DynamicObject dyObj : cashmgtInitDy){
            // The current organization's record contributes the row's adjustment from the model,
            // not its stored value, so unsaved edits are counted.
            if(dyObj.getDynamicObject("org").getLong("id") == org.getLong("id")){
                //创建组织的调节金额
                isSave = true;
                totalAmount = totalAmount.add((BigDecimal)this.getModel().getValue("bank_journalbalanceadj",entryIndex));
            }else if(dyObj.getBoolean("isfinishinit")){

                DynamicObjectCollection bankCollection = dyObj.getDynamicObjectCollection("entrybank");
                for(DynamicObject dyObj1 : bankCollection){

                    long accountBankId1 = dyObj1.getDynamicObject("bank_accountbank").getLong("id");
                    long currencyId1 = dyObj1.getDynamicObject("bank_currency").getLong("id");
                    if(accountBankId1 == accountbankId && currencyId1 == currencyId){

                        // 使用组织期初期间早于当前初始化期间时，按日记账计算截至前一天的余额
                        DynamicObject useorgStartPeriod = dyObj.getDynamicObject("startperiod");
                        Date useOrgBeginDate = useorgStartPeriod.getDate("begindate");
                        Date createOrgBeginDate = createOegStartPeriod.getDate("begindate");
                        // When the other organization's start period begins before this form's
                        // initialization period, BalanceCountService computes its journal balance
                        // up to the day before this period starts. A period starting on the first
                        // of a month uses the last day of the previous month.
                        if(useOrgBeginDate.compareTo(createOrgBeginDate) < 0){

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(createOrgBeginDate);
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                            Date endDate = calendar.getTime();
                            BalanceCountService balanceCountService = new BalanceCountService();
                            BigDecimal accountBalance = balanceCountService.getJournalBalance(dyObj,
                                    dyObj.getDynamicObject("org").getLong("id"),
                                    accountBankId1,currencyId1, endDate);

                            totalAmount = totalAmount.add(accountBalance);
                        }else{
                            // Otherwise the stored journal balance of that entry is added as it
                            // is, not its adjusted amount.
                            totalAmount = totalAmount.add(dyObj1.getBigDecimal("bank_journalbalance"));
                        }
                    }
                }
            }
        }
        // With no record for the current organization, the row's own adjustment is still added
        // once. For example, own adjustment 1150 plus another finished organization's balance 300
        // gives 1450.
        if(!isSave){
            totalAmount = totalAmount.add((BigDecimal)this.getModel().getValue("bank_journalbalanceadj",entryIndex));
        }
        return totalAmount;
    }

    /**
     * 重新计算对账单期末调节余额及是否相等
     */
    private void calcStatementBalanceAdj(int entryIndex, Map<String, Map<String, BigDecimal>> journalMap) {
        // Adjusts the statement balance by the journal totals, with debit and credit in the
        // opposite roles to calcJournalBalanceAdj, then compares it with the journal sum
        // adjustment.
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        Long rowAcctbankId = this.getPk("bank_accountbank", entryIndex);
        Long rowCurrencyId = this.getPk("bank_currency", entryIndex);
        BigDecimal statementBalance = (BigDecimal) this.getModel().getValue("bank_statementbalance", entryIndex);
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        if (journalMap.get(rowAcctbankId + "-" + rowCurrencyId) != null) {
            debitAmount = journalMap.get(rowAcctbankId + "-" + rowCurrencyId).get("debitamount");
            creditAmount = journalMap.get(rowAcctbankId + "-" + rowCurrencyId).get("creditamount");
        }
        // 期初银行余额调节
        BigDecimal statementBalanceAdj = statementBalance.add(debitAmount).subtract(creditAmount);
        BigDecimal journalBalanceAdj = (BigDecimal) this.getModel().getValue("bank_journalsumbalanceadj", entryIndex);

        // 非授权账户不计算银行流水调节金额
        if (!AccountBankHelper.isAuthorityAccount((DynamicObject) this.getModel().getValue("bank_accountbank", entryIndex), org)) {
            this.setValue("bank_statementbalanceadj", BigDecimal.ZERO, entryIndex);
            this.setValue("bank_equal", "0", entryIndex);
        } else {
            this.setValue("bank_statementbalanceadj", statementBalanceAdj, entryIndex);
            this.setValue("bank_equal", NumberUtils.equals(journalBalanceAdj, statementBalanceAdj) ? "1" : "0", entryIndex);
        }
    }

    /**
     * 查询期初日记账借贷方发生额，按银行账户、币别汇总
     */
    private Map<String, Map<String, BigDecimal>> getBankJournal(long bankacctId, long currencyId) {
        // Reads journal lines of the organization whose period is 0 and whose recinitperiod is
        // this form's initialization period. A zero account id drops the account and currency
        // filters, and currencyId is then ignored.
        Long orgId = this.getPk("org");
        String selectors = "accountbank as faccountbankid,currency as fcurrencyid,debitamount,creditamount";
        QFilter[] filters = null;
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=", 0L);
        QFilter recperiodFilter = new QFilter("recinitperiod", "=", this.getPk("initperiod"));
        if (bankacctId != 0) {
            QFilter accountFilter = new QFilter("accountbank", "=", bankacctId);
            QFilter currencyFilter = new QFilter("currency", "=", currencyId);
            filters = new QFilter[]{orgFilter, periodFilter, recperiodFilter, accountFilter, currencyFilter};
        } else {
            filters = new QFilter[]{orgFilter, periodFilter, recperiodFilter};
        }
        Map<String, Map<String, BigDecimal>> mapJournal = new HashMap<>();
        // try-with-resources closes both data sets. Grouping by account and currency sums debit
        // and credit, so the map holds one entry per pair under an accountId-currencyId key.
        try (final DataSet bankStatementDataSet = QueryServiceHelper.queryDataSet(
                "cas.cashmgtinit.bankjournal",
                "cas_bankjournal",
                selectors,
                filters,
                null);
             DataSet groupByDataSet = bankStatementDataSet.groupBy(new String[]{"faccountbankid", "fcurrencyid"}).sum("debitamount").sum("creditamount").finish()) {
            groupByDataSet.forEach(row -> {
                Long rowAcctbankId = (Long) row.get("faccountbankid");
                Long rowCurrencyId = (Long) row.get("fcurrencyid");
                BigDecimal debitamount = (BigDecimal) row.get("debitamount");
                BigDecimal creditamount = (BigDecimal) row.get("creditamount");

                Map<String, BigDecimal> rowData = new HashMap<>();
                rowData.put("debitamount", debitamount);
                rowData.put("creditamount", creditamount);

                // A key such as "101-1" matches the lookup built in calcStatementBalanceAdj from
                // the row's account and currency ids.
                mapJournal.put(rowAcctbankId + "-" + rowCurrencyId, rowData);
            });
        }
        return mapJournal;
    }

    /**
     * 查询期初对账单（银行流水）借贷方发生额，按银行账户、币别汇总
     */
    private Map<String, Map<String, BigDecimal>> getBankStatement(long bankacctId, long currencyId) {
        // Same filters and grouping as getBankJournal, applied to cas_bankstatement. The result
        // feeds calcJournalBalanceAdj.
        Long orgId = this.getPk("org");
        String selectors = "accountbank as faccountbankid,currency as fcurrencyid,debitamount,creditamount";
        QFilter[] filters = null;
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=", 0L);
        QFilter recperiodFilter = new QFilter("recinitperiod", "=", this.getPk("initperiod"));
        if (bankacctId != 0) {
            QFilter accountFilter = new QFilter("accountbank", "=", bankacctId);
            QFilter currencyFilter = new QFilter("currency", "=", currencyId);
            filters = new QFilter[]{orgFilter, periodFilter, recperiodFilter, accountFilter, currencyFilter};
        } else {
            filters = new QFilter[]{orgFilter, periodFilter, recperiodFilter};
        }
        Map<String, Map<String, BigDecimal>> mapStatement = new HashMap<>();
        try (final DataSet bankStatementDataSet = QueryServiceHelper.queryDataSet(
                "cas.cashmgtinit.bankstatement",
                "cas_bankstatement",
                selectors,
                filters,
                null);
             DataSet groupByDataSet = bankStatementDataSet.groupBy(new String[]{"faccountbankid", "fcurrencyid"}).sum("debitamount").sum("creditamount").finish()) {
            groupByDataSet.forEach(row -> {
                Long rowAcctbankId = (Long) row.get("faccountbankid");
                Long rowCurrencyId = (Long) row.get("fcurrencyid");
                BigDecimal debitamount = (BigDecimal) row.get("debitamount");
                BigDecimal creditamount = (BigDecimal) row.get("creditamount");
                Map<String, BigDecimal> rowData = new HashMap<>();
                rowData.put("debitamount", debitamount);
                rowData.put("creditamount", creditamount);
                // Keys use the same accountId-currencyId form as the journal map, for example
                // "101-1".
                mapStatement.put(rowAcctbankId + "-" + rowCurrencyId, rowData);
            });
        }
        return mapStatement;
    }

    /**
     * 跳转余额调节表
     */
    private void jumpToBalAdjTable() throws Throwable {
        // A selected row is required. The row actually opened is the grid's current row index.
        EntryGrid entryBank = this.getControl("entrybank");
        int[] rowIndexs = entryBank.getSelectRows();
        if (rowIndexs == null || rowIndexs.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("选中分录，才可以查看余额调节表！", "CashMgtInitEdit_5", "fi-cas-formplugin"));
            return;
        }
        int index = this.getModel().getEntryCurrentRowIndex("entrybank");
        DynamicObject cashmgtinitbank = this.getModel().getEntryRowEntity("entrybank", index);
        // The account and currency are read from that row without null checks, as are its journal
        // and statement balances.
        Long acct = (Long) cashmgtinitbank.getDynamicObject("bank_accountbank").getPkValue();
        Long currency = (Long) cashmgtinitbank.getDynamicObject("bank_currency").getPkValue();
        BigDecimal journal = cashmgtinitbank.getBigDecimal("bank_journalbalance");
        BigDecimal statem = cashmgtinitbank.getBigDecimal("bank_statementbalance");

        Object startPeriod = this.getModel().getValue("startperiod");
        // Stays 0 when the form has no start period.
        Long startPeriodId = 0L;
        if (startPeriod != null) {
            startPeriodId = ((DynamicObject) startPeriod).getLong("id");
        }
        Long orgId = this.getPk("org");
        boolean isinit = (boolean) this.getModel().getValue("isfinishinit");
        // For finished records the stored table is opened. The code searches cas_balanceadjust by
        // organization, account and currency with period 0.
        if (isinit) {
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and(new QFilter("bankaccount", "=", acct));
            filter.and(new QFilter("currency", "=", currency)).and("period", "=", 0);
            DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id",
                    new QFilter[]{filter});
            // When no table is found, a tip is shown for 3000 milliseconds and nothing opens.
            if (balances == null || balances.length <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("结束初始化时未生成余额调节表！", "CashMgtInitEdit_6", "fi-cas-formplugin"), 3000);
                return;
            }
            // The first table found opens as a bill in a new main tab, with isinit "1".
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("cas_balanceadjust");
            parameter.setCustomParam("isinit", "1");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setPkId(balances[0].getPkValue());
            this.getView().showForm(parameter);
        } else {
            // For unfinished records nothing is stored yet. The table form opens in view status
            // and is built from the row's values passed as parameters. enddate is derived from the
            // initialization period's begin date through DateUtils.getLastDay(begindate, 1).
            Date begindate = this.getModel().getDataEntity().getDynamicObject("initperiod").getDate("begindate");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cas_balanceadjust");
            parameter.setCustomParam("org", orgId);
            parameter.setCustomParam("accountbank", acct);
            parameter.setCustomParam("currency", currency);
            parameter.setCustomParam("enddate", DateUtils.getLastDay(begindate, 1));
            parameter.setCustomParam("isinit", "1");
            parameter.setCustomParam("journal", journal);
            parameter.setCustomParam("startPeriod", startPeriodId);
            parameter.setCustomParam("statem", statem);
            parameter.setCustomParam("acct", acct);
            parameter.setCustomParam("acct", acct);
            // A modal parent opens the child as modal. Otherwise the form configuration's show
            // type is used, inside the tabap container.
            ShowType parentshowType = this.getView().getFormShowParameter().getOpenStyle().getShowType();

            ShowType showType;
            if (parentshowType == ShowType.Modal) {
                showType = ShowType.Modal;
            } else {
                showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
                parameter.getOpenStyle().setTargetKey("tabap"); // 在页签容器中打开
            }
            parameter.getOpenStyle().setShowType(showType);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 校验选择银行分录行是否大于0行
     */
    private boolean validateSelectEntry() {
        // True when at least one bank row is selected. A null selection array counts as none.
        EntryGrid entryBank = this.getControl("entrybank");
        int[] rowIndexs = entryBank.getSelectRows();
        if (rowIndexs == null || rowIndexs.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * 校验选择银行分录行是否等于1行
     */
    private boolean validateSelectSingleEntry() {
        // True only when exactly one bank row is selected. Zero rows or two or more rows both give
        // false.
        EntryGrid entryBank = this.getControl("entrybank");
        int[] rowIndexs = entryBank.getSelectRows();
        if (rowIndexs == null || rowIndexs.length != 1) {
            return false;
        }
        return true;
    }

    /**
     * 银行未达账录入界面
     */
    private void showBankUnreachForm() {
        // Passes the organization, the initialization period and the current bank row's account
        // and currency to the bank-side unreached entry form.
        Long orgid = this.getPk("org");
        Long periodid = this.getPk("initperiod");
        int index = this.getModel().getEntryCurrentRowIndex("entrybank");
        DynamicObject cashmgtinitbank = this.getModel().getEntryRowEntity("entrybank", index);
        Long accountbankid = (Long) cashmgtinitbank.getDynamicObject("bank_accountbank").getPkValue();
        Long currencyid = (Long) cashmgtinitbank.getDynamicObject("bank_currency").getPkValue();

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_bankunreachedit");
        parameter.setCustomParam("orgid", orgid);
        parameter.setCustomParam("periodid", periodid);
        parameter.setCustomParam("accountbankid", accountbankid);
        parameter.setCustomParam("currencyid", currencyid);
        ShowType parentshowType = this.getView().getFormShowParameter().getOpenStyle().getShowType();

        ShowType showType;
        if (parentshowType == ShowType.Modal) {
            showType = ShowType.Modal;
        } else {
            showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
            parameter.getOpenStyle().setTargetKey("tabap"); // 在页签容器中打开
        }
        parameter.getOpenStyle().setShowType(showType);
        // The callback id calcBankUnreach must match the one checked in closedCallBack, which
        // recomputes the statement side when this form closes.
        parameter.setCloseCallBack(new CloseCallBack(this, "calcBankUnreach"));
        this.getView().showForm(parameter);
    }

    /**
     * 企业方未达账录入界面
     */
    private void showCompanyUnreachForm() {
        // Same parameters as the bank-side form, sent to the company-side unreached entry form.
        Long orgid = this.getPk("org");
        Long periodid = this.getPk("initperiod");
        int index = this.getModel().getEntryCurrentRowIndex("entrybank");
        DynamicObject cashmgtinitbank = this.getModel().getEntryRowEntity("entrybank", index);
        Long accountbankid = (Long) cashmgtinitbank.getDynamicObject("bank_accountbank").getPkValue();
        Long currencyid = (Long) cashmgtinitbank.getDynamicObject("bank_currency").getPkValue();

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_companyunreachedit");
        parameter.setCustomParam("orgid", orgid);
        parameter.setCustomParam("periodid", periodid);
        parameter.setCustomParam("accountbankid", accountbankid);
        parameter.setCustomParam("currencyid", currencyid);
        ShowType parentshowType = this.getView().getFormShowParameter().getOpenStyle().getShowType();

        ShowType showType;
        if (parentshowType == ShowType.Modal) {
            showType = ShowType.Modal;
        } else {
            showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
            parameter.getOpenStyle().setTargetKey("tabap"); // 在页签容器中打开
        }
        parameter.getOpenStyle().setShowType(showType);
        // The callback id calcCompanyUnreach must match closedCallBack, which recomputes the
        // journal side when this form closes.
        parameter.setCloseCallBack(new CloseCallBack(this, "calcCompanyUnreach"));
        this.getView().showForm(parameter);
    }

    /**
     * 关闭未达账录入界面的后置处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the side related to the closed form is recomputed, on every bank row. bank_equal
        // therefore reflects the comparison made by that side's method.
        if ("calcBankUnreach".equals(e.getActionId())) {
            calculateStatementBalance();
        } else if ("calcCompanyUnreach".equals(e.getActionId())) {
            calculateJournalBalance();
        }
    }

    /**
     * 重新计算对账单期末调节余额
     */
    private void calculateStatementBalance() {
        // 查询期初日记账金额数据
        Map<String, Map<String, BigDecimal>> journalMap = getBankJournal(0L, 0L);
        // One query fetches journal totals for all accounts. Every bank row's statement adjustment
        // and bank_equal are then recomputed from it.
        int rowCount = this.getModel().getEntryRowCount("entrybank");
        for (int i = 0; i < rowCount; i++) {
            calcStatementBalanceAdj(i, journalMap);
        }
    }

    /**
     * 重新计算日记账期初调节余额
     */
    private void calculateJournalBalance() {
        // One query fetches statement totals for all accounts. Every bank row's journal
        // adjustment, journal sum and bank_equal are then recomputed from it.
        Map<String, Map<String, BigDecimal>> statementMap = getBankStatement(0L, 0L);
        int rowCount = this.getModel().getEntryRowCount("entrybank");
        for (int i = 0; i < rowCount; i++) {
            calcJournalBalanceAdj(i, statementMap);
        }
    }

    /**
     * Shows all five main buttons and then hides some by state. Finished records keep only
     * bar_antiinit, and unfinished ones hide it. bar_adjustedbalance is hidden in both cases until
     * an authorized row is clicked.
     */
    private void fillToolBar(boolean isfinishinit) {
        ViewUtils.setVisible(this, true, "bar_save", "bar_finishinit", "bar_antiinit", "bar_bankunreach", "bar_companyunreach");
        ViewUtils.setVisible(this, false, "bar_adjustedbalance");

        if (isfinishinit) {
            ViewUtils.setVisible(this, false, "bar_save", "bar_finishinit", "bar_bankunreach", "bar_companyunreach");
        } else {
            ViewUtils.setVisible(this, false, "bar_antiinit");
        }
    }

    /**
     * 判断状态是否为【新建】
     */
    private boolean isAddNew() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Compares the status name as text with "ADDNEW".
        if (showParameter.getStatus().toString().equals("ADDNEW")) {
            return true;
        }
        return false;
    }

    /**
     * 拉入剩余的现金账户
     */
    private void remainCashEntry(DynamicObject org, DynamicObject initperiod) {
        // Returns without changes when there is no organization.
        if (org == null) {
            return;
        }
        long orgId = org.getLong("id");
        IDataModel dataModel = this.getModel();
        // Unlike remainBankEntry, the cash grid is fully rebuilt. cash_yeardebit and
        // cash_yearcredit restart at zero, and cash_balance is taken again from
        // BalanceCountHelper.
        dataModel.deleteEntryData("entrycash");

        //获取所有现金账户的 现金期初金额
        Map<String, BigDecimal> cashBalance = BalanceCountHelper.getCashBalance(orgId, initperiod);

        QFilter[] filters = {
                new QFilter("org", "=", orgId)
        };
        Map<Object, DynamicObject> accountCashMap = BusinessDataServiceHelper.loadFromCache("cas_accountcash", filters);
        for (DynamicObject accountCash : accountCashMap.values()) {
            DynamicObjectCollection currencyList = accountCash.getDynamicObjectCollection("currency");
            for (DynamicObject currency : currencyList) {
                int cashEntryIndex = dataModel.createNewEntryRow("entrycash");
                this.setValue("cash_accountcash", accountCash, cashEntryIndex);
                this.setValue("cash_accountcashnumber", this.getAccountCashDisplay(accountCash), cashEntryIndex);
                this.setValue("cash_currency", currency.get("fbasedataid"), cashEntryIndex);
                this.setValue("cash_yeardebit", BigDecimal.ZERO, cashEntryIndex);
                this.setValue("cash_yearcredit", BigDecimal.ZERO, cashEntryIndex);
                String key = BalanceCountHelper.getMapKey(org, accountCash, currency.getDynamicObject("fbasedataid"));
                this.setValue("cash_balance", cashBalance.get(key), cashEntryIndex);
            }
        }
    }

    /**
     * 拉入剩余的银行账户
     */
    private void remainBankEntry(DynamicObject org, DynamicObject initperiod, Set<String> bankIdCurrents, int rowBankCount) {
        // Appends bank rows for account and currency pairs that have no row yet, leaving existing
        // rows and their values untouched.
        IDataModel dataModel = this.getModel();
        if (org == null) {
            return;
        }

        long orgId = org.getLong("id");

        // 银行账户分录
        QFilter accountBankFilterByOrg = new QFilter("createorg", "=", orgId);
        // 是否显示内部账户
        boolean isShowInnerAccount = (boolean) SystemParamServiceHelper.getAppParameter(
                AppMetadataCache.getAppInfo("am").getId(),
                "08",
                orgId,
                "isshowinternalaccount");
        if (!isShowInnerAccount) {
            accountBankFilterByOrg.and(new QFilter("finorgtype", "!=", '1'));
        }

        QFilter[] bankFilters = {
                accountBankFilterByOrg
        };
        final String s = "bd_accountbanks";
        Map<Object, DynamicObject> accountBankMap = BusinessDataServiceHelper.loadFromCache(s, bankFilters);
        // Counts account and currency pairs with a non-empty currency, the same rule used when
        // rows are created. An AtomicInteger is used because the lambda cannot assign a local int.
        AtomicInteger bankCount = new AtomicInteger(0);
        accountBankMap.forEach((key, value) -> {
            DynamicObjectCollection bankList = value.getDynamicObjectCollection("currency");
            bankList.stream().filter(o -> CasHelper.isNotEmpty(o) && CasHelper.isNotEmpty(o.get("fbasedataid")))
                    .forEach(p -> bankCount.getAndIncrement());
        });

        // 如果相等注明无需拉入 银行账号分录
        if (rowBankCount == bankCount.get()) {
            return;
        }

        //获取所有银行账户的 日记账期初金额
        Map<String, BigDecimal> journalBalance = BalanceCountHelper.getJournalBalance(orgId, initperiod);
        for (DynamicObject accountbank : accountBankMap.values()) {
            DynamicObjectCollection currencyList = accountbank.getDynamicObjectCollection("currency");
            for (DynamicObject currency : currencyList) {
                if (CasHelper.isEmpty(currency) || CasHelper.isEmpty(currency.get("fbasedataid"))) {
                    continue;
                }

                DynamicObject baseDataId = currency.getDynamicObject("fbasedataid");
                Long currentId = baseDataId.getLong("id");
                Long bankId = accountbank.getLong("id");
                String bankCurrent = bankId + "_" + currentId;
                // Pairs already in the grid are skipped, using the same underscore key built in
                // afterBindData.
                if (bankIdCurrents.contains(bankCurrent)) {
                    continue;
                }

                int cashEntryIndex = dataModel.createNewEntryRow("entrybank");
                this.setValue("bank_accountbank", accountbank.getPkValue(), cashEntryIndex);

                DynamicObject openorg = accountbank.getDynamicObject("openorg");
                // Here the opening organization is optional. Accounts without one get a row with
                // bank_openorg empty.
                if (openorg != null) {
                    this.setValue("bank_openorg", openorg.getPkValue(), cashEntryIndex);
                }

                this.setValue("bank_bankaccountnumber", this.getAccountBankDisplay(accountbank), cashEntryIndex);
                this.setValue("bank_currency", currency.get("fbasedataid"), cashEntryIndex);
                this.setValue("bank_journaldebit", BigDecimal.ZERO, cashEntryIndex);
                this.setValue("bank_journalcredit", BigDecimal.ZERO, cashEntryIndex);
                String key = BalanceCountHelper.getMapKey(org, accountbank, currency.getDynamicObject("fbasedataid"));
                this.setValue("bank_journalbalance", journalBalance.get(key), cashEntryIndex);
                this.setValue("bank_journalbalanceadj", BigDecimal.ZERO, cashEntryIndex);
                this.setValue("bank_statementdebit", BigDecimal.ZERO, cashEntryIndex);
                this.setValue("bank_statementcredit", BigDecimal.ZERO, cashEntryIndex);
                this.setValue("bank_statementbalance", BigDecimal.ZERO, cashEntryIndex);
                this.setValue("bank_statementbalanceadj", BigDecimal.ZERO, cashEntryIndex);
                this.setValue("bank_journalsumbalanceadj", BigDecimal.ZERO, cashEntryIndex);
                // New rows start zeroed with bank_equal "1". afterBindData recomputes their
                // adjustments right after this method returns.
                this.setValue("bank_equal", "1", cashEntryIndex);
            }
        }
    }

}
