/*
 * Drives the filter panel, row display and manual-journal deletion of a journal report form.
 * Listeners registered in registerListener and initF7 narrow each F7 list by values already
 * chosen. propertyChanged and orgChange keep organization, period type, periods, dates, account
 * and currency consistent. verifyQuery and beforeQuery check and adjust the filter before each
 * query, and processRowData reshapes the returned rows and writes changed voucher numbers back to
 * journals. Deletion runs across several callbacks that share selected ids, batch numbers and a
 * batch row count through the page cache under ManualJournalSelectRow, batchNo and sum, and
 * isPeriodTypeSame is shared the same way between orgChange, propertyChanged and verifyQuery.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.ManualJournalHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;
import kd.fi.cas.util.ViewUtils;

/**
 * Abstract base for the report plugins. Subclasses supply getAcctFilter and getOrgControlName and
 * provide the protected entity-name fields, which this class reads but never assigns.
 */
public abstract class BankJournalBaseFormRpt extends AbstractReportFormPlugin {
    private static Log log = LogFactory.getLog(BankJournalBaseFormRpt.class);
    /**
     * Report form id, passed to the organization F7 filters and to the authorized-organization
     * lookup in defaultOrg.
     */
    protected String rptEntity;
    /**
     * Account entity. When it is bd_accountbanks the multi-currency flag is read from
     * ismulcurrency; for any other entity it is the negation of isbycurrency.
     */
    protected String acctEntity;
    /**
     * Key of the account filter control. orgChange clears its value, a single chosen account
     * defaults the currency, and the value accountbank makes defaultOrg hide iscombine.
     */
    protected String acctControlName;
    /**
     * Journal entity used to open rows, run deletes and batch lookups, pick the bank or cash label
     * in messages, and enable the bank-only row clean-up in processRowData.
     */
    protected String journalEntity;

