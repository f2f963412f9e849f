/*
 * Runs the cash-management initialization list (entity cas_cashmgtinit), keeping one record per
 * bank organization and sending toolbar actions to the setting, initialization, reset-balance and
 * linked-query forms. Before the list queries its data, a custom data provider deletes unfinished
 * records whose organization has fisbankroll "0" or no organization at all. It then inserts a
 * record for each authorized bank organization that still lacks one. Toolbar clicks and row
 * double-clicks run ordered guard checks before a form opens: selection count, finish-init
 * permission, the isfinishinit flag, whether the four setting fields are filled, and existing
 * cashier documents. The plugin has no fields; each check reads the current selection from the
 * billlistap control again, and the setting and initialization forms reload the list through the
 * "refreshlist" close callback.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;

/**
 * @description 现金管理初始化列表插件
 */
public class CashMgtInitSetList extends AbstractListPlugin {

    /**
     * Hooks the three toolbar items handled in itemClick to this plugin so their clicks reach it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册toolbar工具栏监听事件
        this.addItemClickListeners("tblset", "tblinit", "navbill");
    }

    /**
     * Appends a condition that excludes rows whose billno equals the current user's id, writes the
     * list back into the event, and then lets the base class apply the filters.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        QFilter qfilter = new QFilter("billno", "!=", RequestContext.get().getUserId());
        filters.add(qfilter);
        e.setQFilters(filters);
        super.setFilter(e);
    }

    /**
     * In each branch the first failed check shows a notification and returns, so the checks work
     * as ordered guards. Example for tblset with two rows selected, one already finished: the
     * selection and permission checks pass, isFinishInit returns true, the error shows and the
     * setting form never opens.
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        // Lower-casing with Locale.ENGLISH keeps the case labels matching whatever the default
        // locale's case rules are.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "tblset":
                if (!isSelectRows()) {
                    getView().showErrorNotification(ResManager.loadKDString("未选中行，不能操作！", "CashMgtInitSetList_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if (!checkFinishInitPerm()) {
                    getView().showErrorNotification(ResManager.loadKDString("没有当前选中组织结束初始化的权限！", "CashMgtInitSetList_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if (isFinishInit()) {
                    getView().showErrorNotification(ResManager.loadKDString("当前组织已经结束初始化，不能重新进行初始设置！", "CashMgtInitSetList_2", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                // Because of &&, the per-organization document queries in isHasCasData run only
                // when at least one selected record already has its four settings filled. Records
                // not yet set up can always open the setting form.
                if (isInitSet() && isHasCasData()) {
                    getView().showErrorNotification(ResManager.loadKDString("当前组织已发生出纳后续业务（调拨申请单、付款单、收款单、代发单、外币兑换单、银行日记账、现金日记账），不允许修改初始设置！", "CashMgtInitSetList_3",
                            "fi-cas-formplugin", new Object[0]));
                    return;
                }
                showSetForm();
                break;
            case "tblinit":
                if (!isSelectRows()) {
                    getView().showErrorNotification(ResManager.loadKDString("未选中行，不能操作！", "CashMgtInitSetList_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                // isSelectRows has already rejected an empty selection, so passing here means
                // exactly one row is selected.
                if (!isSelectSingleRow()) {
                    getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请选择单行操作！", "CashMgtInitSetList_4", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if (!checkFinishInitPerm()) {
                    getView().showErrorNotification(ResManager.loadKDString("没有当前选中组织结束初始化的权限！", "CashMgtInitSetList_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                // With a single row selected, that row must have all four settings filled before
                // the initialization form opens; otherwise a prompt to do the initial setting
                // first is shown.
                if (isInitSet()) {
                    showInitForm();
                    break;
                }
                getView().showErrorNotification(ResManager.loadKDString("请先进行初始设置，之后再进行初始化操作！", "CashMgtInitSetList_5", "fi-cas-formplugin", new Object[0]));
                break;
            case "navbill":
                if (!isSelectRows()) {
                    getView().showErrorNotification(ResManager.loadKDString("未选中行，不能操作！", "CashMgtInitSetList_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                // The linked query runs only when at least one selected record has its settings
                // filled; otherwise an info tip says there is no related data.
                if (!isInitSet()) {
                    getView().showTipNotification(ResManager.loadKDString("无关联数据", "CashMgtInitSetList_6", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                navigateRelationBills();
                break;
            // Opens the reset-initial-balance form in a new main tab for the organization of the
            // current row. It requires exactly one selected row whose record has finished
            // initialization, and passes the organization both as its primary key ("org") and as a
            // long id ("orgId").
            case "resetinitbalance": {
                if (!isSelectRows()) {
                    return;
                }
                if (!isSelectOneRow()) {
                    getView().showErrorNotification(ResManager.loadKDString("只支持选择单条数据操作", "CashMgtInitSetList_8", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if (!isFinishInit()) {
                    getView().showErrorNotification(ResManager.loadKDString("请先对选中数据的组织进行初始化", "CashMgtInitSetList_9", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                BaseShowParameter showForm = new BaseShowParameter();
                showForm.setFormId("cas_resetinitbalance");
                BillList list = this.getView().getControl("billlistap");
                ListSelectedRow initInfo = list.getCurrentSelectedRowInfo();
                // Loads only the org field of the selected record, which is enough to read the
                // organization's key and id.
                DynamicObject info = BusinessDataServiceHelper.loadSingle(initInfo.getPrimaryKeyValue(), "cas_cashmgtinit", "org");
                DynamicObject org = info.getDynamicObject("org");
                showForm.setCustomParam("org", org.getPkValue());
                showForm.setCustomParam("orgId", org.getLong("id"));
                showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showForm);
                break;
            }
        }
    }


    /**
     * 是否选中行
     *
     * @return boolean
     */
    private boolean isSelectRows() {
        //获取列表插件
        BillList list = this.getView().getControl("billlistap");
        //获取列表选中行的数据包
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // A null collection counts as no selection, the same as an empty one.
        if (selectedRows == null || selectedRows.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * 判断列表是否只选中一行
     *
     * @return boolean
     */
    private boolean isSelectOneRow() {
        // True only for exactly one selected row; null or empty gives false.
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        return selectedRows != null && selectedRows.size() == 1;
    }

    /**
     * 是否是单行
     *
     * @return boolean
     */
    private boolean isSelectSingleRow() {
        //获取列表插件
        BillList list = this.getView().getControl("billlistap");
        //获取列表选中行的数据包
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Returns false only when more than one row is selected, so null or empty also passes;
        // callers run isSelectRows first to cover that case.
        if (selectedRows != null && selectedRows.size() > 1) {
            return false;
        }
        return true;
    }

    /**
     * Loads full records for every selected primary key and returns true as soon as any has
     * isfinishinit set. A null selection or a null load result gives false.
     */
    private boolean isFinishInit() {
        //获取列表插件
        BillList list = this.getView().getControl("billlistap");
        //获取列表选中行的数据包
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows != null) {
            List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("cas_cashmgtinit");
            DynamicObject[] infoArr = BusinessDataServiceHelper.load(pkIds.toArray(), dataEntityType);
            if (infoArr != null) {
                for (DynamicObject info : infoArr) {
                    if (info.getBoolean("isfinishinit")) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true when any selected record has all four settings filled: standard currency,
     * period type, start period and exchange-rate table. Example: row A has all four and row B
     * lacks a start period; the loop reaches A and returns true.
     */
    private boolean isInitSet() {
        //获取列表插件
        BillList list = this.getView().getControl("billlistap");
        Set<Object> pkIds = list.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", pkIds);
        DynamicObject[] infoArr = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org,standardcurrency,periodtype,startperiod,exratetable", new QFilter[]{qfilter});

        // 任一选中单据已完成初始设置即返回true
        for (DynamicObject info : infoArr) {
            if (info != null &&
                    info.getDynamicObject("standardcurrency") != null &&
                    info.getDynamicObject("periodtype") != null &&
                    info.getDynamicObject("startperiod") != null &&
                    info.getDynamicObject("exratetable") != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断选中的组织单据下，是否已存在对应的出纳单据
     */
    private boolean isHasCasData() {
        //获取列表插件
        BillList list = this.getView().getControl("billlistap");
        // For each selected record with an organization, checks seven document entities in a fixed
        // order (pay, receipt, agent pay, transfer apply, exchange, bank journal, cash journal).
        // It returns true at the first hit, so later queries are skipped. Records without an
        // organization are passed over.
        ListSelectedRowCollection selectedRow = list.getSelectedRows();

        if (selectedRow != null) {
            Set<Object> pkIds = selectedRow.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            QFilter qfilter1 = new QFilter("id", "in", pkIds);
            DynamicObject[] infoArr = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org", new QFilter[]{qfilter1});
            for (DynamicObject info : infoArr) {
                if (info != null && info.getDynamicObject("org") != null) {
                    // 组织id
                    long orgid = info.getDynamicObject("org").getLong("id");
                    QFilter qfilter = new QFilter("org", "=", orgid);
                    //存在付款单则直接跳过修改，不允许修改初始设置
                    boolean haspaybill = QueryServiceHelper.exists("cas_paybill", new QFilter[]{qfilter});
                    if (haspaybill) {
                        return true;
                    }
                    //存在收款单则直接跳过修改，不允许修改初始设置
                    boolean hasrecbill = QueryServiceHelper.exists("cas_recbill", new QFilter[]{qfilter});
                    if (hasrecbill) {
                        return true;
                    }
                    //存在代发单则直接跳过修改，不允许修改初始设置
                    boolean hasagentpaybill = QueryServiceHelper.exists("cas_agentpaybill", new QFilter[]{qfilter});
                    if (hasagentpaybill) {
                        return true;
                    }
                    //调拨申请单
                    boolean hasTransferPlay = QueryServiceHelper.exists("cas_transferapply", new QFilter[]{new QFilter("applyorg",
                            "=", orgid)});
                    if (hasTransferPlay) {
                        return true;
                    }
                    //外币兑换单
                    boolean hasExchangeBill = QueryServiceHelper.exists("cas_exchangebill", new QFilter[]{qfilter});
                    if (hasExchangeBill) {
                        return true;
                    }
                    //银行日记账
                    boolean hasBankJournal = QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{qfilter});
                    if (hasBankJournal) {
                        return true;
                    }
                    //现金日记账
                    boolean hasCashJournal = QueryServiceHelper.exists("cas_cashjournal", new QFilter[]{qfilter});
                    if (hasCashJournal) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The default open of the row is always cancelled; the initialization form opens instead, but
     * only when the selection has filled settings.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent e) {
        super.listRowDoubleClick(e);
        if (!isInitSet()) {
            getView().showErrorNotification(ResManager.loadKDString("请先进行初始设置，之后再进行初始化操作！", "CashMgtInitSetList_5", "fi-cas-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            e.setCancel(true);
            showInitForm();
        }
    }

    /**
     * 显示现金管理初始化设置界面
     */
    private void showSetForm() {
        // Opens the setting dialog as a modal form. Every selected organization is passed as a
        // list under "org", while the record id and the four setting ids come from the first
        // loaded record only. A setting that is not filled is passed as null.
        BillList list = this.getView().getControl("billlistap");
        // 获取列表选中的行
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows.size() != 0) {
            // 将选中行的id放入集合
            List<Object> pks = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                pks.add(row.getPrimaryKeyValue());
            }
            QFilter[] filters = {new QFilter("id", "in", pks)};
            String selectorStr = "id,org,standardcurrency,periodtype,startperiod,exratetable";
            DynamicObject[] infos = BusinessDataServiceHelper.load("cas_cashmgtinit", selectorStr, filters);
            List<Long> orgPks = new ArrayList<>(infos.length);
            for (DynamicObject info : infos) {
                // Reads the organization id through the org reference path loaded by selectorStr.
                orgPks.add(info.getLong("org.id"));
            }
            DynamicObject info = infos[0];
            Long id = info.getLong("id");
            Long standardcurrency = info.getDynamicObject("standardcurrency") != null ? info.getDynamicObject("standardcurrency").getLong("id") : null;
            Long periodtype = info.getDynamicObject("periodtype") != null ? info.getDynamicObject("periodtype").getLong("id") : null;
            Long startperiod = info.getDynamicObject("startperiod") != null ? info.getDynamicObject("startperiod").getLong("id") : null;
            Long exratetable = info.getDynamicObject("exratetable") != null ? info.getDynamicObject("exratetable").getLong("id") : null;

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cas_cashmgtinitset");
            parameter.setCustomParam("id", id);
            parameter.setCustomParam("org", orgPks);
            parameter.setCustomParam("standardcurrency", standardcurrency);
            parameter.setCustomParam("periodtype", periodtype);
            parameter.setCustomParam("startperiod", startperiod);
            parameter.setCustomParam("exratetable", exratetable);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Handles two action ids. "opencashmgtinitform" with return data is a map whose "org" entry is
     * an organization object; it opens that organization's initialization bill in the tabap
     * container with the list's own show type and a refresh callback. With null return data, or on
     * "refreshlist", the list is only refreshed. Any other action id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("opencashmgtinitform".equalsIgnoreCase(e.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
            if (resultMap != null) {
                DynamicObject org = (DynamicObject) resultMap.get("org");
                // orgid stays null when the returned map has no organization, and the bill is
                // still opened with that null parameter.
                Long orgid = null;
                if (org != null) {
                    orgid = org.getLong("id");
                }
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("cas_cashmgtinit");
                parameter.setCustomParam("orgid", orgid);
                ShowType showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
                parameter.getOpenStyle().setTargetKey("tabap");
                parameter.getOpenStyle().setShowType(showType);
                parameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
                this.getView().showForm(parameter);
            } else {
                this.getView().invokeOperation("refresh");
            }
        } else if ("refreshlist".equalsIgnoreCase(e.getActionId())) {
            //刷新列表
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 页面执行完操作后的事件
     *
     * @param afterDoOperationEventArgs 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Refreshes the list after the batch operations antiinitbatch and finishinitbatch; any
        // other operation leaves the list as it is.
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("antiinitbatch".equals(operateKey) || "finishinitbatch".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 显示现金管理初始化界面
     */
    private void showInitForm() {
        // Uses the row that currently has focus (getCurrentSelectedRowInfo), not the whole
        // selection. It loads only that record's organization id and opens cas_cashmgtinit with it
        // as "orgid", in the tabap container and with the list's configured show type. Nothing
        // opens when there is no current row.
        BillList list = this.getView().getControl("billlistap");
        //选中行
        ListSelectedRow initInfo = list.getCurrentSelectedRowInfo();
        //选中的RowInfo不能为空
        if (initInfo != null) {
            DynamicObject info = BusinessDataServiceHelper.loadSingle(initInfo.getPrimaryKeyValue(), "cas_cashmgtinit", "org.id");
            long orgid = info.getLong("org.id");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("cas_cashmgtinit");
            parameter.setCustomParam("orgid", orgid);
            ShowType showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
            parameter.getOpenStyle().setTargetKey("tabap");
            parameter.getOpenStyle().setShowType(showType);
            parameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 校验当前用户，对选中组织包含的组织，是否具有结束初始化的权限
     *
     * @return boolean
     */
    private boolean checkFinishInitPerm() {
        //获取列表插件
        BillList list = getView().getControl("billlistap");
        // Checks each selected row's main organization against a fixed permission item of
        // cas_cashmgtinit under the list's app id and stops at the first organization without it.
        // Null rows are skipped, so an empty selection returns true.
        ListSelectedRowCollection initInfos = list.getSelectedRows();
        for (ListSelectedRow initInfo : initInfos) {
            if (initInfo != null) {
                long orgid = initInfo.getMainOrgId();
                String appId = this.getView().getFormShowParameter().getAppId();
                boolean isOk = PermissionHelper.checkCurrentUserPermission(appId, orgid, "cas_cashmgtinit", "4730fc9f000005ae");
                if (!isOk) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Swaps in the custom provider so its doProcess cleanup and insert run before the list's
     * query.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new CashMgtInitSetDataProvider());
    }

    /**
     * 自定义的数据提供器
     **/
    static class CashMgtInitSetDataProvider extends BeforeQueryListDataProvider {

        /**
         * First deletes unfinished records of non-bankroll or organization-less entries, then
         * makes sure each bank organization the user is authorized for has a record. Example:
         * authorized organizations [1, 2, 3] with a record existing only for 2; 2 is removed and
         * records are saved for 1 and 3. If none exist, records are saved for all three; a null or
         * empty authorization list inserts nothing.
         */
        @Override
        public void doProcess() {
            //删除非收付组织的未结束初始化单据
            deleteNotBankOrg();

            // 查询当前用户有权限的银行组织
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), "cas_cashmgtinit", "47150e89000000ac");

            // 取无初始化单据的组织插入，保存，来刷新列表
            if (orgIds != null && orgIds.size() > 0) {
                // Loads only the records of authorized organizations, so existOrgIds below holds
                // ids taken from this list.
                QFilter qFilter = new QFilter("org", "in", orgIds);
                DynamicObject[] casInit = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org", new QFilter[]{qFilter});

                if (casInit == null || casInit.length == 0) {
                    initSave(orgIds);
                    return;
                }

                // 组织ids集合与单据ids集合取差集，无单据的ids为orgIds，有单据的ids为existOrgIds
                List<Long> existOrgIds = Arrays.asList(casInit).stream().map(i -> i.getDynamicObject("org").getLong("id")).collect(Collectors.toList());

                if (existOrgIds != null && existOrgIds.size() > 0) {
                    // Removing through the iterator changes orgIds in place until only
                    // organizations without a record remain, which initSave then receives.
                    Iterator<Long> ite = orgIds.iterator();
                    while (ite.hasNext()) {
                        Long org = ite.next();
                        if (existOrgIds.contains(org)) {
                            ite.remove();
                        }
                    }
                    initSave(orgIds);
                }
            }
        }
    }

    /***
     * 删除未结束初始化的非收付组织数据
     */
    private static void deleteNotBankOrg() {
        //查询未结束初始化的单据
        QFilter filter = new QFilter("isfinishinit", "=", "0");
        // Only unfinished records are loaded, so finished records are never deleted here. Records
        // without an organization go into dels by id; the others give their organization ids for
        // the bankroll lookup.
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org", new QFilter[]{filter});
        if (!CasHelper.isEmpty(inits)) {
            //适应没有组织的数据
            Set<Long> dels = new HashSet<>();
            List<Long> initOrgIds = new ArrayList<>();
            for (DynamicObject init : inits) {
                DynamicObject org = init.getDynamicObject("org");
                if (org == null) {//没有组织的
                    dels.add(init.getLong("id"));
                } else {
                    initOrgIds.add(org.getLong("id"));
                }
            }
            // The cached lookup keeps only those organizations with fisbankroll "0"; the map keys
            // are their primary keys, turned into Long through their string form.
            Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{new QFilter("id", "in", initOrgIds), new QFilter("fisbankroll", "=", "0")});
            if (orgs != null && orgs.size() > 0) {
                List<Long> orgids = new ArrayList<>(orgs.size());
                for (Object org : orgs.keySet()) {
                    orgids.add(Long.parseLong(String.valueOf(org)));
                }
                //需要删除的
                QFilter delFilter = new QFilter("org", "in", orgids);
                if (dels.size() > 0) {
                    delFilter.or(new QFilter("id", "in", dels));
                }
                DeleteServiceHelper.delete("cas_cashmgtinit", new QFilter[]{delFilter});
            }
        }
    }

    /**
     * 单据新增保存
     *
     * @param orgIds List 组织
     */
    private static void initSave(List<Long> orgIds) {
        // Does nothing on a null or empty list. Otherwise builds one new record per organization
        // with the current user as creator, the current time, isfinishinit "0" and billstatus "A",
        // leaves the four setting fields unset, and saves them all in a single batch call.
        if (orgIds == null || orgIds.size() == 0) {
            return;
        }

        // 获取实体类型
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_cashmgtinit");
        // 保存未初始设置的集合
        List<DynamicObject> unInitSetObjectList = new ArrayList<>(orgIds.size());

        for (int i = 0; i < orgIds.size(); i++) {
            long orgid = orgIds.get(i);
            //组织
            DynamicObject initInfo = new DynamicObject(entityType);
            initInfo.set("org", orgid);//权限组织维度
            initInfo.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            initInfo.set("createtime", new Date());
            initInfo.set("isfinishinit", "0");
            initInfo.set("billstatus", "A");

            unInitSetObjectList.add(initInfo);
        }

        if (unInitSetObjectList != null && unInitSetObjectList.size() > 0) {
            SaveServiceHelper.save(unInitSetObjectList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 联查重置初始余额
     */
    private void navigateRelationBills() {
        // Collects the main organization of each selected row, loads the ids of
        // reset-initial-balance bills for those organizations, and hands them to
        // CasBotpHelper.showTrackParameter as one tuple keyed by cas_resetinitbalance. When no
        // bill is found, the tuple list passed is empty.
        List<Long> orgIds = selectOrgIds();
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter("org", "in", orgIds);
        DynamicObject[] restBalanceBills = BusinessDataServiceHelper.load("cas_resetinitbalance", "id", filter);
        List<Long> billIds = new ArrayList<>(restBalanceBills.length);

        List<Tuple<String, List<Long>>> tuples = new ArrayList<>(2);
        for (DynamicObject resetBill : restBalanceBills) {
            billIds.add(resetBill.getLong("id"));
        }
        if (billIds.size() > 0) {
            tuples.add(new Tuple<>("cas_resetinitbalance", billIds));
        }
        CasBotpHelper.showTrackParameter(tuples, getView());
    }

    /**
     * Takes each selected row's main organization id straight from the list row without loading
     * records; duplicates are kept.
     */
    private List<Long> selectOrgIds() {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        List<Long> orgIds = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            Long orgId = selectedRow.getMainOrgId();
            orgIds.add(orgId);
        }
        return orgIds;
    }
}
