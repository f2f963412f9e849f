/*
 * Drives the bank journal report form: it sets up the filter grid over bank journal fields,
 * switches the org filter between fund-org and opening-org modes, and opens related forms from
 * toolbar items. Before each query it writes the display type and an export flag into the filter,
 * and column creation uses that flag to decide whether the account-name column is shown. Exporting
 * all accounts sets the flag, queries the matching bank accounts, encodes them as a node string
 * and runs the list asynchronously under a temporary page id, then restores the list's page id and
 * async mode. Custom sort rows are checked for duplicates, saved into the filter and reloaded from
 * a saved scheme.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.calendar.DateUtils;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.prop.BankJournalDownload;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.ViewUtils;

/**
 * The constructor sets the entity keys kept in inherited fields; rptEntity is used for the
 * authorized opening-org lookup and acctControlName for clearing the account field when the
 * opening org changes.
 */
public class BankJournalFormRpt extends BankJournalBaseFormRpt{
    /**
     * Keys of the custom sort entry and of its field and direction columns.
     */
    private static final String CUSTOMSORTENTRY = "customsortentry";
    private static final String FIELDCOMBO = "fieldcombo";
    private static final String SORTCOMBO ="sortcombo";
    public BankJournalFormRpt() {
        this.rptEntity = "cas_bankjournalformrpt";
        this.acctEntity = "bd_accountbanks";
        this.acctControlName = "accountbank";
        this.journalEntity = "cas_bankjournal";
    }

    public void initialize() {
        super.initialize();
    }

    /**
     * Shows the display-type field, points the filter grid at the bank journal entity with a fixed
     * field list, then applies the current query org type so field visibility and date type match
     * the loaded value.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ViewUtils.setVisible(this, true, new String[]{"showtype"});
        FilterGrid filterGrid = (FilterGrid)this.getControl("bankfiltergridap");
        filterGrid.setEntityNumber("cas_bankjournal");
        this.setBankJournalFilterFields(filterGrid);
        // Runs on every bind and writes model values, including the default org or opening org for
        // the current mode.
        queryOrgTypeChange((String)getModel().getValue("queryorgtype"));
    }

    /**
     * Builds the grid's filter columns from the bank journal entity metadata, keeping only the
     * listed keys and in the order they are added below.
     */
    private void setBankJournalFilterFields(FilterGrid filterGrid) {
        List<String> filterFileds = new ArrayList(13);
        filterFileds.add("bookdate");
        filterFileds.add("description");
        filterFileds.add("sourcebilltype");
        filterFileds.add("billno");
        filterFileds.add("settlementtype.number");
        filterFileds.add("settlementnumber");
        filterFileds.add("debitamount");
        filterFileds.add("creditamount");
        filterFileds.add("oppacctnumber");
        filterFileds.add("oppunit");
        filterFileds.add("oppbank");
        filterFileds.add("cashier.number");
        filterFileds.add("source");
        filterFileds.add("ischeck");
        filterFileds.add("datasource");
        filterGrid.setFilterFieldKeys(filterFileds);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // Indexes the metadata filter columns by fieldName; Collectors.toMap throws
        // IllegalStateException if two kept columns share a field name.
        Map<String, Map<String, Object>> filterColumnsTemp = (Map)entityTypeUtil.createFilterColumns(MetadataServiceHelper.getDataEntityType("cas_bankjournal"), false).stream().filter((m) -> {
            return filterFileds.contains(m.get("fieldName"));
        }).collect(Collectors.toMap((m) -> {
            return (String)m.get("fieldName");
        }, (m) -> {
            return m;
        }));
        List<Map<String, Object>> filterColumns = new ArrayList(filterFileds.size());
        Map<String, Object> filterColumn = null;
        String filterName = "";
        // Iterating the key list rather than the map keeps the grid in the listed order.
        Iterator iterator = filterFileds.iterator();

        while(iterator.hasNext()) {
            String string = (String)iterator.next();
            filterColumn = (Map)filterColumnsTemp.get(string);
            // For dotted keys the caption is cut at the first '.' (char 46), so a caption of the
            // form "X.Y" becomes "X".
            if (string.contains(".number")) {
                filterName = (String)filterColumn.get("fieldCaption");
                filterColumn.put("fieldCaption", filterName.substring(0, filterName.indexOf(46)));
            }

            // The bill number column gets a localized caption from resource key
            // BankJournalFormRpt_0 instead of the metadata caption.
            if (string.equals("billno")) {
                filterColumn.put("fieldCaption", ResManager.loadKDString("单据号", "BankJournalFormRpt_0", "fi-cas-formplugin", new Object[0]));
            }

            filterColumns.add(filterColumn);
        }

        filterGrid.setFilterColumns(filterColumns);
    }

