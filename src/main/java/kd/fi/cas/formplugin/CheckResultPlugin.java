/*
 * Runs a bank reconciliation form built around three lists: unmatched bank statement lines,
 * unmatched bank journal lines, and checked result records. The form is opened with org, bank
 * account, currency, date range and verify status custom parameters. afterCreateNewData copies
 * these into the model, loads the journal and statement balances, and calls refresh. refresh
 * rebuilds every list filter from the model values plus search text and field names held in the
 * page cache. Toolbar items go through itemClick to hand checking in CheckByHandHelper,
 * transactional reversal of checks, balance adjustment generation and preview, and Excel export.
 * Row clicks and select-all write debit and credit sums into model fields, and cached row indexes
 * let refresh move the focus back near the last clicked row.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.CheckedResultSourceEnum;
import kd.fi.cas.formplugin.check.CheckByHandHelper;
import kd.fi.cas.formplugin.helper.UnCheckExportHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.CreateExcelUtil;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * The ListRowClickListener default methods are not overridden; each list instead gets its own
 * anonymous row-click listener in registerListener.
 */
public class CheckResultPlugin extends AbstractFormPlugin implements ListRowClickListener {

    private static final Log logger = LogFactory.getLog(CheckResultPlugin.class);

    /**
     * Header field paths of a checked result record, copied into every exported row. Their order
     * fixes the first eight export columns.
     */
    protected static final String[] exportFieldSheet1 = {"company.number", "company.name", "accountbank", "accountbank.name", "accountbank.bankaccountnumber", "currency", "checktype", "checkdate"};
    /**
     * Full 30-column layout of the checked-result export. Indexes 0 to 7 repeat exportFieldSheet1,
     * and indexes 8 onward are read from each entry row. Position i must match title i of
     * getExportHeadTitle; for example, index 15 is matchcode and title 15 is its match-code
     * heading.
     */
    protected static final String[] exportFieldSheet2 = {"company.number", "company.name", "accountbank", "accountbank.name", "accountbank.bankaccountnumber", "currency", "checktype", "checkdate", "bizobject", "bizdate", "debitamount", "creditamount", "oppunit", "description", "bankcheckflag", "matchcode", "settlementnumber", "vouchernumber", "pddate", "avddate", "sysdate", "settlementtype.name", "oppacctnumber", "balanceamt", "sourcebillnumber", "tradenumber", "bankvouvherno", "ischeck", "source", "cashier.name"};

    /**
     * Computes the journal and statement balances that afterCreateNewData writes into journalamt
     * and stmtamt.
     */
    private BalanceCountService balanceCountService = new BalanceCountService();

    /**
     * Item key for exporting unmatched rows. It is registered as an item click key and used as a
     * switch case label in itemClick, so it must stay a compile-time constant.
     */
    private static final String EXPORT_UNCHECK = "exportuncheck";

