/*
 * Builds and maintains a bank balance reconciliation form. It compares the cash journal balance
 * with the bank statement balance for one organization, bank account, currency and end date. When
 * the form opens or is refreshed, getNewEntryInfo gets both balances, collects unreconciled
 * statement and journal rows, and passes each set to adJustAmount. adJustAmount computes the
 * adjusted totals and, through getTableVsSetter and setFieldValue, fills the enter_entry
 * (statement) or bank_entry (journal) grid. Saving and submitting go through itemClick, getBalance
 * and confirmCallBack, which check what is already stored for that day before running the
 * operation. A "saveed" page-cache flag links these handlers.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.business.journal.VoucherMatcher;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Form plugin for the cas_balanceadjust bill. It reads form state from the model and from the
 * custom parameters that open the form, and takes no other input.
 */
public class BalanceAdjustEditPlugin extends BillEditPlugin {

    /**
     * Logs balances before and after adjustment and the size of extra id queries, so computed
     * amounts can be traced.
     */
    private static final Log logger = LogFactory.getLog(BalanceAdjustEditPlugin.class);
    /**
     * Shared by getNewEntryInfo. The refresh handler in itemClick creates its own instance
     * instead.
     */
    private BalanceCountService balanceCountService = new BalanceCountService();

    public BalanceAdjustEditPlugin() {
    }