    /**
     * In 'org' mode the helper's org-based account filter is used, otherwise accounts whose
     * opening org is in the list; the non-virtual-account filter is appended either way, so the
     * returned array always has two elements.
     */
    protected QFilter[] getAcctFilter(List<Long> orgPks) {
        QFilter[] accountFilter = null;
        String queryOrgType = (String)this.getModel().getValue("queryorgtype");
        if ("org".equals(queryOrgType)) {
            accountFilter = new QFilter[]{AccountBankHelper.getAccountBankFilterByOrg(orgPks)};
        } else {
            accountFilter = new QFilter[]{new QFilter("openorg", "in", orgPks)};
        }

        ArrayList<QFilter> qFilterArrayList = new ArrayList(2);
        Collections.addAll(qFilterArrayList, accountFilter);
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        accountFilter = (QFilter[])qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
        return accountFilter;
    }

    /**
     * After the base handling, hides the 'iscombine' field when at least one org is selected; with
     * no orgs its visibility is left as it was.
     */
    protected void orgChange(DynamicObjectCollection orgs) {
        super.orgChange(orgs);
        if (orgs != null && orgs.size() > 0) {
            boolean isCombine = false;
            ViewUtils.setVisible(this, isCombine, new String[]{"iscombine"});
        }

    }

    /**
     * Handles three toolbar items: 'qingview' opens the qing form in a new main tab under this
     * report's parent page, 'bar_new' opens the journal edit form in a new tab, and 'download'
     * opens the download dialog modally.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        FormShowParameter showParameter;
        if ("qingview".equalsIgnoreCase(key)) {
            IFormView view = this.getView();
            showParameter = new FormShowParameter();
            showParameter.setFormId("cas_bankjournalqing");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            FormShowParameter parent = this.getView().getFormShowParameter();
            showParameter.setParentPageId(parent.getParentPageId());
            view.showForm(showParameter);
        } else if ("bar_new".equals(key)) {
            showParameter = new FormShowParameter();
            showParameter.setFormId("cas_bankjournaledit");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            this.getView().showForm(showParameter);
        } else if ("download".equals(key)) {
            // The default org ids go to the dialog as the 'customorg' custom parameter; the
            // callback id set below is the one showDownJournalMessage matches.
            List<Long> defaultOrgId = this.getDefaultOrgId();
            if (defaultOrgId != null && defaultOrgId.size() > 0) {
                showParameter = new FormShowParameter();
                showParameter.setFormId("cas_downbankjournal");
                showParameter.getCustomParams().put("customorg", defaultOrgId);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, "bank_journal_download");
                showParameter.setCloseCallBack(callBack);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("没有设置好的资金组织，无法下载银行日记账!", "BankJournalFormRpt_1", "fi-cas-formplugin", new Object[0]));
            }
        }

    }

    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        this.showDownJournalMessage(event);
    }

    /**
     * Acts only on the download dialog's callback; empty return data shows nothing. The map's
     * integer counts acctBankCount, successCount and failCount fill the three placeholders of the
     * localized message, which stays up for BankJournalDownload.SHOW_MESSAGE_TIME.
     */
    public void showDownJournalMessage(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("bank_journal_download".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (!EmptyUtil.isEmpty(returnData)) {
                Map<String, Object> data = (Map)returnData;
                Integer acctBankCount = (Integer)data.get("acctBankCount");
                Integer successCount = (Integer)data.get("successCount");
                Integer failCount = (Integer)data.get("failCount");
                String message = String.format(ResManager.loadKDString("共%1$s个银行账户！下载成功%2$s笔记录！失败%3$s笔记录！", "BankJournalFormRpt_3", "fi-cas-formplugin", new Object[0]), acctBankCount, successCount, failCount);
                this.getView().showSuccessNotification(message, BankJournalDownload.SHOW_MESSAGE_TIME);
            }

        }
    }