    /**
     * Toolbar item keys. showNewItemBy toggles the new, delete and download items by organization
     * mode, and itemClick handles the delete item.
     */
    protected static final String BAR_NEW_MANUAL = "bar_new_manual";
    protected static final String BAR_DEL_MANUAL = "bar_del_manual";
    protected static final String BAR_DOWNLOAD = "download";
    protected static final String BAR_SUBMIT_MANUAL = "bar_submit_manual";
    protected static final String BAR_AUDIT_MANUAL = "bar_audit_manual";
    protected static final String BAR_UNAUDIT_MANUAL = "bar_unaudit_manual";
    /**
     * Source codes given to the equalAllValues check in checkBatchNo. A stored row that fails the
     * check stops the delete with an exception.
     */
    private static final String SOURCE_ONE = "1",SOURCE_THREE = "3",SOURCE_FIVE = "5";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Registers the toolbar listener and the F7 filters, and adds a double-click handler that
     * opens the clicked row's journal read-only in a new main tab.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听工具栏按钮
        this.addItemClickListeners("toolbarap", "bar_new", BAR_DOWNLOAD);
        initF7(this.rptEntity, this.acctEntity, acctControlName);
        ReportList rptList = (ReportList) this.getView().getControl("reportlistap");
        rptList.addRowClickListener(new RowClickEventListener() {
            public void entryRowDoubleClick(RowClickEvent evt) {
                // Indexing [0] requires at least one selected row. The first selected row is the
                // one opened.
                int[] selectedRows = ((ReportList) evt.getSource()).getEntryState().getSelectedRows();
                // 获取指定行上的数据
                DynamicObject row = ((ReportList) evt.getSource()).getReportModel().getRowData(selectedRows[0]);
                // Rows whose id is 0 have no journal behind them, so double-clicking them does
                // nothing.
                if (row.getLong("id") != 0) {
                    long journalId = row.getLong("id");
                    // 打开日记账单据
                    BillShowParameter param = new BillShowParameter();
                    param.setPkId(journalId);
                    param.setStatus(OperationStatus.VIEW);
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setFormId(journalEntity);
                    ((ReportList) evt.getSource()).getView().showForm(param);
                }
            }
        });
    }

    /**
     * The related-documents view (botpview) needs exactly one selected row. The manual delete item
     * needs at least one selected row and only starts the confirmation chain.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("botpview".equalsIgnoreCase(key)) {
            ReportList list = (ReportList) this.getView().getControl("reportlistap");
            int[] selectedRows = list.getEntryState().getSelectedRows();
            if (selectedRows.length < 1) {
                this.getView().showTipNotification(ResManager
                                .loadKDString("请选择要执行的数据！", "JournalBaseFormRpt_0", "fi-cas-formplugin"),
                        3000);
            } else if (selectedRows.length > 1) {
                this.getView().showTipNotification(ResManager
                                .loadKDString("请选择单条数据执行！", "JournalBaseFormRpt_1", "fi-cas-formplugin"),
                        3000);
            } else {
                DynamicObject row = list.getReportModel().getRowData(selectedRows[0]);
                // Passes the row's journal id and the lookup key to CasBotpHelper together with
                // this view.
                CasBotpHelper.showParamter(this.journalEntity, row.getLong("id"), "lookup", this.getView());
            }
        } else if (BAR_DEL_MANUAL.equals(key)) {
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            int[] rowKeys = reportList.getEntryState().getSelectedRows();
            if (rowKeys == null || rowKeys.length < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要删除的数据！", "JournalBaseFormRpt_11", "fi-cas-formplugin"));
                return;
            }
            // 删除二次校验
            confirmDelete(reportList, rowKeys);
            return;
        }
    }

    /**
     * Both export keys are cancelled when the grid has no rows. Print preview is cancelled when no
     * row has datatype 3, the same kind of row that processRowData collects for voucher numbers.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("exportexcel".equalsIgnoreCase(op.getOperateKey())
                || "exportallacc".equalsIgnoreCase(op.getOperateKey())) {
            ReportList rpt = (ReportList) this.getView().getControl("reportlistap");
            if (rpt.getReportModel().getRowCount() < 1) {
                this.getView().showTipNotification(ResManager
                                .loadKDString("没有可导出的数据！", "JournalBaseFormRpt_2", "fi-cas-formplugin"),
                        3000);
                args.cancel = true;
            }
        }
        if ("printpreview".equalsIgnoreCase(op.getOperateKey())) {
            ReportList rpt = (ReportList) this.getView().getControl("reportlistap");
            IReportListModel reportModel = rpt.getReportModel();
            if (reportModel != null) {
                ReportListModel listModel = (ReportListModel) reportModel;
                // Reads every row from index 0 up to the row count. For 10 rows, rows 0 to 9 are
                // scanned.
                DynamicObjectCollection ds = listModel.getRowData(0, rpt.getReportModel().getRowCount());
                // datatype is compared as the string "3", so only rows whose value renders as 3
                // count toward printable data.
                Object[] objs = ds.stream().filter(o->StringUtils.equals(SOURCE_THREE,o.getString("datatype"))).toArray();
                if (objs == null||objs.length==0){
                    this.getView().showTipNotification(ResManager
                                    .loadKDString("暂无可打印的数据！", "JournalBaseFormRpt_13", "fi-cas-formplugin"),
                            3000);
                    args.cancel = true;
                }
            }
        }
    }

    /**
     * Each listener builds its filter when the F7 opens, so it uses the values chosen at that
     * moment. Organizations are limited by app and permission, accounts by the chosen
     * organizations, currencies by the chosen accounts, period types by the organizations, and
     * periods by the period type.
     */
    private void initF7(String rptEntity, String acctEntity, String acctControlName) {

        // 组织F7前置事件，只显示已完成初始化的资金组织
        BasedataEdit orgCtrl = this.getControl("org");
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The default filter is applied only when the control has no QFilter of its own
            // already.
            if (orgCtrl.getQFilter() == null) {
                // Collects the ids of organizations whose cash management initialization is
                // finished, and passes them as the allowed set to the bankroll organization
                // filter.
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                        "org as id", new QFilter[] {
                                new QFilter("isfinishinit", "=", true) }, null);
                // getAppId获取当前应用编码
                String appId = this.getView().getFormShowParameter().getAppId();
                // Resolves the app id from the form's app code and falls back to the cas app when
                // the form was opened without one. The same resolution appears for openorg and in
                // defaultOrg.
                if (EmptyUtil.isNotEmpty(appId)) {
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                F7FilterUtil.bankrollOrgF7QFilter(beforeF7SelectEvent, appId, rptEntity,
                        "47150e89000000ac", OrgHelper.getIdList(coll));
            }
        });

        BasedataEdit openOrgCtrl = this.getControl("openorg");
        openOrgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (openOrgCtrl.getQFilter() == null) {
                // getAppId获取当前应用编码
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)) {
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                // Unlike the organization F7, the accounting-organization filter gets no id
                // restriction (null).
                F7FilterUtil.accountingOrgF7QFilter(beforeF7SelectEvent, appId, rptEntity, "47150e89000000ac",
                        null);
            }
        });

        // 注册银行账号,常规类的F7前置事件
        BasedataEdit acctCtrl = this.getControl(acctControlName);
        acctCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Which organization control is read depends on the query organization type, which
            // each subclass maps to a control key in getOrgControlName.
            String queryOrgType = (String) getModel().getValue("queryorgtype");
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel()
                    .getValue(this.getOrgControlName(queryOrgType));
            // With no organization chosen, the F7 is cancelled and the user is warned. Otherwise
            // accounts are limited by the subclass filter built from the chosen organization ids.
            if (orgColl == null || orgColl.size() <= 0) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("组织条件不能为空！", "JournalBaseFormRpt_3", "fi-cas-formplugin"), 3000);
            }
            // 过滤银行账户
            new LspWapper(beforeF7SelectEvent).setFilters(this.getAcctFilter(this.getIdList(orgColl)));
        });

        // 注册币别,常规类的F7前置事件
        BasedataEdit currencyCtrl = this.getControl("currency");
        currencyCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection acctColl = (DynamicObjectCollection) getModel().getValue(acctControlName);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // With no account chosen, the currency list stays unfiltered. Otherwise it is limited
            // to the chosen accounts' currencies, so two accounts in CNY and USD leave only those
            // two currency ids.
            if (acctColl.size() > 0) {
                // 获取所选账户的币别
                Set<Long> currencyIdSet = AccountBankHelper.getCurrencyPks(this.acctEntity, this.getIdList(acctColl));
                QFilter qFilter = new QFilter("id", "in", currencyIdSet);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });

        BasedataEdit periodTypeCtrl = this.getControl("periodtype");
        periodTypeCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Each chosen organization contributes its period type id, and the set drops
            // duplicates. Three organizations that share one type give a single id.
            if (orgColl.size() > 0) {
                HashSet<Long> typeIds = new HashSet<>(orgColl.size());
                for (int i = 0; i < orgColl.size(); i++) {
                    DynamicObject org = ((DynamicObject) orgColl.get(i)).getDynamicObject("fbasedataid");
                    long orgId = (long) org.getPkValue();
                    // 获取组织分组的期间类型id
                    long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                    typeIds.add(periodTypeId);
                }
                QFilter qFilter = new QFilter("id", "in", typeIds);
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                // No record has a null id, so this filter leaves the period type list empty until
                // an organization is chosen.
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", null));
            }
        });

        BasedataEdit beginPeriod = this.getControl("beginperiod");
        beginPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject periodType = (DynamicObject) getModel().getValue("periodtype");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (periodType != null) {
                // Periods are limited to the selected period type, and adjustment periods
                // (isadjustperiod 0 only) are excluded. Without a period type the list is emptied
                // the same way as above.
                QFilter qFilter = new QFilter("periodtype", "=", periodType.getLong("id"));
                qFilter.and("isadjustperiod", "=", "0");
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", null));
            }
        });

        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject periodType = (DynamicObject) getModel().getValue("periodtype");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (periodType != null) {
                // Uses the same restriction as the begin period, so both ends come from one period
                // type.
                QFilter qFilter = new QFilter("periodtype", "=", periodType.getLong("id"));
                qFilter.and("isadjustperiod", "=", "0");
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", null));
            }
        });

    }

    /**
     * Before binding, the date range, period type and showtype fields are hidden, the query mode
     * is set to by-period (datetype 1) and the scope to own organization. If the caller passed
     * setDefaultFilters, all five custom params must be present and numeric; the filters are
     * filled from them and the search runs at once. Otherwise defaultOrg chooses the organization.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ViewUtils.setVisible(this, false, new String[] { "begindate", "enddate", "periodtype", "showtype" });
        // 页面加载时，把日期类型的值，附值为期间日期
        this.getModel().setValue("datetype", 1);
        // 默认“本级组织”
        this.getModel().setValue("queryorgtype", "org");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter.getCustomParam("setDefaultFilters") != null) {
            // Each param is parsed with Long.valueOf of its string form, so both the string "123"
            // and the number 123 become 123L.
            Object org = Long.valueOf(parameter.getCustomParam("org").toString());
            Object accountBank = Long.valueOf(parameter.getCustomParam("accountBank").toString());
            Object currency = Long.valueOf(parameter.getCustomParam("currency").toString());
            Object beginPeriod = Long.valueOf(parameter.getCustomParam("beginperiod").toString());
            Object endPeriod = Long.valueOf(parameter.getCustomParam("endperiod").toString());

            // Multi-select filter fields take an Object array of ids, here with one element each.
            this.getModel().setValue("org", new Object[] { org });
            this.getModel().setValue("accountbank", new Object[] { accountBank });
            this.getModel().setValue("currency", new Object[] { currency });
            // 设置查询日期类型:'按期间'
            this.getModel().setValue("datetype", 1);
            this.getModel().setValue("beginperiod", beginPeriod);
            this.getModel().setValue("endperiod", endPeriod);

            // 默认赋值日期
            this.getModel().setValue("begindate", new Date());
            // The date fields get today's date while the query runs by period, so they hold a
            // value if the user later switches to date mode.
            this.getModel().setValue("enddate", new Date());

            // The period type is derived from the passed organization, because no period type
            // param is read.
            long periodTypeId = PeriodHelper.getPeriodTypeId((long) org);
            this.getModel().setValue("periodtype", periodTypeId);

            // Runs the query immediately and returns, so defaultOrg is skipped in this path.
            ReportFilter control = this.getControl("reportfilterap");
            control.search();
            return;
        }
        // 没有传递默认组织条件,查询默认组织
        defaultOrg();
    }

    /**
     * Only the first entry of the change set is inspected. A datetype switch swaps the period and
     * date fields, an organization change resets dependent fields and toolbar items, a single
     * account defaults the currency, and period edits are kept ordered by synPeriod.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // 新旧值一样直接返回
        if (newValue == oldValue) {
            return;
        }
        // 查询方式的切换
        if ("datetype".equals(name)) {
            if (newValue == null || StringUtils.isBlank(newValue)) {
                return;
            }
            // datetype 1 shows the begin and end period fields, and any other value shows the date
            // range. The period type field comes back only when orgChange recorded differing
            // period types in the page cache.
            if (1 == Integer.parseInt(newValue.toString())) {
                ViewUtils.setVisible(this, false, new String[] { "begindate", "enddate" });
                ViewUtils.setVisible(this, true, new String[] { "beginperiod", "endperiod" });
                if ("false".equals(getPageCache().get("isPeriodTypeSame"))) {
                    ViewUtils.setVisible(this, true, new String[] { "periodtype" });
                    // Clearing the period type makes the user pick one, which verifyQuery then
                    // demands in this case.
                    this.getModel().setValue("periodtype", null);
                }
            } else {
                ViewUtils.setVisible(this, true, new String[] { "begindate", "enddate" });
                ViewUtils.setVisible(this, false, new String[] { "beginperiod", "endperiod", "periodtype" });
            }
        } else if ("org".equals(name)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) newValue;
            // 组织发生变化
            orgChange(orgs);
            // 根据组织，控制手工日记账相关按钮的显示
            showNewItemBy(orgs);
        } else if (acctControlName.equals(name)) {
            DynamicObjectCollection accountColl = (DynamicObjectCollection) newValue;
            // The currency is defaulted only when exactly one account is chosen. Zero or several
            // accounts clear it.
            if (accountColl.size() == 1) {
                DynamicObject account = (DynamicObject) accountColl.get(0);
                account = account.getDynamicObject("fbasedataid");
                boolean isMulCurrency = false;
                // Bank accounts flag multiple currencies with ismulcurrency. Other account
                // entities use isbycurrency with the opposite sense, so both are normalized into
                // isMulCurrency.
                if ("bd_accountbanks".equals(acctEntity)) {
                    isMulCurrency = account.getBoolean("ismulcurrency");
                } else {
                    isMulCurrency = !account.getBoolean("isbycurrency");
                }
                if (!isMulCurrency) {
                    // A single-currency account fills the currency filter with its default
                    // currency id, as a one-element array.
                    Object[] arrObj = { account.getLong("defaultcurrency.id") };
                    this.getModel().setValue("currency", arrObj);
                } else {
                    this.getModel().setValue("currency", null);
                }
            } else {
                this.getModel().setValue("currency", null);
            }
        } else if ("periodtype".equals(name)) {
            // When the organizations' period types differ, a newly chosen period type makes the
            // old periods invalid, so both are cleared.
            if ("false".equals(getPageCache().get("isPeriodTypeSame"))) {
                this.getModel().setValue("beginperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        } else if ("beginperiod".equals(name)) {
            // Tells synPeriod which end the user edited, so it can overwrite the other end when
            // the two cross.
            synPeriod(true);
        } else if ("endperiod".equals(name)) {
            synPeriod(false);
        }
    }

    /**
     * 起始期间结束期间的更改判断
     *
     * @param isBeginPeriod
     */
    private void synPeriod(boolean isBeginPeriod) {
        // 先获取起始期间和结束期间的字段值
        Long beginperiod = Optional.ofNullable((DynamicObject) this.getModel().getValue("beginperiod"))
                .map(v -> v.getLong("id")).orElse(0l);
        // A missing period counts as id 0, so the comparisons below treat it as empty.
        Long endperiod = Optional.ofNullable((DynamicObject) this.getModel().getValue("endperiod"))
                .map(v -> v.getLong("id")).orElse(0l);
        // If only one end is set, it is copied to the other. If both are set and begin id exceeds
        // end id, the end not just edited is overwritten. For example, begin 105 and end 103 after
        // editing begin sets end to 105, and after editing end sets begin to 103.
        if (beginperiod > 0 && endperiod == 0) {
            this.getModel().setValue("endperiod", this.getModel().getValue("beginperiod"));
        } else if (beginperiod == 0 && endperiod > 0) {
            this.getModel().setValue("beginperiod", this.getModel().getValue("endperiod"));
        } else if (beginperiod > endperiod) {
            if (isBeginPeriod) {
                this.getModel().setValue("endperiod", this.getModel().getValue("beginperiod"));
            } else {
                this.getModel().setValue("beginperiod", this.getModel().getValue("endperiod"));
            }
        }
    }

    /**
     * Rejects the query with a tip when the filter is missing, no organization is chosen for the
     * current scope, datetype is 0, or the chosen range is incomplete or reversed. Only after all
     * these checks pass does it defer to the base check.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo != null) {
            String queryOrgType = filterInfo.getString("queryorgtype");
            DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue(this.getOrgControlName(queryOrgType));
            if (org == null || org.size() < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("组织条件不能为空！", "JournalBaseFormRpt_3", "fi-cas-formplugin"), 3000);
                return false;
            } else {
                // datetype 0 means no query mode has been chosen. 1 validates periods, and any
                // other value validates dates.
                int datetype = filterInfo.getInt("datetype");
                if (datetype == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("查询方式不能为空！", "JournalBaseFormRpt_14", "fi-cas-formplugin"), 3000);
                    return false;
                } else if (datetype == 1) {
                    DynamicObject periodType = filterInfo.getDynamicObject("periodtype");
                    // A period type is required only when the page cache says the chosen
                    // organizations' period types differ. When they match, orgChange has already
                    // filled it.
                    if (periodType == null && "false".equals(getPageCache().get("isPeriodTypeSame"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("因为选中的多个组织期间类型不同，请选择适当的期间类型!",
                                "JournalBaseFormRpt_4", "fi-cas-formplugin"), 3000);
                        return false;
                    }

                    DynamicObject beginPeriod = filterInfo.getDynamicObject("beginperiod");
                    if (beginPeriod == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("开始期间不能为空！", "JournalBaseFormRpt_5", "fi-cas-formplugin"),
                                3000);
                        return false;
                    }
                    DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
                    if (endPeriod == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("结束期间不能为空！", "JournalBaseFormRpt_6", "fi-cas-formplugin"),
                                3000);
                        return false;
                    }

                    // Period order is judged by id, so a begin period with id 202 and an end
                    // period with id 201 fail.
                    if (endPeriod.getLong("id") < beginPeriod.getLong("id")) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("结束期间不能小于开始期间！", "JournalBaseFormRpt_7", "fi-cas-formplugin"),
                                3000);
                        return false;
                    }
                } else {
                    Date beginDate = filterInfo.getDate("begindate");
                    Date endDate = filterInfo.getDate("enddate");

                    if (beginDate == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("开始日期不能为空！", "JournalBaseFormRpt_8", "fi-cas-formplugin"),
                                3000);
                        return false;
                    } else if (endDate == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("结束日期不能为空！", "JournalBaseFormRpt_9", "fi-cas-formplugin"),
                                3000);
                        return false;
                    } else if (beginDate.after(endDate)) {
                        // Equal begin and end dates pass, because only after() rejects.
                        this.getView().showTipNotification(ResManager.loadKDString("结束日期不能小于开始日期！",
                                "JournalBaseFormRpt_10", "fi-cas-formplugin"), 3000);
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * In date mode (datetype 2), the begin and end filter items are replaced by
     * DateUtils.getDataFormat of the model dates, called with true for the begin and false for the
     * end. Period mode leaves the filter unchanged. datetype must already hold a value, which
     * beforeBindData ensures by setting 1.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        String dataType = this.getModel().getValue("datetype").toString();
        if ("2".equals(dataType)) { // 日期
            FilterInfo filterInfo = queryParam.getFilter();
            FilterItemInfo beginItem = filterInfo.getFilterItem("begindate");
            Date beginDate = (Date) this.getModel().getValue("begindate");
            beginItem.setValue(DateUtils.getDataFormat(beginDate, true));
            FilterItemInfo endItem = filterInfo.getFilterItem("enddate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            endItem.setValue(DateUtils.getDataFormat(endDate, false));
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        ReportQueryParam queryParam = event.getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        if (!filterInfo.getBoolean("iscombine")) {
            List<AbstractReportColumn> columns = event.getColumns();
            for (int i = columns.size() - 1; i >= 0; i--) {
                ReportColumn column = (ReportColumn) columns.get(i);
                if ("orgname".equals(column.getFieldKey())) {
                }
            }
        }
        super.afterCreateColumn(event);
    }

    /**
     * Handles each batch of rows after the base class. Bank-only display fields are blanked,
     * datatype 3 rows get a direction from their balance sign, and the balance display choice is
     * applied. Then datatype 3 rows get their voucher numbers, and changed numbers are written
     * back to source-4 bank journals in a separate transaction.
     */
    @Override
    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridId, rowData, queryParam);
        if (rowData.size() > 0) {
            List<DynamicObject> journalData = new ArrayList<>();
            for (int i = 0; i < rowData.size(); i++) {
                DynamicObject row = (DynamicObject) rowData.get(i);
                if ("cas_bankjournal".equals(this.journalEntity)) {
                    // 来源为1或3时批次号显示为空
                    if (row.getInt("source") == 1 || row.getInt("source") == 3) {
                        // Rows from source 1 or 3 show no batch number. This clean-up and the
                        // sourcebillid one apply only when the journal entity is cas_bankjournal.
                        row.set("batchno", "");
                    }
                    // 源头单据ID为0时显示为空
                    if (row.getLong("sourcebillid") == 0) {
                        // An empty string makes the cell blank instead of showing 0.
                        row.set("sourcebillid", "");
                    }
                }
                // Direction codes follow the balance sign: 500 gives 1, -500 gives 2, and 0 gives
                // 3. Only these rows are collected for the voucher lookup.
                if (row.getInt("datatype") == 3) {
                    if (row.getBigDecimal("actualbalance").compareTo(BigDecimal.ZERO) > 0) {
                        row.set("direction", "1"); // 借
                    } else if (row.getBigDecimal("actualbalance").compareTo(BigDecimal.ZERO) < 0) {
                        row.set("direction", "2"); // 贷
                    } else {
                        row.set("direction", "3"); // 平
                    }
                    journalData.add(row);
                }

                // radiogroup 1 shows balances as absolute values, so -500 becomes 500. This runs
                // after the direction was computed from the signed value, so the direction still
                // reflects the original sign.
                if ("1".equals(getModel().getValue("radiogroup"))) {
                    // 余额显示绝对值
                    row.set("actualbalance", row.getBigDecimal("actualbalance").abs());
                }
                // With radiogroup 2, a credit direction set above is rewritten to 1. A row with a
                // -500 balance therefore ends with direction 1.
                if ("2".equals(getModel().getValue("radiogroup")) && "2".equals(row.get("direction"))) {
                    row.set("direction", "1");
                }
            }
            VoucherBookService voucherBookService = new VoucherBookService();
            // Voucher numbers are keyed by the row objects themselves, so the lookup below has to
            // use the same instances held in journalData.
            Map<DynamicObject, SourceNumber> voucherNumbers = voucherBookService.getSourceNumbers(journalData,
                    this.journalEntity);
            // Collects the ids of the datatype 3 rows. If there are none, the id filter gets an
            // empty list.
            Long[] journalIds = journalData.parallelStream().map(j -> j.getLong("id")).toArray(Long[]::new);
            // Only journals with source 4 are loaded for the write-back, and only the id and
            // sourcebillnumber fields are loaded, from cas_bankjournal.
            QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", journalIds),
                    new QFilter("source", "=", "4") };
            DynamicObject[] journalDbList = BusinessDataServiceHelper.load("cas_bankjournal", "id,sourcebillnumber",
                    qFilters);
            // Indexes the loaded journals by their primary key id for the match below.
            Map<Long, DynamicObject> journalDbMap = Arrays.stream(journalDbList)
                    .collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
            /* 待更新列表 */
            List<DynamicObject> updateList = new ArrayList<>();

            // 遍历日记账数据
            Set<Long> dbPks = journalDbMap.keySet();
            for (DynamicObject journal : journalData) {
                // 设置凭证号
                SourceNumber voucherNumber = voucherNumbers.get(journal);
                if (voucherNumber != null) {
                    String voucherNo = voucherNumber.getVoucherNo();
                    journal.set("voucherno", voucherNo);

                    /* 若生成的凭证号未更新到来源单字段上，则立即更新到来源单字段上 */
                    Long jId = journal.getLong("id");
                    String srcBillNumber = journal.getString("sourcebillnumber");
                    // A write-back is queued only for journals present in the loaded source-4 map.
                    // Other rows just display the voucher number.
                    if (dbPks.size() > 0 && dbPks.contains(jId) && journalDbMap.get(jId) != null) {
                        DynamicObject updateJournal = journalDbMap.get(jId);
                        // A row whose sourcebillnumber already equals the voucher number is
                        // skipped, so querying again does not save it again. The displayed row and
                        // the loaded journal are updated together.
                        if (!Objects.equals(srcBillNumber, voucherNo)) {
                            journal.set("sourcebillnumber", voucherNo);
                            updateJournal.set("sourcebillnumber", voucherNo);
                            updateList.add(updateJournal);
                        }
                    }
                }
            }

            if (updateList.size() > 0) {
                // TX.requiresNew wraps the save in a new transaction of its own. Nothing is saved
                // when no number changed.
                try (TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * Builds the account F7 filter from the chosen organization ids. Each subclass supplies it.
     */
    protected abstract QFilter[] getAcctFilter(List<Long> orgIdList);

    /**
     * Casts the iscontainclosed value directly to boolean, so the model must hold a non-null
     * Boolean. openManualJournalNewViewBy passes the result on.
     */
    protected boolean containsClosed() {
        return (boolean) this.getModel().getValue("iscontainclosed");
    }

    /**
     * Clears account and currency, then checks whether all chosen organizations share a period
     * type, stopping at the first mismatch. A single organization also gets its current period as
     * default periods and dates. The outcome is cached as isPeriodTypeSame for propertyChanged and
     * verifyQuery. With no organizations, the period fields are cleared and the period type is
     * hidden.
     */
    protected void orgChange(DynamicObjectCollection orgs) {
        this.getModel().setValue(acctControlName, null);
        this.getModel().setValue("currency", null);
        boolean isPeriodTypeSame = true;
        long orgId = 0l;
        // orgs不是空才进行组织分组判断期间类型是否相同
        if (orgs != null && orgs.size() > 0) {
            long tempTypeId = 0l;
            for (int i = 0; i < orgs.size(); i++) {
                orgId = (long) ((DynamicObject) orgs.get(i)).getDynamicObject("fbasedataid").getPkValue();
                // 获取组织分组的期间类型id
                long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                if (i == 0) {
                    tempTypeId = periodTypeId;
                } else {
                    // For example, period types 7, 7 and 9 set the flag to false at the third
                    // organization and end the loop there.
                    if (tempTypeId != periodTypeId) {
                        isPeriodTypeSame = false;
                        break;
                    }
                }
            }
            if (orgs.size() == 1) { // 只有一个组织，设置默认当前期间
                // Reads the cash initialization record of the only organization. Its current
                // period, when present, fills both period ends and the date range.
                DynamicObject initObj = PeriodHelper
                        .getCasInitInfo((long) ((DynamicObject) orgs.get(0)).getDynamicObject("fbasedataid").getPkValue());
                if (initObj != null) {
                    DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                    if (currentPeriod != null) {
                        this.getModel().setValue("beginperiod", currentPeriod.getPkValue());
                        this.getModel().setValue("endperiod", currentPeriod.getPkValue());
                        this.getModel().setValue("begindate", currentPeriod.getDate("begindate"));
                        this.getModel().setValue("enddate", currentPeriod.getDate("enddate"));
                    }
                }
            }

            if (isPeriodTypeSame) {
                ViewUtils.setVisible(this, false, new String[] { "periodtype" });
                getPageCache().put("isPeriodTypeSame", "true");
                // orgId holds the last organization visited. Since every organization shares one
                // type here, any of them yields the same period type.
                this.getModel().setValue("periodtype", PeriodHelper.getPeriodTypeId(orgId));
            } else {
                // In period mode the period type field is shown and cleared for the user to
                // choose. In date mode it is left unchanged.
                String dataType = this.getModel().getValue("datetype").toString();
                getPageCache().put("isPeriodTypeSame", "false");
                if ("1".equals(dataType)) {
                    ViewUtils.setVisible(this, true, new String[] { "periodtype" });
                    this.getModel().setValue("periodtype", null);
                }
            }
        } else {
            ViewUtils.setVisible(this, false, new String[] { "periodtype" });
            this.getModel().setValue("endperiod", null);
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("periodtype", null);
        }
    }

    /**
     * Reads the fbasedataid primary key of each multi-select entry, in collection order. The key
     * must be a Long, or the cast fails.
     */
    private List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> idList = new ArrayList<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            idList.add((Long) ((DynamicObject) coll.get(i)).getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }

    /**
     * Opens a new form with the given id only when nonManualModeOrg accepts the chosen
     * organizations. The organization ids and the include-closed flag go along as custom params.
     */
    protected void openManualJournalNewViewBy(String formId) {
        DynamicObjectCollection orgs = getOrgs();
        List<Long> orgList = new ArrayList<>(orgs.size());
        orgs.forEach(org -> {
            // Takes property index 1 of each organization entry and uses its id.
            DynamicObject currOrg = (DynamicObject) org.get(1);
            orgList.add(currOrg.getLong("id"));
        });
        if (!nonManualModeOrg(orgList)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("每次仅支持针对一个组织发起新增，请修改使用组织所选数据！",
                            "JournalBaseFormRpt_15", "fi-cas-formplugin"),
                    3000);
            return;
        }

        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.setCustomParam("filtersCacheOrgsKey", orgList);
        billShowParameter.setCustomParam("filtersCacheCONTAINKey", containsClosed());
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Returns true only when exactly one of the given organizations passes any of the three
     * SystemParameterHelper mode checks. A null or empty list gives false, and so do zero or two
     * or more matches. For example, organizations 1, 2 and 3 with only 2 matching give true.
     */
    private Boolean nonManualModeOrg(List<Long> orgs) {
        if (orgs == null || orgs.isEmpty()) {
            return false;
        } /* 校验是否需要跳转手工日记账录入页面，仅支持一个组织场景 */
        else {
            List<Long> manualOrMixBookOrgId = new ArrayList<>();
            for (Object object : orgs) {
                // Null entries are skipped and are not counted.
                if (object == null) {
                    continue;
                }

                // Parses the id through toString, so any numeric id object is accepted.
                Long orgId = Long.valueOf(object.toString());
                if (SystemParameterHelper.isManualJournal(orgId)
                        || SystemParameterHelper.isVoucherMixBookJournal(orgId)
                        || SystemParameterHelper.isTradeMixHandJournal(orgId)) {
                    manualOrMixBookOrgId.add(orgId);
                }
            }

            if (manualOrMixBookOrgId.size() == 1) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Runs only for the confirm_del callback with a Yes answer. It deletes the ids that
     * confirmDelete cached under ManualJournalSelectRow.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("confirm_del".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String cacheStr = getPageCache().get("ManualJournalSelectRow");
                if (CasHelper.isEmpty(cacheStr)) {
                    return;
                }
                // The cache holds the id list as JSON. An empty or missing list ends the callback
                // without deleting anything.
                List<Long> listIds = SerializationUtils.fromJsonString(cacheStr, List.class);
                if (listIds == null || listIds.size() == 0) {
                    return;
                }
                // The journals are loaded before the delete, so their data is still on hand to
                // remove balances afterwards.
                DynamicObject[] journalEntityArr = BusinessDataServiceHelper.load(listIds.toArray(),
                        EntityMetadataCache.getDataEntityType(this.journalEntity));

                // Failures are reported in the returned OperationResult, which is checked below.
                OperationResult del = OperateServiceHelper.execOperateWithoutThrow("delete", this.journalEntity,
                        listIds.toArray(new Long[0]), OperateOption.create());
                // 操作结果自动判断
                if (del.isSuccess()) {
                    // Balances are removed only for the journals the delete actually removed, then
                    // the report is refreshed.
                    deleteBalanceOfDeleted(journalEntityArr, del);
                    this.getView().refresh();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("删除成功", "JournalBaseFormRpt_20", "fi-cas-formplugin"));
                } else {
                    // On a partial failure, the view is refreshed if any journal was deleted.
                    // Per-record messages are then shown with a bank or cash journal label.
                    List<Object> successPkIds = del.getSuccessPkIds();
                    if (successPkIds != null && successPkIds.size() > 0) {
                        this.getView().refresh();
                    }
                    CasHelper.showOperationResultMulti(del,
                            "cas_bankjournal".equals(this.journalEntity)
                                    ? ResManager.loadKDString("银行日记账", "JournalBaseFormRpt_21", "fi-cas-formplugin")
                                    : ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin"),
                            this.getView());
                }
            }
            return;
        }
    }

    /**
     * 二次校验是否删除操作
     *
     * @param reportList
     * @param rowKeys
     */
    protected void confirmDelete(ReportList reportList, int[] rowKeys) {
        // Drops any earlier selection first, so a later callback cannot delete a stale list.
        getPageCache().remove("ManualJournalSelectRow");
        if (rowKeys == null || rowKeys.length < 1) {
            return;
        }
        List<Long> listIds = new ArrayList<>(rowKeys.length);
        for (int rowKey : rowKeys) {
            DynamicObject row = reportList.getReportModel().getRowData(rowKey);
            // Rows that are missing or have no id are skipped. If none remain, the user is asked
            // to select data and nothing is cached.
            if (row == null || CasHelper.isEmpty(row.get("id"))) {
                continue;
            }
            listIds.add(row.getLong("id"));
        }

        if (listIds.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要删除的数据！", "JournalBaseFormRpt_11", "fi-cas-formplugin"));
            return;
        }

        if (!listIds.isEmpty()) {
            getPageCache().put("ManualJournalSelectRow", SerializationUtils.toJsonString(listIds));
        }
        // checkBatchNo can throw a KDBizException for rows that fail its source check, which ends
        // the delete before any dialog. If the selection covers whole batches, a Yes/No confirm
        // follows. Otherwise the scope dialog opens, and its answer arrives in closedCallBack.
        if (checkBatchNo(listIds)) {
            this.getView().showConfirm(
                    ResManager.loadKDString("确定要删除吗？", "JournalBaseFormRpt_12", "fi-cas-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_del", this));
        } else {
            FormShowParameter showPara = new FormShowParameter();
            showPara.setFormId("cas_manualjouranl_del");
            // sum is the total row count of the affected batches, stored by checkBatchNo.
            showPara.setCustomParam("sum", getPageCache().get("sum"));
            showPara.getOpenStyle().setShowType(ShowType.Modal);
            showPara.setCloseCallBack(new CloseCallBack(this, "cas_manualjouranl_del"));
            this.getView().showForm(showPara);
        }
    }

    /**
     * Passes the scope dialog's answer to deleteByReturn. When the batch list opened by
     * deleteToList closes (del_batchNo), the report is refreshed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("cas_manualjouranl_del".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                // The return value is converted to a string code for deleteByReturn.
                String ret = String.valueOf(returnData);
                deleteByReturn(ret);
            }
        } else if ("del_batchNo".equals(actionId)) {
            this.getView().refresh();
        }
    }

    /**
     * 回调弹窗删除处理
     * 
     * @param selectType
     */
    public void deleteByReturn(String selectType) {
        // 1-选中行删除，2-按批次删除，3-切换到银行（现金）序时簿删除
        if (CasHelper.isEmpty(selectType)) {
            return;
        }
        // Any code other than 1, 2 or 3 does nothing.
        switch (selectType) {
            case "1":
                deleteSelectRows();
                break;
            case "2":
                deleteByBatchNo();
                break;
            case "3":
                deleteToList();
                break;
            default:
                break;
        }
    }

    /**
     * 切换到银行（现金）序时簿删除
     */
    public void deleteToList() {
        // batchNo holds the JSON set of batch numbers written by checkBatchNo. An empty value ends
        // here.
        String cacheStr = getPageCache().get("batchNo");
        if (CasHelper.isEmpty(cacheStr)) {
            return;
        }
        Set<String> batchNos = SerializationUtils.fromJsonString(cacheStr, Set.class);
        if (batchNos != null && batchNos.size() > 0) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(journalEntity);
            // Opens the journal list filtered to those batches, with the delete flag set and the
            // toolbar hidden. Closing it fires the del_batchNo callback, which refreshes the
            // report.
            showParameter.setCustomParam("batchNos", "batchNos");
            List<QFilter> filters = new ArrayList<>(1);
            QFilter filter = new QFilter("batchno", "in", batchNos);
            filters.add(filter);
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.setCustomParam("delete", true);
            showParameter.setCustomParam("isshowtoolbarap", "no");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "del_batchNo"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 按批次删除
     */
    public void deleteByBatchNo() {
        // Deletes every journal in the cached batches, not just the selected rows. Two selected
        // rows in a batch of five delete all five.
        String cacheStr = getPageCache().get("batchNo");
        if (CasHelper.isEmpty(cacheStr)) {
            return;
        }
        Set<String> batchNos = SerializationUtils.fromJsonString(cacheStr, Set.class);
        if (batchNos != null && batchNos.size() > 0) {
            // Loads only ids to find the batch members. The full entities are loaded next for the
            // balance clean-up.
            DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, "id",
                    new QFilter[] { new QFilter("batchno", "in", batchNos) });
            if (journals != null && journals.length > 0) {
                List<Long> idList = CasHelper.getIdList(journals);
                DynamicObject[] journalEntityArr = BusinessDataServiceHelper.load(idList.toArray(),
                        EntityMetadataCache.getDataEntityType(this.journalEntity));
                OperationResult del = OperateServiceHelper.execOperateWithoutThrow("delete", this.journalEntity,
                        idList.toArray(new Long[0]), OperateOption.create());
                // 操作结果自动判断
                if (del.isSuccess()) {
                    deleteBalanceOfDeleted(journalEntityArr, del);
                    this.getView().refresh();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("删除成功", "JournalBaseFormRpt_20", "fi-cas-formplugin"));
                } else {
                    List<Object> successPkIds = del.getSuccessPkIds();
                    if (successPkIds != null && successPkIds.size() > 0) {
                        this.getView().refresh();
                    }
                    CasHelper.showOperationResultMulti(del,
                            "cas_bankjournal".equals(this.journalEntity)
                                    ? ResManager.loadKDString("银行日记账", "JournalBaseFormRpt_21", "fi-cas-formplugin")
                                    : ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin"),
                            this.getView());
                }
            }

        }
    }

    /** Removes the balances of the loaded journals that the delete operation actually deleted. */
    private void deleteBalanceOfDeleted(DynamicObject[] journalEntityArr, OperationResult del) {
        List<Object> successPkIds = del.getSuccessPkIds();
        // Journals whose pk is not in the success list keep their balances.
        DynamicObject[] journalEntityArrNew = Stream.of(journalEntityArr).filter(v->successPkIds.contains(v.getPkValue())).toArray(DynamicObject[]::new);
        CasBankJournalHelper.deleteBalance(journalEntityArrNew);
    }

    /**
     * 选中行删除
     */
    public void deleteSelectRows() {
        // Follows the same flow as confirmCallBack: it reads the ManualJournalSelectRow ids,
        // deletes them, and removes balances only for the journals that were deleted.
        String cacheStr = getPageCache().get("ManualJournalSelectRow");
        if (CasHelper.isEmpty(cacheStr)) {
            return;
        }
        List<Long> listIds = SerializationUtils.fromJsonString(cacheStr, List.class);
        if (listIds != null && listIds.size() > 0) {
            DynamicObject[] journalEntityArr = BusinessDataServiceHelper.load(listIds.toArray(),
                    EntityMetadataCache.getDataEntityType(this.journalEntity));
            OperationResult del = OperateServiceHelper.execOperateWithoutThrow("delete", this.journalEntity,
                    listIds.toArray(new Long[0]), OperateOption.create());
            // 操作结果自动判断
            if (del.isSuccess()) {
                deleteBalanceOfDeleted(journalEntityArr, del);
                this.getView().refresh();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功", "JournalBaseFormRpt_20", "fi-cas-formplugin"));
            } else {
                List<Object> successPkIds = del.getSuccessPkIds();
                if (successPkIds != null && successPkIds.size() > 0) {
                    this.getView().refresh();
                }
                CasHelper.showOperationResultMulti(del,
                        "cas_bankjournal".equals(this.journalEntity)
                                ? ResManager.loadKDString("银行日记账", "JournalBaseFormRpt_21", "fi-cas-formplugin")
                                : ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin"),
                        this.getView());
            }
        }
    }

    /**
     * 检查删除的行是否均有需要删除的批次
     *
     * @param listIds
     * @return true表示，不需要提示，直接删除，false表示，提示让用户选择删除范围
     */
    public boolean checkBatchNo(List<Long> listIds) {
        // Resets sum and batchNo first, so values from an earlier delete do not reach the dialog
        // or the batch delete paths.
        this.getPageCache().put("sum", "0");
        this.getPageCache().put("batchNo", "");
        Boolean check = true;
        if (listIds != null && listIds.size() > 0) {
            HashSet<String> batchNos = new HashSet<>(listIds.size());
            DynamicObject[] dbRows = BusinessDataServiceHelper.load(journalEntity, "id,batchno,source",
                    new QFilter[] { new QFilter("id", "in", listIds) });
            if (dbRows != null && dbRows.length > 0) {
                for (DynamicObject row : dbRows) {
                    // A stored row that fails the equalAllValues check against the three source
                    // codes throws a KDBizException. This stops the whole check before the batch
                    // numbers are cached.
                    if (!kd.fi.cas.util.StringUtils.equalAllValues(row.getString("source"),
                            new String[] { SOURCE_ONE, SOURCE_THREE, SOURCE_FIVE })) {
                        throw new KDBizException(ResManager.loadKDString("只能刪除手工录入/标准导入/交易明细生成的日记账数据",
                                "JournalBaseFormRpt_24", "fi-cas-formplugin"));
                    }
                    String batchno = row.getString("batchno");
                    batchNos.add(batchno);
                }
                // Counts every journal that shares the collected batch numbers.
                DynamicObjectCollection rows = QueryServiceHelper.query(this.journalEntity, "id,batchno",
                        new QFilter[] { new QFilter("batchno", "in", batchNos) });
                // More batch rows than selected ids means part of a batch was left unselected. For
                // example, two selected rows in a batch of five give 5 > 2, so check becomes false
                // and sum becomes 5.
                if (rows != null && rows.size() > listIds.size()) {
                    check = false;
                    this.getPageCache().put("sum", String.valueOf(rows.size()));
                }
            }
            // The batch numbers are cached even when whole batches were selected.
            this.getPageCache().put("batchNo", SerializationUtils.toJsonString(batchNos));
        }
        return check;
    }

    /**
     * A null organization collection hides the download, new and delete items. Otherwise the new
     * and delete items follow ManualJournalHelper's manual-mode check, and download follows its
     * trade-manual check against this view.
     */
    protected void showNewItemBy(DynamicObjectCollection orgs) {
        if (orgs == null) {
            log.info("BankJournalBaseFormRpt::showNewItemBy::orgs is null");
            // 未选组织时隐藏下载及手工日记账按钮
            this.getView().setVisible(false, BAR_DOWNLOAD, BAR_DEL_MANUAL, BAR_NEW_MANUAL);
            return;
        }

        boolean isManual = ManualJournalHelper.isManualJournalMode(orgs);
        this.getView().setVisible(isManual, BAR_DEL_MANUAL, BAR_NEW_MANUAL);

        Boolean isTradeManual = ManualJournalHelper.isTradeManualJournalMode(orgs, this.getView());
        log.info(String.format("BankJournalBaseFormRpt::showNewItemBy::the parameter of isTradeManual is %s",
                isTradeManual));

        this.getView().setVisible(isTradeManual, BAR_DOWNLOAD);
    }

    /**
     * Returns null when the org value is not a collection, including when it is unset.
     */
    protected DynamicObjectCollection getOrgs() {
        Object orgObjects = this.getModel().getValue("org");
        if (orgObjects instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) orgObjects;
        }

        return null;
    }

    /**
     * 重新查询数据后组织发生变化，组织对应的控制变更（值的变更放在propertyChanged方法中）
     */
    @Override
    public void afterBindData(EventObject e) {
        // Recomputes toolbar visibility from the current organizations after every bind,
        // separately from propertyChanged.
        DynamicObjectCollection orgs = getOrgs();
        showNewItemBy(orgs);
    }

    /**
     * 子类需要覆盖此方法
     * 
     * @param queryOrgType
     * @return
     */
    protected abstract String getOrgControlName(String queryOrgType);

    /**
     * 没有传递默认组织条件,查询默认组织
     */
    protected void defaultOrg() {
        // getAppId获取当前应用编码
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // 获取当前登录人有权限的组织
        DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()),
                appId, this.rptEntity, "47150e89000000ac");
        // Nothing is defaulted when the user has no authorized organization, and the
        // isPeriodTypeSame flag is also left unset in that case.
        if (orgList.size() > 0) {
            // 找到当前组织在orgList是否有数据-有则取当前组织或者取集合的第一条
            List<Long> orgIds = OrgHelper.getIdList(orgList);
            // Keeps only the authorized organizations whose cash management initialization is
            // finished, sorted by org.
            DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit", "org as id",
                    new QFilter[] { new QFilter("org", "in", orgIds),
                            new QFilter("isfinishinit", "=", true) },
                    "org");
            if (coll.size() > 0) {
                // 取包含启用资金管理中心初始化的组织，且组织取当前登录组织或集合的第一个组织,设置默认组织
                long currentOrgId = RequestContext.get().getOrgId();
                // Starts with the first organization in that order and switches to the login
                // organization if it is among them. For example, organizations 101 and 205 with
                // login organization 205 pick 205; with login organization 300 they pick 101.
                long orgId = ((DynamicObject) coll.get(0)).getLong("id");
                for (DynamicObject org : coll) {
                    if (currentOrgId == org.getLong("id")) {
                        orgId = currentOrgId;
                    }
                }

                // 查询默认组织范围，期初已设置的会计期间，默认组织期间
                Object[] arrObj = { orgId };
                // The default periods, dates and period type are set after the organization, so
                // they are in place once the organization value is set.
                this.getModel().setValue("org", arrObj);
                DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
                if (initObj != null) {
                    DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                    if (currentPeriod != null) {
                        this.getModel().setValue("beginperiod", currentPeriod.getPkValue());
                        this.getModel().setValue("endperiod", currentPeriod.getPkValue());
                        // 起始日期结束日期的默认值的设定
                        this.getModel().setValue("begindate", currentPeriod.getDate("begindate"));
                        this.getModel().setValue("enddate", currentPeriod.getDate("enddate"));
                    }
                }
                // 期间类型设置
                long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                this.getModel().setValue("periodtype", periodTypeId);
                // Only the variant whose account control is accountbank hides the iscombine
                // option.
                if ("accountbank".equals(this.acctControlName)) { /* 银行 */
                    boolean isCombine = false;
                    ViewUtils.setVisible(this, isCombine, new String[] { "iscombine" });
                }
            }
            // The flag is set to true whenever authorized organizations exist, even if none of
            // them has finished initialization.
            getPageCache().put("isPeriodTypeSame", "true");
        }
    }
}