    /**
     * For a stored bill: status "A" rebuilds both grids from current data, and any other status
     * keeps the stored rows but marks those whose source record is gone.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Save and refresh stay hidden for a loaded bill. The save flow in itemClick relies on the
        // "saveed" flag instead.
        this.getView().setVisible(false, new String[]{"bar_save", "bar_refresh"});
        // Reloads the persisted header so org, account, currency and date come from stored data,
        // not from unsaved edits.
        DynamicObject balAdjust = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "cas_balanceadjust");
        // Only a bill in status "A" has its rows thrown away and rebuilt. Without both deletes,
        // rebuilt rows would be appended after the old ones.
        if ("A".equals(this.getModel().getValue("billstatus"))) {
            this.getModel().deleteEntryData("enter_entry");
            this.getModel().deleteEntryData("bank_entry");
            this.getNewEntryInfo(balAdjust.getLong("org.id"), balAdjust.getLong("bankaccount.id"), balAdjust.getLong("currency.id"), balAdjust.getDate("bizdate"));
        } else {
            //校验单据存在性
            int enterindexs = this.getModel().getEntryRowCount("enter_entry");

            for (int i = 0; i < enterindexs; ++i) {
                // Each row stores its source entity name and record id. A false exists() means
                // that record is gone, so an error text is written to the row but the row is kept.
                if (!QueryServiceHelper.exists((String) this.getModel().getValue("sourcetype", i), this.getModel().getValue("billid", i))) {
                    this.getModel().setValue("enter_errmessage", ResManager.loadKDString("该数据已被删除", "BalanceAdjustEditPlugin_2", "fi-cas-formplugin", new Object[0]), i);
                }
            }

            int bankindexs = this.getModel().getEntryRowCount("bank_entry");

            for (int i = 0; i < bankindexs; ++i) {
                if (!QueryServiceHelper.exists((String) this.getModel().getValue("banksourcetype", i), this.getModel().getValue("bankbillid", i))) {
                    this.getModel().setValue("bank_errmessage", ResManager.loadKDString("该数据已被删除", "BalanceAdjustEditPlugin_2", "fi-cas-formplugin", new Object[0]), i);
                }
            }
        }

        // Marks the bill as already saved, which lets a later submit click skip the overwrite
        // checks in itemClick.
        this.getPageCache().put("saveed", "1");
        // Filling rows changes the model, so the dirty flag is cleared to avoid an unsaved-changes
        // prompt when nothing was edited.
        this.getView().getModel().setDataChanged(false);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With an isinit parameter the form is read-only, so every save, submit and unaudit entry
        // is hidden.
        if (customParams.containsKey("isinit")) {
            this.getView().setVisible(false, new String[]{"bar_save", "bar_submit", "bar_refresh", "btn_submit", "btn_unaudit"});
        }
    }
    /**
     * Fills a new reconciliation from the opener's parameters. The grids are filled only when org,
     * accountbank, currency and enddate are all present and non-empty, the organization has
     * finished cash initialization with a start period, and the end date is not before that
     * period's begin date unless isinit is passed.
     */
    @Override
    public  void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"bar_save", "bar_audit", "bar_refresh"});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // All four keys must be present. If any is missing, the form opens empty with no message
        // and only the print check below runs.
        if (customParams != null && customParams.containsKey("org") && customParams.containsKey("accountbank") && customParams.containsKey("currency") && customParams.containsKey("enddate")) {
            // Keys that are present but empty trigger the "incomplete data" tip in the else branch
            // instead.
            if (!CasHelper.isEmpty(customParams.get("org")) && !CasHelper.isEmpty(customParams.get("accountbank")) && !CasHelper.isEmpty(customParams.get("currency")) && !CasHelper.isEmpty(customParams.get("enddate"))) {
                this.getView().setVisible(true, new String[]{"bar_save", "bar_refresh"});
                if (customParams.containsKey("isinit")) {
                    this.getView().setVisible(false, new String[]{"bar_save", "bar_submit", "bar_refresh", "btn_submit", "btn_unaudit"});
                }

                Long orgId = this.getLong(customParams.get("org"));
                Long accountBankId = this.getLong(customParams.get("accountbank"));
                Long currencyId = this.getLong(customParams.get("currency"));
                // enddate must be a string in yyyy-MM-dd HH:mm:ss format. Any other format goes to
                // DateUtils.stringToDate unchanged.
                Date endDate = DateUtils.stringToDate(String.valueOf(customParams.get("enddate")), "yyyy-MM-dd HH:mm:ss");
                this.setValue("org", orgId);
                this.setValue("bankaccount", accountBankId);
                this.setValue("currency", currencyId);
                this.setValue("bizdate", endDate);
                // If no period contains the end date, the period field is left blank but filling
                // continues.
                DynamicObject periodByDate = PeriodHelper.getPeriodByDate(orgId, endDate);
                if (periodByDate != null) {
                    this.setValue("period", periodByDate);
                }

                // Status is hidden until a save succeeds. afterDoOperation shows it again.
                this.getView().setVisible(false, new String[]{"billstatus"});
                DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
                // No cash init record means balances cannot be anchored, so the header is filled
                // but the grids stay empty.
                if (initObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("组织未结束初始化", "BalanceAdjustEditPlugin_5", "fi-cas-formplugin", new Object[0]), 3000);
                    return;
                } else {
                    DynamicObject startperiod = initObj.getDynamicObject("startperiod");
                    if (startperiod == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("组织启用期间为空", "BalanceAdjustEditPlugin_6", "fi-cas-formplugin", new Object[0]), 3000);
                        return;
                    } else {
                        Date startDate = startperiod.getDate("begindate");
                        // Example: start period beginning on the 1st and enddate on the previous
                        // day 23:00 is rejected, unless isinit is passed.
                        if (endDate.before(startDate) && !customParams.containsKey("isinit")) {
                            this.getView().showTipNotification(ResManager.loadKDString("截止日期小于组织启用期间的开始日期！", "BalanceAdjustEditPlugin_1", "fi-cas-formplugin", new Object[0]), 3000);
                            return;
                        } else {
                            // Only reached after every check passes. This is the only place a new
                            // bill gets its rows.
                            this.getNewEntryInfo(orgId, accountBankId, currencyId, endDate);
                        }
                    }
                }
            } else {
                // Also reached when a key is present with a null value.
                this.getView().showTipNotification(ResManager.loadKDString("数据不完整，预览失败！", "BalanceAdjustEditPlugin_0", "fi-cas-formplugin", new Object[0]));
                return;
            }
        }

        // Print stays hidden for unsaved data unless a billno was passed. It is shown after a
        // successful save.
        if (customParams != null && !customParams.containsKey("billno")) {
            this.getView().setVisible(false, new String[]{"bar_print"});
        }

    }

    /**
     * Computes both opening balances and the two sets of unreconciled rows, then fills the grids.
     * Statement rows are filtered by the reconciliation init of orgId, and journal rows by the
     * cash init of the account's creating organization. So the two sides can rest on different
     * organizations' setup.
     */
    private void getNewEntryInfo(Long orgId, Long accountBankId, Long currencyId, Date endDate) {
        DynamicObject accountBank = AccountBankHelper.getAccountBankById(accountBankId);
        Long createOrgId = (Long) accountBank.getDynamicObject("createorg").getPkValue();
        DynamicObject initObj = PeriodHelper.getCasInitInfo(createOrgId);
        // The end date is passed through DateUtils.getBeforeDate with the current time before
        // every query below, so balances and filters all use the same date.
        endDate = DateUtils.getBeforeDate(endDate, new Date());
        // A configuration switch picks between balances summed over a period (balance model) and
        // balances read per account up to the date.
        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();

        BigDecimal journalbalamt = BigDecimal.ZERO;
        BigDecimal statmntbalamt = BigDecimal.ZERO;
        // The balance model needs the start of the period containing the end date. Both journal
        // and statement balances use that same range.
        if (useBalanceModel) {
            DynamicObject period = PeriodHelper.getPeriodByDate(orgId, endDate);
            Date startDate = period.getDate("begindate");
            journalbalamt = balanceCountService.getJournalBalanceByModel(orgId, accountBankId, currencyId, BalanceType.JOURNAL,
                    startDate, endDate);
            statmntbalamt = balanceCountService.getJournalBalanceByModel(orgId, accountBankId, currencyId, BalanceType.STATE,
                    startDate, endDate);
            logger.info("---->>> BalanceAdjustEditPlugin.getNewEntryInfo(),query balance from balance-model, journalbalamt={},statmntbalamt={}",
                    String.valueOf(journalbalamt), String.valueOf(statmntbalamt));
        } else {
            // Only the statement balance uses createOrgId. The journal balance is keyed by account
            // and currency alone.
            journalbalamt = balanceCountService.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
            statmntbalamt = balanceCountService.getStatmBalance(createOrgId, accountBankId, currencyId, endDate);
        }

        // The ids come back as strings and are converted to Long below, because adJustAmount
        // builds an "id in" filter from them.
        List<String> stateIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate, "cas_bankstatement");
        List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate, "cas_bankjournal");

        // Long.parseLong throws on a non-numeric id, which aborts the whole fill.
        List<Long> stateIdsNew = new ArrayList(stateIds.size());
        if (stateIds.size() > 0) {
            stateIds.forEach((o) -> {
                stateIdsNew.add(Long.parseLong(o));
            });
        }

        List<Long> journalIdsNew = new ArrayList(journalIds.size());
        if (journalIds.size() > 0) {
            journalIds.forEach((o) -> {
                journalIdsNew.add(Long.parseLong(o));
            });
        }

        // May be null when the organization has no reconciliation period set up. getNoReachQfilter
        // then falls back to the period = 0 condition.
        DynamicObject recInitObject = this.getRecInit(orgId);
        // The journal balance is paired with unreconciled statement rows, and the statement
        // balance with unreconciled journal rows. Each side is adjusted by what the other side has
        // not yet recorded.
        this.adJustAmount(journalbalamt, endDate, "cas_bankstatement", new QFilter[]{this.getNoReachQfilter(recInitObject, accountBankId, currencyId, endDate, false)}, stateIdsNew);
        // This call runs second, so bank_entry is filled after enter_entry.
        this.adJustAmount(statmntbalamt, endDate, "cas_bankjournal", new QFilter[]{this.getNoReachQfilter(initObj, accountBankId, currencyId, endDate, true)}, journalIdsNew);

    }

    /**
     * Collects the rows for one source, adds the listed ids not already found, and sums credits
     * and debits. For cas_bankstatement it adjusts the journal balance: 1000 + credit 200 - debit
     * 50 = 1150. For cas_bankjournal it adjusts the statement balance: 800 + debit 300 - credit
     * 100 = 1000. The header amounts are written, then the matching grid is filled.
     */
    private void adJustAmount(BigDecimal startbalamt, Date endDate, String sourceType, QFilter[] procFilters, List<Long> ids) {
        BigDecimal adjustamt = BigDecimal.ZERO;
        BigDecimal creditSum = BigDecimal.ZERO;
        BigDecimal debitSum = BigDecimal.ZERO;
        // Rows are ordered by account bank, and the extra rows appended below come after them.
        DynamicObjectCollection colls = QueryServiceHelper.query(sourceType, this.getQueryStr(sourceType), procFilters, "accountbank");

        // Ids from the main query, used to avoid adding the same row twice.
        List<Long> idsOnce = colls.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        // Rows checked after the end date still count as unreconciled; add those not already queried
        List<Long> willQueryIds = new ArrayList<>();
        // A null or empty ids list skips the extra query, and only the filtered rows count.
        if (null != ids && ids.size() > 0) {
            if (null != idsOnce && idsOnce.size() > 0) {
                for (Long id : ids) {
                    if (!idsOnce.contains(id)) {
                        willQueryIds.add(id);
                    }
                }
            } else {
                // With no main results the whole list is queried, with no filtering for
                // duplicates.
                willQueryIds = ids;
            }

            logger.info("========will query willQueryIds：" + willQueryIds.size());

            if (willQueryIds.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", willQueryIds);
                // Statement rows must match the isbank flag that getNoReachQfilter also requires,
                // so both sources of rows meet the same condition.
                if (sourceType.equals("cas_bankstatement")) {
                    qFilter.and(new QFilter("isbank", "=", "1"));
                }
                // Invalid rows are excluded here too, in line with the ischeck/isvalid base
                // filter.
                qFilter.and(new QFilter("isvalid", "=", "1"));
                DynamicObjectCollection collsByIds = QueryServiceHelper.query(sourceType, this.getQueryStr(sourceType), new QFilter[]{qFilter}, "accountbank");
                if (null != collsByIds && collsByIds.size() > 0) {
                    // Extra rows are appended into colls, so both the sums and the grid include
                    // them.
                    colls.addAll(collsByIds);
                }
            }
        }

        logger.info("======== query data end：");

        // Optional amounts passed by the opener are added to the opening balance: journal and
        // period-based amounts on the statement side, and statem on the journal side.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object journal = customParams.get("journal");
        Object statem = customParams.get("statem");
        Object orgId = customParams.get("org");
        Object periodId = customParams.get("startPeriod");
        Object acctId = customParams.get("acct");
        Object currency = customParams.get("currency");

        // getBigDecimal is called with no null check, so each row must carry both amounts.
        for (DynamicObject obj : colls) {
            creditSum = creditSum.add(obj.getBigDecimal("creditamount"));
            debitSum = debitSum.add(obj.getBigDecimal("debitamount"));
        }

        // The statement branch writes the journal-side header fields, and the else branch writes
        // the statement-side fields.
        if (sourceType.equals("cas_bankstatement")) {
            logger.info("before deal balance:" + startbalamt);
            // The journal key must be present, and its value must be a BigDecimal because of the
            // cast below. The period amount is added only when org, startPeriod and acct are all
            // non-empty, and currency is also parsed to Long.
            if (customParams.containsKey("journal")) {
                if (CasHelper.isNotEmpty(orgId) && CasHelper.isNotEmpty(periodId) && CasHelper.isNotEmpty(acctId)) {
                    BigDecimal amountByPeriod = BalanceAdjustHelper.getAmountByPeriod(Long.parseLong(String.valueOf(periodId)), Long.parseLong(String.valueOf(acctId)), Long.parseLong(String.valueOf(orgId)), Long.parseLong(String.valueOf(currency)));
                    startbalamt = amountByPeriod.add(startbalamt);
                }

                // The journal parameter is added whether or not the period amount was added.
                startbalamt = startbalamt.add((BigDecimal) journal);
            }

            logger.info("after deal balance" + startbalamt);
            // Bank credits not yet in the journal raise the journal side, and bank debits lower
            // it.
            adjustamt = startbalamt.add(creditSum).subtract(debitSum);
            this.getModel().setValue("journalbalamt", startbalamt);
            this.getModel().setValue("bankgotamt", creditSum);
            this.getModel().setValue("bankpayedamt", debitSum);
            this.getModel().setValue("adjustjournalamt", adjustamt);
        } else {
            logger.info("before deal balance1" + startbalamt);
            // Unlike journal, statem is added only when non-empty, and the key does not need to be
            // checked first.
            if (CasHelper.isNotEmpty(statem)) {
                startbalamt = startbalamt.add((BigDecimal) statem);
            }

            // Journal debits not yet on the statement raise the statement side, and journal
            // credits lower it. The direction is the reverse of the journal side.
            adjustamt = startbalamt.add(debitSum).subtract(creditSum);
            logger.info("after deal balance1" + startbalamt);
            this.getModel().setValue("statmntbalamt", startbalamt);
            this.getModel().setValue("entprgotamt", debitSum);
            this.getModel().setValue("entprpayedamt", creditSum);
            this.getModel().setValue("adjuststatementamt", adjustamt);
        }

        // Must run after the header amounts, because it rebuilds the grid that belongs to the same
        // source type.
        this.getTableVsSetter(sourceType, colls);
    }

    /**
     * Builds the filter for rows not yet reconciled: same account and currency, ischeck 0, isvalid
     * 1. When initObj reports isfinishinit, rows are limited by date: bookdate for journals,
     * bizdate for statements, up to the adjusted end date. Otherwise they are limited to rows with
     * period 0. A null initObj takes the period 0 path.
     */
    public QFilter getNoReachQfilter(DynamicObject initObj, Long accountBankId, Long currencyId, Date endDate, Boolean isJournal) {
        // Used only when initialization is not finished, to select rows that have no period
        // assigned.
        QFilter noInitFilter = new QFilter("period", "=", 0);
        QFilter procFilters = new QFilter("accountbank", "=", accountBankId);
        procFilters = procFilters.and(new QFilter("currency", "=", currencyId));
        procFilters = procFilters.and(new QFilter("ischeck", "=", "0"));
        procFilters = procFilters.and(new QFilter("isvalid", "=", "1"));
        // Works on a copy, so the period condition does not end up in procFilters, which the
        // finished-init branch reuses.
        QFilter noReachFilter = procFilters.copy().and(noInitFilter);
        Date date = DateUtils.getBeforeDate(endDate, new Date());
        date = DateUtils.getDataFormat(date, false);
        // getBeforeDate is applied again here, on top of the same call in the callers, before the
        // date is formatted for the upper bound.
        if (initObj != null && initObj.getBoolean("isfinishinit")) {
            noReachFilter = procFilters.and(new QFilter(isJournal ? "bookdate" : "bizdate", "<=", date));
        }

        // The isbank = 1 condition is added only for statement queries. Journal rows have no such
        // condition.
        if (!isJournal) {
            noReachFilter.and(new QFilter("isbank", "=", "1"));
        }

        return noReachFilter;
    }

    /**
     * Finds the reconciliation bill whose saved reasons apply, maps each source record id to its
     * reason, and fills the grid for sourceType with new rows. Where an id has no saved reason,
     * the reason cell is left null.
     */
    public void getTableVsSetter(String sourceType, DynamicObjectCollection colls) {
        // Stays empty when no earlier bill or reason is found. The row builders then put null into
        // the reason column.
        Map<Object, String> reasonMap = new HashMap();
        Object balAdjustId = null;
        QFilter[] reasonFilters = null;
        String reasonSelProp = "";
        DynamicObjectCollection reasonColl = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Opened with parameters, the reasons come from the latest bill for that org, account and
        // currency, ordered by bizdate descending. A stored bill uses its own id instead.
        if (customParams != null && customParams.containsKey("org") && customParams.containsKey("accountbank") && customParams.containsKey("currency")) {
            reasonFilters = new QFilter[]{new QFilter("org", "=", customParams.get("org")), new QFilter("bankaccount", "=", customParams.get("accountbank")), new QFilter("currency", "=", customParams.get("currency"))};
            reasonSelProp = "id";
            // If no bill matches, balAdjustId stays null and the reason queries filter on id =
            // null.
            reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, "bizdate desc");
            if (!reasonColl.isEmpty()) {
                balAdjustId = ((DynamicObject) reasonColl.get(0)).get("id");
            }
        } else {
            // Taken from the model, which is the reloaded bill in the afterLoadData and refresh
            // paths.
            balAdjustId = this.getModel().getValue("id");
        }

        // Journal reasons sit on bank_entry and statement reasons on enter_entry. Each query
        // selects the id and reason columns of that entry.
        if ("cas_bankjournal".equals(sourceType)) {
            reasonFilters = new QFilter[]{new QFilter("id", "=", balAdjustId), new QFilter("bank_entry.banksourcetype", "=", sourceType)};
            reasonSelProp = "bank_entry.bankbillid, bank_entry.bank_reason";
            reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, (String) null);
            if (!reasonColl.isEmpty()) {
                // The merge function keeps the first reason, so a bill id repeated across rows
                // does not throw a duplicate-key error.
                reasonMap = (Map) reasonColl.stream().collect(Collectors.toMap((dyn) -> {
                    return dyn.get("bank_entry.bankbillid");
                }, (dyn) -> {
                    return dyn.getString("bank_entry.bank_reason");
                }, (e1, e2) -> {
                    return e1;
                }));
            }
        } else {
            reasonFilters = new QFilter[]{new QFilter("id", "=", balAdjustId), new QFilter("enter_entry.sourcetype", "=", sourceType)};
            reasonSelProp = "enter_entry.billid, enter_entry.enter_reason";
            reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, (String) null);
            if (!reasonColl.isEmpty()) {
                reasonMap = (Map) reasonColl.stream().collect(Collectors.toMap((dyn) -> {
                    return dyn.get("enter_entry.billid");
                }, (dyn) -> {
                    return dyn.getString("enter_entry.enter_reason");
                }, (e1, e2) -> {
                    return e1;
                }));
            }
        }

        // Created with no fields. setFieldValue adds the columns before any row, in the same order
        // the row arrays use.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        String entry = "cas_bankjournal".equals(sourceType) ? "bank_entry" : "enter_entry";
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit/endInit wrap the batch insert so rows are created in one pass. updateView then
        // refreshes only the filled grid.
        model.beginInit();
        this.setFieldValue(vs, colls, sourceType, reasonMap);
        // The target entry name is picked from sourceType, matching the column set chosen in
        // setFieldValue.
        model.batchCreateNewEntryRow(entry, vs);
        model.endInit();
        // Needed so the client shows rows added while the model was in init mode.
        this.getView().updateView(entry);
    }

    /**
     * Adds the grid columns and one row per record. Journal rows also get source bill and voucher
     * numbers built from related vouchers. Statement rows use only their own fields.
     */
    private void setFieldValue(TableValueSetter vs, DynamicObjectCollection colls, String sourceType, Map<Object, String> reasonMap) {
        if ("cas_bankjournal".equals(sourceType)) {

            this.addBankField(vs);
            // Ids are collected from the query results to load full journal records, because
            // VoucherMatcher works on loaded objects and not on query rows.
            Set<Long> rowIds = new HashSet(16);
            colls.forEach((c) -> {
                rowIds.add(Long.valueOf(c.getString("id")));
            });

            // Only the source bill fields are loaded, which is enough for voucher matching and for
            // choosing the bill number.
            DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "id,sourcebilltype,sourcebillid,sourcebillnumber", new QFilter[]{new QFilter("id", "in", rowIds)});
            // Maps each journal to the primary keys of its related vouchers. Journals absent from
            // this map get no SourceNumber.
            Map<DynamicObject, Collection<Long>> voucherJournalMap = (new VoucherMatcher()).findRelatedVouchers(Arrays.asList(journals), "cas_bankjournal");
            Map<DynamicObject, SourceNumber> result = new HashMap(16);

            // The default fields give the voucher type and number. getVoucherFields can add more
            // names.
            String fields = "vouchertype.name,billno";
            if (getVoucherFields() != null && getVoucherFields().size() > 0) {
                fields = fields + "," + String.join(",", getVoucherFields());
            }

            // Vouchers are looked up by primary key. A key with no loaded voucher is skipped
            // below, so the joined numbers only include found vouchers.
            Map<Long, DynamicObject> voucherMap = (new VoucherBookService()).queryVouchers(voucherJournalMap, fields);
            Map<String, List<DynamicObject>> resultMap = new HashMap<>(16);
            voucherJournalMap.forEach((journal, voucherPks) -> {
                List<String> voucherTypeNos = new ArrayList<>();
                List<String> voucherBillNos = new LinkedList<>();
                voucherPks.forEach((voucherPk) -> {
                    DynamicObject voucher = (DynamicObject) voucherMap.get(voucherPk);
                    if (voucher != null) {
                        String voucherType = voucher.getString("vouchertype.name");
                        String voucherNumber = voucher.getString("billno");
                        String voucherTypeNumber = voucherType + " " + voucherNumber;
                        voucherTypeNos.add(voucherTypeNumber);
                        voucherBillNos.add(voucherNumber);
                        // Groups the found vouchers by journal id. computeIfAbsent creates the
                        // list, and computeIfPresent then appends.
                        resultMap.computeIfAbsent(journal.getString("id"), k -> new ArrayList<>());
                        resultMap.computeIfPresent(journal.getString("id"), (k, v) -> {
                            v.add(voucher);
                            return v;
                        });
                    }
                });
                String sourceBillType = journal.getString("sourcebilltype");
                SourceNumber sourceNumber = new SourceNumber();
                sourceNumber.setSourceType(sourceBillType);
                // Example: vouchers of type "Rec" numbered 001 and 002 give voucher number "Rec
                // 001,Rec 002".
                sourceNumber.setVoucherNo(String.join(",", voucherTypeNos));
                // For a journal whose source is a general-ledger voucher, the bill number is the
                // voucher numbers, "001,002" in the example. Any other source uses its own bill
                // number.
                if ("gl_voucher".equals(sourceBillType)) {
                    sourceNumber.setBillno(String.join(",", voucherBillNos));
                } else {
                    sourceNumber.setBillno(journal.getString("sourcebillnumber"));
                }

                result.put(journal, sourceNumber);
            });

            // Re-keys by journal id string so the query rows in colls, which are different
            // objects, can find their SourceNumber.
            Map<String, SourceNumber> numMap = new HashMap(16);
            result.keySet().forEach((key) -> {
                numMap.put(key.getString("id"), result.get(key));
            });

            // Rows are added in colls order, so the grid order follows the main query first and
            // then the appended extra rows.
            for (int i = 0; i < colls.size(); ++i) {
                DynamicObject obj = (DynamicObject) colls.get(i);
                SourceNumber sourceNumber = numMap.get(obj.getString("id"));
                this.addBankRow(vs, obj, sourceType, reasonMap, sourceNumber, resultMap);
            }
        } else {
            // The statement branch needs no voucher lookup, and its reasons come straight from
            // reasonMap.
            this.addStatementField(vs);

            for (int i = 0; i < colls.size(); ++i) {
                DynamicObject obj = (DynamicObject) colls.get(i);
                this.addStatemRow(vs, obj, reasonMap);
            }
        }

    }

    /**
     * Declares the 17 enter_entry columns. The order must match the value array in addStatemRow
     * position by position, because TableValueSetter pairs them by index.
     */
    public void addStatementField(TableValueSetter vs) {
        vs.addField("billid", new Object[0]);
        vs.addField("sourceType", new Object[0]);
        vs.addField("enter_bizdate", new Object[0]);
        vs.addField("enter_description", new Object[0]);
        vs.addField("enter_settletype", new Object[0]);
        vs.addField("enter_settlenumber", new Object[0]);
        vs.addField("enter_creditamount", new Object[0]);
        vs.addField("enter_debitamount", new Object[0]);
        vs.addField("ratesdate", new Object[0]);
        vs.addField("tradenumber", new Object[0]);
        vs.addField("source", new Object[0]);
        vs.addField("balanceamt", new Object[0]);
        vs.addField("enter_reason", new Object[0]);
        vs.addField("bankdetailno", new Object[0]);
        vs.addField("oppunit", new Object[0]);
        vs.addField("oppbank", new Object[0]);
        vs.addField("oppaccountnumber", new Object[0]);
    }

    /**
     * Builds one enter_entry row in addStatementField's order. Credit and debit are copied through
     * their string form into new BigDecimal objects. The source type is always cas_bankstatement,
     * which afterLoadData later uses for its existence check.
     */
    public void addStatemRow(TableValueSetter vs, DynamicObject obj, Map<Object, String> reasonMap) {
        vs.addRow(new Object[]{obj.get("id"), "cas_bankstatement", obj.getDate("bizdate"),
                obj.getString("description"), obj.getString("settlementtype.name"),
                obj.getString("settlementnumber"),
                new BigDecimal(obj.getBigDecimal("creditamount").toString()),
                new BigDecimal(obj.getBigDecimal("debitamount").toString()),
                obj.getDate("ratesdate"), obj.getString("tradenumber"),
                obj.getString("source"), obj.getBigDecimal("balanceamt"),
                reasonMap.get(obj.get("id")), obj.getString("bankdetailno"),
                obj.getString("oppunit"), obj.getString("oppbank"),
                obj.getString("oppaccountnumber")});
    }

    /**
     * Builds one bank_entry row in addBankField's order. Bill and voucher numbers come from
     * sourceNumber and the bill type is shown by name. The record id is stored as bankbillid with
     * sourceType, so afterLoadData can check it later.
     */
    public void addBankRow(TableValueSetter vs, DynamicObject obj, String sourceType,
                           Map<Object, String> reasonMap, SourceNumber sourceNumber,
                           Map<String, List<DynamicObject>> resultMap) {

        vs.addRow(new Object[]{obj.get("org"), obj.getDate("bookdate"),
                obj.getDate("bizdate"), obj.getString("description"),
                obj.getString("settlementtype.name"), obj.getString("settlementnumber"),
                SourceBillTypeEnum.getName(obj.getString("sourcebilltype")),
                sourceNumber.getBillno(), sourceNumber.getVoucherNo(),
                obj.getBigDecimal("debitamount"), obj.getBigDecimal("creditamount"),
                sourceType, obj.getString("id"),
                obj.getDate("pddate"), obj.getDate("avddate"),
                obj.getDate("preparationdate"), obj.getDate("createtime"),
                obj.getString("source"), obj.getString("cashier.name"),
                obj.getString("feepayer"), reasonMap.get(obj.get("id")),
                obj.getString("oppunit"), obj.getString("oppacctnumber"),
                obj.getString("oppbank")});
    }

    /**
     * Declares the 24 bank_entry columns. The order must match the array in addBankRow. For
     * example, sysdate receives the journal's createtime.
     */
    public void addBankField(TableValueSetter vs) {
        vs.addField("bank_org", new Object[0]);
        vs.addField("bank_bookdate", new Object[0]);
        vs.addField("bank_bizdate", new Object[0]);
        vs.addField("bank_description", new Object[0]);
        vs.addField("bank_settletype", new Object[0]);
        vs.addField("bank_settlenumber", new Object[0]);
        vs.addField("bank_billtype", new Object[0]);
        vs.addField("bank_billnumber", new Object[0]);
        vs.addField("bank_vouchernumber", new Object[0]);
        vs.addField("bank_debitamount", new Object[0]);
        vs.addField("bank_creditamount", new Object[0]);
        vs.addField("banksourceType", new Object[0]);
        vs.addField("bankbillid", new Object[0]);
        vs.addField("pddate", new Object[0]);
        vs.addField("avddate", new Object[0]);
        vs.addField("preparationdate", new Object[0]);
        vs.addField("sysdate", new Object[0]);
        vs.addField("banksource", new Object[0]);
        vs.addField("cashier", new Object[0]);
        vs.addField("feepayer", new Object[0]);
        vs.addField("bank_reason", new Object[0]);
        vs.addField("bankoppunit", new Object[0]);
        vs.addField("oppacctnumber", new Object[0]);
        vs.addField("bankoppbank", new Object[0]);
    }

    /**
     * A null or empty result leaves the voucher query at type name and bill number. Any names
     * returned are appended to that field list.
     */
    public Set<String> getVoucherFields() {
        return null;
    }

    /**
     * Returns the columns both sources share plus those only that source has. They must include
     * every field the row builders and adJustAmount read, including creditamount and debitamount.
     */
    public String getQueryStr(String sourceType) {
        String str = "id, org,accountbank, currency, creditamount, debitamount,bizdate,description,settlementtype,settlementtype.name,settlementnumber,source";
        return "cas_bankjournal".equals(sourceType) ? str + ",bookdate,sourcebilltype,sourcebillid, sourcebillnumber,pddate,avddate,preparationdate,createtime,cashier.name,feepayer,oppunit,oppacctnumber,oppbank" : str + ",bankvouvherno,bankdetailno,oppbank,oppaccountnumber,ratesdate,tradenumber,balanceamt, oppunit";
    }

    /**
     * Goes through the string form, so a Long, an Integer or a numeric string all work. A
     * non-numeric value throws NumberFormatException.
     */
    private Long getLong(Object obj) {
        return Long.valueOf(String.valueOf(obj));
    }

    /**
     * Handles refresh, which rebuilds both grids for the current header, and save/submit, which
     * first checks for conflicting bills on the same day.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Refresh repeats getNewEntryInfo's steps but always uses the per-account balances, never
        // the balance model.
        if ("bar_refresh".equals(itemKey)) {
            Long orgId = (Long) this.getPk("org");
            Date endDate = (Date) this.getModel().getValue("bizdate");
            Long accountBankId = (Long) this.getPk("bankaccount");
            Long currencyId = (Long) this.getPk("currency");
            this.getModel().deleteEntryData("enter_entry");
            this.getModel().deleteEntryData("bank_entry");
            DynamicObject accountBank = AccountBankHelper.getAccountBankById(accountBankId);
            Long createOrgId = (Long) accountBank.getDynamicObject("createorg").getPkValue();
            DynamicObject initObj = PeriodHelper.getCasInitInfo(createOrgId);
            BalanceCountService balanceSerVice = new BalanceCountService();
            // The result replaces endDate, so the balance and the checked-after-date queries use
            // the adjusted date.
            endDate = DateUtils.getBeforeDate(endDate, new Date());
            BigDecimal journalbalamt = balanceSerVice.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
            BigDecimal statmntbalamt = balanceSerVice.getStatmBalance(createOrgId, accountBankId, currencyId, endDate);
            List<String> sateIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate, "cas_bankstatement");
            List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate, "cas_bankjournal");

            List<Long> stateIdsNew = new ArrayList(sateIds.size());
            if (sateIds.size() > 0) {
                sateIds.forEach((o) -> {
                    stateIdsNew.add(Long.parseLong(o));
                });
            }

            List<Long> journalIdsNew = new ArrayList(journalIds.size());
            if (journalIds.size() > 0) {
                journalIds.forEach((o) -> {
                    journalIdsNew.add(Long.parseLong(o));
                });
            }

            // The reconciliation init is looked up by orgId and the cash init by the account's
            // creating organization, as in getNewEntryInfo.
            DynamicObject recInitObject = this.getRecInit(orgId);
            this.adJustAmount(journalbalamt, endDate, "cas_bankstatement", new QFilter[]{this.getNoReachQfilter(recInitObject, accountBankId, currencyId, endDate, false)}, stateIdsNew);
            this.adJustAmount(statmntbalamt, endDate, "cas_bankjournal", new QFilter[]{this.getNoReachQfilter(initObj, accountBankId, currencyId, endDate, true)}, journalIdsNew);
            // The grids are rebuilt from stored data, so the form is marked unchanged afterwards.
            this.getModel().setDataChanged(false);
        }

        // Save and submit share one flow. Both go through getBalance unless this is a submit on a
        // bill already saved.
        if ("bar_save".equals(itemKey) || "bar_submit".equals(itemKey)) {
            // A submit with the "saveed" flag set goes straight to submit. Otherwise the same-day
            // checks below run.
            if (!"bar_submit".equals(itemKey) || this.getPageCache().get("saveed") == null) {
                Object date = this.getModel().getValue("bizdate");
                String dateStr = DateUtils.formatString((Date) date, "yyyy-MM-dd");
                logger.info("========genery balance adjust date：" + dateStr);
                String balance = this.getBalance();
                // getBalance returns either a status value or a yyyy-MM-dd date string of ten
                // characters. The length check sends the date case to an overwrite confirmation
                // that names that date.
                if (!CasHelper.isEmpty(balance) && balance.length() > 1) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("本次操作会覆盖%s的余额调节表，是否继续？", "CheckResultPlugin_9", "fi-cas-formplugin", new Object[0]), balance), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("bar_save".equals(itemKey) ? "CONFIRM_BALANCE_CALLBACK_SAVE" : "CONFIRM_BALANCE_CALLBACK_SUBMIT", this));
                } else if (BillStatusEnum.SUBMIT.getValue().equals(balance)) {
                    this.getView().showTipNotification(ResManager.loadKDString("生成失败，系统中当日余额调节表已提交，不允许再次生成!", "CheckResultPlugin_10", "fi-cas-formplugin", new Object[0]));
                } else if (BillStatusEnum.AUDIT.getValue().equals(balance)) {
                    this.getView().showTipNotification(ResManager.loadKDString("生成失败，系统中当日余额调节表已审批，不允许再次生成!", "CheckResultPlugin_11", "fi-cas-formplugin", new Object[0]));
                } else {
                    // No conflict, so the operation runs directly with the directsubmit variable
                    // set to "1", the same value the confirm callbacks pass.
                    String opKey = "bar_save".equals(itemKey) ? "save" : "submit";
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("directsubmit", "1");
                    this.getView().invokeOperation(opKey, option);
                }
            } else {
                // The save was already done, so submit runs without the directsubmit option.
                this.getView().invokeOperation("submit");
            }
        }

    }

    /**
     * After a successful save, save is hidden, "saveed" is set and status/print become visible.
     * After submit the audit button is shown, and after unaudit the submit button is shown. Failed
     * operations change nothing.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Setting "saveed" here makes the next submit click skip getBalance in itemClick.
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(false, new String[]{"bar_save"});
            this.getPageCache().put("saveed", "1");
            this.getView().setVisible(true, new String[]{"billstatus", "bar_print"});
        } else if ("submit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(true, new String[]{"billstatus", "bar_audit"});
        } else if ("unaudit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(true, new String[]{"btn_submit"});
        }

    }

    /**
     * Resumes the save or submit that itemClick paused for confirmation. The callback id picks the
     * operation. Any answer other than Yes does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        OperateOption option = OperateOption.create();
        // The option is created once, and only the branch matching the callback id sets it and
        // runs an operation.
        if (id.equals("CONFIRM_BALANCE_CALLBACK_SAVE") && MessageBoxResult.Yes.equals(res)) {
            option.setVariableValue("directsubmit", "1");
            this.getView().invokeOperation("save", option);
        }

        if (id.equals("CONFIRM_BALANCE_CALLBACK_SUBMIT") && MessageBoxResult.Yes.equals(res)) {
            option.setVariableValue("directsubmit", "1");
            this.getView().invokeOperation("submit", option);
        }

    }

    /**
     * Returns the status of a non-saved bill dated the same day, if one exists. Otherwise it
     * returns the formatted date of the first saved-status bill between the organization's start
     * period and this date, or "" if there is none. itemClick picks its branch from this result.
     */
    public String getBalance() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject initObj = PeriodHelper.getCasInitInfo(org.getLong("id"));
        DynamicObject startperiod = initObj.getDynamicObject("startperiod");
        Date date = (Date) this.getModel().getValue("bizdate");
        // The same-day range runs from the start-bound form to the end-bound form of bizdate.
        // Bills still in saved status are excluded, so only submitted or audited ones are found.
        QFilter filterSubmit = this.getBaseQfilter().and("bizdate", ">=", DateUtils.getDataFormat(date, true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false))).and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        DynamicObject[] submitBalances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filterSubmit});
        if (submitBalances != null && submitBalances.length > 0) {
            return submitBalances[0].getString("billstatus");
        } else {
            // The wider range starts at the start period's begin date. An earlier saved bill
            // within it still triggers the overwrite confirmation.
            QFilter filter = this.getBaseQfilter().and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"), true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false)));
            DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter});
            if (balances != null && balances.length != 0) {
                for (DynamicObject balance : balances) {
                    // Only saved-status bills count here. The first one in load order decides
                    // which date is shown.
                    if (BillStatusEnum.SAVE.getValue().equals(balance.getString("billstatus"))) {
                        return DateUtils.formatString(balance.getDate("bizdate"), "yyyy-MM-dd");
                    }
                }

                return "";
            } else {
                return "";
            }
        }
    }

    /**
     * Matches bills on the model's org, bank account and currency. The caller adds the date and
     * status conditions.
     */
    private QFilter getBaseQfilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject accountBank = (DynamicObject) this.getModel().getValue("bankaccount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // All three header fields must already be set, since each is read with no null check.
        QFilter filter = new QFilter("bankaccount", "=", accountBank.getLong("id"));
        filter = filter.and("org", "=", org.getPkValue()).and("currency", "=", currency.getLong("id"));
        return filter;
    }

    /**
     * Adds nothing to the parent's handling.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Finds the reconciliation init record for an organization. It reads the configured
     * reconciliation period from cas_rec_edc and then the cas_rec_init record for that org and
     * period. Returns null when either record or the period is missing.
     */
    private DynamicObject getRecInit(Object orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Only the first match is used, so one settings record per organization is assumed.
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{orgFilter});
        if (recEdc == null) {
            return null;
        } else {
            DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
            if (recPeriod == null) {
                return null;
            } else {
                QFilter periodFilter = new QFilter("initperiod", "=", recPeriod.getPkValue());
                // Both the org and period filters apply. The isfinishinit field is loaded for
                // getNoReachQfilter.
                DynamicObject recInitObject = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id,isfinishinit", new QFilter[]{orgFilter, periodFilter});
                return recInitObject;
            }
        }
    }
}
