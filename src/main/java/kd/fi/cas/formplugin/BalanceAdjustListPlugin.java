/*
 * Drives the list page of balance adjustment records: it fills the common filter drop-downs for
 * organization, bank account and period, turns a chosen period into bizdate ranges when the list
 * is queried, and exports records to a two-sheet Excel workbook. The organization choice flows
 * through the page cache. filterColumnSetFilter stores the first chosen org id under filterFields,
 * which getPeriod reads. filterContainerSearchClick stores the full selection under
 * selectedOrgIdList, which the bank account F7 and the re-run of filterContainerInit read. Virtual
 * bank accounts are excluded from the list query and from the bank account choices.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.CheckedResultSourceEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CreateExcelUtil;
import kd.fi.cas.util.EmptyUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Extends the standard list plugin; the platform calls the overridden event methods, and filter
 * state is split between instance fields and the page cache.
 */
public class BalanceAdjustListPlugin extends AbstractListPlugin {
    /**
     * Set by filterContainerSearchClick from isEqualList, so true means the new org selection
     * matches the cached one; with no cached selection it becomes false. Only that method reads
     * it.
     */
    private boolean orgChange = true;
    /**
     * Org ids of the last search; once non-empty it replaces the org filter's default values when
     * filterContainerInit builds the bank account choices.
     */
    private List<Object> selectedOrgIdList = new ArrayList<>();
    /**
     * Org id, as the string from filterFields, whose period lookup threw; getPeriod skips that org
     * afterwards, so the notification is not repeated for it on each rebuild.
     */
    private String cacheOrgIdNotInit = null;
    /**
     * Kept from the first init so filterContainerSearchClick can call filterContainerInit again
     * and rebuild the combo items for the new org selection.
     */
    private FilterContainerInitArgs initArgs;
    private static final Log logger = LogFactory.getLog(BalanceAdjustListPlugin.class);
    private static final int maxLength = 50;
    /**
     * Entity of the listed records, used for the reload during export, the selected-row query and
     * the org permission lookup.
     */
    private static final String FORMNAME = "cas_balanceadjust";
    /**
     * Property paths read from each record for the summary sheet, in the same order as the 16
     * titles from getExportHeadTitle1; the first seven are shared columns that also lead every
     * detail row.
     */
    protected final static String[] exportFieldSheet1 = {
            "org.number" ,  "org.name" ,  "bizdate",  "bankaccount.name",  "bankaccount.bankaccountnumber",
            "bankcgsetting.name" ,  "currency.name","journalbalamt", "bankgotamt","bankpayedamt","adjustjournalamt" ,
            "statmntbalamt","entprgotamt","entprpayedamt","adjuststatementamt","diffamount"

    };

    /**
     * Paths for detail rows built from enter_entry. Index 7 onward is read from the entry;
     * value_1, source, value_2 and value_3 are computed in exportExcelFile rather than taken
     * directly.
     */
    private final static String[] exportFieldSheet2 = {
            "org.number" ,  "org.name" ,  "bizdate",  "bankaccount.name",  "bankaccount.bankaccountnumber",
            "bankcgsetting.name" ,  "currency.name","value_1", "source","enter_bizdate","bookdate","pddate","value_2",
            "value_3","enter_description","bankvouvherno","bank_vouchernumber","enter_settletype","trans_property","enter_reason","beizhu","enter_settlenumber"

    };

    /**
     * Same layout for rows built from bank_entry; both kinds of row go to the one detail sheet
     * under the titles of getExportHeadTitle2, so the two arrays must stay position-aligned with
     * those titles.
     */
    private final static String[] exportFieldSheet3 = {
            "org.number" ,  "org.name" ,  "bizdate",  "bankaccount.name",  "bankaccount.bankaccountnumber",
            "bankcgsetting.name" ,  "currency.name","value_1", "billsource","bank_bizdate","bank_bookdate","pddate","value_2",
            "value_3","bank_description","bank_billnumber","bank_vouchernumber","bank_settletype","trans_property","bank_reason","beizhu","bank_settlenumber"

    };

