/*
 * Abstract edit-form logic for typing manual cash or bank journal lines into the "manualentry"
 * grid and saving each line as its own journal record. The subclass chooses bank or cash mode
 * through getBillType and supplies the account lookup filter. New data gets a default org, the
 * org's period type and base currency, and one blank row. While the user types, propertyChanged
 * keeps each row to one side, recomputes local amounts and header totals, and appends a blank row
 * after the last one is filled. On the save toolbar item, trailing blank rows are trimmed and the
 * rows validated, then new journal records are built and saved inside a new transaction.
 */
package kd.fi.cas.formplugin.journal.manual;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.ManualJournalHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * Subclasses must implement getBillType and getAcctFilter; every entity, field and message choice
 * below branches on isBankBillType.
 */
abstract class ManualJournalEditPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(ManualJournalEditPlugin.class);
    protected final String BTN_MANUAL_ADD = "btn_add";
    protected final String BTN_MANUAL_DEL = "btn_del";
    /**
     * Page-cache key read by isAutoFilling; while its value parses as true, propertyChanged
     * ignores every field change so bulk filling does not trigger the per-field reactions.
     */
    protected final String IS_AUTO_FILLSTATUS = "isAutoFillStatus";


    public ManualJournalEditPlugin() {
    }

    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addListener();
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The org list comes from the caller's "filtersCacheOrgsKey" custom parameter and is
        // filtered in place, so only orgs with a manual or mixed journal mode remain.
        List<Long> orgs = (List<Long>) fsp.getCustomParam("filtersCacheOrgsKey");
        this.removeNonManualModeOrg(orgs);
        // The first remaining org becomes the default; with exactly one candidate the org field is
        // also locked, since there is nothing else to choose.
        if (orgs != null && orgs.size() > 0) {
            this.getModel().setValue("org", orgs.get(0));
            if (orgs.size() == 1) {
                this.getView().setEnable(false, new String[]{"org"});
            }
        }


        // Read back from the model rather than from the list, so an org already present on the new
        // data is also used when the list is empty.
        Object org = this.getModel().getValue("org");
        if (org != null) {
            this.fillOrgAndPeriodInfo(((DynamicObject) org).getLong("id"));
        }

        // Drops trailing empty rows before the default row is added; with fewer than two rows
        // reviseData does nothing.
        this.reviseData();
        //新增的单据默认新增一行
        int rowIndex = this.getModel().createNewEntryRow("manualentry");
        // Sets the new row's rate to 1 only if both header currencies are already filled and
        // equal.
        setExchangerate(rowIndex);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * A value equal to "cas_manualbankjournal", ignoring case, puts the plugin in bank mode; any
     * other value gives cash mode.
     */
    protected abstract String getBillType();

    private Boolean isBankBillType() {
        return "cas_manualbankjournal".equalsIgnoreCase(this.getBillType());
    }

    /**
     * Entity whose records handleSaveMainInfo creates and whose metadata type is used for the
     * final save.
     */
    private String getMainEntity() {
        return isBankBillType() ? "cas_bankjournal" : "cas_cashjournal";
    }

    private String getFoundEntity() {
        return isBankBillType() ? "cas_bankjournalentry" : "cas_cashjournalentry";
    }

    /**
     * Header field for the account; the same key is written on each created journal record.
     */
    private String getAccountName() {
        return isBankBillType() ? "accountbank" : "accountcash";
    }

    protected void addListener() {
        this.addItemClickListeners("advcontoolbarap");
        FormShowParameter fsp = this.getView().getFormShowParameter();

        // Elements are parsed through String.valueOf, so numeric or string ids in the custom
        // parameter both become Long values before filtering.
        List<Object> orgIds = (List<Object>) fsp.getCustomParam("filtersCacheOrgsKey");
        List<Long> orgs = new ArrayList<>();
        if (orgIds != null && orgIds.size() > 0) {
            orgIds.forEach(o -> {
                orgs.add(Long.parseLong(String.valueOf(o)));
            });
        }
        this.removeNonManualModeOrg(orgs);


        BasedataEdit org = (BasedataEdit) this.getControl("org");
        // Limits the org lookup to the filtered orgs through the "range" parameter; when none
        // remain, the lookup is left unrestricted.
        org.addBeforeF7SelectListener(evt -> {
            if (orgs != null && orgs.size() > 0) {
                ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
                lsp.setCustomParam("range", orgs);
            }
        });

        BasedataEdit acct = (BasedataEdit) this.getControl(getAccountName());
        // The account lookup needs a header org: without one the selection is cancelled with a
        // tip; otherwise the subclass filter for that single org is applied if it returns at least
        // one condition.
        acct.addBeforeF7SelectListener(evt -> {
            DynamicObject mainOrg = (DynamicObject) this.getModel().getValue("org");
            if (mainOrg == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择组织", "RevPayRuleEditPlugin_0", "fi-cas-formplugin", new Object[0]));
            } else {
                // The custom parameter is cast and unboxed, so it has to be present on the show
                // parameter whenever an org is chosen.
                boolean isContainClosed = (boolean) fsp.getCustomParam("filtersCacheCONTAINKey");
                QFilter[] filters = this.getAcctFilter(isContainClosed, Collections.singletonList(mainOrg.getLong("id")));
                if (filters != null && filters.length >= 1) {
                    new LspWapper(evt).setFilters(filters);
                }
            }
        });

        BasedataEdit settleType = (BasedataEdit) this.getControl("settlementtype");
        // Bank mode allows settlement type codes "1" to "13" with an "in" filter; cash mode allows
        // only "0" with an equality filter.
        settleType.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            String filterKey = isBankBillType() ? "in" : "=";
            Object filterValue = isBankBillType() ? Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13") : "0";
            QFilter filter = new QFilter("settlementtype", filterKey, filterValue);
            param.getListFilterParameter().setFilter(filter);
        });

        BasedataEdit currency = (BasedataEdit) this.getControl("currency");
        // Restricts currency selection to the currencies listed on the selected account and forces
        // single select; with no account, or no usable rows, the lookup is left unfiltered.
        currency.addBeforeF7SelectListener(evt -> {
            DynamicObject account = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(getAccountName());
            if (account == null || account.getDynamicObjectCollection("currency") == null) {
                return;
            }
            DynamicObjectCollection currencys = account.getDynamicObjectCollection("currency");
            List<Object> currencyIds = new ArrayList(currencys.size());
            for (int i = 0; i < currencys.size(); ++i) {
                DynamicObject item = (DynamicObject) currencys.get(i);
                if (item != null) {
                    // Each account currency row holds the currency itself at property index 1, and
                    // its primary key is what the "id in" filter needs.
                    currencyIds.add(item.getDynamicObject(1).getPkValue());
                }
            }
            if (currencyIds.isEmpty()) {
                return;
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.setMultiSelect(false);
            QFilter filter = new QFilter("id", "in", currencyIds);
            param.getListFilterParameter().setFilter(filter);
        });

        BasedataEdit fundFlow = (BasedataEdit) this.getControl("fundflowitem");
        // The fund flow item lookup receives the header org's primary key as a string custom
        // parameter, left unset when no org is chosen.
        fundFlow.addBeforeF7SelectListener((select) -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            Object orgv = this.getModel().getValue("org");
            if (orgv != null) {
                showParam.setCustomParam("org", String.valueOf(((DynamicObject) orgv).getPkValue()));
            }

        });
    }


    /**
     * 去除组织中未启用手工日记账、凭证混合登账或交易混合手工登账模式的组织
     */
    private void removeNonManualModeOrg(List<Long> orgs) {
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        Iterator<Long> it = orgs.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            if (object == null) {
                continue;
            }
            // Going through toString lets the check accept elements whose runtime type is not
            // Long.
            Long orgId = Long.valueOf(object.toString());
            if (!SystemParameterHelper.isManualJournal(orgId) && !SystemParameterHelper.isVoucherMixBookJournal(orgId) && !SystemParameterHelper.isTradeMixHandJournal(orgId)) {
                it.remove();
            }
        }
    }

    private void fillOrgAndPeriodInfo(Long orgId) {
        // Ids that are null or below 1 are ignored, so no query runs for an unsaved or cleared
        // org.
        if (orgId == null || orgId < 1) {
            return;
        }

        // The "orgid" field is what getOrgId and the save path read, separately from the
        // user-facing "org" field.
        this.getModel().setValue("orgid", orgId);

        QFilter filter = new QFilter("org", "=", orgId);
        DynamicObject initOrg = QueryServiceHelper.queryOne("cas_cashmgtinit", "id,standardcurrency,periodtype", filter.toArray());
        // With no cash management init record for the org, period type and base currency keep
        // their previous values.
        if (initOrg != null) {
            this.getModel().setValue("periodtype", initOrg.get("periodtype"));
            this.getModel().setValue("basecurrency", initOrg.get("standardcurrency"));
        }

    }


    /**
     * Boolean.parseBoolean accepts "true" in any case; a missing or empty cache entry means not
     * filling.
     */
    protected boolean isAutoFilling() {
        String isAutoFillStatus = this.getPageCache().get(IS_AUTO_FILLSTATUS);
        if (StringUtils.isNotEmpty(isAutoFillStatus) && Boolean.parseBoolean(isAutoFillStatus)) {
            return true;
        }
        return false;
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only "bar_save" does anything; "bar_new" falls through with no action of its own.
        switch (key) {
            case "bar_save":
                this.save();
                break;
            case "bar_new":
        }

    }

    /**
     * Builds the account lookup filter for the given orgs; isContainClosed comes from the caller's
     * show parameter and decides whether closed accounts may be offered.
     */
    protected abstract QFilter[] getAcctFilter(boolean isContainClosed, List<Long> orgIds);


    public void propertyChanged(PropertyChangedArgs e) {
        // While auto-filling is flagged, no dependent field is recalculated or cleared.
        if (this.isAutoFilling()) {
            return;
        }
        String name = e.getProperty().getName();
        // Only the first change set entry is read; entry-level handlers below work on the grid's
        // current row rather than on the row in the change set.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Checked before the switch because the account field name depends on the mode and so
        // cannot be a case label.
        if (name.equals(getAccountName())) {
            this.changeAccount(newValue);
        }
        switch (name) {
            case "debitamount":
                // Order matters: changeX clears the other side and refreshes totals first,
                // localAmount then uses the row's final debit and credit, and a zero entry finally
                // forces the local amount to zero.
                this.changeX("debit", "debitamount", "creditamount", newValue, oldValue);
                this.localAmount();
                localAmountIsNull(newValue);
                break;
            case "creditamount":
                this.changeX("credit", "creditamount", "debitamount", newValue, oldValue);
                this.localAmount();
                localAmountIsNull(newValue);
                break;
            case "billstatus":
                // A status change refreshes the view and trims trailing empty rows.
                this.getView().updateView();
                this.reviseData();
                break;
            case "exchangerate":
                this.localAmount();
                break;
            case "currency":
                IDataModel model = this.getModel();
                Object currency = model.getValue("currency");
                Object basecurrency = model.getValue("basecurrency");
                if (currency != null && basecurrency != null) {
                    // When the currency matches the base currency, every row's rate becomes 1, so
                    // local amount equals amount.
                    if (((DynamicObject) currency).getLong("id") == ((DynamicObject) basecurrency).getLong("id")) {
                        for (int i = 0; i < model.getEntryRowCount("manualentry"); i++) {
                            model.setValue("exchangerate", 1, i);
                        }
                    }
                }
                break;
            case "org":
                // Account and currency belong to the previous org, so both are cleared before the
                // new org's period type and base currency are loaded.
                this.getModel().setValue(getAccountName(), null);
                this.getModel().setValue("currency", null);
                if (newValue != null) {
                    this.fillOrgAndPeriodInfo(((DynamicObject) newValue).getLong("id"));
                }
                break;
        }

    }


    /**
     * Works on the current row: local amount is debit times rate, or credit times rate if debit is
     * zero, for example debit 100 at rate 6.5 gives 650; a null rate gives 0.
     */
    public void localAmount() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
        IDataModel model = this.getModel();
        Object exchangerate = model.getValue("exchangerate", rowIndex);
        if (exchangerate == null) {
            model.setValue("localamount", BigDecimal.ZERO, rowIndex);
        } else {
            Object debit = model.getValue("debitamount", rowIndex);
            Object credit = model.getValue("creditamount", rowIndex);
            if (((BigDecimal) debit).compareTo(BigDecimal.ZERO) != 0) {
                model.setValue("localamount", ((BigDecimal) debit).multiply((BigDecimal) exchangerate), rowIndex);
            } else if (((BigDecimal) credit).compareTo(BigDecimal.ZERO) != 0) {
                model.setValue("localamount", ((BigDecimal) credit).multiply((BigDecimal) exchangerate), rowIndex);
            }
        }
    }

    public void localAmountIsNull(Object newValue) {
        // Only a zero new amount resets the current row's local amount; the cast means the new
        // value is expected to be a BigDecimal.
        if (((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
            IDataModel model = this.getModel();
            model.setValue("localamount", BigDecimal.ZERO, rowIndex);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A copied row brings its amounts along, so the header totals are recomputed.
        if ("copyentryrow".equals(operateKey)) {
            this.calculateXSum();
        }

    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        // Totals are recomputed without the deleted rows.
        this.calculateXSum();
    }

    /**
     * Resets the edited amount to zero when account or currency is missing; both missing gives an
     * error notification, one missing gives a tip naming that field.
     */
    private void isNullAccountBank(String amountKey) {
        Object dynamicObjectBank = this.getModel().getValue(getAccountName());
        Object dynamicObjectCurr = this.getModel().getValue("currency");
        if (dynamicObjectBank == null && dynamicObjectCurr == null) {
            this.getView().showErrorNotification(isBankBillType() ? ResManager.loadKDString("请先选择银行账户和币别", "BankStatementManualEdit_2", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("请先选择现金账户和币别", "ManualJournalEditPlugin_23", "fi-cas-formplugin", new Object[0]));
            this.getModel().setValue(amountKey, BigDecimal.ZERO);
        } else if (dynamicObjectBank == null) {
            this.getView().showTipNotification(isBankBillType() ? ResManager.loadKDString("请先选择银行账户", "BankStatementManualEdit_12", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("请先选择现金账户", "ManualJournalEditPlugin_24", "fi-cas-formplugin", new Object[0]));
            this.getModel().setValue(amountKey, BigDecimal.ZERO);
        } else if (dynamicObjectCurr == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择币别", "BankStatementManualEdit_13", "fi-cas-formplugin", new Object[0]));
            this.getModel().setValue(amountKey, BigDecimal.ZERO);
        }
    }

    /**
     * Picks the account's default currency, or the first currency in its list if none is set; with
     * no currency found the account is cleared again, otherwise the currency is set and totals
     * recomputed.
     */
    protected void changeAccount(Object newValue) {
        if (newValue == null) {
            return;
        }
        DynamicObject acct = (DynamicObject) newValue;
        DynamicObject defaultCurrency = acct.getDynamicObject("defaultcurrency");
        if (defaultCurrency == null) {
            DynamicObjectCollection currencys = acct.getDynamicObjectCollection("currency");
            defaultCurrency = (DynamicObject) currencys.get(0);
        }
        if (defaultCurrency == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置币别！", "ManualJournalEditPlugin_1", "fi-cas-formplugin", new Object[0]));
            this.getModel().setValue(getAccountName(), null);
        } else {
            this.getModel().setValue("currency", defaultCurrency.getPkValue());
            this.calculateXSum();
        }
    }

    private void changeX(String filedKey, String amountField, String disableField, Object newValue, Object oldValue) {
        // Runs first, so an amount typed before choosing account and currency is reset to zero in
        // the model; the local variable below still holds the typed value.
        this.isNullAccountBank(amountField);
        BigDecimal amount = (BigDecimal) newValue;
        int rowIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
        // A positive amount zeroes the opposite field on the same row, for example typing debit
        // 100 sets credit to 0, which keeps each row one-sided.
        if (amount.doubleValue() > 0) {
            this.getModel().setValue(disableField, BigDecimal.ZERO, rowIndex);
        }
        this.calculateXSum();
        // Appends a fresh row once the last row has an amount, so there is always a blank line to
        // type into.
        this.autoCreateLastEntry();
    }



    private void autoCreateLastEntry() {
        int size = this.getModel().getEntryRowCount("manualentry");
        if (size < 1) {
            return;
        }
        int currentIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
        // Only edits on the last row can add a row; edits on earlier rows never grow the grid.
        if (currentIndex != size - 1) {
            return;
        }
        DynamicObject lastEntry = this.getModel().getEntryRowEntity("manualentry", size - 1);
        if (lastEntry == null) {
            return;
        }
        BigDecimal debit = lastEntry.getBigDecimal("debitamount");
        BigDecimal credit = lastEntry.getBigDecimal("creditamount");
        // A last row with both amounts zero is already blank, so no second blank row is added.
        if (debit.doubleValue() == 0 && credit.doubleValue() == 0) {
            return;
        }
        int rowIndex = this.getModel().createNewEntryRow("manualentry");
        setExchangerate(rowIndex);
    }

    /**
     * 币别与本位币相同时，将指定行的汇率置为1
     */
    public void setExchangerate(int index) {
        IDataModel model = this.getModel();
        Object currency = model.getValue("currency");
        Object basecurrency = model.getValue("basecurrency");
        if (currency != null && basecurrency != null) {
            if (((DynamicObject) currency).getLong("id") == ((DynamicObject) basecurrency).getLong("id")) {
                model.setValue("exchangerate", 1, index);
            }
        }
    }


    /**
     * "orgid" is read as a base-data object, which works because fillOrgAndPeriodInfo sets it by
     * id; it returns null when unset.
     */
    private Long getOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        return org != null ? org.getLong("id") : null;
    }

    /**
     * Sums debit and credit over every row, for example rows with debit 100, debit 50 and credit
     * 30 give 150 and 30.
     */
    private void calculateXSum() {
        BigDecimal debitSum = BigDecimal.ZERO;
        BigDecimal creditSum = BigDecimal.ZERO;
        DynamicObjectCollection manualEntrys = this.getModel().getEntryEntity("manualentry");
        for (DynamicObject entry : manualEntrys) {
            debitSum = debitSum.add(entry.getBigDecimal("debitamount"));
            creditSum = creditSum.add(entry.getBigDecimal("creditamount"));
        }
        // A total is written only when it is above zero; a zero total leaves the header field as
        // it was.
        if (debitSum.doubleValue() > 0) {
            this.getModel().setValue("debitsum", debitSum);
        }

        if (creditSum.doubleValue() > 0) {
            this.getModel().setValue("creditsum", creditSum);
        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure with a tip: account, non-empty
     * grid, org initialized, start period, current period, exchange rate table, then each row. Row
     * checks can also write rates and local amounts into the model.
     */
    private boolean checkSaveInfo() {
        IDataModel model = this.getModel();
        DynamicObject acct = (DynamicObject) model.getValue(isBankBillType() ? "accountbank" : "accountcash");
        if (acct == null) {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败，未选择账号！", "ManualJournalEditPlugin_6", "fi-cas-formplugin", new Object[0]));
            return false;
        } else {
            int size = model.getEntryRowCount("manualentry");
            if (size < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，分录信息为空！", "ManualJournalEditPlugin_7", "fi-cas-formplugin", new Object[0]));
                return false;
            } else {
                Date startPeriod = null;
                Date currentPeriodBegin = null;
                Date currentPeriodEnd = null;
                DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
                Long orgId = this.getOrgId();
                DynamicObject exratetable = null;
                if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
                    this.getView().showTipNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
                    return false;
                } else {
                    DynamicObject initDy = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
                    startPeriod = initDy.getDate("startperiod.begindate");
                    // Without a current period, the start period's bounds serve as the current
                    // period.
                    DynamicObject currentperiod = initDy.getDynamicObject("currentperiod");
                    if (currentperiod != null) {
                        currentPeriodBegin = currentperiod.getDate("begindate");
                        currentPeriodEnd = currentperiod.getDate("enddate");
                    } else {
                        currentPeriodBegin = initDy.getDate("startperiod.begindate");
                        currentPeriodEnd = initDy.getDate("startperiod.enddate");
                    }

                    exratetable = initDy.getDynamicObject("exratetable");
                    if (startPeriod == null) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("组织的启用期间为空！", "ManualJournalEditPlugin_30", "fi-cas-formplugin", new Object[0]), new Object[0]));
                        return false;
                    } else if (currentPeriodBegin != null && currentPeriodEnd != null) {
                        if (exratetable == null) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织的初始化汇率表为空！", "ManualJournalEditPlugin_34", "fi-cas-formplugin", new Object[0]), new Object[0]));
                            return false;
                        } else {
                            Object account = model.getValue(getAccountName());
                            Object currency = model.getValue("currency");
                            Date balanceDate = null;
                            String billNo = "";
                            // When parameter "cs095" is false, the latest submitted or audited
                            // balance adjustment for this org, account and currency sets a cutoff:
                            // rows booked before its business date are rejected.
                            boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(orgId, "cs095");
                            if (!parameterBoolean) {
                                DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(orgId, ((DynamicObject) account).getLong("id"), ((DynamicObject) currency).getLong("id"));
                                if (balanceAdust != null && (BillStatusEnum.AUDIT.getValue().equals(balanceAdust.getString("billstatus")) || BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")))) {
                                    balanceDate = balanceAdust.getDate("bizdate");
                                    billNo = balanceAdust.getString("billno");
                                }
                            }

                            // diffCurr stays false when either currency is missing, so such rows
                            // are treated like base-currency rows.
                            boolean diffCurr = false;
                            Object basecurrency = model.getValue("basecurrency");
                            if (currency != null && basecurrency != null) {
                                if (((DynamicObject) currency).getLong("id") != ((DynamicObject) basecurrency).getLong("id")) {
                                    diffCurr = true;
                                }
                            }

                            for (int i = 0; i < size; ++i) {
                                DynamicObject entry = model.getEntryRowEntity("manualentry", i);
                                Date bookDate = entry.getDate("bookdate");
                                Date bizDate = entry.getDate("bizdate");
                                // checkDate returns a non-empty message for a bad date pair, and
                                // that message is shown with the 1-based row number.
                                String dateCheckCode = ManualJournalHelper.checkDate(bizDate, bookDate);
                                if (StringUtils.isNotEmpty(dateCheckCode)) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%1$s行： %2$s", "ManualJournalEditPlugin_9", "fi-cas-formplugin", new Object[0]), i + 1, dateCheckCode));
                                    return false;
                                }

                                BigDecimal debit = entry.getBigDecimal("debitamount");
                                BigDecimal crdit = entry.getBigDecimal("creditamount");
                                // Code -1 means both amounts empty and -2 means both filled; any
                                // other code lets the row pass this check.
                                int code = ManualJournalHelper.checkAmount(debit, crdit);
                                if (code == -1) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 借方金额与贷方金额不能同时为空！", "ManualJournalEditPlugin_10_1", "fi-cas-formplugin", new Object[0]), i + 1));
                                    return false;
                                }

                                if (code == -2) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 借方金额与贷方金额不能同时有值！", "ManualJournalEditPlugin_10", "fi-cas-formplugin", new Object[0]), i + 1));
                                    return false;
                                }

                                if (startPeriod != null && bookDate.before(startPeriod)) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 不允许新增初始化日期之前的日记账！", "ManualJournalEditPlugin_25", "fi-cas-formplugin", new Object[0]), i + 1));
                                    return false;
                                }

                                // A foreign-currency row with rate zero takes the rate from the
                                // org's init exchange rate table for its business date; with no
                                // rate found, the save stops.
                                if (diffCurr && entry.getBigDecimal("exchangerate").compareTo(BigDecimal.ZERO) == 0) {
                                    BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(((DynamicObject) currency).getLong("id"), ((DynamicObject) basecurrency).getLong("id"), orgId, bizDate, Long.valueOf(exratetable.getLong("id")));
                                    if (exchangeRate == null) {
                                        this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 请维护当前日期的汇率！", "ManualJournalEditPlugin_35", "fi-cas-formplugin", new Object[0]), i + 1));
                                        return false;
                                    }

                                    this.getModel().setValue("exchangerate", exchangeRate, i);
                                    if (debit.compareTo(BigDecimal.ZERO) != 0) {
                                        model.setValue("localamount", debit.multiply(exchangeRate), i);
                                    } else if (crdit.compareTo(BigDecimal.ZERO) != 0) {
                                        model.setValue("localamount", crdit.multiply(exchangeRate), i);
                                    }
                                }

                                // A base-currency row with rate zero gets rate 1, so its local
                                // amount equals its amount.
                                if (!diffCurr && entry.getBigDecimal("exchangerate").compareTo(BigDecimal.ZERO) == 0) {
                                    this.getModel().setValue("exchangerate", BigDecimal.ONE, i);
                                }

                                // A book date before the current period's start falls in a closed
                                // period.
                                if (bookDate.compareTo(currentPeriodBegin) < 0) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 记账日期对应的期间已结账！", "ManualJournalEditPlugin_33", "fi-cas-formplugin", new Object[0]), i + 1));
                                    return false;
                                }

                                // Rows before a failing row keep any rates written above, since
                                // returning false does not undo model changes.
                                if (balanceDate != null && balanceDate.compareTo(bookDate) > 0) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%1$s行： 记账日期之后已生成余额调节表[%2$s]", "ManualJournalEditPlugin_27", "fi-cas-formplugin", new Object[0]), i + 1, billNo));
                                    return false;
                                }
                            }

                            return true;
                        }
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("组织的当前期间为空！", "ManualJournalEditPlugin_31", "fi-cas-formplugin", new Object[0]), new Object[0]));
                        return false;
                    }
                }
            }
        }
    }

    private void save() {
        // Trimming first removes the blank row that autoCreateLastEntry appends, which would
        // otherwise fail the empty-amount check.
        this.reviseData();
        if (!this.checkSaveInfo()) {
            return;
        }
        if (this.saveEvent()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功!", "ManualJournalEditPlugin_12", "fi-cas-formplugin", new Object[0]));
            this.getModel().setDataChanged(false);
            IFormView view = this.getView().getParentView();
            if (view != null) {
                List<String> formrpt = Arrays.asList("cas_cashjournalformrpt", "cas_bankjournalformrpt");
                // The parent view is refreshed unless it is one of the two journal report forms.
                if (formrpt.indexOf(view.getFormShowParameter().getFormId()) < 0) {
                    this.getView().getParentView().updateView();
                }
            }
        }
    }

    /**
     * Repeatedly looks at the current last row and deletes it while both amounts are zero; a
     * non-empty last row stops further deletion. With four rows whose last two are empty, two rows
     * remain; if every row is empty, every row is removed.
     */
    private void reviseData() {
        int size = this.getModel().getEntryRowCount("manualentry");
        if (size < 2) {
            return;
        }
        int lastIndex = size - 1;
        for (int i = 0; i < size; i++) {
            DynamicObject lastRow = this.getModel().getEntryRowEntity("manualentry", lastIndex);
            BigDecimal debit = lastRow.getBigDecimal("debitamount");
            BigDecimal credit = lastRow.getBigDecimal("creditamount");
            if (debit.compareTo(BigDecimal.ZERO) == 0 && credit.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().deleteEntryRow("manualentry", lastIndex);
                lastIndex--;
            }
        }
    }

    protected boolean saveEvent() {
        // The journals are written in a new transaction; any failure marks it for rollback and is
        // rethrown as a business exception carrying the original message.
        TXHandle tx = TX.requiresNew();

        boolean result;
        try {
            this.handleSaveMainInfo();
            // The form's status is set to audited only after all journals were built and saved
            // without error.
            this.getModel().setValue("billstatus", BillStatusEnum.AUDIT.getValue());
            result = true;
        } catch (Exception e) {
            tx.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }

        }

        return result;
    }

    /**
     * Builds one journal record of the mode's main entity per grid row, all sharing creation time
     * and a timestamp batch number, and saves them together; nothing happens for an empty grid.
     */
    public void handleSaveMainInfo() {
        IDataModel model = this.getModel();
        DynamicObject baseInfo = model.getDataEntity();
        String entity = this.getMainEntity();
        DynamicObjectCollection manualEntrys = model.getEntryEntity("manualentry");
        if (manualEntrys != null && !manualEntrys.isEmpty()) {
            if (model.getValue("org") == null) {
                throw new KDBizException(ResManager.loadKDString("组织不存在", "ManualJournalEditPlugin_36", "fi-cas-formplugin", new Object[0]));
            }

            DynamicObject account = (DynamicObject) baseInfo.get(getAccountName());
            DynamicObject recPeriod = null;
            // In bank mode the account's opening org supplies the reconciliation period, used
            // below to flag early rows.
            if (this.isBankBillType() && EmptyUtil.isNoEmpty(account)) {
                DynamicObject accountOrg = account.getDynamicObject("openorg");
                Long accountOrgId = accountOrg.getLong("id");
                DynamicObject balanceAccount = BalanceAccHelper.balanceAcc(accountOrgId);
                if (EmptyUtil.isNoEmpty(balanceAccount)) {
                    recPeriod = balanceAccount.getDynamicObject("recperiod");
                }
            }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            Date createTime = new Date();
            List<DynamicObject> journalList = new ArrayList<>(10);
            DynamicObject periodType = null;
            // The period type comes from the header org's system status record; without it, no
            // period is set on the journals.
            DynamicObject initDy = SystemStatusCtrolHelper.getSystemStatusCtrol((Long) baseInfo.getDynamicObject("org").getPkValue());
            if (CasHelper.isNotEmpty(initDy)) {
                periodType = initDy.getDynamicObject("periodtype");
            }

            String timeStr = DateUtils.formatString(createTime, "yyyyMMddhhmmss");

            for (int i = 0; i < manualEntrys.size(); ++i) {
                Boolean isValid = true;
                DynamicObject manual = (DynamicObject) manualEntrys.get(i);
                DynamicObject saveInfo = BusinessDataServiceHelper.newDynamicObject(entity);
                saveInfo.set("createtime", createTime);
                saveInfo.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                saveInfo.set("cashier", Long.valueOf(RequestContext.get().getUserId()));
                saveInfo.set("source", 1);
                saveInfo.set("sourcebilltype", this.getBillType());
                saveInfo.set("batchno", timeStr);
                saveInfo.set("billstatus", BillStatusEnum.AUDIT.getValue());
                saveInfo.set("org", this.getOrgId());
                saveInfo.set("currency", baseInfo.get("currency"));
                saveInfo.set("basecurrency", baseInfo.get("basecurrency"));
                saveInfo.set("settlementtype", manual.get("settlementtype"));
                saveInfo.set("description", manual.get("description"));
                saveInfo.set("bizdate", manual.get("bizdate"));
                saveInfo.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
                saveInfo.set("modifytime", new Date());
                Date bookDate = manual.getDate("bookdate");
                saveInfo.set("bookdate", bookDate);
                if (null != periodType) {
                    long period = ManualJournalHelper.getPeriodIdByDate(bookDate, periodType.getLong("id"));
                    saveInfo.set("period", period);
                }
                // A bank row whose book-date period lies before the reconciliation period is saved
                // with isvalid false.
                if (this.isBankBillType() && EmptyUtil.isNoEmpty(recPeriod)) {
                    DynamicObject periodByDate = PeriodHelper.getPeriodByDate(getOrgId(), bookDate);
                    if (EmptyUtil.isNoEmpty(periodByDate) && PeriodHelper.before(periodByDate, recPeriod)) {
                        isValid = false;
                    }
                }
                if (this.isBankBillType()) {
                    saveInfo.set("isvalid", isValid);
                }

                BigDecimal debit = manual.getBigDecimal("debitamount");
                BigDecimal credit = manual.getBigDecimal("creditamount");
                saveInfo.set("debitamount", debit);
                saveInfo.set("creditamount", credit);
                saveInfo.set("exchangerate", manual.getBigDecimal("exchangerate"));
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal localamount = BigDecimal.ZERO;
                // A positive debit gives direction 1 and a positive credit gives direction 2, with
                // local amount equal to amount times rate, for example debit 200 at rate 7 gives
                // 1400; with neither positive, no direction is set and both amounts stay zero.
                if (debit != null && debit.compareTo(BigDecimal.ZERO) > 0) {
                    saveInfo.set("direction", 1);
                    amount = debit;
                    localamount = debit.multiply(manual.getBigDecimal("exchangerate"));
                } else if (credit != null && credit.compareTo(BigDecimal.ZERO) > 0) {
                    saveInfo.set("direction", 2);
                    amount = credit;
                    localamount = credit.multiply(manual.getBigDecimal("exchangerate"));
                }

                saveInfo.set("localamount", localamount);
                saveInfo.set("oppunit", manual.get("oppunit"));
                saveInfo.set(getAccountName(), baseInfo.get(getAccountName()));
                if ("accountbank".equals(getAccountName())) {
                    saveInfo.set("openorg", ((DynamicObject) baseInfo.get(getAccountName())).get("openorg"));
                }

                if (this.isBankBillType()) {
                    saveInfo.set("settlementnumber", manual.get("settlementnumber"));
                    saveInfo.set("oppbank", manual.get("oppbank"));
                    saveInfo.set("oppacctnumber", manual.get("oppacctnumber"));
                    saveInfo.set("ischeck", manual.get("ischeck"));
                }

                // A bill number is generated only when "orgid" is set; the row's source bill
                // number defaults to that number when it is blank.
                if (this.getOrgId() != null) {
                    String code = CodeRuleHelper.generateNumber(this.getMainEntity(), saveInfo, String.valueOf(this.getOrgId()), timeStr);
                    saveInfo.set("billno", code);
                    String sourcebillnumber = manual.getString("sourcebillnumber");
                    if (CasHelper.isEmpty(sourcebillnumber)) {
                        sourcebillnumber = code;
                    }
                    saveInfo.set("sourcebillnumber", sourcebillnumber);
                }

                DynamicObjectCollection entrys = saveInfo.getDynamicObjectCollection("entry");
                // Each journal gets exactly one child entry carrying the fund flow item, amounts,
                // counterparty, org and currency.
                DynamicObject entry = entrys.addNew();
                entry.set("e_fundflowitem", manual.get("fundflowitem"));
                entry.set("e_amount", amount);
                entry.set("e_localamount", localamount);
                entry.set("e_oppunit", manual.get("oppunit"));
                entry.set("e_org", baseInfo.get("org"));
                entry.set("e_currency", baseInfo.get("currency"));
                try {
                    // Every ManualJournalExtend among the form's plugins may adjust the record
                    // with the row index; an exception is logged and that row is still kept.
                    Iterator pluginIterator = this.getView().getFormShowParameter().createPlugin().iterator();

                    while (pluginIterator.hasNext()) {
                        Object plugin = pluginIterator.next();
                        if (plugin instanceof ManualJournalExtend) {
                            ((ManualJournalExtend) plugin).extendSaveInfo(saveInfo, baseInfo, i);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e);
                }


                journalList.add(saveInfo);
            }

            if (!journalList.isEmpty()) {
                // Bank journals get bill values and balances updated before the balance model log
                // and the save.
                if ("cas_bankjournal".equals(entity)) {
                    CasBankJournalHelper.updateBillValue(journalList.toArray(new DynamicObject[0]));
                    CasBankJournalHelper.updateBalance(journalList.toArray(new DynamicObject[0]));
                }

                BalanceModelLogHelper.doBalanceModelLog(journalList.toArray(new DynamicObject[0]), OperateType.ADD);
                logger.info("casBalanceModelLog_needBalanceModelBillNo:{}:", journalList.stream().map((o) -> {
                    return o.get("billno");
                }).collect(Collectors.toSet()).toString());
                SaveServiceHelper.save(type, journalList.toArray(new DynamicObject[0]));
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // On Yes, the dirty flag is cleared first, so the re-invoked "new" passes
        // beforeDoOperation without another prompt.
        if (callBackId.equals("new_call") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("new");
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (e.getSource() instanceof FormOperate) {
            String opKey = ((FormOperate) e.getSource()).getOperateKey();
            // A "new" operation on changed data is cancelled and replaced by a confirmation, whose
            // answer is handled in confirmCallBack under "new_call".
            if (opKey.equals("new") && this.getModel().getDataChanged()) {
                this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续新增？", "ManualJournalEditPlugin_22", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("new_call", this));
                e.setCancel(true);
            }
        }

    }

}