    /**
     * Runs before every query: sets exportallacc to false so an on-screen query hides the
     * account-name column, and copies the current showtype into the 'showType' item, updating it
     * when present instead of adding a second one.
     */
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        filter.addFilterItem("exportallacc", false);
        FilterItemInfo filterShowType = filter.getFilterItem("showType");
        String showType = (String)this.getModel().getValue("showtype");
        if (filterShowType != null) {
            filterShowType.setValue(showType);
        } else {
            filter.addFilterItem("showType", showType);
        }

    }

    /**
     * Reads the exportallacc flag set in beforeQuery or exportAllToExcel and applies visibility to
     * each ReportColumn; other column kinds are left untouched.
     */
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        FilterInfo filter = event.getQueryParam().getFilter();
        boolean exportexcel = filter.getBoolean("exportallacc");
        List<AbstractReportColumn> columns = event.getColumns();

        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn)column;
                String key = col.getFieldKey();
                // the account name column is only shown when exporting all accounts
                if (key.equals("acctname") && !exportexcel) {
                    col.setHide(true);
                } else {
                    col.setHide(false);
                }

                // Checked after the branch above, so these columns stay hidden even though that
                // branch has just unhidden them.
                if (key.equals("datatype") || key.equals("id") || key.equals("sourcebillid")) {
                    col.setHide(true);
                }
            }
        }
    }

    /**
     * 'exportallacc' runs the full export, and 'addnew' opens a new manual journal of type
     * cas_manualbankjournal through openManualJournalNewViewBy.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("exportallacc".equals(key)) {
            this.exportAllToExcel();
        } else if ("addnew".equals(key)) {
            this.openManualJournalNewViewBy("cas_manualbankjournal");
        }

    }

    /**
     * Only the first change set entry is read; values are compared by reference, and when they
     * differ the org mode is switched, account and currency are cleared after an opening-org
     * change, or the view is refreshed after a display-type change.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue != oldValue) {
            if ("queryorgtype".equals(name)) {
                this.queryOrgTypeChange((String)newValue);
            } else if ("openorg".equals(name)) {
                this.openOrgChange();
            } else if ("showtype".equalsIgnoreCase(name)) {
                this.getView().refresh();
            }
        }

    }

    /**
     * Exports all matching accounts through the report list without disturbing the list shown on
     * the form.
     */
    private void exportAllToExcel() {
        ReportQueryParam queryParam = this.getQueryParam();
        // Setting the flag to true makes afterCreateColumn keep the account-name column in the
        // export.
        queryParam.getFilter().getFilterItem("exportallacc").setValue(true);
        ReportList list = (ReportList)this.getControl("reportlistap");
        // A new id registers the query parameter in the report cache and serves as the model's
        // page id while the export task runs.
        String taskId = Uuid16.create().toString();
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(taskId, queryParam);
        AbstractReportModel reportModel = (AbstractReportModel)list.getReportModel();
        reportModel.setPageId(taskId);
        // The previous async mode is saved here and restored as the last step.
        boolean isAsynQuery = list.isAsynQuery();
        list.setAsynQuery(true);
        // The node string from buildNodeIdStr names the accounts the export covers.
        list.submitTask(queryParam, this.buildNodeIdStr());
        String url = list.exportExcel();
        // Only a non-empty URL is sent to the client as a 'download' action.
        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy clientProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientProxy.addAction("download", url);
        }

        // Closing the temporary model and restoring the view's page id returns the list to the
        // form's own page.
        reportModel.close();
        reportModel.setPageId(this.getView().getPageId());
        list.setAsynQuery(isAsynQuery);
    }

    /**
     * Encodes the accounts covered by the current filter as nodes. Orgs come from 'org' or
     * 'openorg' by the query org type; when more than one org is selected and datetype is 1, the
     * value queryOrgTypeChange sets in 'org' mode, orgs whose period type id differs from the
     * chosen period type are removed first.
     */
    public String buildNodeIdStr() {
        StringBuilder sb = new StringBuilder();
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        String queryorgtype = filterInfo.getString("queryorgtype");
        DynamicObjectCollection orgColl = null;
        if ("org".equals(queryorgtype)) {
            orgColl = filterInfo.getDynamicObjectCollection("org");
        } else {
            orgColl = filterInfo.getDynamicObjectCollection("openorg");
        }

        DynamicObjectCollection acctColl = filterInfo.getDynamicObjectCollection("accountbank");
        DynamicObjectCollection currencyColl = filterInfo.getDynamicObjectCollection("currency");
        boolean isContainClosed = filterInfo.getBoolean("iscontainclosed");
        int type = filterInfo.getInt("datetype");
        DynamicObject org;
        long periodTypeId;
        if (orgColl != null && orgColl.size() > 1 && type == 1) {
            DynamicObject periodType = filterInfo.getDynamicObject("periodtype");

            // keep only the orgs whose period type matches the selected one
            for(int i = orgColl.size() - 1; i >= 0; --i) {
                org = (DynamicObject)orgColl.get(i);
                long orgId = (Long)org.getPkValue();
                periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                if (periodTypeId != periodType.getLong("id")) {
                    orgColl.remove(i);
                }
            }
        }

        DynamicObjectCollection acctPlainColl = this.getAcctPlainColl(orgColl, acctColl, queryorgtype, isContainClosed);

        // each node: currencyid-acctid-orgid-acctname, separated by '%'
        for(int j = 0; j < acctPlainColl.size(); ++j) {
            DynamicObject acct = (DynamicObject)acctPlainColl.get(j);
            // With a currency filter only accounts whose currencyid is in it are written; without
            // one every row is written. For example currencyid 1, id 20, orgid 300 and acctname
            // "Main" give "1-20-300-Main%".
            if (currencyColl != null) {
                if (this.isContains(currencyColl, acct.getLong("currencyid"))) {
                    sb.append(acct.getString("currencyid")).append('-').append(acct.getString("id")).append('-').append(acct.getString("orgid")).append('-').append(acct.getString("acctname")).append('%');
                }
            } else {
                sb.append(acct.getString("currencyid")).append('-').append(acct.getString("id")).append('-').append(acct.getString("orgid")).append('-').append(acct.getString("acctname")).append('%');
            }
        }

        // Returns an empty string when no account row is written.
        return sb.toString();
    }

    /**
     * Explicitly selected accounts take precedence over orgs; otherwise 'org' mode adds the
     * helper's org filter plus the non-virtual filter and 'openorg' mode filters on opening org.
     * Any other mode with no accounts adds no account or org filter.
     */
    public DynamicObjectCollection getAcctPlainColl(DynamicObjectCollection orgColl, DynamicObjectCollection acctColl, String queryorgtype, boolean isContainClosed) {
        List<QFilter> filters = new ArrayList();
        if (acctColl != null) {
            filters.add(new QFilter("id", "in", OrgHelper.getIdList(acctColl)));
        } else if ("org".equals(queryorgtype)) {
            List<QFilter> listQ = new ArrayList(1);
            listQ.add(AccountBankHelper.getAccountBankFilterByOrg(OrgHelper.getIdList(orgColl)));
            filters.addAll(listQ);
            filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        } else if ("openorg".equals(queryorgtype)) {
            filters.add(new QFilter("openorg", "in", OrgHelper.getIdList(orgColl)));
        }

        // Closed accounts are excluded unless the filter asks to include them.
        if (!isContainClosed) {
            filters.add(new QFilter("acctstatus", "!=", "closed"));
        }

        // The aliases acctname, orgid and currencyid are the names buildNodeIdStr reads from each
        // row.
        String selectFields = "id,name as acctname,number as acctnumber,company.id as orgid,company.name as orgname,currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname";
        return QueryServiceHelper.query("bd_accountbanks", selectFields, (QFilter[])filters.toArray(new QFilter[0]));
    }

    /**
     * Linear search on each row's 'id'; an empty collection gives false.
     */
    protected boolean isContains(DynamicObjectCollection coll, long id) {
        boolean flag = false;

        for(int i = 0; i < coll.size(); ++i) {
            DynamicObject object = (DynamicObject)coll.get(i);
            if (object.getLong("id") == id) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Returns 'openorg' only for that mode; any other value, including null, gives 'org'.
     */
    protected String getOrgControlName(String queryOrgType) {
        String orgControlName = "org";
        if ("openorg".equals(queryOrgType)) {
            orgControlName = "openorg";
        }

        return orgControlName;
    }

    /**
     * Clears the account and currency choices so selections made under the previous opening org
     * are not kept.
     */
    protected void openOrgChange() {
        this.getModel().setValue(this.acctControlName, (Object)null);
        this.getModel().setValue("currency", (Object)null);
    }

    /**
     * In 'org' mode shows org, enables datetype at 1, clears openorg and applies the default org.
     * Any other value, null included, switches to opening-org mode: the manual buttons and org are
     * hidden, datetype is locked at 2 and the range becomes the current month.
     */
    private void queryOrgTypeChange(String queryOrgType) {
        if ("org".equals(queryOrgType)) {
            this.getView().setVisible(true, new String[]{"org"});
            this.getView().setVisible(false, new String[]{"openorg"});
            this.getView().setEnable(true, new String[]{"datetype"});
            this.getModel().setValue("datetype", 1);
            this.getModel().setValue("openorg", (Object)null);
            this.defaultOrg();
        } else {
            this.getView().setVisible(false, new String[]{"bar_del_manual", "bar_new_manual", "org"});
            this.getView().setVisible(true, new String[]{"openorg"});
            this.getView().setEnable(false, new String[]{"datetype"});
            this.getModel().setValue("datetype", 2);
            // Begin and end dates are the first and last dates of the month containing today, as
            // DateUtils computes them.
            this.getModel().setValue("begindate", DateUtils.getFirstDateOfMonth(new Date()));
            this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth(new Date()));
            this.getModel().setValue("org", (Object)null);
            this.defaultOpenOrg();
        }

    }

    /**
     * Picks a default opening org from those the user is authorized for on this report under the
     * given permission item; nothing is set when the list is empty.
     */
    private void defaultOpenOrg() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Uses the app id from the show parameter, falling back to the 'cas' app when none is
        // given.
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        DynamicObjectCollection openOrgList = OrgHelper.getAuthorizedAcctOrg(Long.valueOf(RequestContext.get().getUserId()), appId, this.rptEntity, "47150e89000000ac");
        if (openOrgList.size() > 0) {
            long currentOrgId = RequestContext.get().getOrgId();
            long openOrgId = ((DynamicObject)openOrgList.get(0)).getLong("id");
            Iterator openOrgIterator = openOrgList.iterator();

            // prefer the current org when it is among the authorized ones
            while(openOrgIterator.hasNext()) {
                DynamicObject openOrg = (DynamicObject)openOrgIterator.next();
                if (currentOrgId == openOrg.getLong("id")) {
                    openOrgId = currentOrgId;
                }
            }

            // The opening-org field takes multiple values, so the chosen id is passed as a
            // one-element array.
            Object[] arrObj = new Object[]{openOrgId};
            this.getModel().setValue("openorg", arrObj);
        }

    }

    /**
     * Runs only when the form has a custom sort entry. Any field value seen twice, two empty ones
     * included, fails HashSet.add, shows a tip and rejects the query; otherwise the rows are
     * stored in the filter and the base result is returned.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        boolean verifyQuery = super.verifyQuery(queryParam);
        if (getModel().getDataEntityType().getProperties().get("customsortentry") != null) {
            DynamicObjectCollection sortEntry = (DynamicObjectCollection)getModel().getEntryEntity("customsortentry");
            if (Objects.nonNull(sortEntry)) {
                Set<String> fieldSet = new HashSet(10);
                Iterator sortRowIterator = sortEntry.iterator();

                while(sortRowIterator.hasNext()) {
                    DynamicObject sortRow = (DynamicObject)sortRowIterator.next();
                    if (!fieldSet.add(sortRow.getString("fieldcombo"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("自定义排序字段不能重复", "SubsiDiaryTreeFormRpt_11", "fi-gl-formplugin", new Object[0]));
                        return false;
                    }
                }

                this.setOtherEntryFilter(queryParam.getFilter());
            }
        }

        return verifyQuery;
    }

    /**
     * Copies every custom sort row into a list under 'customsortentry' and hands the filter a new
     * map holding only that key; an empty entry gives an empty list.
     */
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        if (this.getModel().getDataEntityType().getProperties().get("customsortentry") != null) {
            DynamicObjectCollection sortEntry = (DynamicObjectCollection)this.getModel().getEntryEntity("customsortentry");
            if (Objects.nonNull(sortEntry)) {
                Map<String, List<Object>> otherEntryFilter = new HashMap();
                List<Object> saveEntrys = new ArrayList();
                Iterator sortRowIterator = sortEntry.iterator();

                while(sortRowIterator.hasNext()) {
                    DynamicObject sortRow = (DynamicObject)sortRowIterator.next();
                    saveEntrys.add(sortRow);
                }

                otherEntryFilter.put("customsortentry", saveEntrys);
                filterInfo.setOtherEntryFilter(otherEntryFilter);
            }
        }

    }

    /**
     * Restores sort rows from a saved scheme only when the scheme has rows, so an empty scheme
     * keeps the current rows. Existing rows are deleted and the same number created, then field
     * and direction are copied by index.
     */
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        if (scheme.getDataEntityType().getProperties().get("customsortentry") != null) {
            DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection("customsortentry");
            if (sortEntry != null && !sortEntry.isEmpty()) {
                IDataModel model = this.getModel();
                // The writes are wrapped in beginInit and endInit, then updateView pushes the
                // rebuilt entry to the client.
                model.beginInit();
                model.deleteEntryData("customsortentry");
                model.batchCreateNewEntryRow("customsortentry", sortEntry.size());

                for(int i = 0; i < sortEntry.size(); ++i) {
                    DynamicObject sortRow = (DynamicObject)sortEntry.get(i);
                    model.setValue("fieldcombo", sortRow.getString("fieldcombo"), i);
                    model.setValue("sortcombo", sortRow.getString("sortcombo"), i);
                }

                model.endInit();
                this.getView().updateView("customsortentry");
            }
        }

    }

    /**
     * Returns org ids for the download dialog. With no authorized bank org it shows an error and
     * returns null; otherwise the authorized orgs selected in 'org' are used, and failing that a
     * one-element list with the login org if authorized, or else the first authorized org.
     */
    private List<Long> getDefaultOrgId() {
        Long userID = Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        DynamicObjectCollection authorizedBankOrg = OrgHelper.getAuthorizedBankOrg(userID, appId, "cas_bankjournalformrpt", "4730fc9f000007ae");
        List<Long> orgIds = OrgHelper.getIdList(authorizedBankOrg);
        Long defaultOrgId = null;
        List<Long> defaultOrIds = null;
        if (orgIds.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有设置好的资金组织，无法下载银行日记账!", "BankJournalFormRpt_1", "fi-cas-formplugin", new Object[0]));
            return null;
        } else {
            defaultOrIds = this.getCachedOrgId(orgIds);
            if (defaultOrIds != null && defaultOrIds.size() > 0) {
                return defaultOrIds;
            } else {
                defaultOrIds = new ArrayList(100);
                Long loginOrgId = RequestContext.get().getOrgId();
                if (orgIds.contains(loginOrgId)) {
                    defaultOrgId = loginOrgId;
                } else {
                    defaultOrgId = (Long)orgIds.get(0);
                }

                defaultOrIds.add(defaultOrgId);
                return defaultOrIds;
            }
        }
    }

    /**
     * Maps the 'org' selection's fbasedataid_id values to Long and keeps only authorized ids. For
     * example a selection of 101 and 102 with authorized 102 and 103 gives [102]. Returns null
     * when nothing is selected, and may return an empty list, which the caller treats like null.
     */
    private List<Long> getCachedOrgId(List<Long> orgIds) {
        List<Long> resultIds = new ArrayList(100);
        DynamicObjectCollection mulOrgObject = (DynamicObjectCollection)this.getModel().getValue("org");
        if (mulOrgObject != null && mulOrgObject.size() > 0) {
            List<Object> cachedOrgList = (List)mulOrgObject.stream().map((o) -> {
                return o.get("fbasedataid_id");
            }).collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(cachedOrgList) && !cachedOrgList.isEmpty()) {
                for(int i = 0; i < cachedOrgList.size(); ++i) {
                    String orgStr = cachedOrgList.get(i).toString().trim();
                    if (!EmptyUtil.isEmpty(orgStr)) {
                        // Expects each id's string form to be numeric; otherwise Long.valueOf
                        // throws NumberFormatException.
                        Long id = Long.valueOf(orgStr);
                        if (orgIds.contains(id)) {
                            resultIds.add(id);
                        }
                    }
                }

                return resultIds;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