    /**
     * Replaces the period.id condition with bizdate ranges taken from the bd_period records, then
     * adds the exclusion of virtual bank accounts. The start condition period != 0 is kept and the
     * ranges are ANDed onto it; with two periods P1 and P2 selected the result is period != 0 AND
     * ((bizdate in P1) OR (bizdate in P2)).
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        QFilter bizdateFilter = new QFilter("period","!=",0);
        // 会计周期过滤
        for(QFilter qFilter : qFilters){
            // Only the first period.id condition is handled; the loop stops right after removing
            // it.
            if("period.id".equals(qFilter.getProperty())){
                Object pkValue = qFilter.getValue();
                // A multi-select period filter passes a list of ids; each id is loaded and its
                // begin and end dates become one closed range.
                if(qFilter.getValue() instanceof List){
                    //传值是arrayList
                    List<Long> valueIds = (ArrayList<Long>) qFilter.getValue();
                    QFilter arrayBizdateFilter = null;
                    // An empty list leaves only the period != 0 condition, so no date restriction
                    // applies.
                    if(((ArrayList) qFilter.getValue()).size()>0) {
                        for(Long valueId : valueIds){
                            DynamicObject adjust = BusinessDataServiceHelper.loadSingle(valueId,"bd_period");
                            Date beginDate = adjust.getDate("begindate");
                            Date endDate = adjust.getDate("enddate");
                            if(arrayBizdateFilter==null){
                                arrayBizdateFilter = new QFilter("bizdate",">=",beginDate).and(new QFilter("bizdate","<=",endDate));
                            }else{
                                arrayBizdateFilter = arrayBizdateFilter.or(new QFilter("bizdate",">=",beginDate).and(new QFilter("bizdate","<=",endDate)));
                            }
                        }
                        if(arrayBizdateFilter!=null){
                            bizdateFilter = bizdateFilter.and(arrayBizdateFilter);
                        }
                    }
                }else{
                    //传值是单个值
                    DynamicObject adjust = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkValue.toString()),"bd_period");
                    Date beginDate = adjust.getDate("begindate");
                    Date endDate = adjust.getDate("enddate");
                    // A single value is parsed as a Long id and gives one range.
                    bizdateFilter = bizdateFilter.and(new QFilter("bizdate",">=",beginDate).and(new QFilter("bizdate","<=",endDate)));
                }

                // Removing inside the for-each works only because of the break that follows;
                // continuing the iteration after a remove would throw
                // ConcurrentModificationException.
                qFilters.remove(qFilter);
                break;
            }
        }

        if(bizdateFilter!=null){
            qFilters.add(bizdateFilter);
        }
        qFilters.add(notVirtualAcctToBillQf());
    }

    /**
     * Builds a condition on the bankaccount field that excludes every bd_accountbanks record
     * flagged isvirtual = 1. When none exist it returns id != 0 instead, so callers can add the
     * result without a null check.
     */
    public static QFilter notVirtualAcctToBillQf() {
        //获取所有虚拟账户
        DynamicObject[] loads = BusinessDataServiceHelper.load("bd_accountbanks","id"
                ,new QFilter[]{
                        new QFilter("isvirtual", "=", "1")
                });
        if(loads.length > 0){
            List<Object> collect = Arrays.stream(loads).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            return new QFilter("bankaccount", "not in", collect);
        }else {
            return new QFilter("id", "!=", 0);
        }
    }
    /**
     * Rebuilds the combo items of three common filter columns. It runs on page init and again from
     * filterContainerSearchClick with the stored args, so each pass clears and replaces the items
     * rather than appending to them.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;
        List<Object> defaultOrg = null;
        List<FilterColumn> filters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if("org.id".equals(commonFilterColumn.getFieldName())){
                // defaultOrg is filled only when the org.id column is visited; the bank account
                // branch below relies on that column coming earlier in the list unless a search
                // has already filled selectedOrgIdList.
                defaultOrg =  filterColumn.getDefaultValues();
                // The defaultOrg flag in the page cache lets the column defaults seed the cached
                // selection only on the first pass, so a later rebuild does not overwrite the
                // user's searched selection.
                if(getPageCache().get("defaultOrg") == null){
                    cacheSelectedOrgIdList(defaultOrg);
                }
                getPageCache().put("defaultOrg","1");
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                List<ComboItem> orgItem = new ArrayList<>();
                // Only orgs the user may access and that getOrgList keeps are offered; an empty
                // result leaves the column with no items.
                List<Map<String, Object>> org = getOrgList();
                if(org==null||org.size()==0){
                }else{
                    for (int i = 0; i < org.size(); i++) {
                        Map<String, Object>orginfo = org.get(i);
                        String name = orginfo.get("name").toString();
                        String orgid = orginfo.get("id").toString();
                        orgItem.add(new ComboItem(new LocaleString(name),orgid));
                    }
                }
                commonFilterColumn.setComboItems(orgItem);
            }
            if("bankaccount.id".equals(commonFilterColumn.getFieldName())){
                // A non-empty search selection takes precedence over the column defaults when
                // choosing which orgs' accounts to list.
                if(selectedOrgIdList.size()>0){
                    defaultOrg = selectedOrgIdList;
                }
                List<Map<String, Object>>acctbank = getAccountBank(defaultOrg);
                List<ComboItem> accountItem = new ArrayList<>(acctbank.size());
                for (int i = 0; i < acctbank.size(); i++) {
                    Map<String, Object>acctbankinfo = acctbank.get(i);
                    // A missing name or id becomes an empty string rather than failing the whole
                    // list.
                    String banknumber = null==acctbankinfo.get("name")?"":acctbankinfo.get("name").toString();
                    String bankaccid = null==acctbankinfo.get("id")?"": acctbankinfo.get("id").toString();
                    accountItem.add(new ComboItem(new LocaleString(banknumber),bankaccid));
                }
                List<ComboItem> acctcomitem = commonFilterColumn.getComboItems();
                acctcomitem.clear();

                commonFilterColumn.setComboItems(accountItem);
            }
            if("period.name".equals(commonFilterColumn.getFieldName())){
                // Periods depend on the org stored under filterFields; if none is cached yet or
                // that org failed before, the list is empty and no default is set.
                List<ComboItem> period = getPeriod();
                List<ComboItem> acctcomitem = commonFilterColumn.getComboItems();
                acctcomitem.clear();
                commonFilterColumn.setComboItems(period);
                // The first period returned by PeriodHelper becomes the default selection.
                if(period.size()>0){
                    commonFilterColumn.setDefaultValue(period.get(0).getValue());
                }
            }
        }
    }

    /**
     * Called when a filter column sets its filter; it records the chosen org so getPeriod can use
     * it on the next filter rebuild.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        initPageFilterValueCache((FilterColumnSetFilterEvent) args);
    }

    /**
     * Only the first selected org id is stored, as a string; with none selected the key is
     * cleared, which makes getPeriod return no periods.
     */
    private void initPageFilterValueCache(FilterColumnSetFilterEvent args) {
        List<Object> filterFieldValues = args.getCommonFilterValue("org.id");
        if (CollectionUtils.isEmpty(filterFieldValues)) {
            getPageCache().put("filterFields", null);
        } else {
            getPageCache().put("filterFields", filterFieldValues.get(0).toString());
        }
    }