    /**
     * Sets default sort orders only. Both unmatched lists use the same date, credit, debit
     * ordering, so statement and journal rows with the same date and amounts appear in the same
     * relative order.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList checkedBillList = this.getControl("billlistap_checked");
        // 默认排序
        checkedBillList.setOrderBy("checkdate");
        BillList stateBillList = this.getControl("billlistap_state");
        // 默认排序
        stateBillList.setOrderBy("bizdate,creditamount,debitamount");
        BillList journalBillList = this.getControl("billlistap_journal");
        // 默认排序
        journalBillList.setOrderBy("bizdate,creditamount,debitamount");
    }

    /**
     * Wires every list, tab and search control. Row clicks feed the debit and credit sums and
     * cache the clicked index. Select-all and clear-selection recompute or zero those sums. Tab
     * changes reset the cached indexes, and each search box rewrites its list's filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tabpageap_unchecked", "tabpageap_checked", "showdetail");
        this.addItemClickListeners("refresh", "check", "uncheck", "checkset", "toolbarap", "showdetail", EXPORT_UNCHECK);
        BillList bankaccbilllistap = this.getControl("billlistap_journal");
        // 超链接点击事件
        bankaccbilllistap.addHyperClickListener(new HyperLinkClickListener() {
            // Only the sourcebillnumber column is handled. The focused row's pk is a bank journal
            // id, because the listener sits on the journal list.
            @Override
            public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                String fieldName = hyperLinkClickEvent.getFieldName();
                if (StringUtils.equals(fieldName, "sourcebillnumber")) {
                    // 点击字段为凭证单号 再进行跳转
                    Object focusRowPkId = ((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId();
                    // Loads the full journal record to read sourcebilltype and sourcebillid, which
                    // the list row itself is not relied on to carry.
                    DynamicObject bankJournal = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cas_bankjournal");
                    String sourceBillType = (String) bankJournal.get("sourcebilltype");
                    Object sourceBillId = bankJournal.get("sourcebillid");

                    // For a cas_manualbankjournal source, the journal record itself opens by its
                    // own pk. For any other source type, the source bill form opens with
                    // sourcebillid. Both open read-only in a new main tab.
                    BaseShowParameter showParameter = new BaseShowParameter();
                    // 手动添加类型
                    if ("cas_manualbankjournal".equals(sourceBillType)) {
                        showParameter.setFormId("cas_bankjournal");
                        showParameter.setPkId(focusRowPkId);
                    } else {
                        showParameter.setFormId(sourceBillType);
                        showParameter.setPkId(sourceBillId);
                    }
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    getView().showForm(showParameter);
                }
            }
        });

        // 已对账单据列表行点击事件
        BillList checkBilllist = (BillList) this.getControl("billlistap_checked");
        // Clicking a checked record computes no sums. It only stores the row index, which refresh
        // later clamps and focuses.
        checkBilllist.addListRowClickListener(new ListRowClickListener() {

            @Override
            public void listRowClick(ListRowClickEvent evt) {
                ListRowClickListener.super.listRowClick(evt);

                getPageCache().put("checkRowIndex", String.valueOf(evt.getRow()));

            }
        });

        // 未达账项银行对账单行点击事件
        BillList statmBilllist = this.getControl("billlistap_state");
        // Every click recomputes the sums for the whole current selection, not just the clicked
        // row, and writes them into desumcount and cesumcount. The row index is cached for
        // refresh.
        statmBilllist.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                ListRowClickListener.super.listRowClick(evt);
                ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
                getCountByClick(listSelectedRowCollection, "cas_bankstatement");

                getPageCache().put("stateRowIndex", String.valueOf(evt.getRow()));

            }
        });
        // A null filter makes getCountBySelectAll write zero into both statement sum fields.
        statmBilllist.addClearSelectionListener(new Consumer<EventObject>() {
            @Override
            public void accept(EventObject t) {
                getCountBySelectAll(null, "cas_bankstatement");
            }
        });
        // The selected pks are ANDed with the current statement filter, so only rows that still
        // satisfy the list filter are summed.
        statmBilllist.addListRowSelectAllListeners(new Consumer<ListRowSelectAllEvent>() {
            @Override
            public void accept(ListRowSelectAllEvent event) {
                Object[] pkValues = statmBilllist.getSelectedRows().getPrimaryKeyValues();
                QFilter qFilter = getBankStateFilter().and(new QFilter("id", "in", pkValues));
                getCountBySelectAll(qFilter, "cas_bankstatement");
            }
        });

        // 未达账项企业日记账行点击事件
        BillList journalBilllist = this.getControl("billlistap_journal");
        // Same as the statement list, but the sums go to journaldecount and journalcecount, and
        // the index is cached under journalRowIndex.
        journalBilllist.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                ListRowClickListener.super.listRowClick(evt);
                ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
                getCountByClick(listSelectedRowCollection, "cas_bankjournal");

                getPageCache().put("journalRowIndex", String.valueOf(evt.getRow()));

            }
        });

        // Selected journal pks are combined with getJournalFilter, which also carries the list's
        // own filter parameters, before summing.
        journalBilllist.addListRowSelectAllListeners(new Consumer<ListRowSelectAllEvent>() {
            @Override
            public void accept(ListRowSelectAllEvent event) {
                Object[] pkValues = journalBilllist.getSelectedRows().getPrimaryKeyValues();
                QFilter qFilter = getJournalFilter().and(new QFilter("id", "in", pkValues));
                getCountBySelectAll(qFilter, "cas_bankjournal");
            }
        });
        // Clearing the journal selection zeroes the journal sum fields.
        journalBilllist.addClearSelectionListener(new Consumer<EventObject>() {
            @Override
            public void accept(EventObject t) {
                getCountBySelectAll(null, "cas_bankjournal");
            }
        });

        Tab tab = this.getControl("tabap");
        // All three cached row indexes are dropped, so the next refresh does not refocus a row
        // from another tab. The checked tab shows uncheck and exportexcel and hides the check
        // buttons; any other tab does the reverse.
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent event) {

                getPageCache().remove("journalRowIndex");
                getPageCache().remove("stateRowIndex");
                getPageCache().remove("checkRowIndex");
                if ("tabpageap_checked".equals(event.getTabKey())) {
                    getView().setVisible(false, "check", "autocheck", "more");
                    getView().setVisible(true, "uncheck", "exportexcel");
                } else {
                    getView().setVisible(true, "check", "autocheck", "more");
                    getView().setVisible(false, "uncheck", "exportexcel");
                }
            }
        });

        // The lists are fetched again as finals for the search listeners below. Filters are
        // applied only when the model has a data entity, because each filter method reads
        // accountbank and currency from the model and dereferences them.
        final BillList checkedBillList = this.getControl("billlistap_checked");
        final BillList stateBillList = this.getControl("billlistap_state");
        final BillList journalBillList = this.getControl("billlistap_journal");

        // 设置列表过滤条件
        if (getModel().getDataEntity() != null) {
            // 已对账记录，过滤条件
            checkedBillList.setFilter(getCheckedFilter());
            stateBillList.setFilter(getBankStateFilter());
            journalBillList.setFilter(getJournalFilter());
        }

        // Statement and journal searches share quickSearch, which tells the two lists apart by
        // entity id.
        Search search_state = this.getControl("searchap_state");
        search_state.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                quickSearch(stateBillList, event);
            }
        });
        Search search_journal = this.getControl("searchap_journal");
        search_journal.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                quickSearch(journalBillList, event);
            }
        });
        Search search_result = this.getControl("searchap_result");
        search_result.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Both keys are cleared first. The fields == null branch then rebuilds the filter
                // with no search, and a search over several field names leaves checkfieldname
                // empty.
                getPageCache().put("checksearch", "");
                getPageCache().put("checkfieldname", "");
                List<Map<String, Object>> fields = event.getSearchFields();
                if (fields == null) {
                    checkedBillList.setFilter(getCheckedFilter());
                    checkedBillList.clearSelection();
                    checkedBillList.refresh();
                } else {
                    QFilter filter = null;
                    String searchStr = "";
                    // Each pass assigns filter and searchStr anew, so the values of the last
                    // search field are the ones used below.
                    for (int i = 0; i < fields.size(); i++) {
                        Map<String, Object> field = fields.get(i);
                        List<String> fieldName = (List<String>)field.get("fieldName");
                        List<Object> fieldValue = (List<Object>)field.get("value");
                        searchStr = String.valueOf(fieldValue.get(0));
                        // A single field name means the user chose one column. Amount columns
                        // filter only when the text is numeric: "-12.5" gives debitamount = -12.5,
                        // while "12a" adds nothing for that column.
                        if (fieldName.size() == 1) {
                            getPageCache().put("checkfieldname", fieldName.get(0));
                            // 搜索字面是否为数字类型：整数、小数、负数
                            if ("debitamount".equals(fieldName.get(0)) && isBigDecimal(fieldValue.get(0) == null ? "" : fieldValue.get(0).toString())) {
                                filter = new QFilter("entry.debitamount", "=", new BigDecimal(fieldValue.get(0).toString()));
                            } else if ("creditamount".equals(fieldName.get(0)) && isBigDecimal(fieldValue.get(0) == null ? "" : fieldValue.get(0).toString())) {
                                filter = new QFilter("entry.creditamount", "=", new BigDecimal(fieldValue.get(0).toString()));
                            } else if("oppunit".equals(fieldName.get(0))){
                                filter = new QFilter("entry.oppunit", "like", "%" + fieldValue.get(0) + "%");
                            }
                        } else {
                            // Several field names mean a free-text search: oppunit contains the
                            // text, or, when it is numeric, debit or credit equals it. For
                            // example, "100" matches oppunit containing 100, a debit of 100, or a
                            // credit of 100.
                            filter = new QFilter("entry.oppunit", "like", "%" + fieldValue.get(0) + "%");
                            if (isBigDecimal(fieldValue.get(0) == null ? "" : fieldValue.get(0).toString())) {
                                filter.or(new QFilter("entry.debitamount", "=", new BigDecimal(fieldValue.get(0).toString())))
                                        .or(new QFilter("entry.creditamount", "=", new BigDecimal(fieldValue.get(0).toString())));
                            }
                        }
                    }

                    getPageCache().put("checksearch", searchStr);
                    // 此列表一个单据会有多行，所以过滤需要带上entry而不是带上单据表头的字段，但是entry时分录id又不能用在设置过滤条件上去，所以要query下
                    List<Object> pks = QueryServiceHelper.queryPrimaryKeys("queryid_checkedresult", "cas_checkedresult", getCheckedFilter().and(filter).toArray(), (String) null, -1);
                    checkedBillList.setFilter(new QFilter("id", "in", pks));
                    checkedBillList.clearSelection();
                    checkedBillList.refresh();
                }
            }
        });
    }

    /**
     * Requires the orgid, accountbankid, currencyid and verifystatus custom parameters. A missing
     * one fails during toString, parsing or unboxing before anything is set. The date parameters
     * are optional and become null when absent.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        long orgId = Long.parseLong(customParams.get("orgid").toString());
        long accountBankId = Long.parseLong(customParams.get("accountbankid").toString());
        long currencyId = Long.parseLong(customParams.get("currencyid").toString());
        boolean verifyStatus = (boolean)customParams.get("verifystatus");
        model.setValue("org", orgId);
        model.setValue("accountbank", accountBankId);
        model.setValue("currency", currencyId);
        model.setValue("verifystatus", verifyStatus);
        // Begin and end dates are parsed with a full date-time pattern. They drive the list date
        // bounds and the balance model range.
        Date beginDate = customParams.get("bizdate") != null ? DateUtils.stringToDate(customParams.get("bizdate").toString(), "yyyy-MM-dd HH:mm:ss") : null;
        Date endDate = customParams.get("bizdateend") != null ? DateUtils.stringToDate(customParams.get("bizdateend").toString(), "yyyy-MM-dd HH:mm:ss") : null;
        model.setValue("begindate", beginDate);
        model.setValue("enddate", endDate);
        final Tab tab = this.getControl("tabap");
        // verifystatus false opens the checked tab with only uncheck visible. True opens the
        // unchecked tab with the check buttons visible.
        if (!verifyStatus) {
            tab.activeTab("tabpageap_checked");
            getView().setVisible(false, "check", "autocheck", "more");
            getView().setVisible(true, "uncheck");
        } else {
            tab.activeTab("tabpageap_unchecked");
            getView().setVisible(true, "check", "autocheck", "more");
            getView().setVisible(false, "uncheck");
        }
        Object org = model.getValue("org");
        Object accountBank = model.getValue("accountbank");
        // The new-balance button is hidden when AccountBankHelper does not report the account as
        // an authority account of the org. The org and account values come back from the model as
        // DynamicObjects.
        if (org != null && accountBank != null) {
            boolean authorityAccount = AccountBankHelper.isAuthorityAccount((DynamicObject) accountBank, (DynamicObject) org);
            if (!authorityAccount) {
                view.setVisible(false, "newbalance");
            }
        }

        // The same bizdateend parameter is parsed again with the date-only pattern. That value is
        // stored in the model's bizdateend field and is the cut-off for the non-model balance
        // lookup.
        Date balanceEndDate = customParams.get("bizdateend") != null ? DateUtils.stringToDate(customParams.get("bizdateend").toString(), "yyyy-MM-dd") : null;
        model.setValue("bizdateend", balanceEndDate);

        // Any failure while computing balances is logged and rethrown as a KDBizException with a
        // fixed message, so the cause appears only in the log.
        try {

            // Without the balance model, balances come from getBalance up to balanceEndDate. With
            // it, both balances are computed over the beginDate to endDate range through
            // BalanceType.JOURNAL and BalanceType.STATE.
            boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();

            if (!useBalanceModel) {

                getBalance(balanceEndDate, Long.valueOf(accountBankId), Long.valueOf(currencyId));

            } else {

                BigDecimal journalMontBalance = balanceCountService.getJournalBalanceByModel(orgId,
                    accountBankId, currencyId, BalanceType.JOURNAL, beginDate, endDate);

                BigDecimal stateMonthBalance = balanceCountService.getJournalBalanceByModel(orgId,
                    accountBankId, currencyId, BalanceType.STATE, beginDate, endDate);

                getModel().setValue("stmtamt", stateMonthBalance);
                getModel().setValue("journalamt", journalMontBalance);
            }

        } catch (Exception e1) {
            logger.error("error:", e1);
            throw new KDBizException("Check Result Error");
        }
        // Applies the list filters built from the values just set, and zeroes the four selection
        // sum fields.
        this.refresh();
    }

    /**
     * The showdetail label opens the detail form modally for the current row of the checked list,
     * passing that row's pk as billId.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Label) {
            final Label label = (Label) evt.getSource();
            // 显示明细
            if ("showdetail".equalsIgnoreCase(label.getKey())) {
                final BillList billList = this.getControl("billlistap_checked");
                final ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                final FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("cas_showcheckeddetail");
                parameter.setCustomParam("billId", selectedRow.getPrimaryKeyValue());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        }
    }




    /**
     * Only unreachdata reacts here. Both unmatched filters read it to decide whether to drop the
     * begin-date lower bound. The old and new values are compared by reference before the switch.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        final ChangeData[] changeData = e.getChangeSet();
        final Object newValue = changeData[0].getNewValue();
        final Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
            case "unreachdata": {
                // 筛选条件发生了变化
                this.refresh();
                break;
            }
        }
    }

    /**
     * The org id is read before the switch, so every item, even refresh, needs an org on the
     * model. Each check or uncheck action refreshes the lists only when its helper reports
     * success.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        // 获取主界面信息
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 组织
        long orgId = dataEntity.getDynamicObject("org").getLong("id");
        switch (key) {
            // 手工勾对
            case "check": {

                // The check type code is passed to CheckByHandHelper unchanged. "1" is used for
                // hand checking, and "2" for difference checking below.
                if (this.handCheck("1")) {
                    this.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("手工勾对成功！", "CheckResultPlugin_0", "fi-cas-formplugin", new Object[] {}));
                }
                break;
            }
            // 差额勾对
            case "difcheck": {
                if (this.handCheck("2")) {
                    this.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("差额勾对成功！", "CheckResultPlugin_5", "fi-cas-formplugin", new Object[] {}));
                }
                break;
            }
            // 单边勾对
            case "sglcheck": {
                if (this.handCheckSingle()) {
                    this.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("单边勾对成功！", "CheckResultPlugin_7", "fi-cas-formplugin", new Object[] {}));
                }
                break;
            }
            // 撤销勾对
            case "uncheck": {

                // Reversal runs in two stages. reverseCheck deletes the records it can and returns
                // the ids it kept. Kept ids are then confirmed by the user, or only reported,
                // depending on checkAdjustByDate.
                IFormView view = this.getView();
                final BillList checkedBillList = (BillList) this.getControl("billlistap_checked");
                ListSelectedRowCollection checkedBillRows = checkedBillList.getSelectedRows();
                if (checkedBillRows.size() == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "CheckResultPlugin_4", "fi-cas-formplugin", new Object[] {}));
                    return;
                }
                // 选中的记录ID
                int billCount = checkedBillRows.getPrimaryKeyValues().length;
                // Pk values are collected into a set of Longs, and that set is passed to
                // reverseCheck, which removes the blocked ids from it.
                Set<Long> checkedBillIds = new HashSet<>();
                for (ListSelectedRow checkedBillRow : checkedBillRows) {
                    Long checkedBillId = (Long) checkedBillRow.getPrimaryKeyValue();
                    checkedBillIds.add(checkedBillId);
                }
                // Ids in the returned set were kept because all of their entry dates fall on or
                // before the latest balance adjustment's date. Every other selected record has
                // already been deleted and its source rows reset.
                Set<Long> unCheckId  = this.reverseCheck(checkedBillIds, true);
                // Equal sizes mean nothing was reversed, so the lists stay as they are. For
                // example, with 3 selected and 1 kept, the lists refresh.
                if (unCheckId.size() != billCount) {
                    // 界面刷新
                    this.refresh();
                }
                // 日记账和对账单的对账日期晚于余额调节表的日期才可反对账。
                // 没有余额调节表的数据，可以用正常方式反对账。
                // 已审核、已提交的余额调节表的数据不可以反对账。
                boolean checkAdjustByDate = CheckByHandHelper.checkAdjustByDate(orgId);
                // When date checking against adjustments applies and some ids were kept, they are
                // joined, for example {11, 12} into "11,12", and cached under uncheckid. Reversal
                // of these ids then waits for the yes/no confirm handled in confirmCallBack.
                if (checkAdjustByDate && unCheckId.size() > 0) {
                    // 记录未反对账的ID，确认后再反对账
                    StringBuilder str = new StringBuilder();
                    unCheckId.forEach(c -> str.append(c).append(","));
                    String strIds = str.toString();
                    // Drops the trailing comma left by the forEach append.
                    if (CasHelper.isNotEmpty(strIds) && strIds.length() >= 1) {
                        strIds = strIds.substring(0, strIds.length() - 1);
                    }
                    this.getPageCache().put("uncheckid", strIds);
                    this.getView().showConfirm(ResManager.loadKDString("当前操作反勾对的日记账和对账单已经生成了非暂存状态的余额调节表，继续反勾对可能导致原余额调节表中调整后余额不准确，是否继续？", "CheckResultPlugin_18", "fi-cas-formplugin", new Object[] {}),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CHECKADJUST_CALLBACK", this));
                    return;
                }
                // billstatus is cached by reverseCheck from the latest balance adjustment. It
                // picks the submitted or audited wording for the single-record message.
                String billStatus = (String)getPageCache().get("billstatus");
                // One selected record that was kept gets a status-specific tip. Several records
                // get a total/success/fail summary; for example, 3 selected with 1 kept reports 3,
                // 2, 1.
                if (billCount == 1 && unCheckId.size() == billCount) {
                    this.getView()
                            .showTipNotification(
                                    String.format(ResManager.loadKDString("余额调节表%s，不允许撤销对账",
                                            "CheckByHandHelper_17", "fi-cas-formplugin", new Object[]{}),
                                            BillStatusEnum.SUBMIT.getValue().equals(billStatus)
                                                    ? ResManager.loadKDString("已提交", "CheckByHandHelper_5", "fi-cas-formplugin", new Object[]{})
                                                    : ResManager.loadKDString("已审批", "CheckByHandHelper_6", "fi-cas-formplugin", new Object[]{})));
                } else if (unCheckId.size() != 0 && billCount - unCheckId.size() >= 0) {
                    this.getView().showMessage(
                            String.format(ResManager.loadKDString("共撤销勾对%1$s条记录，成功%2$s条，失败%3$s条", "CheckResultPlugin_1", "fi-cas-formplugin", new Object[] {}), billCount,
                                    billCount - unCheckId.size(), unCheckId.size()),
                            ResManager.loadKDString("余额调节表已提交/已审批，不允许撤销对账", "CheckResultPlugin_28", "fi-cas-formplugin", new Object[] {}),
                            null);
                } else if (unCheckId.size() == 0) {
                    this.getView().showSuccessNotification(
                            String.format(ResManager.loadKDString("成功撤销对账%s条记录", "CheckResultPlugin_16", "fi-cas-formplugin", new Object[] {}), billCount));
                }
                break;
            }
            // 按规则撤销勾对
            case "unchechkrule": {
                // unCheckByRule shows its own tip and returns false when no matching records
                // exist, so only success refreshes the lists.
                if (this.unCheckByRule()) {
                    this.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("按规则撤销对账成功。", "CheckResultPlugin_3", "fi-cas-formplugin", new Object[] {}));
                }
                break;
            }
            // 功能按钮：刷新
            case "refresh": {
                this.refresh();
                break;
            }
            // 生成余额调节表
            case "newbalance": {
                // Generation needs the permission item on cas_bankvccheck for the org, an end
                // date, finished cashier initialization or a start period, and a reconciliation
                // enablement record for the org.
                boolean hasNewPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_bankvccheck", "0QEETXG4R41/");
                if (hasNewPerm) {
                    if (this.getModel().getValue("enddate") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("结束日期不能为空!", "CheckResultPlugin_8", "fi-cas-formplugin", new Object[] {}));
                        return;
                    }
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    // The init record is dereferenced directly, so an org without one fails here.
                    DynamicObject initObj = PeriodHelper.getCasInitInfo(org.getLong("id"));
                    boolean isFinished = initObj.getBoolean("isfinishinit");
                    DynamicObject startperiod = (DynamicObject) initObj.getDynamicObject("startperiod");
                    // The org is rejected only when initialization is unfinished and no start
                    // period is set.
                    if (!isFinished && (startperiod == null || EmptyUtil.isEmpty(startperiod))) {
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("组织[%1$s]未进行出纳初始化。", "BankVcAdjustValidator_2", "fi-cas-opplugin", new Object[] {}), org.getString("name")));
                        return;
                    }

                    // The org needs a cas_rec_edc record. Its recperiod begin date is the earliest
                    // end date for which an adjustment is generated.
                    QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
                    DynamicObject dynamicObject =
                        BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[] {filterRecEdc});
                    if (EmptyUtil.isEmpty(dynamicObject)) {
                        this.getView().showTipNotification(ResManager.loadKDString("资金组织未启用对账，无需生成余额调节表!", "CheckResultPlugin_29", "fi-cas-formplugin", new Object[] {}));
                        return;
                    }

                    // Example: recperiod begins on the first of a month and enddate falls the day
                    // before it, so compareTo is below zero and nothing is generated.
                    Date dateEnd = (Date)this.getModel().getValue("enddate");
                    DynamicObject startPeriod = (DynamicObject)dynamicObject.getDynamicObject("recperiod");
                    Date startPeriodBegin = startPeriod.getDate("begindate");
                    // 结束日期早于启用对账期间第一日时无需生成
                    if (dateEnd.compareTo(startPeriodBegin) < 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("资金组织当前结束日期小于启用对账期间第一日，无需生成余额调节表!", "CheckResultPlugin_31", "fi-cas-formplugin", new Object[] {}));
                        return;
                    }
                    // 判断日期是否有一天已经生成了余额调节表
                    String balance = this.getBalance();
                    // getBalance returns either a formatted date of a saved adjustment or a status
                    // value. A result longer than one character is treated as the date and asks
                    // before overwriting. Shorter results are compared with the SUBMIT and AUDIT
                    // values, and an empty result goes straight to the balance operation.
                    if (!CasHelper.isEmpty(balance) && balance.length() > 1) {
                        this.getView().showConfirm(String.format(ResManager.loadKDString("本次操作会覆盖%s的余额调节表，是否继续？", "CheckResultPlugin_9", "fi-cas-formplugin", new Object[] {}), balance),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_BALANCE_CALLBACK", this));
                    } else if (BillStatusEnum.SUBMIT.getValue().equals(balance)) {
                        this.getView().showTipNotification(ResManager.loadKDString("生成失败，系统中当日余额调节表已提交，不允许再次生成!", "CheckResultPlugin_10", "fi-cas-formplugin", new Object[] {}));
                    } else if (BillStatusEnum.AUDIT.getValue().equals(balance)) {
                        this.getView().showTipNotification(ResManager.loadKDString("生成失败，系统中当日余额调节表已审批，不允许再次生成!", "CheckResultPlugin_11", "fi-cas-formplugin", new Object[] {}));
                    } else {
                        // Runs the form's balance operation directly when no existing adjustment
                        // is in the way.
                        getView().invokeOperation("balance");
                    }
                } else {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("很抱歉！您没有[手工对账]的操作[生成余额调节表]的功能权限，可能是没有赋予当前[组织生成余额调节表]权限,请联系管理员", "CheckResultPlugin_12", "fi-cas-formplugin", new Object[] {}));
                }
                break;
            }
            // Preview also requires a cas_rec_edc record for the org, checked before the view
            // permission.
            case "lookbalance": {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[] {filterRecEdc});
                if (EmptyUtil.isEmpty(dynamicObject)) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选资金组织未启用对账，无需预览余额调节表！", "CheckResultPlugin_30", "fi-cas-formplugin", new Object[] {}));
                    return;
                }
                boolean hasViewPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_bankvccheck", "0QEEW5JO7058");
                if (hasViewPerm) {
                    BillShowParameter parameter = new BillShowParameter();
                    // 打开余额调节表，因为只用预览，所以主组织为发起对账的组织
                    parameter.setFormId("cas_balanceadjust");
                    parameter.setCustomParam("org", orgId);
                    parameter.setCustomParam("accountbank", dataEntity.getDynamicObject("accountbank").getLong("id"));
                    parameter.setCustomParam("currency", dataEntity.getDynamicObject("currency").getLong("id"));
                    // The end date passed on is computed by DateUtils.getBeforeDate from the
                    // model's end date and the current date.
                    parameter.setCustomParam("enddate", DateUtils.getBeforeDate(dataEntity.getDate("enddate"), new Date()));
                    // 非模态打开时，在当前界面的页签中打开
                    ShowType parentshowType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
                    ShowType showType;
                    // A modal parent opens the adjustment modally. Otherwise the form config's
                    // show type is used, targeted at the tabap container.
                    if (parentshowType == ShowType.Modal) {
                        showType = ShowType.Modal;
                    } else {
                        showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
                        parameter.getOpenStyle().setTargetKey("tabap");
                    }

                    parameter.getOpenStyle().setShowType(showType);
                    parameter.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(parameter);
                    // This break leaves the switch right after the form is shown; the else branch
                    // reaches the break below instead.
                    break;
                } else {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("很抱歉！您没有[手工对账]的操作[预览余额调节表]的功能权限，可能是没有赋予当前[组织预览余额调节表]权限,请联系管理员", "CheckResultPlugin_13", "fi-cas-formplugin", new Object[] {}));
                }
                break;
            }
            // 对账规则设置
            case "checkset": {
                // 判断是否有对账规则设置的功能权限
                boolean hasPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_bankvccheck", "0C4GTWNOP=IC");
                // The rules form gets a one-element org list and a close callback keyed
                // "checkset".
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[手工对账]的操作[对账规则设置]的功能权限，可能是没有赋予当前组织[对账规则设置]权限，请联系管理员。",
                        "CheckResultPlugin_15", "fi-cas-formplugin", new Object[] {}));
                    return;
                }
                List<Object> orgIdList = new ArrayList<Object>();
                orgIdList.add(this.getModel().getDataEntity().getDynamicObject("org").getLong("id"));
                final BillShowParameter parameterSet = new BillShowParameter();
                parameterSet.setFormId("cas_reconciliationrule");
                parameterSet.getOpenStyle().setShowType(ShowType.Modal);
                parameterSet.setCloseCallBack(new CloseCallBack(this, "checkset"));
                parameterSet.setCustomParam("orgList", (Object) orgIdList.stream().distinct().collect(Collectors.toList()));
                this.getView().showForm(parameterSet);
                break;
            }
            // 导出（已对账成功）
            case "exportexcel": {
                // With nothing selected, all rows are selected just long enough to read their ids.
                // The selection is then cleared and the list reloaded, so the user's empty
                // selection is restored.
                Set<Long> selectedIdList = this.getSelectedIdList();
                if (selectedIdList == null || selectedIdList.size() == 0) {
                    BillList s = (BillList) this.getView().getControl("billlistap_checked");
                    s.selectAllRows();
                    selectedIdList = this.getSelectedIdList();
                    s.clearSelection();
                    s.refresh();
                    if (selectedIdList == null || selectedIdList.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出", "ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[] {}));
                        break;
                    }
                }
                exportExcelFile(selectedIdList);
                break;
            }
            // 导出（未对账成功）
            case EXPORT_UNCHECK: {
                // Unmatched export follows the same rule: selected rows, else all rows of each
                // list.
                this.exportUnCheck();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 导出未对账信息
     */
    private void exportUnCheck() {
        // Loads the unmatched statement and journal objects, lets UnCheckExportHelper turn each
        // group into rows, writes one sheet, and triggers a download. An SXSSFWorkbook built with
        // -1 flushes no rows automatically, so all rows stay in memory until written. Failures
        // while writing or downloading are only logged, so the user gets neither a file nor a
        // message.
        Map<String, DynamicObject[]> unCheckSelectedIdMapSet = new HashMap<>(4);
        int size = getUnCheckSelectedObjectMapArr(unCheckSelectedIdMapSet);
        if (size == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出", "ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[] {}));
            return;
        }
        final UnCheckExportHelper unCheckExportHelper = UnCheckExportHelper.getInstance();
        String[] exportTitleSheet = UnCheckExportHelper.getExportUnCheckHeadTitle();

        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        String fileUrl = "";

        List<Map<String, Object>> exportEntitySheet = new ArrayList<>(size);
        // Keys are "bankcheck" and "bankdaily". Either value can be null when its list had no ids.
        for (Map.Entry<String, DynamicObject[]> entry : unCheckSelectedIdMapSet.entrySet()) {
             unCheckExportHelper.doExprotUnCheckBatch(exportEntitySheet, entry.getKey(), entry.getValue());
        }

        // 创建sheet
        String excelName = ResManager.loadKDString("未对账记录", "BankVCCheckList_22", "fi-cas-formplugin", new Object[] {});
        CreateExcelUtil.createExcelFile(wb, excelName, exportTitleSheet, exportEntitySheet);

        try {
            // 创建对应的excel文件，获取文件路径
            excelName = CreateExcelUtil.getTempFilename1(excelName);
            fileUrl = CreateExcelUtil.writeFile(wb, excelName);
            this.getView().download(fileUrl);
        } catch (KDException e) {
            logger.error(e);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Fills the map with both keys in every case and returns the number of loaded objects. For
     * example, 4 statements and 0 journals gives 4, which exportUnCheck uses as the empty check
     * and the row list capacity.
     */
    private int getUnCheckSelectedObjectMapArr(Map<String, DynamicObject[]> map) {
        Set<Long> billlistapState = this.getAllIdSetIfUncheck("billlistap_state");
        Set<Long> billlistapJournal = this.getAllIdSetIfUncheck("billlistap_journal");
        DynamicObject [] bankCheck = null;
        DynamicObject [] bankDaily = null;

        if (!CollectionUtils.isEmpty(billlistapState)) {
             bankCheck = BusinessDataServiceHelper.load(billlistapState.toArray(),  EntityMetadataCache.getDataEntityType("cas_bankstatement"));
        }
        if (!CollectionUtils.isEmpty(billlistapJournal)) {
            bankDaily = BusinessDataServiceHelper.load(billlistapJournal.toArray(),  EntityMetadataCache.getDataEntityType("cas_bankjournal"));
        }
        int size = 0;

        if (bankCheck != null && EmptyUtil.isNoEmpty(bankCheck)) {
            size += bankCheck.length;
        }
        if (bankDaily != null && EmptyUtil.isNoEmpty(bankDaily)) {
            size += bankDaily.length;
        }
        map.put("bankcheck", bankCheck);
        map.put("bankdaily", bankDaily);
        return size;

    }

    /**
     * 获取未对账的ids，未选中时取列表全部行
     * @param control 表格控件
     * @return ids
     */
    private Set<Long> getAllIdSetIfUncheck(String control) {

        // The selected rows' pks are returned as Longs. With an empty selection, every row is
        // selected, read, cleared and reloaded, and an empty set comes back when the list has no
        // rows either.
        BillList billList = this.getControl(control);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            billList.selectAllRows();
            selectedRows = billList.getSelectedRows();
            billList.clearSelection();
            billList.refresh();
            if (CollectionUtils.isEmpty(selectedRows)) {
                return new HashSet<>(2);
            } else {
                return selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
            }
        }
        return selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
    }

    /**
     * 已对账记录导出的表头
     */
    protected static String[] getExportHeadTitle() {
        // Builds the 30 localized column titles. Index i titles exportFieldSheet2[i], so changing
        // one array means changing the other.
        String[] exportHeadTitle = new String[30];
        exportHeadTitle[0] = ResManager.loadKDString("组织编码", "CheckResultPlugin_ExportExcelH_0", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[1] = ResManager.loadKDString("组织名称", "CheckResultPlugin_ExportExcelH_1", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[2] = ResManager.loadKDString("银行类别", "CheckResultPlugin_ExportExcelH_2", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[3] = ResManager.loadKDString("银行名称", "CheckResultPlugin_ExportExcelH_3", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[4] = ResManager.loadKDString("银行账号", "CheckResultPlugin_ExportExcelH_4", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[5] = ResManager.loadKDString("币别", "CheckResultPlugin_ExportExcelH_5", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[6] = ResManager.loadKDString("对账方式", "CheckResultPlugin_ExportExcelH_6", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[7] = ResManager.loadKDString("对账日期", "CheckResultPlugin_ExportExcelH_7", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[8] = ResManager.loadKDString("业务对象", "CheckResultPlugin_ExportExcelH_8", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[9] = ResManager.loadKDString("日期", "CheckResultPlugin_ExportExcelH_9", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[10] = ResManager.loadKDString("借方金额", "CheckResultPlugin_ExportExcelH_10", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[11] = ResManager.loadKDString("贷方金额", "CheckResultPlugin_ExportExcelH_11", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[12] = ResManager.loadKDString("对方户名", "CheckResultPlugin_ExportExcelH_12", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[13] = ResManager.loadKDString("摘要", "CheckResultPlugin_ExportExcelH_13", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[14] = ResManager.loadKDString("对账标识码", "CheckResultPlugin_ExportExcelH_14", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[15] = ResManager.loadKDString("匹配码", "CheckResultPlugin_ExportExcelH_15", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[16] = ResManager.loadKDString("结算号", "CheckResultPlugin_ExportExcelH_16", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[17] = ResManager.loadKDString("凭证号", "CheckResultPlugin_ExportExcelH_17", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[18] = ResManager.loadKDString("付款日期", "CheckResultPlugin_ExportExcelH_18", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[19] = ResManager.loadKDString("期望付款日期", "CheckResultPlugin_ExportExcelH_19", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[20] = ResManager.loadKDString("系统日期", "CheckResultPlugin_ExportExcelH_20", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[21] = ResManager.loadKDString("结算方式", "CheckResultPlugin_ExportExcelH_21", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[22] = ResManager.loadKDString("对方账号", "CheckResultPlugin_ExportExcelH_22", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[23] = ResManager.loadKDString("余额", "CheckResultPlugin_ExportExcelH_23", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[24] = ResManager.loadKDString("单据号", "CheckResultPlugin_ExportExcelH_24", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[25] = ResManager.loadKDString("业务参考号", "CheckResultPlugin_ExportExcelH_25", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[26] = ResManager.loadKDString("银行流水号", "CheckResultPlugin_ExportExcelH_26", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[27] = ResManager.loadKDString("是否勾对", "CheckResultPlugin_ExportExcelH_27", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[28] = ResManager.loadKDString("来源", "CheckResultPlugin_ExportExcelH_28", "fi-cas-formplugin", new Object[] {});
        exportHeadTitle[29] = ResManager.loadKDString("出纳", "CheckResultPlugin_ExportExcelH_29", "fi-cas-formplugin", new Object[] {});
        return exportHeadTitle;
    }

    /**
     * 导出已对账记录
     *
     * @param selectedData 已对账记录id
     */
    public void exportExcelFile(final Set<Long> selectedData) {
        // Produces one output row per entry of each checked result record. Each row starts with
        // the eight header values of its record, followed by the entry fields from index 8 onward.
        // Every id is loaded separately with loadSingle, so the load count equals the number of
        // selected records.
        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        DynamicObject exportDetail = null;
        String[] exportTitleSheet2 = getExportHeadTitle();
        List<Map<String, Object>> exportEntitySheet2 = new ArrayList<>(selectedData.size());
        for (Long id : selectedData) {
            DynamicObject dyObj1 = BusinessDataServiceHelper.loadSingle(id, "cas_checkedresult");
            DynamicObjectCollection dynamicObjectCollection = dyObj1.getDynamicObjectCollection("entry");
            // The header map is built once per record and copied into each of that record's entry
            // rows.
            Map<String, Object> details = new LinkedHashMap<String, Object>(exportFieldSheet1.length);
            for (String str : CheckResultPlugin.exportFieldSheet1) {
                switch (str) {
                    case "accountbank": {
                        // The bank column shows the category name of the account's bank, read from
                        // bd_accountbanks. The key stays absent when the record has no account or
                        // the bank has no category.
                        if(dyObj1.getDynamicObject("accountbank")!=null) {
                            DynamicObject tempDyn = BusinessDataServiceHelper.loadSingle(
                                dyObj1.getDynamicObject("accountbank").getPkValue(), "bd_accountbanks");
                            if (tempDyn.get("bank.bank_cate") != null) {
                                details.put(str, ((OrmLocaleValue)tempDyn.get("bank.bank_cate.name")).getLocaleValue());
                            }
                        }

                        break;
                    }
                    case "currency": {
                        if(dyObj1.getDynamicObject("currency")!=null) {
                            details.put(str, dyObj1.getString("currency.name"));
                        }
                        break;
                    }
                    case "checktype": {
                        // 对账方式（手工、自动）
                        String tempStr = dyObj1.getString("checktype");
                        // byauto and byhand become localized labels; any other value is written as
                        // stored.
                        if (StringUtils.equals(tempStr, "byauto")) {
                            tempStr = ResManager.loadKDString("自动对账", "CheckResultPlugin_19", "fi-cas-formplugin", new Object[] {});
                        } else if (StringUtils.equals(tempStr, "byhand")) {
                            tempStr = ResManager.loadKDString("手工对账", "CheckResultPlugin_20", "fi-cas-formplugin", new Object[] {});
                        }
                        details.put(str, tempStr);
                        break;
                    }
                    // Dotted paths such as company.name are read straight from the loaded record.
                    default: {
                        details.put(str, dyObj1.get(str));
                        break;
                    }
                }
            }

            // res is reused for every field of every entry and is overwritten before each use.
            Object res = null;
            for (DynamicObject dyObj2 : dynamicObjectCollection) {
                Map<String, Object> details1 = new LinkedHashMap<String, Object>(exportFieldSheet2.length);
                int count = 0;
                // At most the first eight header entries are copied: count runs from 0 to 7, and
                // the ninth entry breaks out. The header map never has more than eight keys,
                // because exportFieldSheet1 has eight fields.
                for (Map.Entry<String, Object> entry : details.entrySet()) {
                    // 只复制表头的前8个字段
                    if (count++ > 7) {
                        break;
                    }
                    details1.put(entry.getKey(), entry.getValue());
                }
                String tempStr = "";
                // Starting at 8 skips the header fields, which were already copied from the
                // record.
                for (int i = 8; i < exportFieldSheet2.length; ++i) {
                    String str = exportFieldSheet2[i];
                    // A field path the entry type does not define throws ORMDesignException. It is
                    // logged and the column gets null, so one bad path does not stop the export.
                    try {
                        res = dyObj2.get(str);
                    } catch (ORMDesignException e) {
                        res = null;
                        logger.error(e);
                    }
                    switch (str) {
                        case "bizobject": {
                            if (res == null) {
                                details1.put(str, null);
                                break;
                            }
                            tempStr = res.toString();
                            // Entity names become the localized statement or journal labels. Other
                            // values pass through as text.
                            if (StringUtils.equals(tempStr, "cas_bankstatement")) {
                                tempStr = ResManager.loadKDString("银行对账单", "CheckResultPlugin_21", "fi-cas-formplugin", new Object[] {});
                            } else if (StringUtils.equals(tempStr, "cas_bankjournal")) {
                                tempStr = ResManager.loadKDString("银行日记账", "CheckResultPlugin_22", "fi-cas-formplugin", new Object[] {});
                            }
                            details1.put(str, tempStr);
                            break;
                        }
                        case "source": {
                            if (res == null) {
                                details1.put(str, null);
                                break;
                            }
                            tempStr = res.toString();
                            // Stored source codes map to their CheckedResultSourceEnum names. A
                            // code matching none of the eight values leaves the source key out of
                            // the row.
                            if (StringUtils.equals(tempStr, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getValue())) {
                                details1.put(str, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getName());
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getValue())) {
                                details1.put(str, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getName());
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INTRODUCE_BYHAND.getValue())) {
                                details1.put(str, CheckedResultSourceEnum.INTRODUCE_BYHAND.getName());
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.ADD_BYHAND.getValue())) {
                                details1.put(str, CheckedResultSourceEnum.ADD_BYHAND.getName());
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.ENTER_BYHAND.getValue())) {
                                details1.put(str, CheckedResultSourceEnum.ENTER_BYHAND.getName());
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.BILL_PRODUCE.getValue())) {
                                details1.put(str, CheckedResultSourceEnum.BILL_PRODUCE.getName());
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.STANDARD_IMPORT.getValue())) {
                                details1.put(str, CheckedResultSourceEnum.STANDARD_IMPORT.getName());
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.VOUCHER_ACCOUNT.getValue())) {
                                details1.put(str, CheckedResultSourceEnum.VOUCHER_ACCOUNT.getName());
                            }
                            break;
                        }
                        case "matchcode": {
                            // The match code is the parent record's id as text, so all entries of
                            // record 5001 show "5001" and can be grouped in the sheet.
                            details1.put(str, dyObj1.getLong("id")+"");
                            break;
                        }
                        default:
                            details1.put(str, res);
                            break;
                    }
                }
                exportEntitySheet2.add(details1);
            }
        }
        // 创建表格和标题
        String fileUrl = null;
        // All rows go onto one sheet titled with the localized checked-results name. The same
        // text, turned into a temp file name, names the file.
        CreateExcelUtil.createExcelFile(wb,
                (String) ResManager.loadKDString("已对账结果", "CheckResultPlugin_23", "fi-cas-formplugin", new Object[] {}), exportTitleSheet2, exportEntitySheet2);
        try {
            // 创建对应的excel文件，获取文件路径
            String excelName = ResManager.loadKDString("已对账结果", "CheckResultPlugin_23", "fi-cas-formplugin", new Object[] {});
            excelName = CreateExcelUtil.getTempFilename1(excelName);
            fileUrl = CreateExcelUtil.writeFile(wb, excelName);
            // 下载excel文件
            this.getView().download(fileUrl);
        } catch (KDException e) {
            CheckResultPlugin.logger.error(e);
        } catch (Exception e) {
            CheckResultPlugin.logger.error(e);
        }
    }

    /**
     * 获取选中单据
     *
     * @return 选中单据的id
     */
    protected Set<Long> getSelectedIdList() {
        // Primary keys of the checked list are cast to Long. A different pk type fails here.
        final BillList billList = (BillList) this.getControl("billlistap_checked");
        final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        final Set<Long> idSet = new HashSet<>(selectedRows.size());
        for (final Object listSelectedRowValue : selectedRows) {
            final ListSelectedRow listSelectedRow = (ListSelectedRow) listSelectedRowValue;
            idSet.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        return idSet;
    }

    /**
     * 自动对账前传入开始日期和结束日期
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Auto checking receives begin and end dates as formatted strings through operation
        // variables.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("autocheck".equals(key)) {
            // 开始日期和结束日期
            op.getOption().setVariableValue("bizdate",
                DateUtils.formatString((Date)this.getModel().getValue("begindate"), "yyyy-MM-dd HH:mm:ss"));
            op.getOption().setVariableValue("bizdateend",
                DateUtils.formatString((Date)this.getModel().getValue("enddate"), "yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * Handles only autocheck. A zero bill count gives a fixed tip. Otherwise the non-null success
     * pks decide between a success count and the collected error messages.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        OperationResult result = args.getOperationResult();
        if ("autocheck".equalsIgnoreCase(operateKey)) {
            int count = result.getBillCount();
            logger.info("----->>> autocheck,count={}", count);
            // The shown count is the success pk list after null ids are removed, not getBillCount.
            if (count == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。", "CheckResultPlugin_27", "fi-cas-formplugin", new Object[] {}), 6000);
                return;
            }
            List<Object> successPkIds = result.getSuccessPkIds();
            logger.info("----->>> autocheck,before remove null,successPkIds.size()={}", successPkIds.size());
            // 移除所有为Null的元素
            successPkIds.removeIf(Objects::isNull);
            // Example: successPkIds [7, null, 9] becomes [7, 9], which refreshes the lists and
            // reports 2.
            logger.info("----->>> autocheck,after remove null,successPkIds.size()={}", successPkIds.size());
            if (!successPkIds.isEmpty()) {
                // 提示信息中记录自动对账成功记录数（不是成功的数据为0）
                // 刷新单据
                this.refresh();
                int sucCount = successPkIds.size();
                String tips = String.format(ResManager.loadKDString("自动对账成功，已勾对%s条数据。", "CheckResultPlugin_25", "fi-cas-formplugin", new Object[] {}), sucCount);
                this.getView().showSuccessNotification(tips, 6000);
            } else {
                // No non-null success pk remains, so up to five distinct error messages are shown
                // instead.
                this.getView().showTipNotification(decodeMultiErrorMsg(result), 6000);
            }
        }
    }

    /**
     * 按信息去重后拼接前5条错误信息
     *
     * @param operationResult 操作结果
     * @return 错误信息
     */
    public static String decodeMultiErrorMsg(OperationResult operationResult) {
        // 使用 TreeSet 过滤重复信息
        List<IOperateInfo> uniqueErrorInfos =
            operationResult.getAllErrorOrValidateInfo().stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(IOperateInfo::getMessage))), ArrayList::new));
        // The TreeSet keyed on getMessage keeps one info per message text and orders them by that
        // text. The first five are then concatenated with no separator; for example, messages "B",
        // "A", "B" give "AB".
        StringBuilder buf = new StringBuilder();
        int len = uniqueErrorInfos.size();
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(uniqueErrorInfos.get(i).getMessage());
        }
        return buf.toString();
    }

    /**
     * CONFIRM_BALANCE_CALLBACK runs the balance operation after the overwrite prompt.
     * CONFIRM_CHECKADJUST_CALLBACK reverses the ids cached under uncheckid. A No answer does
     * nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if ("CONFIRM_BALANCE_CALLBACK".equals(callBackId) && MessageBoxResult.Yes.equals(res)) {
            this.getView().invokeOperation("balance");
        } else if ("CONFIRM_CHECKADJUST_CALLBACK".equals(callBackId) && MessageBoxResult.Yes.equals(res)) {
            String unCheckId = (String)this.getPageCache().get("uncheckid");
            if (!CasHelper.isEmpty(unCheckId)) {
                // Example: "11,12" becomes {11, 12}. Passing false skips the adjustment date
                // check, so every parsed record is reversed.
                Set<Long> unCheckSets = Arrays.asList(unCheckId.split(",")).stream().map(s -> Long.parseLong(s)).collect(Collectors.toSet());
                this.reverseCheck(unCheckSets, false);
                this.refresh();
                // The reported count is the number of parsed ids, not a value returned by
                // reverseCheck.
                this.getView()
                    .showSuccessNotification(String.format(ResManager.loadKDString("成功撤销对账%s条记录", "CheckResultPlugin_16", "fi-cas-formplugin", new Object[] {}),
                        unCheckSets.size()));
            }
        }
    }

    /**
     * Rebuilds the statement or journal list filter from the search fields. Search keys for both
     * lists are cleared first, so a search on one list also removes the other list's cached search
     * from later refreshes.
     */
    private void quickSearch(final BillList billList, final SearchEnterEvent event) {
        final List<Map<String, Object>> fields = (List<Map<String, Object>>)event.getSearchFields();
        getPageCache().put("journalsearch", "");
        getPageCache().put("statesearch", "");
        getPageCache().put("journalname", "");
        getPageCache().put("statename", "");
        // A null field list means the search was cleared, and the filter is rebuilt from the
        // now-empty cache.
        if (fields == null) {
            if ("cas_bankstatement".equals(billList.getEntityId())) {
                // 设置列表过滤条件
                billList.setFilter(this.getBankStateFilter());
            } else if ("cas_bankjournal".equals(billList.getEntityId())) {
                // 设置列表过滤条件
                billList.setFilter(this.getJournalFilter());
            }
            billList.refresh();
        } else {
            // Within a field, each value gets a sub-filter, and the sub-filters are ORed. For
            // example, creditamount with values "100" and "200" becomes credit = 100 or credit =
            // 200.
            QFilter filter = null;
            String searchStr = "";
            String searchNameStr = "";
            for (int i = 0; i < fields.size(); i++) {
                Map<String, Object> field = fields.get(i);
                List<String> fieldName = (List<String>)field.get("fieldName");
                List<Object> fieldValue = (List<Object>)field.get("value");
                // The first value is cached as text, and getBankStateFilter and
                // getJournalFilter reuse it for later searches.
                searchStr = fieldValue.isEmpty() || fieldValue.get(0) == null ? "" : fieldValue.get(0).toString();
                for (Object value : fieldValue) {
                    QFilter subFilter = null;
                    // A single field name limits the match to that column, and that name is later
                    // cached so refreshes repeat a column search.
                    if (fieldName.size() == 1) {
                        searchNameStr = fieldName.get(0);
                        // 搜索字面是否为数字类型：整数、小数、负数
                        if ("creditamount".equals(fieldName.get(0)) && value != null && isBigDecimal(value.toString())) {
                            subFilter = new QFilter("creditamount", "=", new BigDecimal(value.toString()));
                        } else if ("debitamount".equals(fieldName.get(0)) && value != null && isBigDecimal(value.toString())) {
                            subFilter = new QFilter("debitamount", "=", new BigDecimal(value.toString()));
                        } else if ("oppunit".equals(fieldName.get(0))) {
                            subFilter = new QFilter("oppunit", "like", "%" + value + "%");
                        }
                    } else {
                        // Several field names give a fuzzy oppunit match, widened with exact
                        // credit and debit equality when the value is numeric.
                        subFilter = new QFilter("oppunit", "like", "%" + value + "%");
                        if (value != null && isBigDecimal(value.toString())) {
                            subFilter.or(new QFilter("creditamount", "=", new BigDecimal(value.toString())))
                                .or(new QFilter("debitamount", "=", new BigDecimal(value.toString())));
                        }
                    }
                    if (filter == null) {
                        filter = subFilter;
                    } else {
                        filter.or(subFilter);
                    }
                }
            }
            // The base filter is built after the cache was cleared, so it carries no search, and
            // the new filter is ANDed onto it. Only the first value and the single field name are
            // cached, so a later refresh rebuilds the search from that value alone.
            if ("cas_bankstatement".equals(billList.getEntityId())) {
                // 设置列表过滤条件
                billList.setFilter(this.getBankStateFilter().and(filter));
                getPageCache().put("statesearch", searchStr);
                getPageCache().put("statename", searchNameStr);
            } else if ("cas_bankjournal".equals(billList.getEntityId())) {
                // 设置列表过滤条件
                billList.setFilter(this.getJournalFilter().and(filter));
                getPageCache().put("journalname", searchNameStr);
                getPageCache().put("journalsearch", searchStr);
            }
            billList.refresh();
        }
    }

    /**
     * 手工勾对
     */
    private boolean handCheck(String checkType) {
        // Both lists need at least one selected row. The selection pairing and saving are done by
        // CheckByHandHelper, and its boolean result decides whether itemClick refreshes and
        // reports success.
        final IFormView view = this.getView();
        final BillList stateBillList = (BillList) this.getControl("billlistap_state");
        // 选中的对账单
        ListSelectedRowCollection stateBillRows = stateBillList.getSelectedRows();
        final BillList journalBillList = (BillList) this.getControl("billlistap_journal");
        // 选中的日记账
        ListSelectedRowCollection journalBillRows = journalBillList.getSelectedRows();
        if (stateBillRows.size() == 0 || journalBillRows.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请在两个列表中分别选中需要对账的数据!", "CheckResultPlugin_2", "fi-cas-formplugin", new Object[] {}));
            return false;
        }
        return CheckByHandHelper.checkByHand(stateBillRows, journalBillRows, checkType, view);
    }

    /**
     * 单边勾对
     */
    private boolean handCheckSingle() {
        // Exactly one list may have a selection. Two statement rows with no journal rows pass,
        // while one row in each list, or none in either, is rejected. Type "3" is passed to the
        // helper.
        final IFormView view = this.getView();
        final BillList stateBillList = (BillList) this.getControl("billlistap_state");
        // 选中的对账单
        ListSelectedRowCollection stateBillRows = stateBillList.getSelectedRows();
        final BillList journalBillList = (BillList) this.getControl("billlistap_journal");
        // 选中的日记账
        ListSelectedRowCollection journalBillRows = journalBillList.getSelectedRows();
        if (stateBillRows.size() == 0 && journalBillRows.size() == 0 || ((stateBillRows.size() > 0 && journalBillRows.size() > 0))) {
            view.showTipNotification(ResManager.loadKDString("请选择日记账或对账单需要对账的数据!", "CheckResultPlugin_6", "fi-cas-formplugin", new Object[] {}));
            return false;
        }
        return CheckByHandHelper.checkByHand(stateBillRows, journalBillRows, "3", view);
    }

    /**
     * Runs in one required transaction. It reads the checked results created by the current user
     * with batchno "1", splits their entry object ids by type, deletes those results, and resets
     * the check flag of the referenced rows through direct SQL.
     */
    private boolean unCheckByRule() {
        try (TXHandle h = TX.required("checkresult_uncheckByrule")) {
            try {
                Set<Long> stateIdset = new HashSet<Long>();
                Set<Long> journalIdset = new HashSet<Long>();
                // 当前操作用户id
                String userId = RequestContext.get().getUserId();
                // This same filter selects the ids to reset and the records to delete, so both
                // steps cover the same results.
                QFilter filter = new QFilter("creator", "=", userId).and(new QFilter("batchno", "=", "1"));
                // The query returns one row per entry, so a record with three entries yields three
                // rows here.
                DynamicObjectCollection checkResult = QueryServiceHelper.query("cas_checkedresult", "id,entry.bizobject,entry.bizobjectid", new QFilter[] {filter});
                if (checkResult != null && checkResult.size() > 0) {
                    for (final DynamicObject result : checkResult) {
                        // Any entry whose object is not a bank statement is treated as a journal
                        // id.
                        if ("cas_bankstatement".equals(result.getString("entry.bizobject"))) {
                            stateIdset.add(result.getLong("entry.bizobjectid"));
                        } else {
                            journalIdset.add(result.getLong("entry.bizobjectid"));
                        }
                    }
                }
                // 银行对账单和日记账id都不可以是空串
                if (stateIdset.size() == 0 || journalIdset.size() == 0) {
                    // Both sets must be non-empty. Returning here writes nothing, so the
                    // transaction has nothing to roll back.
                    this.getView().showTipNotification(ResManager.loadKDString("无法撤销，系统中不存在自动对账记录。", "CheckResultPlugin_14", "fi-cas-formplugin", new Object[] {}));
                    return false;
                }
                // 删除 已对账记录 表中记录
                DeleteServiceHelper.delete("cas_checkedresult", new QFilter[] {filter});
                // 更改银行对账单撤销勾对状态
                String stateSql = "update t_cas_bankstatement set fischeck=0 where fid in " + kd.fi.cas.util.StringUtils.setToString(stateIdset);
                // Each table is updated through the DB route of its own entity. The id set is
                // rendered as text and appended after in.
                DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateSql, new Object[] {});
                // 更改银行日记账撤销勾对状态
                String journalSql = "update t_cas_bankjournal set fischeck=0 where fid in " + kd.fi.cas.util.StringUtils.setToString(journalIdset);
                DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalSql, new Object[] {});
            } catch (Exception e) {
                // Any failure marks the transaction for rollback, which also undoes the delete
                // above, and is rethrown as a system-error KDException.
                h.markRollback();
                logger.error("按规则撤销对账抛异常：" + e);
                throw new KDException(e, BosErrorCode.systemError, new Object[] {});
            }
        }
        return true;
    }

    /**
     * Deletes checked result records and resets fischeck to 0 on their statement and journal rows,
     * all in one transaction. With isNeedCheck true, records dated on or before the latest balance
     * adjustment are kept. Kept ids are removed from the caller's set and returned.
     */
    private Set<Long> reverseCheck(final Set<Long> checkedBillIds, boolean isNeedCheck) {
        // 记录未反对账的记录id
        Set<Long> unCheckIds = new HashSet<>();
        try (TXHandle h = TX.required("checkresult_reversecheck")) {
            try {
                // Only the id and the entry object type, id and date are loaded, which is all the
                // date check and flag reset need.
                DynamicObject[] checkedArr =
                        BusinessDataServiceHelper.load("cas_checkedresult", "id,entry.bizobject,entry.bizobjectid,entry.bizdate",
                                new QFilter[]{new QFilter("id", "in", checkedBillIds)});
                Set<Long> stateIdset = new HashSet<Long>();
                Set<Long> journalIdset = new HashSet<Long>();
                for (final DynamicObject data : checkedArr) {
                    DynamicObjectCollection entrys = data.getDynamicObjectCollection("entry");
                    // 查找最新的余额调节表
                    DynamicObject balance = CheckByHandHelper.getLastBalanceAdjust(this.getView());
                    // For each record, the latest entry date of each side is tracked. For example,
                    // journal entries dated 03-01 and 03-05 give journalDate 03-05.
                    Date stateDate = null;
                    Date journalDate = null;
                    Set<Long> stateIdsetTemp = new HashSet<Long>();
                    Set<Long> journalIdsetTemp = new HashSet<Long>();
                    for (int j = 0; j < entrys.size(); j++) {
                        final DynamicObject entry = (DynamicObject)entrys.get(j);
                        if ("cas_bankjournal".equals(entry.getString("bizobject"))) {
                            journalIdsetTemp.add(entry.getLong("bizobjectid"));
                            Date tempDateJournal = entry.getDate("bizdate");
                            journalDate = journalDate == null ? tempDateJournal : journalDate.before(tempDateJournal) ? tempDateJournal : journalDate;
                        } else if ("cas_bankstatement".equals(entry.getString("bizobject"))) {
                            stateIdsetTemp.add(entry.getLong("bizobjectid"));
                            Date tempDateState = entry.getDate("bizdate");
                            stateDate = stateDate == null ? tempDateState : stateDate.before(tempDateState) ? tempDateState : stateDate;
                        }
                    }
                    //isNeedCheck为false时余额调节表已经完成校验，不需要再时间校验
                    if(isNeedCheck && balance != null) {
                        // The latest adjustment's status is cached for the single-record message
                        // in itemClick.
                        final Date bizDate = balance.getDate("bizdate");
                        getPageCache().put("billstatus", balance.getString("billstatus"));
                        // 余额调节表没有业务日期时跳过日期校验
                        if (null == bizDate) {
                            // The entries are collected here, since the continue skips the addAll
                            // below and the record itself is still deleted.
                            stateIdset.addAll(stateIdsetTemp);
                            journalIdset.addAll(journalIdsetTemp);
                            continue;
                        }
                        // 余额调节表已经建立
                        if ((stateDate != null && journalDate != null && stateDate.compareTo(bizDate) <= 0
                                && journalDate.compareTo(bizDate) <= 0)
                                || (stateDate != null && stateDate.compareTo(bizDate) <= 0 && journalDate == null)
                                || (journalDate != null && journalDate.compareTo(bizDate) <= 0 && stateDate == null)) {
                            // 有时间小于等于最新余额调节表的日期的id去除
                            checkedBillIds.remove(data.getLong("id"));
                            // 记录未反对账的 记录id
                            unCheckIds.add(data.getLong("id"));
                            // A record is kept only when every side it has ends on or before the
                            // adjustment date. With an adjustment dated 03-31, state 03-20 and
                            // journal 03-25 keep the record, while state 03-20 and journal 04-02
                            // let it be reversed.
                            continue;
                        }
                    }
                    // Reached when no check applies or the record passed it, so its entries join
                    // the rows to reset.
                    stateIdset.addAll(stateIdsetTemp);
                    journalIdset.addAll(journalIdsetTemp);
                }
                // Every record was kept, so nothing is deleted or reset.
                if (checkedBillIds.size() == 0) {
                    return unCheckIds;
                }
                // Deletes only the records still in the caller's set after the kept ones were
                // removed.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cas_checkedresult"), checkedBillIds.toArray());
                // 更改银行对账单反对账状态
                if (stateIdset.size() > 0) {
                    // The reset runs only for sides that gathered ids, so a reversal with
                    // statement entries alone issues a single update.
                    String stateSql = "update t_cas_bankstatement set fischeck=0 where fid in " + kd.fi.cas.util.StringUtils.setToString(stateIdset);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateSql, new Object[] {});
                }
                // 更改银行日记账反对账状态
                if (journalIdset.size() > 0) {
                    String journalSql = "update t_cas_bankjournal set fischeck=0 where fid in " + kd.fi.cas.util.StringUtils.setToString(journalIdset);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalSql, new Object[] {});
                }
            } catch (Exception e) {
                // A failure rolls back the delete and both updates together, then surfaces as a
                // system-error KDException.
                h.markRollback();
                logger.error("反对账抛异常：" + e);
                throw new KDException(e, BosErrorCode.systemError, new Object[] {});
            }
        }
        return unCheckIds;
    }

    /**
     * 刷新用户界面
     */
    private void refresh() {

        // Each list reapplies its filter, drops its selection, reloads, and refocuses near its
        // cached row index. The selection sums are then zeroed, because every selection has just
        // been cleared.
        final BillList checkedBillList = (BillList) this.getControl("billlistap_checked");
        checkedBillList.setFilter(this.getCheckedFilter());
        checkedBillList.clearSelection();
        checkedBillList.refresh();
        String checkRowIndex = getPageCache().get("checkRowIndex");
        if (CasHelper.isNotEmpty(checkRowIndex)) {
            // The cached index is clamped to the last row. A cached 20 with 12 rows focuses row
            // 11.
            int pageRow = checkedBillList.getListModel().getDataCount() - 1;
            Integer RowIndex = Integer.valueOf(checkRowIndex);
            if (RowIndex > pageRow) {
                RowIndex = pageRow;
            }
            checkedBillList.focusCell(RowIndex, "bizdate");
        }

        final BillList stateBillList = (BillList) this.getControl("billlistap_state");
        stateBillList.setFilter(this.getBankStateFilter());
        stateBillList.clearSelection();
        stateBillList.refresh();
        String stateRowIndex = getPageCache().get("stateRowIndex");
        if (CasHelper.isNotEmpty(stateRowIndex)) {
            int pageRow = stateBillList.getListModel().getDataCount() - 1;
            Integer RowIndex = Integer.valueOf(stateRowIndex);
            // In the unmatched lists, an index above 15 moves 5 rows further down before clamping.
            // A cached 20 becomes 25, then the last row if the list is shorter.
            if (RowIndex > 15) {
                RowIndex = RowIndex + 5;
            }
            if (RowIndex > pageRow) {
                RowIndex = pageRow;
            }
            stateBillList.focusCell(RowIndex, "");
        }

        final BillList journalBillList = (BillList) this.getControl("billlistap_journal");
        journalBillList.setFilter(this.getJournalFilter());

        IListModel journalModel = journalBillList.getListModel();
        // The journal provider is installed again before reloading, so voucher-sourced rows keep
        // showing voucher numbers after a refresh.
        journalModel.setProvider(new JournalListDataProvider());

        journalBillList.clearSelection();
        journalBillList.refresh();
        String journalRowIndex = getPageCache().get("journalRowIndex");
        if (CasHelper.isNotEmpty(journalRowIndex)) {
            int pageRow = journalBillList.getListModel().getDataCount() - 1;
            Integer RowIndex = Integer.valueOf(journalRowIndex);
            if (RowIndex > 15) {
                RowIndex = RowIndex + 5;
            }
            if (RowIndex > pageRow) {
                RowIndex = pageRow;
            }
            journalBillList.focusCell(RowIndex, "");
        }

        // Sums are reset to zero here, not recomputed, since no rows remain selected.
        this.getModel().setValue("desumcount", BigDecimal.ZERO);
        this.getModel().setValue("cesumcount", BigDecimal.ZERO);
        this.getModel().setValue("journaldecount", BigDecimal.ZERO);
        this.getModel().setValue("journalcecount", BigDecimal.ZERO);
    }

    /**
     * 构造银行对账单Filter
     *
     * @return 银行对账单过滤条件
     */
    private QFilter getBankStateFilter() {
        // Conditions: account, currency, unchecked rows, the bank flag and valid rows. The
        // begin-date bound is skipped when unreachdata is set. The end bound applies only when
        // both dates are set. A cached search adds one more condition.
        final DynamicObject accountBank = (DynamicObject)this.getModel().getValue("accountbank");
        final DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
        filter = filter.and("currency", "=", currency.getLong("id"));
        filter = filter.and("ischeck", "=", "0");
        // 勾选了未达数据时不限制开始日期，未勾选时只取开始日期之后的数据
        if (this.getModel().getValue("begindate") != null && !(boolean)this.getModel().getValue("unreachdata")) {
            // With unreachdata set, older unmatched statements stay visible regardless of the
            // begin date.
            filter = filter.and("bizdate", ">=", this.getModel().getValue("begindate"));
        }
        if (this.getModel().getValue("begindate") != null && this.getModel().getValue("enddate") != null) {
            filter = filter.and("bizdate", "<=", this.getModel().getValue("enddate"));
        }

        // The search text and field name come from the cache written by quickSearch, so refreshes
        // repeat the last statement search.
        final Object stateSearch = getPageCache().get("statesearch");
        Object stateName = getPageCache().get("statename");
        // A cached field name gives a single-column condition. For example, oppunit with "abc"
        // adds oppunit like "%abc%", and an amount column with non-numeric text adds nothing.
        if (EmptyUtil.isNoEmpty(stateName) && EmptyUtil.isNoEmpty(stateSearch)) {
            // 搜索字面是否为数字类型：整数、小数、负数
            if ("creditamount".equals(stateName) && isBigDecimal(stateSearch.toString())) {
                filter = filter.and(new QFilter("creditamount", "=", new BigDecimal(stateSearch.toString())));
            } else if ("debitamount".equals(stateName) && isBigDecimal(stateSearch.toString())) {
                filter = filter.and(new QFilter("debitamount", "=", new BigDecimal(stateSearch.toString())));
            } else if ("oppunit".equals(stateName)) {
                filter = filter.and(new QFilter("oppunit", "like", "%" + stateSearch + "%"));
            }
        } else {
            // Without a field name, the text matches oppunit fuzzily, and also credit or debit
            // exactly when it is numeric.
            if (EmptyUtil.isNoEmpty(stateSearch)) {
                QFilter filterSearch = new QFilter("oppunit", "like", "%" + stateSearch + "%");
                if (isBigDecimal(stateSearch.toString())) {
                    filterSearch.or(new QFilter("creditamount", "=", new BigDecimal(stateSearch.toString())))
                        .or(new QFilter("debitamount", "=", new BigDecimal(stateSearch.toString())));
                }
                filter = filter.and(filterSearch);
            }
        }
        // 查询银行账号为【是】的数据
        filter.and(new QFilter("isbank", "=", "1"));
        // 查询银行对账单是有效的数据
        filter.and(new QFilter("isvalid", "=", "1"));
        return filter;
    }

    /**
     * 构造银行日记账Filter
     *
     * @return 银行日记账过滤条件
     */
    private QFilter getJournalFilter() {
        // 选中的主组织ID
        final DynamicObject mainOrg = (DynamicObject)this.getModel().getValue("org");
        // Account, currency, unchecked and valid rows are required. An org condition is added when
        // the model org differs from the account's creating org. Dates bound bookdate rather than
        // bizdate.
        final DynamicObject accountBank = (DynamicObject)this.getModel().getValue("accountbank");
        final DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
        // 非自有账号查询发起组织的数据
        if (mainOrg != null && mainOrg.getLong("id") != ((DynamicObject)accountBank.get("createorg")).getLong("id")) {
            // The account's createorg is dereferenced directly, so accounts without one fail here.
            filter.and(new QFilter("org", "in", mainOrg.getPkValue()));
        }
        filter = filter.and("currency", "=", currency.getLong("id"));
        filter = filter.and("ischeck", "=", "0");
        filter = filter.and("isvalid", "=", "1");
        // 勾选了未达数据时不限制开始日期，未勾选时只取开始日期之后的数据
        if (this.getModel().getValue("begindate") != null && !(boolean)this.getModel().getValue("unreachdata")) {
            filter = filter.and("bookdate", ">=", this.getModel().getValue("begindate"));
        }
        // Unlike the statement filter, the end bound applies whenever an end date is set, even
        // without a begin date.
        if (this.getModel().getValue("enddate") != null) {
            filter = filter.and("bookdate", "<=", this.getModel().getValue("enddate"));
        }
        final Object journalsearch = getPageCache().get("journalsearch");
        Object journalName = getPageCache().get("journalname");
        // The search handling matches getBankStateFilter but reads the journal cache keys.
        if (EmptyUtil.isNoEmpty(journalName) && EmptyUtil.isNoEmpty(journalsearch)) {
            // 搜索字面是否为数字类型：整数、小数、负数
            if ("creditamount".equals(journalName) && isBigDecimal(journalsearch.toString())) {
                filter = filter.and(new QFilter("creditamount", "=", new BigDecimal(journalsearch.toString())));
            } else if ("debitamount".equals(journalName) && isBigDecimal(journalsearch.toString())) {
                filter = filter.and(new QFilter("debitamount", "=", new BigDecimal(journalsearch.toString())));
            } else if ("oppunit".equals(journalName)) {
                filter = filter.and(new QFilter("oppunit", "like", "%" + journalsearch + "%"));
            }
        } else {
            if (EmptyUtil.isNoEmpty(journalsearch)) {
                QFilter filterSearch = new QFilter("oppunit", "like", "%" + journalsearch + "%");
                if (isBigDecimal(journalsearch.toString())) {
                    filterSearch.or(new QFilter("creditamount", "=", new BigDecimal(journalsearch.toString())))
                        .or(new QFilter("debitamount", "=", new BigDecimal(journalsearch.toString())));
                }
                filter = filter.and(filterSearch);
            }
        }

        // 设置数据权限的过滤条件
        final BillList journalBillList = (BillList) this.getControl("billlistap_journal");
        // Every QFilter of the list's own filter parameter is ANDed in, so both the list and the
        // select-all sums respect it.
        List<QFilter> rowFilters = journalBillList.getFilterParameter().getQFilters();
        if (EmptyUtil.isNoEmpty(rowFilters)) {
            for (QFilter rowFilter : rowFilters) {
                filter = filter.and(rowFilter);
            }
        }

        return filter;
    }

    /**
     * 构造已对结果Filter
     *
     * @return 已对账记录过滤条件
     */
    private QFilter getCheckedFilter() {
        // Builds the conditions on entry fields, queries the matching record ids, and returns an
        // id-in filter. The list cannot filter on entry ids directly, so the ids are materialized
        // here.
        final DynamicObject orgObj = (DynamicObject)this.getModel().getValue("org");
        // 选中的银行账号ID
        final DynamicObject accountBank = (DynamicObject)this.getModel().getValue("accountbank");
        final DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
        if (currency != null) {
            filter = filter.and("currency", "=", currency.getLong("id"));
        }
        // 非自有账号查询条件为发起组织
        if (!AccountBankHelper.isAuthorityAccount(accountBank, orgObj)) {
            // For accounts that are not authority accounts of the org, only records whose entries
            // belong to the org remain.
            filter.and(new QFilter("entry.org", "=", orgObj.getPkValue()));
        }
        // The date range applies only when both dates are set, and it tests entry bizdate.
        if (this.getModel().getValue("begindate") != null && this.getModel().getValue("enddate") != null) {
            filter = filter.and("entry.bizdate", ">=", this.getModel().getValue("begindate"));
            filter = filter.and("entry.bizdate", "<=", this.getModel().getValue("enddate"));
        }
        final Object checksearch = getPageCache().get("checksearch");
        Object checkfieldName = getPageCache().get("checkfieldname");
        // Same search rules as the unmatched lists, applied to entry fields and read from
        // checksearch and checkfieldname.
        if (EmptyUtil.isNoEmpty(checkfieldName) && EmptyUtil.isNoEmpty(checksearch)) {
            // 搜索字面是否为数字类型：整数、小数、负数
            if ("creditamount".equals(checkfieldName) && isBigDecimal(checksearch.toString())) {
                filter = filter.and(new QFilter("entry.creditamount", "=", new BigDecimal(checksearch.toString())));
            } else if ("debitamount".equals(checkfieldName) && isBigDecimal(checksearch.toString())) {
                filter = filter.and(new QFilter("entry.debitamount", "=", new BigDecimal(checksearch.toString())));
            } else if ("oppunit".equals(checkfieldName)) {
                filter = filter.and(new QFilter("entry.oppunit", "like", "%" + checksearch + "%"));
            }
        } else {
            if (EmptyUtil.isNoEmpty(checksearch)) {
                QFilter filterSearch = new QFilter("entry.oppunit", "like", "%" + checksearch + "%");
                if (isBigDecimal(checksearch.toString())) {
                    filterSearch.or(new QFilter("entry.creditamount", "=", new BigDecimal(checksearch.toString())))
                        .or(new QFilter("entry.debitamount", "=", new BigDecimal(checksearch.toString())));
                }
                filter = filter.and(filterSearch);
            }
        }
        // 此列表一个单据会有多行，所以这里的过滤需要带上entry而不是带上单据表头的字段，但是entry时分录id又不能用在设置过滤条件上去，所以要再query下
        final DynamicObjectCollection coll = QueryServiceHelper.query("cas_checkedresult", "id", filter.toArray());
        // Entry-level rows repeat their record id, and the set collapses them to one id per
        // record.
        Set<Long> idSet = new HashSet<Long>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject dynamicObject = coll.get(i);
            idSet.add(dynamicObject.getLong("id"));
        }
        return new QFilter("id", "in", idSet);
    }

    /**
     * 获取当前日期距离开始日期（即已完成初始化对应期间起始日期）有无余额调节表数据（回传余额调节表定型状态）
     *
     * @return 暂存余额调节表的日期、当日余额调节表的状态或空串
     */
    public String getBalance() {
        // Returns "" when initialization is unfinished or no adjustment exists between the start
        // period and the end date. Otherwise the first adjustment in saved status yields its
        // formatted date, and an adjustment on the compared date yields its status.
        final DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        final DynamicObject initObj = PeriodHelper.getCasInitInfo(org.getLong("id"));
        if (initObj == null || !initObj.getBoolean("isfinishinit")) {
            logger.info("组织：【{}】未进行初始化......", org.getLong("id"));
            return "";
        }
        final DynamicObject startperiod = (DynamicObject)initObj.getDynamicObject("startperiod");
        Date date = (Date)this.getModel().getValue("enddate");
        // The range runs from the start period's begin date to the model end date, over
        // adjustments matching account, org, currency and a non-zero period.
        final QFilter filter = this.getBaseQfilter().and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"), true))
            .and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false)));
        DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[] {filter});
        if (balances == null || balances.length == 0) {
            return "";
        }

        // 结束日期晚于当前日期时，按当前日期比较
        if (date.after(DateUtils.getCurrentDate())) {
            // A future end date is compared as today. With an end date next month, only an
            // adjustment dated today matches in the same-day check.
            date = DateUtils.getCurrentDate();
        }

        // Order matters. A saved adjustment encountered earlier wins over a same-day match later
        // in the array, so the caller asks to overwrite.
        for (final DynamicObject balance : balances) {
            if (BillStatusEnum.SAVE.getValue().equals(balance.getString("billstatus"))) {
                return DateUtils.formatString(balance.getDate("bizdate"), "yyyy-MM-dd");
            }
            if (DateUtils.isSameDay(balance.getDate("bizdate"), date)) {
                return balance.getString("billstatus");
            }
        }
        return "";
    }

    /**
     * Base filter for balance adjustments: bank account, org and currency from the model, with
     * period not equal to 0.
     */
    private QFilter getBaseQfilter() {
        final DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // 银行账号
        final DynamicObject accountBank = (DynamicObject)this.getModel().getValue("accountbank");
        final DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        QFilter filter = new QFilter("bankaccount", "=", accountBank.getLong("id"));
        filter = filter.and("org", "=", org.getPkValue()).and("currency", "=", currency.getLong("id")).and("period", "!=", 0);
        return filter;
    }

    /**
     * 计算对账单或日记账选中行的借贷金额合计
     */
    private void getCountByClick(ListSelectedRowCollection listSelects, final String entityName) {
        // Sums debit and credit over the given rows with an ungrouped groupBy, which yields at
        // most one row. The two DataSets are closed by try-with-resources. The totals go to the
        // statement fields for cas_bankstatement and to the journal fields for any other entity.
        BigDecimal debitamount = BigDecimal.ZERO;
        BigDecimal creditamount = BigDecimal.ZERO;
        if (listSelects != null && listSelects.size() > 0) {
            // 选中行的id
            List<Long> ids = new ArrayList<Long>(listSelects.size());
            listSelects.forEach(listSelect -> ids.add((Long)listSelect.getPrimaryKeyValue()));

            // An empty or null selection skips the query and writes zero into both fields.
            QFilter filter = new QFilter("id", "in", ids);
            // 汇总借贷金额
            try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CheckResultPlugin.class.getName() + "." + entityName, entityName,
                "debitamount,creditamount", new QFilter[] {filter}, null);
                DataSet finalJournalDataSet = balanceRawDataSet.groupBy().sum("debitamount").sum("creditamount").finish();) {
                // Without group keys, the loop runs at most once, so the last row read is the
                // total.
                Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    debitamount = next.getBigDecimal("debitamount");
                    creditamount = next.getBigDecimal("creditamount");
                }
            }
        }
        // The field names are chosen by entity: cas_bankstatement writes desumcount and
        // cesumcount, and anything else writes journaldecount and journalcecount.
        this.getModel().setValue("cas_bankstatement".equals(entityName) ? "desumcount" : "journaldecount", debitamount);
        this.getModel().setValue("cas_bankstatement".equals(entityName) ? "cesumcount" : "journalcecount", creditamount);
    }

    /**
     * Same aggregation as getCountByClick, but from a prepared filter. A null filter writes zeros,
     * which is how clear-selection resets the sums.
     */
    private void getCountBySelectAll(QFilter filter, final String entityName) {
        BigDecimal debitamount = BigDecimal.ZERO;
        BigDecimal creditamount = BigDecimal.ZERO;
        if (filter != null) {
            // 汇总借贷金额
            try(DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CheckResultPlugin.class.getName() + "." + entityName, entityName,
                "debitamount,creditamount", new QFilter[] {filter}, null);
                DataSet finalJournalDataSet = balanceRawDataSet.groupBy().sum("debitamount").sum("creditamount").finish();) {
                Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    debitamount = next.getBigDecimal("debitamount");
                    creditamount = next.getBigDecimal("creditamount");
                }
            }
        }
        this.getModel().setValue("cas_bankstatement".equals(entityName) ? "desumcount" : "journaldecount", debitamount);
        this.getModel().setValue("cas_bankstatement".equals(entityName) ? "cesumcount" : "journalcecount", creditamount);
    }

    /**
     * 是否为大浮点数
     * @param str 字符串
     * @return 是否为数字
     */
    private boolean isBigDecimal(String str) {
        // Accepts texts such as "12", "-3", "+7", ".5" and "-0.25". Rejects "12.", "1e3", "1,000"
        // and the empty string, so new BigDecimal is only reached for plain decimal text.
        return isInteger(str) || isDouble(str);
    }

    /**
     * 整数判断
     * @param str 字符串
     * @return 是否为整数
     */
    private boolean isInteger(String str) {
        // Optional sign followed by one or more digits. The pattern is compiled on each call.
        if (null == str || "".equals(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
        return pattern.matcher(str).matches();
    }

    /**
     * 浮点数判断
     * @param str 字符串
     * @return 是否为小数
     */
    private boolean isDouble(String str) {
        // Optional sign, optional integer digits, a dot, then at least one digit, so ".5" passes
        // and "5." does not.
        if (null == str || "".equals(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[-\\+]?\\d*[.]\\d+$");
        return pattern.matcher(str).matches();
    }

    /**
     * 查询余额
     *
     * @param endDate 结束日期
     * @param accountBankId 银行账户id
     * @param currencyId 币别id
     */
    private void getBalance(Date endDate, Long accountBankId, Long currencyId) {
        // Any null argument returns before both balances, leaving journalamt and stmtamt
        // unchanged.
        logger.info("endDate：{}，accountBankId：{}，currencyId：{}", endDate, accountBankId, currencyId);
        if (endDate == null || accountBankId == null || currencyId == null) {
            return;
        } else {
            // The journal balance is computed for the account and currency up to endDate.
            BigDecimal bankBalance =  balanceCountService.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
            getModel().setValue("journalamt", bankBalance);
        }
        // Statement balances are fetched as a batch for a one-account set, keyed
        // "accountId-currencyId". Account 1001 with currency 7 reads key "1001-7", and stmtamt is
        // set only when that key has a value.
        Set<Long> accounts = new HashSet<>(1);
        accounts.add(accountBankId);
        Map<String, BigDecimal> statmBalanceMap = balanceCountService.getStatmBalanceBatch(accounts, endDate);
        String key = accountBankId + "-" + currencyId;
        if (statmBalanceMap != null && statmBalanceMap.get(key) != null) {
            getModel().setValue("stmtamt", statmBalanceMap.get(key));
        }
    }

    /**
     * 绑定数据前，设置journalBillList的ListDataProvider
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Installs the voucher-number provider on the journal list before the form binds its data,
        // then clears the selection and reloads so the first page already uses it.
        BillList journalBillList = (BillList) this.getControl("billlistap_journal");
        IListModel journalModel = journalBillList.getListModel();
        journalModel.setProvider(new JournalListDataProvider());
        journalBillList.clearSelection();
        journalBillList.refresh();
    }

    /**
     * 查询时，把来源为凭证的日记账的来源单据号替换为凭证号
     */
    static class JournalListDataProvider extends ListDataProvider {
        /**
         * Loads the requested page, resolves source numbers for all its rows in one
         * VoucherBookService call, and rewrites sourcebillnumber in place for rows whose
         * sourcebilltype is gl_voucher.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);

            // Results are keyed by row object, so lookups below must use the same row instances
            // that were passed in.
            Map<DynamicObject, SourceNumber> voucherNoCache = new VoucherBookService().getSourceNumbers(rows, "cas_bankjournal");
            rows.forEach(d -> {
                if ("gl_voucher".equals(d.getString("sourcebilltype"))) {
                    SourceNumber sourceNumber = voucherNoCache.get(d);
                    // A row whose voucher is gone has no entry and keeps its own number.
                    if (sourceNumber == null) {
                        return;
                    }
                    // The row object is changed in place, so the list shows the voucher number
                    // while the stored journal keeps its own source bill number.
                    d.set("sourcebillnumber", sourceNumber.getVoucherNo());
                }
            });
            return rows;
        }
    }
}