    /**
     * Handles the exportexcel toolbar item; other keys are passed only to the superclass.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        DynamicObject[] selectedData = getSelectedData();
        switch(key) {
            case "exportexcel":
                //未勾选时导出全部数据
                if(selectedData == null || selectedData.length == 0){
                    BillList s = (BillList)this.getView().getControl("billlistap");
                    s.selectAllRows();
                    selectedData = getSelectedData();
                    s.clearSelection();
                    s.refresh();
                    // If even that yields no ids the list is empty, so a tip is shown and no file
                    // is written.
                    if(selectedData == null || selectedData.length == 0){
                        this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出","ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[0]));
                        break;
                    }
                }
                exportExcelFile(selectedData);
            break;
        }
    }

    /**
     * Headers of the summary sheet, one per entry of exportFieldSheet1 and in the same order;
     * adding a column means extending both arrays and the array size together.
     */
    protected static  String[] getExportHeadTitle1() {
        String[] exportTitle = new String[16];
        exportTitle[0] = ResManager.loadKDString("组织编码",
                "BalanceAdjustListPlugin_ExportExcel1_0",
                "fi-cas-formplugin",
                new Object[0]);
        exportTitle[1] = ResManager.loadKDString("组织名称",
                "BalanceAdjustListPlugin_ExportExcel1_1",
                "fi-cas-formplugin",
                new Object[0]);
        exportTitle[2] = ResManager.loadKDString("截止日期",
                "BalanceAdjustListPlugin_ExportExcel1_2",
                "fi-cas-formplugin",
                new Object[0]);
        // 银行账户
        exportTitle[3] = ResManager.loadKDString("银行账户",
                "BalanceAdjustListPlugin_ExportExcel1_3",
                "fi-cas-formplugin",
                new Object[0]);
        exportTitle[4] = ResManager.loadKDString("银行账号",
                "BalanceAdjustListPlugin_ExportExcel1_4",
                "fi-cas-formplugin",
                new Object[0]);
        exportTitle[5] = ResManager.loadKDString("银行类别",
                "BalanceAdjustListPlugin_ExportExcel1_5",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[6] = ResManager.loadKDString("币种",
                "BalanceAdjustListPlugin_ExportExcel1_6",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[7] = ResManager.loadKDString("银行日记账余额",
                "BalanceAdjustListPlugin_ExportExcel1_7",
                "fi-cas-formplugin", new Object[0]);
        //加：银行已收企业未收
        exportTitle[8] = ResManager.loadKDString("加：银行已收企业未收",
                "BalanceAdjustListPlugin_ExportExcel1_8",
                "fi-cas-formplugin", new Object[0]);
        // 减：银行已付企业未付
        exportTitle[9] = ResManager.loadKDString("减：银行已付企业未付",
                "BalanceAdjustListPlugin_ExportExcel1_9",
                "fi-cas-formplugin", new Object[0]);
        //调整后日记账余额
        exportTitle[10] = ResManager.loadKDString("调整后日记账余额",
                "BalanceAdjustListPlugin_ExportExcel1_10",
                "fi-cas-formplugin", new Object[0]);

        exportTitle[11] = ResManager.loadKDString("银行对账单余额",
                "BalanceAdjustListPlugin_ExportExcel1_11",
                "fi-cas-formplugin", new Object[0]);
        //加：企业已收银行未收
        exportTitle[12] = ResManager.loadKDString("加：企业已收银行未收",
                "BalanceAdjustListPlugin_ExportExcel1_12",
                "fi-cas-formplugin", new Object[0]);
        // 减：企业已付银行未付
        exportTitle[13] = ResManager.loadKDString("减：企业已付银行未付",
                "BalanceAdjustListPlugin_ExportExcel1_13",
                "fi-cas-formplugin", new Object[0]);
        //调整后对账单余额
        exportTitle[14] = ResManager.loadKDString("调整后对账单余额",
                "BalanceAdjustListPlugin_ExportExcel1_14",
                "fi-cas-formplugin", new Object[0]);

        exportTitle[15] = ResManager.loadKDString("差异",
                "BalanceAdjustListPlugin_ExportExcel1_15",
                "fi-cas-formplugin", new Object[0]);

        return exportTitle;
    }
    /**
     * Headers of the detail sheet for both enter_entry and bank_entry rows; the first seven reuse
     * the summary sheet's resource keys for the shared columns, and the remaining fifteen line up
     * with indexes 7 to 21 of exportFieldSheet2 and exportFieldSheet3.
     */
    protected static  String[] getExportHeadTitle2() {
        String[] exportTitle = new String[22];
        exportTitle[0] = ResManager.loadKDString("组织编码",
                "BalanceAdjustListPlugin_ExportExcel1_0",
                "fi-cas-formplugin",
                new Object[0]);
        exportTitle[1] = ResManager.loadKDString("组织名称",
                "BalanceAdjustListPlugin_ExportExcel1_1",
                "fi-cas-formplugin",
                new Object[0]);
        exportTitle[2] = ResManager.loadKDString("截止日期",
                "BalanceAdjustListPlugin_ExportExcel1_2",
                "fi-cas-formplugin",
                new Object[0]);
        // 银行账户
        exportTitle[3] = ResManager.loadKDString("银行账户",
                "BalanceAdjustListPlugin_ExportExcel1_3",
                "fi-cas-formplugin",
                new Object[0]);
        exportTitle[4] = ResManager.loadKDString("银行账号",
                "BalanceAdjustListPlugin_ExportExcel1_4",
                "fi-cas-formplugin",
                new Object[0]);
        exportTitle[5] = ResManager.loadKDString("银行类别",
                "BalanceAdjustListPlugin_ExportExcel1_5",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[6] = ResManager.loadKDString("币种",
                "BalanceAdjustListPlugin_ExportExcel1_6",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[7] = ResManager.loadKDString("未达类型",
                "BalanceAdjustListPlugin_ExportExcel2_0",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[8] = ResManager.loadKDString("单据来源",
                "BalanceAdjustListPlugin_ExportExcel2_1",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[9] = ResManager.loadKDString("业务日期/交易日期",
                "BalanceAdjustListPlugin_ExportExcel2_2",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[10] = ResManager.loadKDString("记账日期",
                "BalanceAdjustListPlugin_ExportExcel2_3",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[11] = ResManager.loadKDString("付款日期",
                "BalanceAdjustListPlugin_ExportExcel2_4",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[12] = ResManager.loadKDString("账龄",
                "BalanceAdjustListPlugin_ExportExcel2_5",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[13] = ResManager.loadKDString("金额",
                "BalanceAdjustListPlugin_ExportExcel2_6",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[14] = ResManager.loadKDString("摘要",
                "BalanceAdjustListPlugin_ExportExcel2_7",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[15] = ResManager.loadKDString("单据编号/银行流水号",
                "BalanceAdjustListPlugin_ExportExcel2_8",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[16] = ResManager.loadKDString("凭证号",
                "BalanceAdjustListPlugin_ExportExcel2_9",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[17] = ResManager.loadKDString("结算方式",
                "BalanceAdjustListPlugin_ExportExcel2_10",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[18] = ResManager.loadKDString("交易性质",
                "BalanceAdjustListPlugin_ExportExcel2_11",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[19] = ResManager.loadKDString("未达原因",
                "BalanceAdjustListPlugin_ExportExcel2_12",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[20] = ResManager.loadKDString("备注",
                "BalanceAdjustListPlugin_ExportExcel2_13",
                "fi-cas-formplugin", new Object[0]);
        exportTitle[21] = ResManager.loadKDString("结算号",
                "BalanceAdjustListPlugin_ExportExcel2_14",
                "fi-cas-formplugin", new Object[0]);

        return exportTitle;
    }

    /**
     * Builds two lists of ordered maps, one row per record for the summary sheet and one row per
     * entry for the detail sheet, hands them to CreateExcelUtil as two sheets of one workbook,
     * writes the file and starts a download.
     */
    public void exportExcelFile(DynamicObject[] selectedData){
        // A row access window of -1 tells the streaming workbook to keep all rows in memory
        // instead of flushing them automatically.
        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        String[] exportTitleSheet1 = getExportHeadTitle1();
        //Sheet2
        String[] exportTitleSheet2 = getExportHeadTitle2();
        List<Map<String, Object>> exportEntitySheet1 = new ArrayList<>(selectedData.length);
        List<Map<String, Object>> exportEntitySheet2 = new ArrayList<>(selectedData.length);

        List<Object> idList = Arrays.stream(selectedData).map(s -> s.getPkValue()).collect(Collectors.toList());
        // The selected objects carry only id, so the full records with their entry collections are
        // reloaded by primary key through the entity type.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType(FORMNAME));

        for (DynamicObject exportDetail : dynamicObjects) {
            // LinkedHashMap keeps insertion order, which is the column order of exportFieldSheet1
            // and lets the detail rows take the first seven entries by iteration.
            Map<String, Object> details = new LinkedHashMap<>(exportFieldSheet1.length);
            for (String str : exportFieldSheet1) {
                Object res = exportDetail.get(str);
                if (res == null) {
                    details.put(str, null);
                } else {
                    details.put(str, res);
                }
            }
            exportEntitySheet1.add(details);
            // res is shared by both entry loops and overwritten for every column before use.
            Object res = null;

            //银行已收企业未收/银行已付企业未付 - enter_entry
            DynamicObjectCollection dynamicObjectCollection1 = exportDetail.getDynamicObjectCollection("enter_entry");

            for (DynamicObject dynObj1 : dynamicObjectCollection1) {
                Map<String, Object> details1 = new LinkedHashMap<>(exportFieldSheet2.length);
                //公共字段导出
                int count = 0;
                // Copies the shared columns: count is compared before incrementing, so entries at
                // counts 0 to 6 are copied and the eighth (count 7) stops the loop, giving exactly
                // seven columns, org number through currency name.
                for (Map.Entry<String, Object> entry : details.entrySet()) {
                    if (count++>6) {
                        break;
                    }
                    details1.put(entry.getKey(), entry.getValue());
                }
                String tempStr = "";
                // Starts at 7 because indexes 0 to 6 were filled from the summary map above.
                for (int i = 7 ; i < exportFieldSheet2.length ; i++) {
                    String  str = exportFieldSheet2[i];
                    // Every name is read first, even the computed ones; a read that throws
                    // ORMDesignException is logged and leaves a null cell instead of aborting the
                    // export.
                    try {
                       res = dynObj1.get(str);
                    } catch (ORMDesignException e) {
                        res = null;
                        logger.error(e);
                    }

                    BigDecimal bigDecimal = null;
                    switch (str) {
                        // A zero debit amount marks the item as received by the bank but not yet
                        // by the enterprise; any other value marks it as paid by the bank but not
                        // yet by the enterprise.
                        case "value_1":
                            bigDecimal = (BigDecimal) dynObj1.getBigDecimal("enter_debitamount");
                            if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                                details1.put(str, ResManager.loadKDString("银行已收企业未收",
                                        "BalanceAdjustListPlugin_1",
                                        "fi-cas-formplugin",
                                        new Object[0]));
                            } else {
                                details1.put(str, ResManager.loadKDString("银行已付企业未付",
                                        "BalanceAdjustListPlugin_2",
                                        "fi-cas-formplugin",
                                        new Object[0]));
                            }
                            break;
                        case "source":
                            // Source codes known to CheckedResultSourceEnum are replaced by their
                            // display names; any other code, or null, is written as read.
                            tempStr = dynObj1.getString("source");
                            if (StringUtils.equals(tempStr, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getValue())) {
                                tempStr = CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getName();
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getValue())) {
                                tempStr = CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getName();
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INTRODUCE_BYHAND.getValue())) {
                                tempStr = CheckedResultSourceEnum.INTRODUCE_BYHAND.getName();
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.ADD_BYHAND.getValue())) {
                                tempStr = CheckedResultSourceEnum.ADD_BYHAND.getName();
                            }
                            details1.put(str, tempStr);
                            break;
                        case "value_2":
                            // Age in days from the entry's business date to the record's bizdate,
                            // counted inclusively: an entry three days earlier gives 3 from
                            // longOfTwoDate plus 1, so 4; a missing date gives 0 plus 1, so 1.
                            int longOfTwoDate = longOfTwoDate(dynObj1.getDate("enter_bizdate"), exportDetail.getDate("bizdate")) + 1;
                            tempStr = longOfTwoDate + "";
                            details1.put(str, tempStr);
                            break;
                        case "value_3":
                            // The amount column shows the credit amount when the debit is zero,
                            // otherwise the debit, so each row carries a single amount whichever
                            // side it is on.
                            bigDecimal = (BigDecimal) dynObj1.getBigDecimal("enter_debitamount");
                            if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                                details1.put(str, dynObj1.getBigDecimal("enter_creditamount"));
                            } else {
                                details1.put(str, bigDecimal);
                            }
                            break;
                        // Remaining paths are written as read, possibly null.
                        default:
                            details1.put(str , res);
                    }
                }
                exportEntitySheet2.add(details1);
            }

            //企业已付银行未付/企业已收银行未收 - bank_entry

            DynamicObjectCollection dynamicObjectCollection2 = exportDetail.getDynamicObjectCollection("bank_entry");

            // Rows from bank_entry mirror the enter_entry loop, taking the shared columns the same
            // way and reading the bank_ fields.
            for (DynamicObject dynObj1 : dynamicObjectCollection2) {
                Map<String, Object> details1 = new LinkedHashMap<>(exportFieldSheet3.length);
                String tempStr = "";
                int count = 0;
                for (Map.Entry<String, Object> entry : details.entrySet()) {
                    if (count++>6) {
                        break;
                    }
                    details1.put(entry.getKey(), entry.getValue());

                }

                for (int i = 7; i < exportFieldSheet3.length; i++) {
                    String str = exportFieldSheet3[i];
                    try {
                        res = dynObj1.get(str);
                    } catch (ORMDesignException e) {
                        res = null;
                    }
                    BigDecimal bigDecimal = null;

                    switch (str) {
                        case "value_1":
                            // For bank entries the labels are the other pair: zero debit means
                            // paid by the enterprise but not by the bank, non-zero debit means
                            // received by the enterprise but not by the bank.
                            bigDecimal = (BigDecimal) dynObj1.getBigDecimal("bank_debitamount");
                            if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                                details1.put(str, ResManager.loadKDString("企业已付银行未付",
                                        "BalanceAdjustListPlugin_3",
                                        "fi-cas-formplugin",
                                        new Object[0]));
                            } else {
                                details1.put(str, ResManager.loadKDString("企业已收银行未收",
                                        "BalanceAdjustListPlugin_4",
                                        "fi-cas-formplugin",
                                        new Object[0]));
                            }
                            break;
                        case "billsource":
                            // The bill source column is derived from bank_billtype through
                            // SourceBillTypeEnum; unmatched codes pass through unchanged.
                            tempStr = dynObj1.getString("bank_billtype");
                            if (StringUtils.equals(tempStr, SourceBillTypeEnum.PAYBILL.getValue())) {
                                tempStr = SourceBillTypeEnum.PAYBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.RECBILL.getValue())) {
                                tempStr = SourceBillTypeEnum.RECBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.AGENTPAYBILL.getValue())) {
                                tempStr = SourceBillTypeEnum.AGENTPAYBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.VOUCHER.getValue())) {
                                tempStr = SourceBillTypeEnum.VOUCHER.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.EXCHANGEBILL.getValue())) {
                                tempStr = SourceBillTypeEnum.EXCHANGEBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.TRANSUPBILL.getValue())) {
                                tempStr = SourceBillTypeEnum.TRANSUPBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.TRANSDOWNBILL.getValue())) {
                                tempStr = SourceBillTypeEnum.TRANSDOWNBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.DRAFTTRADEBILL.getValue())) {
                                tempStr = SourceBillTypeEnum.DRAFTTRADEBILL.getName();
                            }

                            details1.put(str, tempStr);
                            break;
                        case "value_2":
                            // Age here is measured from the bookkeeping date of the bank entry
                            // rather than a business date, with the same inclusive plus one.
                            int longOfTwoDate = longOfTwoDate(dynObj1.getDate("bank_bookdate"), exportDetail.getDate("bizdate")) + 1;
                            tempStr = longOfTwoDate + "";
                            details1.put(str, tempStr);
                            break;
                        case "value_3":
                            bigDecimal = (BigDecimal) dynObj1.getBigDecimal("bank_debitamount");
                            if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                                details1.put(str, dynObj1.getBigDecimal("bank_creditamount"));
                            } else {
                                details1.put(str, bigDecimal);
                            }
                            break;
                        default:
                            details1.put(str, res);
                    }
                }

                exportEntitySheet2.add(details1);
            }
        }
        String fileUrl = null;
        // Sheets are added in call order, so the summary sheet comes before the detail sheet in
        // the workbook.
        CreateExcelUtil.createExcelFile(wb, ResManager.loadKDString("余额调节表", "BalanceAdjustListPlugin_5", "fi-cas-formplugin", new Object[0]), exportTitleSheet1, exportEntitySheet1);
        CreateExcelUtil.createExcelFile(wb, ResManager.loadKDString("未达明细表", "BalanceAdjustListPlugin_6", "fi-cas-formplugin", new Object[0]), exportTitleSheet2, exportEntitySheet2);
        //写出文件
        try {
            String excelName = ResManager.loadKDString("余额调节表及未达明细", "BalanceAdjustListPlugin_7", "fi-cas-formplugin", new Object[0]);
            excelName = CreateExcelUtil.getTempFilename1(excelName);
            fileUrl = CreateExcelUtil.writeFile(wb, excelName);
        }catch (KDException e){
            logger.error(e);
        }catch (Exception e) {
            logger.error(e);
        }
        this.getView().download(fileUrl);
    }
    /**
     * Counts whole calendar days from first to second. Both dates are formatted to yyyy-MM-dd and
     * parsed back to drop the time of day, then a Calendar steps one day at a time until it
     * reaches second; a first date two days before second steps twice and returns 2. If first is
     * on or after second the loop never runs and 0 is returned; a null argument also gives 0.
     */
    private int longOfTwoDate(Date first , Date second)
    {
        if (first==null||second==null){
            return 0;
        }
        int cnt = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String s1 = format.format(first);
        String s2 = format.format(second);
        try {
            first = format.parse(s1);
            second = format.parse(s2);
        } catch (ParseException e) {
            logger.error(e);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(first);
        while(calendar.getTime().compareTo(second)<0){
            calendar.add(Calendar.DATE, 1);
            cnt++;
        }
        return cnt;
    }

    /**
     * Returns null, not an empty array, when nothing is selected, and callers check for both.
     * Otherwise it loads only the id of each selected record, ordered by bizdate, org number, bank
     * category name and account number, all descending.
     */
    private DynamicObject[] getSelectedData() {
        List<Long> idList = getSelectedIdList();

        if (idList == null || idList.size() == 0) {
            return null;
        } else {
            String orderBys = "bizdate desc,org.number desc,bankcgsetting.name desc,bankaccount.bankaccountnumber desc";
            return BusinessDataServiceHelper.load(FORMNAME, "id", new QFilter[]{new QFilter("id", "in", idList)}, orderBys);
        }
    }

    /**
     * Primary keys of the selected rows are cast to Long, so the list must use numeric keys.
     */
    protected List<Long> getSelectedIdList() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> idList = new ArrayList<>(selectedRows.size());
        for(ListSelectedRow listSelectedRowValue : selectedRows){
            idList.add((Long)listSelectedRowValue.getPrimaryKeyValue());
        }
        return idList;
    }

    /**
     * Offers periods only for the org cached under filterFields, and only when
     * SystemStatusCtrolHelper returns a status record for it. If PeriodHelper throws, the org is
     * remembered in cacheOrgIdNotInit and a tip is shown; later calls for the same org return an
     * empty list without retrying.
     */
    private List<ComboItem> getPeriod() {
        List<ComboItem> accountItem = new ArrayList<>();
        String filterCache = getPageCache().get("filterFields");
        //组织已完成出纳初始化时才加载期间
        if(!StringUtils.isEmpty(filterCache)){
            if(!filterCache.equals(cacheOrgIdNotInit)){
                long orgId = Long.parseLong(filterCache);
                DynamicObject systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
                if (systemStatusCtrol!=null){
                    try {
                        List<DynamicObject> nearstPeriods = PeriodHelper.getOriginPeriods(orgId);
                        for (DynamicObject period : nearstPeriods) {
                            accountItem.add(new ComboItem(new LocaleString(period.getString("name")), period.getString("id")));
                        }
                    } catch (Exception e) {
                        cacheOrgIdNotInit = filterCache;
                        this.getView().showTipNotification(ResManager.loadKDString("当前登录组织未进行出纳初始化设置！", "BalanceAdjustListPlugin_10", "fi-cas-formplugin", new Object[0]));
                    }
                }
            }
        }
        return accountItem;
    }

    /**
     * On search, copies the selected main org ids into selectedOrgIdList, compares them with the
     * cached selection, caches the new one and rebuilds the filter combos. Nothing happens when no
     * main org is selected.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filtervalue = args.getSearchClickEvent().getFilterValues();
        List<Long> selectedOrgIds = args.getSearchClickEvent().getFilterModel().getSelectedMainOrgIds();
        if(selectedOrgIds.size()>0){
            selectedOrgIdList = new ArrayList<>(selectedOrgIds.size());
            for (int i = 0; i < selectedOrgIds.size(); i++) {
                selectedOrgIdList.add(selectedOrgIds.get(i));
            }
            List<Object> orgList = getCachedOrgList();
            if(null == orgList){
                // With no cached list there is nothing to compare, so orgChange is false and the
                // stripping below is skipped because orgList is null.
                orgChange = false;
            }else{
                // isEqualList ignores order, so reselecting the same orgs in another order counts
                // as equal.
                orgChange = isEqualList(orgList, selectedOrgIdList);
            }
            cacheSelectedOrgIdList(selectedOrgIdList);
            // When a previous selection exists and differs, the bank account and period conditions
            // are dropped from the custom filter, since their values were chosen for the old orgs;
            // the rest of the custom filter is kept.
            if(null!=orgList&&!orgChange){
                List<Map<String, List<Object>>> customfilterList = filtervalue.get("customfilter");
                List<Map<String, List<Object>>> newFilterList = new ArrayList<>();
                for (Map<String, List<Object>> map : customfilterList) {
                    if (!"bankaccount.id".equals(map.get("FieldName").get(0)) && !"period.id".equals(map.get("FieldName").get(0))) {
                        newFilterList.add(map);
                    }
                }
                filtervalue.put("customfilter",newFilterList);
            }
            // Rebuilds the org, account and period items with the new selection, using the
            // initArgs saved during the first init.
            filterContainerInit(this.initArgs);
        }
    }

    /**
     * Narrows the F7 selectors of the org and bank account filter fields.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        //组织
        if ("org.id".equals(fieldName)) {
            Long userPK = RequestContext.get().getCurrUserId();
            //在页面选组织的时候，进行过滤,过滤出当前用户有权限的组织
            String appId =  getView() == null ? "" : getView().getFormShowParameter().getAppId();
            if(EmptyUtil.isNotEmpty(appId)){
                appId = AppMetadataCache.getAppInfo(appId).getId();
            }else{
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            DynamicObjectCollection orgs = OrgHelper.getAuthorizedBankOrg(userPK, appId, FORMNAME, "47150e89000000ac");
            List<Long> orgIds = new ArrayList<>();
            orgs.forEach(o -> {
                orgIds.add(o.getLong("id"));
            });
            // Only organizations returned by OrgHelper for the current user, app and this entity
            // can be picked.
            QFilter idsFilter = new QFilter("id","in",orgIds);
            args.getQfilters().add(idsFilter);
        }
        if("bankaccount.id".equals(fieldName))
        {
            // Bank account choices follow the cached search selection, converted to Long ids,
            // combined with the exclusion of virtual accounts.
            List<Long> orgIdList = getCachedOrgList().stream().map(orgId->Long.parseLong(orgId.toString())).collect(Collectors.toList());
            //账号列表过滤出组织下的所有银行账号，过滤虚拟账户
            QFilter idsFilter = AccountBankHelper.getAccountBankFilterByOrg(orgIdList);
            idsFilter.and(VisibleVirtualAcctHelper.notVirtualAcctQf());
            args.getQfilters().add(idsFilter);
        }
    }

    /**
     * The selection is kept as JSON in the page cache so later events on the same page can read
     * it; null means no selection has been cached. Callers convert each element through toString
     * to Long rather than casting it.
     */
    protected List<Object> getCachedOrgList() {
        if (getPageCache().get("selectedOrgIdList") != null) {
            return SerializationUtils.fromJsonString(getPageCache().get("selectedOrgIdList"), List.class);
        } else {
            return null;
        }
    }

    /**
     * A null list clears the cached value.
     */
    private void cacheSelectedOrgIdList(List<Object> selectedOrgIdList) {
        if (selectedOrgIdList != null) {
            getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        }else {
            getPageCache().put("selectedOrgIdList", null);
        }
    }


    /**
     * Lists the orgs the current user is authorized for in this app and entity, keeping only those
     * whose primary key is in the list returned by getBatchSystemStatusControl; each becomes a
     * two-entry map of id and name for the org combo.
     */
    private List<Map<String, Object>> getOrgList() {
        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        if(EmptyUtil.isNotEmpty(appId)){
            appId = AppMetadataCache.getAppInfo(appId).getId();
        }else{
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        DynamicObjectCollection orgs = OrgHelper.getAuthorizedBankOrg(userId, appId, FORMNAME, "47150e89000000ac");
        List<Map<String, Object>> result = new ArrayList<>();
        Set<Long> orgSet = orgs.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        List<Object> isFinishInitList = SystemStatusCtrolHelper.getBatchSystemStatusControl(orgSet);

        for(DynamicObject org : orgs){
            if(isFinishInitList.contains(org.getPkValue())){
                Map<String, Object> temp = new HashMap<>(2);
                temp.put("id",org.getLong("id"));
                temp.put("name",org.getString("name"));
                result.add(temp);
            }
        }
        return result;
    }

    /**
     * Loads id and name of the bank accounts assigned to the given orgs, minus virtual accounts,
     * as maps for the account combo; org ids may be of any type whose string form parses as a
     * long.
     */
    private List<Map<String, Object>> getAccountBank(List<Object> orgPks) {
        List<Long> orgIdList = orgPks.stream().map((v)->Long.valueOf(v.toString())).collect(Collectors.toList());
        //账号列表过滤出组织下的所有银行账号，过滤虚拟账户
        QFilter accountAuthAssignFilter = AccountBankHelper.getAccountBankFilterByOrg(orgIdList);
        QFilter[] filters = new QFilter[2];
        filters[0] = accountAuthAssignFilter;
        filters[1] = VisibleVirtualAcctHelper.notVirtualAcctQf();
        DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,name", filters);
        List<Map<String, Object>> result = new ArrayList<>(accountBank.length);
        Map<String, Object> temp = null;
        for (DynamicObject account : accountBank) {
            temp = new HashMap<>(2);
            temp.put("id",account.getLong("id"));
            temp.put("name",account.getString("name"));
            result.add(temp);
        }
        return result;
    }

    /**
     * Compares two id lists as multisets: each element is parsed from its string form to long,
     * both copies are sorted ascending and compared position by position. For example [3, 1] and
     * ["1", "3"] are equal, while [1, 1] and [1, 3] are not; two empty lists are equal. The input
     * lists themselves are not reordered.
     */
    private boolean isEqualList(List<Object> src , List<Object> target) {

        List<Long> srcList = src.stream().map(Object::toString).map(Long::parseLong).collect(Collectors.toList());
        List<Long> targeList = target.stream().map(Object::toString).map(Long::parseLong).collect(Collectors.toList());
        if (src.size()==target.size()) {
            if(src.size() == 0) {
                return true;
            }
            sortList(srcList);
            sortList(targeList);
            int sLen = src.size();
            for (int i = 0;i < sLen;i++) {
                if(srcList.get(i).longValue() != targeList.get(i).longValue()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sorts in place in ascending order, the same result as natural Long ordering.
     */
    private void sortList(List<Long> list) {
        // 按照从小到大的顺序进行排序
        list.sort((arg0, arg1) -> {
            if (arg0 > arg1) {
                return 1;
            } else if (arg0 < arg1) {
                return -1;
            } else {
                return 0;
            }
        });
    }

}
