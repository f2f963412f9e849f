/*
 * Runs the receipt bill (cas_recbill) list page. It seeds the org filter, shows or hides the
 * recbook button, checks list operations before they run, and after they finish opens the dialogs
 * that follow them. The page cache is state shared across events. selectedOrgIdList holds the
 * chosen orgs between filter init and search. recmentType carries the new-bill type from addNew to
 * beforeShowBill, and operate carries the copy mode from offset to beforeShowBill. Most follow-up
 * work runs in two steps: an event opens a form or confirm box with a callback id, and
 * closedCallBack or confirmCallBack then invokes the next operation, such as submit, warnsubmit,
 * receivingrec, cancelrec or delete.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.business.paywarning.RecWarningHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单列表插件
 *
 */
public class ReceivingBillList extends AbstractListPlugin {

    /**
     * 退单的回调标识
     */
    private static final String KEY_CALLBACK_RECCHARGEBACK = "CALLBACK_RECCHARGEBACK";
    /**
     * 删除的返回值标识
     */
    private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
    /**
     * 下推删除返回值标识
     */
    private static final String CONFIRM_DELETE_CALLBACK = "CONFIRM_DELETE_CALLBACK";
    /**
     * 收款-选择票据的关闭回调的标识
     */
    private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";
    /**
     * 过滤参数
     */
    private FilterContainerInitArgs initArgs;

    /**
     * Matched against the lowercased item key in itemClick, so the value must stay lowercase for
     * the batch input button to be recognised.
     */
    private static final String BAR_BATCH_INPUT = "batchinput";

    /**
     * Runs when the filter panel is built and again from filterContainerSearchClick. On the first
     * pass it records the default org selection in the page cache. In tracking mode it blanks the
     * org, status and date defaults. It always ends by recomputing the recbook button visibility.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Keeps the arguments so filterContainerSearchClick can rerun this method when the
        // searched orgs differ from the cached ones.
        initArgs = args;
        // 如果缓存中为空则表示初始化完成后第一次打开单据，则记录此时默认的过滤条件中的组织
        if (null == getCachedOrgList()) {
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    List<Object> defaultValues = filterColumn.getDefaultValues();
                    if (null != defaultValues && defaultValues.size() > 0) {
                        // Blank defaults are dropped before each value is parsed through its
                        // string form, so defaults of an empty string and 101 cache as a
                        // one-element list holding 101.
                        List<Long> selectedOrgIdList = defaultValues.stream().filter(t -> StringUtils.isNotEmpty(t.toString())).map(
                                item -> Long.valueOf(item.toString())).collect(Collectors.toList());
                        // The cache is written only when the org column has defaults. With none,
                        // the cache stays null and the next init scans the defaults again.
                        cacheSelectedOrgIdList(selectedOrgIdList);
                    }
                }
            }
        }
        //单据跟踪列表的情况
        if (isTrack()) {
            // In tracking mode, which isTrack reads from the show parameter, the org, bill status
            // and business date filters start empty instead of with their defaults.
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }else if ("billstatus".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValues(new Object[]{""});
                }else if ("bizdate".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
        // Runs on every init, including the rerun after a search changes the orgs, so the button
        // follows the latest cached org list.
        fillToolBar();//填充工具栏按钮
    }


    /**
     * After a search, compares the orgs now selected with the cached list. When they differ, it
     * updates the cache and rebuilds the panel so the toolbar matches the new scope.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        //获取搜索框当前过滤参数
        List<Long> selectedOrgIdList = args.getSelectMainOrgIds();
        //如果都不为空则需要和缓存的组织列表做比较
        if (selectedOrgIdList.size() > 0) {
            List<Object> cachedOrgList = getCachedOrgList();
            //当搜索框内的组织和缓存的不一样时需要重新设置过滤器
            if (null == cachedOrgList || !cachedOrgList.toString().equals(selectedOrgIdList.toString())) {
                cacheSelectedOrgIdList(selectedOrgIdList);
                // The cache is no longer null at this point, so the reinit skips the default-org
                // scan and only reapplies the tracking defaults and the toolbar.
                filterContainerInit(initArgs);
            }
        }
    }

    /**
     * 缓存当前选择的组织范围缓存在页面缓存中
     *
     * @param selectedOrgIdList 已选组织ID列表
     */
    private void cacheSelectedOrgIdList(List<Long> selectedOrgIdList) {
        // Stores the list as JSON text under selectedOrgIdList. A null argument puts null under
        // the same key.
        if (selectedOrgIdList != null) {
            getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        } else {
            getPageCache().put("selectedOrgIdList", null);
        }
    }

    /**
     * 获取缓存的组织列表
     *
     */
    protected List<Object> getCachedOrgList() {
        // Returns the deserialized JSON list untyped. Callers turn each element into a Long
        // through its string form, so Integer and Long elements are handled the same way.
        if (getPageCache().get("selectedOrgIdList") != null) {
            return SerializationUtils.fromJsonString(getPageCache().get("selectedOrgIdList"), List.class);
        }
        return null;
    }

    /**
     * 是否单据跟踪列表
     *
     * @return 是否单据跟踪列表
     */
    public boolean isTrack() {
        // A missing or empty isTrack parameter means false. Any other value is cast to boolean, so
        // it must be a Boolean.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        return EmptyUtil.isEmpty(isTrack) ? false : (boolean) isTrack;
    }

    /**
     * 填充工具栏并根据相关参数显示或隐藏
     */
    private void fillToolBar() {
        //默认隐藏票据登记按钮,若按钮存在的话
        getView().setVisible(false, new String[]{"recbook"});
        //单组织下查询选择的组织有没有开启
        List<Object> tempList = getCachedOrgList();
        // With no cached orgs there is nothing to check per org, so the button is shown and the
        // loop is skipped.
        if (tempList == null || tempList.size() == 0) {
            getView().setVisible(true, new String[]{"recbook"});
            return;
        }
        // Parses each cached element through toString, which assumes every cached value is numeric
        // text.
        List<Long> cachedOrgList = getCachedOrgList().stream().map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
        // Stops at the first org with any of the three draft parameters set. For cached orgs 100
        // and 200, where 100 has all three false and 200 has isdraft true, the button is shown
        // while checking 200. If every org has all three false, it stays hidden.
        for (Long orgId : cachedOrgList) {
            //参数“启用票据管理”isdraft、“启用票据版本控制功能”ischeck、“是否启用银企互联电子承兑功能”ispromissorynote
            boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
            boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
            boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
            if (isdraft != false || ischeck != false || ispromissorynote != false) {
                //现金参数存在一个为true，所以显示按钮，跳出
                getView().setVisible(true, new String[]{"recbook"});
                return;
            }
        }
    }

    /**
     * Routes toolbar clicks by item key. The key is lowercased with the English locale, so
     * matching is the same under every user locale. Keys not listed fall to the default branch and
     * do nothing here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "salesrec":
                // The chosen type is parked in the page cache, and beforeShowBill copies it into
                // the new bill's custom parameters when the form opens.
                addNew(RecTypeEnum.SalesRec);//新增单据
                break;
            case "otherrec":
                addNew(RecTypeEnum.OtherRec);//新增单据
                break;
            case "transcompany":
                transCompany(evt);//指定实际收款公司
                break;
            case "tbloffset":
                // Offset runs as a copy of the selected bill. The copy is marked through the page
                // cache so that beforeShowBill can tell it apart from a plain copy.
                offset();//冲应收款
                break;
            case "viewarsettle":
                viewArSettle();//查看应收结算记录
                break;
            case "cancelrec":
                cancelrec(); //取消收款
                break;
            case "tblsubmit":
                // Submit is routed through the warning check first. The submit operation itself is
                // invoked either directly here, when there are no warnings, or from closedCallBack
                // once the warning dialog closes.
                beforeSubmit();//提交
                break;
            case "viewdrafbill":
                viewDrafBill();//查看票据
                break;
            case BAR_BATCH_INPUT:
                viewBatchInput();
                break;
            default:
                break;
        }
    }

    /**
     * 查看票据
     */
    private void viewDrafBill() {
        //获取单据列表控件
        BillList billList = this.getControl("billlistap");
        //获取用户选择的行数据
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        //获取用户选择的行主键数组
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        // Needs exactly one selected bill. Zero and several selections each get their own tip and
        // open nothing.
        if (selectedRowPks.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据！", "PaymentBillList_3", "fi-cas-formplugin", new Object[0]));
        } else if (selectedRowPks.length > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择单条数据联查！", "PaymentBillList_4",
                            "fi-cas-formplugin", new Object[0]));
        } else {
            Object primaryKey = selectedRowPks[0];
            // Loads only the id and the draftbill collection, which is all that is needed to find
            // the linked drafts.
            DynamicObject paybill = BusinessDataServiceHelper.loadSingle(primaryKey,
                    "cas_recbill", "id,draftbill");
            DynamicObjectCollection draftBills = paybill.getDynamicObjectCollection("draftbill");
            // A bill with no linked drafts gets a tip instead of opening an empty list.
            if (draftBills == null || draftBills.size() <= 0) {
                //提示没有关联的票据记录
                getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。",
                        "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Each draftbill entry holds its referenced draft under fbasedataid. Collecting the
            // ids into a set means a draft referenced twice still appears once in the filter.
            Set<Long> idSet = new HashSet<>();
            for (DynamicObject draftBill : draftBills) {
                idSet.add(((DynamicObject) draftBill.get("fbasedataid")).getLong("id"));
            }
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("cdm_payandrecdraft_f7");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens the draft list in lookup mode in a new main tab, limited by the id filter to
            // the drafts collected above.
            parameter.setLookUp(true);
            QFilter qFilter = new QFilter("id", "in", idSet);
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            getView().showForm(parameter);
        }

    }

    /**
     * 提交校验，如果存在警告则弹出警告信息框
     */
    private void beforeSubmit() {
        // Does nothing when no rows are selected. Otherwise it asks RecWarningHelper which
        // selected bills carry warnings.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() > 0) {
            List<Object> rowIds = new ArrayList<>(selectedRows.size());
            selectedRows.forEach(row -> rowIds.add(row.getPrimaryKeyValue()));
            //找出警告的单据id
            List<DynamicObject> resultList = RecWarningHelper.getResultByPkIds(rowIds);

            // When warnings exist, the modal receives the total count and the warning count. For
            // example, 5 selected bills with 2 warnings pass sumAll 5 and sumWarn 2. The modal's
            // return value then decides in closedCallBack between submit and warnsubmit.
            if (resultList != null && resultList.size() > 0) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("cas_recwarnmsg");
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCustomParam("sumAll", selectedRows.size());
                parameter.setCustomParam("sumWarn", resultList.size());

                //回调方法
                CloseCallBack closeCallBack = new CloseCallBack(this, "beforeSubmit");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
            } else {
                // With no warnings, submit runs at once and no dialog is shown.
                this.getView().invokeOperation("submit");
            }
        }
    }

    /**
     * 补充合同、组织间分录
     *
     * @param opName
     */
    private void suppleContractOrOrgsDivide(String opName) {
        // Reached from afterDoOperation after a successful supplecontract or orgsdivide operation.
        // opName chooses the error text and is passed on to the opened form.
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The row count comes from CasHelper.getSelectedRowSize rather than the raw collection
        // size, and the action requires exactly one bill.
        if (CasHelper.getSelectedRowSize(selectedRows) != 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选中一行再进行操作", "ReceivingBillList_25",
                    "fi-cas-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow currentSelectedRowInfo = selectedRows.get(0);
        String billStatus = currentSelectedRowInfo.getBillStatus();
        // 单据状态不为已收款不能操作
        if (!"D".equals(billStatus)) {
            if ("supplecontract".equals(opName)) {
                getView().showErrorNotification(ResManager.loadKDString("单据状态不符合,不能进行此操作", "ReceivingBillList_26",
                        "fi-cas-formplugin", new Object[0]));
            } else if ("orgsdivide".equals(opName)) {
                getView().showErrorNotification(ResManager.loadKDString("只有单据状态为已收款，才能操作组织间清分。", "ReceivingBillList_35",
                        "fi-cas-formplugin", new Object[0]));
            }
            return;
        }
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        // Loads only the receipt type, settlement type and actual received amount needed for the
        // checks below.
        DynamicObject recbillDO = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_recbill", "receivingtype,settletype,actrecamt");
        DynamicObject receivingtype = recbillDO.getDynamicObject("receivingtype");
        boolean ispartreceivable = false;
        // A missing receipt type leaves ispartreceivable false, which is rejected below the same
        // way as a type that does not take part in receivable settlement.
        if (CasHelper.isNotEmpty(receivingtype)) {
            ispartreceivable = receivingtype.getBoolean("ispartreceivable");
        }
        //收款类型需要参与应收结算
        if (!ispartreceivable) {
            getView().showErrorNotification(ResManager.loadKDString("此单据收款类型没有参与应收结算,不能进行此操作", "ReceivingBillList_27",
                    "fi-cas-formplugin", new Object[0]));
            return;
        }
        //收款单的金额必须为正数
        if (BigDecimal.ZERO.compareTo(recbillDO.getBigDecimal("actrecamt")) > 0) {
            getView().showErrorNotification(ResManager.loadKDString("此单据收款金额为负数,不能进行此操作", "ReceivingBillList_32",
                    "fi-cas-formplugin", new Object[0]));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setCustomParam("supcontractOrOrgsdivide", opName);
        //设置完后直接设置PkId，便直接显示相应的页面
        showParameter.setPkId(primaryKeyValue);
        // Opens the cas_recbill_supdevide form on the same primary key in a new main tab. The
        // supcontractOrOrgsdivide parameter tells that form which of the two actions to perform.
        showParameter.setFormId("cas_recbill_supdevide");
        showParameter.setCaption(ResManager
                .loadKDString("收款单", "ReceivingBillList_28", "fi-cas-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //显示页面
        getView().showForm(showParameter);
    }

    /**
     * 查看应收结算记录
     */
    private void viewArSettle() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Needs exactly one selected bill, counted the same way as the other single-row actions.
        if (selectedRows.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据！", "ReceivingBillList_0", "fi-cas-formplugin", new Object[0]));
        } else if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择单条数据联查！", "ReceivingBillList_1", "fi-cas-formplugin", new Object[0]));
        } else {
            //获取用户选择行
            ListSelectedRow selectedRow = selectedRows.get(0);
            //获取主键ID
            Object primaryKey = selectedRow.getPrimaryKeyValue();
            // A bill can appear in a settlement record either as the main bill or as the assistant
            // bill, so both lookups are made.
            Set<Long> mainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ar_settlerecord", "cas_recbill", new Object[]{primaryKey});
            Set<Long> asstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ar_settlerecord", "cas_recbill", new Object[]{primaryKey});
            // The union in a HashSet removes ids found by both lookups, so each settlement record
            // is listed once.
            Set<Long> settleRecordIds = new HashSet<>();
            settleRecordIds.addAll(mainSettleIds);
            settleRecordIds.addAll(asstSettleIds);
            // With no settlement record in either role, a tip is shown instead of an empty list.
            if (settleRecordIds.size() > 0) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("ar_settlerecord");
                // 在主页新标签页中打开
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ListFilterParameter param = new ListFilterParameter();
                param.setFilter(new QFilter("id", "in", settleRecordIds));
                parameter.setListFilterParameter(param);
                // checkKey is passed as a custom parameter to the ar_settlerecord list, which
                // reads it.
                parameter.setCustomParam("checkKey", true);
                getView().showForm(parameter);
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("暂无结算记录。", "ReceivingBillList_2", "fi-cas-formplugin", new Object[0]));
            }
        }

    }

    /**
     * 关闭回调，处理各弹出页面关闭后的返回结果
     *
     * @param e 回调事件的信息对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches on the callback id set when each dialog was opened. Ids that match no branch
        // are ignored.
        super.closedCallBack(e);
        // listoperation refreshes through the refresh operation. The refund branch below instead
        // calls refresh directly on the ListView, which requires the view to be a ListView.
        if ("listoperation".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        } else if ("refund".equals(e.getActionId())) {
            ((ListView) this.getView()).refresh();
        } else if (StringUtils.equals(e.getActionId(), "beforeSubmit")) {
            //返回true,则表示进入下一个逻辑
            Object returnData = e.getReturnData();
            // The warning dialog's return value picks the path. true runs a normal submit. false
            // runs warnsubmit with isTrue set to the string false. No return value runs warnsubmit
            // without that option. The two warnsubmit paths then refresh the list.
            if (returnData != null) {
                if ((boolean) returnData) {
                    // 执行提交
                    this.getView().invokeOperation("submit");
                } else {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isTrue", String.valueOf(returnData));
                    // 执行提交,操作参数里设置为警告的提交和警告只提交故障信息
                    this.getView().invokeOperation("warnsubmit", option);
                    getView().invokeOperation("refresh");
                }
            } else {
                this.getView().invokeOperation("warnsubmit");
                getView().invokeOperation("refresh");
            }
        }
        // 退单的回调
        else if (StringUtils.equals(e.getActionId(), KEY_CALLBACK_RECCHARGEBACK)) {

            // The chargeback form returns billid and reason. Both are turned into strings with
            // String.valueOf, so a missing key becomes the text null rather than an empty value.
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if (null != data) {
                // 进行接收单据的操作
                OperateOption option = OperateOption.create();
                option.setVariableValue("billid", String.valueOf(data.get("billid")));
                option.setVariableValue("reason", String.valueOf(data.get("reason")));
                option.setVariableValue("entityname", "cas_recbill");
                OperationResult recchargebackwrite = this.getView().invokeOperation("recchargebackwrite", option);
                // Only success is reported and refreshed here. A failed recchargebackwrite leaves
                // the list as it was, with no message from this method.
                if (recchargebackwrite.isSuccess()) {
                    getView().showSuccessNotification(ResManager
                            .loadKDString("退单成功。", "ReceivingBillList_29", "fi-cas-formplugin", new Object[0]));
                    getView().invokeOperation("refresh");
                }
            }
        } else if (StringUtils.equals(e.getActionId(), KEY_CLOSECALLBACK_CHARGEBACK)) {
            //收款-选择票据的关闭回调
            Map<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
            if (returnData == null) {
                return;
            }
            // The draft selection form returns the chosen draft ids and the bill id. Nothing
            // happens unless draft ids are present.
            Object draftIdList = returnData.get("draftBillIdList");
            Object recBillId = returnData.get("recBillId");
            if (draftIdList != null) {
                //将选择的票据信息存入到收付单
                displayDraftInfo(draftIdList, recBillId);
                OperateOption option = OperateOption.create();
                option.setVariableValue("draftids", JSON.toJSONString(draftIdList));
                option.setVariableValue("selectdraft", "true");
                this.getView().invokeOperation("receivingrec", option);
            }
        }
    }

    /**
     * 将选择的票据写入收款单的票据信息分录并保存
     */
    private void displayDraftInfo(Object draftIdList, Object recBillId) {
        // Returns early only when both arguments are empty. A present bill id with no draft list,
        // or the reverse, goes on to the load below.
        if (EmptyUtil.isEmpty(draftIdList) && EmptyUtil.isEmpty(recBillId)) {
            return;
        }
        // Loads the full bill, because it is saved back as a whole after the draft entries are
        // appended.
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle((Long) recBillId, "cas_recbill");
        if (!EmptyUtil.isEmpty(recBill)) {
            DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
            List<Object> draftIds = (List<Object>) draftIdList;
            // 根据票据ID从基础资料表里查询出票据的数据
            DynamicObject[] draftBills =
                    BusinessDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            // Adds one cas_draftinfo entry per loaded draft and keeps any entries the bill already
            // holds. The transfer amount is the draft's available amount. For example, a draft
            // with 8000 available gives an entry with transamount 8000.
            for (int i = 0; i < draftBills.length; i++) {
                //直接添加到票据信息中，因为过程不需要展现，而且选择字段较多
                DynamicObject newEntry = draftInfoEntrys.addNew();
                newEntry.set("draftbillinfo", draftBills[i].getLong("id"));
                newEntry.set("recbillcurrency", draftBills[i].getDynamicObject("currency").getLong("id"));
                newEntry.set("transamount", draftBills[i].getBigDecimal("availableamount"));
                newEntry.set("draftbilllogid", 0);
                newEntry.set("srcbilltype", "cas_recbill");
                newEntry.set("srcbillindex", 1);
            }
            // The save happens here, so the draft entries are stored before the receivingrec
            // operation that closedCallBack invokes next.
            SaveServiceHelper.save(new DynamicObject[]{recBill});
        }
    }

    /**
     * 冲应收款
     */
    private void offset() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // A null selection and an empty one give the same message, so offset always needs exactly
        // one selected row.
        if (selectedRows == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！", "ReceivingBillList_4",
                            "fi-cas-formplugin", new Object[0]));
        } else {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (pks.length <= 0) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！", "ReceivingBillList_4",
                                "fi-cas-formplugin", new Object[0]));
            } else if (pks.length > 1) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("不支持批量操作，请重新选择数据。", "ReceivingBillList_5",
                                "fi-cas-formplugin", new Object[0]));
            } else {
                // The operate key exists in the page cache only while the copy runs.
                // beforeShowBill therefore reads OFFSET for this copy, while any other copy finds
                // no key and falls back to COPY.
                getPageCache().put("operate", OperateTypeEnum.OFFSET.name());
                getView().invokeOperation("copy");
                getPageCache().remove("operate");
            }
        }
    }

    /**
     * 指定实际收款公司
     *
     * @param evt 动作事件
     */
    private void transCompany(ItemClickEvent evt) {

        // Requires exactly one selected row before any permission lookup.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CasHelper.getSelectedRowSize(selectedRows) != 1) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请选择一条记录进行指定实际收款公司操作！", "ReceivingBillList_6",
                            "fi-cas-formplugin", new Object[0]));
            return;
        }

        // Uses the app of the current form when one is set, and otherwise the cas app. Either way
        // it is resolved to the app's id for the permission query.
        String appId = getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        // 检查该用户有没有该组织的指定实收公司权限
        List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, "cas_recbill", "4715a0df000000ac");
        if (orgList == null || orgList.size() == 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("您没有该组织的指定实收公司权限！", "ReceivingBillList_7",
                            "fi-cas-formplugin", new Object[0]));
            return;
        } else {
            IListView listView = (IListView) this.getView();
            List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
            // Checks only the first selected main org against the permitted list. When no main org
            // is selected, the permission list is not matched further.
            if (selectedMainOrgIds != null && selectedMainOrgIds.size() > 0) {
                if (!orgList.contains(selectedMainOrgIds.get(0))) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("您没有该组织的指定实收公司权限！", "ReceivingBillList_7",
                                    "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }
        }

        ListSelectedRow selectedRow = selectedRows.get(0);
        Long receivingId = (Long) selectedRow.getPrimaryKeyValue();

        //单据状态不能为已收款，且必须为代理收款
        if (check(receivingId, evt)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_rec_transcompany");
            showParameter.setCustomParam("receId", receivingId);
            //  对于MVC结构，如需模态或非模态会话，需要对showType进行设置
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            getView().showForm(showParameter);
        }
    }

    /**
     * 检查收款单是否允许指定实际收款公司
     *
     * @param receivingId 收款单id
     * @param evt         事件点击
     * @return 是否允许
     */
    private boolean check(Long receivingId, ItemClickEvent evt) {

        // Loads only the number, status and agent flag that the two rules need.
        DynamicObject receivable = BusinessDataServiceHelper.loadSingle(receivingId,
                "cas_recbill",
                "billno,billstatus,isagent");
        //单据状态不能为已收款
        String status = "D";

        // Status D is rejected. The error text starts with the bill number so the user can tell
        // which bill failed.
        if (status.equals(receivable.getString("billstatus"))) {
            getView().showErrorNotification(
                    receivable.getString("billno") + new ReceivErrorCode().STATUS_TRANS_COMPANY().getMessage());
            return false;
        }

        //isagent为false时不允许指定实际收款公司
        if (!receivable.getBoolean("isagent")) {
            getView().showErrorNotification(
                    receivable.getString("billno") + new ReceivErrorCode().STATUS_RECE_TYPE()
                            .getMessage());
            return false;
        }
        return true;
    }

    /**
     * 根据新增单据类型设置接受类型到缓存中
     *
     * @param typeEnum 接受类型
     */
    private void addNew(RecTypeEnum typeEnum) {
        // Stored as the enum name. beforeShowBill reads the string back and passes it into the new
        // bill's custom parameters.
        getPageCache().put("recmentType", typeEnum.name());
        getView().invokeOperation("new");
    }

    /**
     * 打开单据前设置标题和自定义参数，新增时直接显示单据。
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Sets the caption and custom parameters of the bill about to open. With a primary key, it
        // loads the bill and names it by its business type. Without one, in add-new status, it
        // passes on the type cached by addNew.
        BillShowParameter parameter = (BillShowParameter) e.getParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        BillOperationStatus billStatus = parameter.getBillStatus();
        Long billId = (Long) parameter.getPkId();
        if (billId != null) {
            DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "cas_recbill", "id, billstatus,biztype");
            // Add-new status with an existing primary key is a copy, as started from offset. The
            // operate parameter falls back to COPY when offset did not place a mode in the cache.
            if (parameter.getStatus() == OperationStatus.ADDNEW && billId != null) {
                String operateType = getPageCache().get("operate");
                BillShowParameter showParameter = (BillShowParameter) e.getParameter();
                if (operateType != null) {
                    showParameter.getCustomParams().put("operate", operateType);
                } else {
                    showParameter.getCustomParams().put("operate", OperateTypeEnum.COPY);
                }
            }
            // Only an OtherRec business type gets the other-receipt caption. Every other value,
            // including sales, gets the sales caption. The caption and recmentType are set on both
            // the event parameter and the local show parameter.
            if (info.getString("biztype").equals(RecTypeEnum.OtherRec.toString())) {
                formShowParameter.setCaption(ResManager.loadKDString("其他收款单", "ReceivingBillList_8", "fi-cas-formplugin", new Object[0]));
                formShowParameter.getCustomParams().put("recmentType", RecTypeEnum.OtherRec);
                parameter.setCaption(ResManager.loadKDString("其他收款单", "ReceivingBillList_8", "fi-cas-formplugin", new Object[0]));
                parameter.getCustomParams().put("recmentType", RecTypeEnum.OtherRec);
            } else {
                formShowParameter.setCaption(ResManager.loadKDString("销售收款单", "ReceivingBillList_9", "fi-cas-formplugin", new Object[0]));
                formShowParameter.getCustomParams().put("recmentType", RecTypeEnum.SalesRec);
                parameter.setCaption(ResManager.loadKDString("销售收款单", "ReceivingBillList_9", "fi-cas-formplugin", new Object[0]));
                parameter.getCustomParams().put("recmentType", RecTypeEnum.SalesRec);
            }
        } else if (BillOperationStatus.ADDNEW == billStatus) {
            // Passes along whatever string was last stored under recmentType by addNew. It is null
            // if addNew never ran on this page.
            parameter.getCustomParams().put("recmentType", getPageCache().get("recmentType"));
            this.getView().showForm(parameter);
        }
        // EntityName and PkId go only onto the local show parameter, and only in the non-add-new
        // branch.
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("EntityName", parameter.getFormId());
        // For ADDNEW without a pkId, showForm was already called above, so it is not called
        // again here.
        if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
            customParam.put("PkId", parameter.getPkId());
            formShowParameter.setCustomParams(customParam);
            WorkflowServiceHelper.getAllApprovalRecord(parameter.getPkId().toString());
        }else if (billId != null || BillOperationStatus.ADDNEW != billStatus) {
            this.getView().showForm(parameter);
        }
    }

    /**
     * 操作执行前的校验
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks the selected rows for each operation key before the operation runs. Most
        // rejections set cancel and then throw a KDBizException that carries the reason. The
        // chargeback and recbook checks show tips instead. Keys not listed pass through unchecked.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Cancel refund rejects only multiple rows. An empty selection is not stopped here.
        if ("cancelrefund".equals(opKey)) {
            //取消退款退票只允许选择一张单据
            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                args.setCancel(true);
                throw new KDBizException(ResManager
                        .loadKDString("请选择一笔收款单进行取消退款退票！", "ReceivingBillList_10_1", "fi-cas-formplugin", new Object[0]));
            }
        } else if ("refund".equals(opKey)) {
            // The refund checks run in a fixed order: a single row, not a draft-type settlement,
            // already received, not already refunded, a refund source exists, no linked payment
            // bill, and not settled. The first failing rule stops the operation with its message.
            if (selectedRows.size() == 0) {
                args.setCancel(true);
                throw new KDBizException(ResManager
                        .loadKDString("请选择要执行的数据！", "ReceivingBillList_0", "fi-cas-formplugin", new Object[0]));
            }

            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                args.setCancel(true);
                throw new KDBizException(ResManager
                        .loadKDString("请选择单条数据！", "ReceivingBillList_10", "fi-cas-formplugin", new Object[0]));
            }

            // Bills settled by acceptance draft, cheque or promissory note, as DraftHelper judges
            // them, cannot be refunded through this operation.
            if (DraftHelper.isDraftBill((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue(), "cas_recbill")) {
                args.setCancel(true);
                throw new KDBizException(ResManager
                        .loadKDString("结算方式类型为承兑汇票、支票或本票的收款单不支持退票操作", "ReceivingBillList_11_1", "fi-cas-formplugin", new Object[0]));
            }

            if (!RefundHelper.isPaid((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("只有已收款状态的单据才可以进行退票操作", "ReceivingBillList_11",
                                "fi-cas-formplugin", new Object[0]));
            }

            if (RefundHelper.isRefund((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("已确认退票的收款单不允许重复退票", "ReceivingBillList_12",
                                "fi-cas-formplugin", new Object[0]));
            }

            // 判断是结算中心收款单
            boolean isSettleCenterCollect = (boolean) QueryServiceHelper.exists("cas_recbill",
                    new QFilter[]{new QFilter("id", "=", ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue()),
                            new QFilter("receivingtype.biztype", "=", PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())});

            // Which source must exist depends on whether the bill is a settlement-center
            // collection. A settlement-center bill needs a transfer-handling refund source, and
            // any other bill needs payment bills. So a settlement-center bill with no
            // transfer-handling source is rejected even when payment bills exist.
            if ((isSettleCenterCollect && !RefundHelper.isExistTransHandleBillsRefund((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue())) || (!isSettleCenterCollect && !RefundHelper.isExistPayBills((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue()))) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("您选择的收款单找不到对应的退款源单，确认退票失败。", "ReceivingBillList_13",
                                "fi-cas-formplugin", new Object[0]));
            }
            // Any cas_paybill found upstream of this bill through the conversion links blocks the
            // refund.
            Set<Long> srcBill = CasBotpHelper
                    .getSrcBillByDestBill((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue(), "cas_recbill",
                            "cas_paybill");
            if (!CasHelper.isEmpty(srcBill)) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("您选择的收款单已关联付款单，不允许退票。", "ReceivingBillList_17",
                                "fi-cas-formplugin", new Object[0]));
            }

            // Settled bills are rejected last, and the message tells the user to reverse the
            // settlement by hand first.
            if (RefundHelper.isSettled((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("已结算的收款单不允许退票，请先手工取消结算。", "ReceivingBillList_33",
                                "fi-cas-formplugin", new Object[0]));
            }
        } else if ("returnmoney".equals(opKey)) {
            // Return money uses the refund rules minus the draft-type check. Its source lookups
            // use the refund-money variants, and the settlement-center query runs before the
            // received check.
            if (selectedRows.size() == 0) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("请选择要执行的数据！", "ReceivingBillList_0", "fi-cas-formplugin", new Object[0]));
            }

            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("请选择单条数据！", "ReceivingBillList_10", "fi-cas-formplugin", new Object[0]));
            }

            // 判断是结算中心收款单
            boolean isSettleCenterCollect = (boolean) QueryServiceHelper.exists("cas_recbill",
                    new QFilter[]{new QFilter("id", "=", ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue()),
                            new QFilter("receivingtype.biztype", "=", PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())});

            if (!RefundHelper.isPaid((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("只有已收款状态的单据才可以进行退款操作", "ReceivingBillList_14",
                                "fi-cas-formplugin", new Object[0]));
            }

            if (RefundHelper.isRefund((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("已退款的收款单不允许重复退款", "ReceivingBillList_15",
                                "fi-cas-formplugin", new Object[0]));
            }

            // Works like the refund source rule but with the money-refund lookups. A
            // settlement-center bill needs a transfer-handling refund-money source, and any other
            // bill needs payment bill refunds.
            if ((isSettleCenterCollect && !RefundHelper.isExistTransHandleBillsRefundMoney(
                    (Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue())) || (!isSettleCenterCollect && !RefundHelper.isExistPayBillsRefund((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue()))) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("您选择的收款单找不到对应的退款源单，退款失败。", "ReceivingBillList_16",
                                "fi-cas-formplugin", new Object[0]));
            }

            Set<Long> srcBill = CasBotpHelper
                    .getSrcBillByDestBill((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue(), "cas_recbill",
                            "cas_paybill");
            if (!CasHelper.isEmpty(srcBill)) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("您选择的收款单已关联付款单，不允许退款。", "ReceivingBillList_18_1",
                                "fi-cas-formplugin", new Object[0]));
            }

            if (RefundHelper.isSettled((Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue())) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("已结算的收款单不允许退款，请先手工取消结算。", "ReceivingBillList_34",
                                "fi-cas-formplugin", new Object[0]));
            }
        } else if ("recbook".equals(opKey)) {

            // For draft registration, an empty selection throws. The later rules show tips and
            // cancel, except the closed-account rule, which throws.
            if (selectedRows.size() == 0) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("请选择要执行的数据！", "ReceivingBillList_0", "fi-cas-formplugin", new Object[0]));
            }

            // Reads row 0 before the multi-row check, so the load happens even when more than
            // one row is selected.
            Long id = (Long) ((ListSelectedRow) selectedRows.get(0)).getPrimaryKeyValue();
            // The full bill is loaded because the org check and the draftbill test both need
            // fields outside a narrow selection.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cas_recbill");
            DynamicObjectCollection draftBillCol = (DynamicObjectCollection) dynamicObject.get("draftbill");

            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                args.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("请选择单条数据！", "ReceivingBillList_10", "fi-cas-formplugin", new Object[0]));
            }

            // 单据状态为已审核可以票据登记
            if (!checkStatus(id, "billstatus")) {
                // Requires the bill to be audited, as checkStatus reports. Any other status
                // cancels with a tip and stops the remaining checks.
                args.setCancel(true);
                //获取视图内容并提示
                this.getView().showTipNotification(ResManager
                        .loadKDString("只有已审核状态的单据允许收票登记！", "PaymentBillDraftEditPlugin_12", "fi-cas-formplugin", new Object[0]));
                return;
            }

            // 检测当前主组织是否初始化
            if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), dynamicObject.getDynamicObject("org"), new String[0])) {
                // When the bill's org fails the initialization check, the operation is cancelled.
                // Any message comes from InitCheckPluginHelper, not from this method.
                args.setCancel(true);
                return;
            }

            //结算方式类型为承兑汇票、支票或本票
            if (!DraftHelper.isDraftBill(id, "cas_recbill")) {
                // The settlement must be a draft type, and the org must have the matching draft
                // parameter turned on. A bill that already holds draft entries is refused as well.
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "收票登记仅适用结算方式类型是承兑汇票、支票或本票的收款单，你所选单据不支持收票登记！",
                        "ReceivingBillEdit_12", "fi-cas-formplugin", new Object[0]));
                return;
            } else if (!DraftHelper.isParameterDraftOn(id, "cas_recbill")) {
                args.setCancel(true);
                //该组织没有启用相应的系统参数，请配置相应的系统参数！
                this.getView().showTipNotification(ResManager.loadKDString(
                        "该组织没有启用相应的系统参数，请配置相应的系统参数！", "PaymentBillDraftEditPlugin_4",
                        "fi-cas-formplugin", new Object[0]));
                return;
            } else if (EmptyUtil.isNoEmpty(draftBillCol)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("收款单已选择相关应收票据，不能再次收票登记，请确认收款",
                        "ReceivingBillDraftEditPlugin_1", "fi-cas-formplugin", new Object[0]));
                return;
            } else {

                // 判断该审核后的收款单有没有进行收票登记下推过
                Boolean isPush =
                        CasBotpHelper.isFindTargetBill("cas_recbill", "cdm_receivablebill", new Long[]{id});
                // An existing cdm_receivablebill pushed from this bill cancels the operation, but
                // the method does not return here. The closed-account check below still runs for
                // the same bill.
                if (isPush) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager
                            .loadKDString("收款单已进行收票登记！", "ReceivingBillEdit_13",
                                    "fi-cas-formplugin", new Object[0]));
                }
                //检查结算账户是否已销户
                DynamicObject recBill = BusinessDataServiceHelper.loadSingle("cas_recbill", "accountbank", new QFilter[]{new QFilter("id", "=", id)});
                //获取结算账户数据
                DynamicObject accountBank = recBill.getDynamicObject("accountbank");
                // A bill without a settlement account passes. A closed account throws with the
                // account number in the message.
                if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。",
                                    "PaymentErrorCode_47", "fi-cas-business", new Object[0]),
                            accountBank.getString("number")));
                }
            }

        } else if ("chargeback".equals(opKey)) {
            // Chargeback handles one bill at a time. Selecting more shows a tip and cancels
            // through the public cancel field, without throwing.
            if (CasHelper.getSelectedRowSize(selectedRows) > 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("退单仅支持对单张单据处理，请修改选择范围。", "PaymentBillList_7",
                                "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
            }
        } else if ("receivingrec".equals(opKey)) {
            // Receiving fills draft data for every selected bill first. The selection dialog below
            // is considered only when one bill is selected and no draft ids came with the
            // operation.
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            RecDraftHelper.fillDraft(selectedRowPks, true);//填充票据
            String draftIds = operate.getOption().getVariableValue("draftids", "");
            // A receivingrec invoked from closedCallBack carries draftids, so it skips this block
            // and simply proceeds.
            if (selectedRowPks.length == 1 && StringUtils.isEmpty(draftIds)) {
                DynamicObject dbData = BusinessDataServiceHelper
                        .loadSingle(selectedRowPks[0], EntityMetadataCache.getDataEntityType("cas_recbill"));
                String sourceBillType = (String) dbData.get("sourcebilltype");
                // Bills whose source is a claim center bill return at once and receive without
                // picking drafts.
                if ("cas_claimcenterbill".equals(sourceBillType)) {
                    return;
                }
                //是否选择票据的标识
                DynamicObject orgData = (DynamicObject) dbData.get("org");
                Long pkValue = (Long) orgData.getPkValue();
                // The org's cs123 boolean parameter and needSelectedDraft must both be true before
                // the dialog opens.
                boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs123");
                if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(dbData)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setAppId("cas");
                    showParameter.setFormId("cas_receiver_selectdraft");
                    //将收款单的id传入到选票据页面
                    showParameter.setCustomParam("recBillId", selectedRowPks[0]);
                    //打开模态框
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    //设置回调函数
                    CloseCallBack closeCallBack = new CloseCallBack(this, KEY_CLOSECALLBACK_CHARGEBACK);
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                    // The current receivingrec is cancelled while the user picks drafts. The close
                    // callback later starts a new one that carries the chosen draft ids.
                    args.setCancel(true);
                }
            }

        }
    }

    /**
     * 检查状态
     *
     * @return 单据是否为已审核状态
     */
    private Boolean checkStatus(Long id, String field) {
        // Returns true only when a cas_recbill with this id has the given field equal to the
        // audited value. A missing bill and a bill in any other status both give false.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "=", id));
        qFilters.add(new QFilter(field, "=", BillStatusEnum.AUDIT.getValue()));
        Boolean b = QueryServiceHelper.exists("cas_recbill", qFilters.toArray(new QFilter[0]));
        return b;
    }

    /**
     * 执行操作后触发事件
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Reacts after an operation finishes. Most successful operations refresh the list, open
        // the next dialog, or silence the result message. A failed operation triggers none of
        // these follow-ups.
        super.afterDoOperation(e);
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        OperationResult operationResult = e.getOperationResult();
        // A missing operation result counts as failure, so none of the success-only follow-ups
        // run.
        boolean isSuccess = e.getOperationResult() == null ? false : e.getOperationResult().isSuccess();
        // Reads as (not receivingrec and not cancelrefund) or not success. So the else branch runs
        // only for a successful receivingrec or cancelrefund, which just refreshes. A failed
        // receivingrec enters this branch and matches none of its cases.
        if (!"receivingrec".equals(e.getOperateKey()) && !"cancelrefund".equals(e.getOperateKey()) || !isSuccess) {
            if ("cancelrec".equals(e.getOperateKey()) && isSuccess) {
                getView().invokeOperation("refresh");
            } else if ("transcompany".equals(e.getOperateKey()) && isSuccess) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("指定实际公司成功！", "ReceivingBillList_19", "fi-cas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } else if ("refund".equals(e.getOperateKey()) && isSuccess) {
                // The refund and return money dialogs open only after their operations succeed, so
                // the checks in beforeDoOperation have already passed.
                this.refund("refund");
            } else if ("returnmoney".equals(e.getOperateKey()) && isSuccess) {
                this.refund("returnmoney");
            } else if ("supplecontract".equals(e.getOperateKey()) && isSuccess) {
                suppleContractOrOrgsDivide("supplecontract");
            } else if ("orgsdivide".equals(e.getOperateKey()) && isSuccess) {
                suppleContractOrOrgsDivide("orgsdivide");
            } else if ("chargeback".equals(e.getOperateKey()) && isSuccess) {
                // Chargeback uses the first selected row, which beforeDoOperation limited to one
                // bill.
                if (null != selectedRows && selectedRows.size() > 0) {
                    this.chargeBack(selectedRows.get(0).getPrimaryKeyValue());
                }
            } else if ("warnsubmit".equals(e.getOperateKey()) && isSuccess) {
                // The warning submit result message is suppressed here.
                operationResult.setShowMessage(false);
            }
        } else {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 退单
     *
     * @param billid
     */
    private void chargeBack(Object billid) {
        // Opens the chargeback form non-modally for one bill. Its close callback
        // KEY_CALLBACK_RECCHARGEBACK then runs recchargebackwrite with the returned reason.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_chargeback");
        showParameter.setCustomParam("billid", billid);
        // 打开非模态框
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        // 设置回调函数
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_CALLBACK_RECCHARGEBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * 退款或退票
     *
     * @param operateKey
     */
    private void refund(String operateKey) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Takes the first selected row, which the refund and return money checks limited to
        // exactly one bill.
        ListSelectedRow selectedRow = (ListSelectedRow) selectedRows.get(0);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_refund");
        // 打开模态框
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传入选择单据的ID到建议处理框中
        parameter.setCustomParam("billId", selectedRow.getPrimaryKeyValue());
        // operateKey starts as refund and is overwritten below for return money, so the cas_refund
        // form receives the caller's operation key.
        parameter.setCustomParam("operateKey", "refund");
        // 设置回调函数
        CloseCallBack closeCallBack = new CloseCallBack(this, "refund");
        parameter.setCloseCallBack(closeCallBack);
        // Only return money gets a custom caption. Refund keeps the form's own title.
        if ("returnmoney".equals(operateKey)) {
            parameter.setCaption(ResManager.loadKDString("确认退款", "ReceivingBillList_20", "fi-cas-formplugin", new Object[0]));
            parameter.setCustomParam("operateKey", "returnmoney");
        }
        this.getView().showForm(parameter);
    }

    /**
     * 取消收款的校验
     */
    private void cancelrec() {
        // Before the cancelrec operation runs, bills that already have vouchers and bills that are
        // already settled each need a user confirmation. Only when neither applies does the
        // operation run straight away.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据!", "ReceivingBillList_21", "fi-cas-formplugin", new Object[0]));
        } else {
            List<Long> recBillPks = new LinkedList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                recBillPks.add((Long) selectedRow.getPrimaryKeyValue());
            }
            QFilter recPidFilter = new QFilter("id", "in", recBillPks);
            // Also loads org, because the voucher check reads a parameter of each bill's own org.
            DynamicObject[] recobjs = BusinessDataServiceHelper.load("cas_recbill", "billno,isvoucher,org", new QFilter[]{recPidFilter});
            StringBuilder sb = new StringBuilder();
            int flag = 0;

            for (DynamicObject obj : recobjs) {
                // A bill counts as vouchered only when its org's cs114 integer parameter equals 3
                // and VoucherBookHelper finds a voucher for it.
                int CS114 = SystemParameterHelper.getParameterInteger(obj.getDynamicObject("org").getLong("id"), "cs114");
                if (3 == CS114 && VoucherBookHelper.checkVoucherExist(obj.getPkValue(), "cas_recbill")) {
                    ++flag;
                    String billno = obj.getString("billno");
                    sb.append(String.format(
                            ResManager.loadKDString("(%s)单据已经生成凭证\r\n", "ReceivingBillList_22",
                                    "fi-cas-formplugin", new Object[0]), billno));
                }
            }

            // A single hit shows its one line with the last character cut off, followed by the
            // question. Two or more hits show a title with the count, for example 2, and put the
            // per-bill lines in the details. Both confirmations return under
            // CONFIRM_CANCELREC_CALLBACK.
            if (flag == 1) {
                getView().showConfirm((new StringBuilder(sb.substring(0, sb.length() - 1))).append("，").append(ResManager.loadKDString("是否继续取消收款？", "ReceivingBillList_23", "fi-cas-formplugin", new Object[0])).toString(),
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_CANCELREC_CALLBACK", this));
            } else if (flag > 0) {
                getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消收款？",
                        "ReceivingBillList_24", "fi-cas-formplugin", new Object[0]), flag), sb.toString(),
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_CANCELREC_CALLBACK", this));
            } else {
                //校验结算记录
                if (!cancelRecCheckSettle(recBillPks, recobjs)) {
                    // Runs the cancellation only when cancelRecCheckSettle found no settlement
                    // records. Otherwise that method has already raised its own confirmation.
                    this.getView().invokeOperation("cancelrec");
                }
            }
        }
    }

    /**
     * 批量录入
     *
     */
    private void viewBatchInput() {
        // Opens the batch receipt entry form as an edit-mode modal under the cas app. No close
        // callback is set, so the list is not refreshed from here.
        FormShowParameter showPage = new FormShowParameter();
        showPage.setFormId("cas_batchrecbill");
        showPage.setAppId("cas");
        showPage.setStatus(OperationStatus.EDIT);
        showPage.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showPage);
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answers to the confirm boxes raised by cancelrec, cancelRecCheckSettle and
        // beforeItemClick. Only a Yes answer leads to an operation.
        super.confirmCallBack(messageBoxClosedEvent);

        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // After the voucher confirmation, the settlement check still has to pass. So cancelling
        // may take two Yes answers: one for vouchers and one for settlement.
        if (StringUtils.equals(id, "CONFIRM_CANCELREC_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                List<Long> recBillPks = new LinkedList<>();
                for (ListSelectedRow selectedRow : selectedRows) {
                    recBillPks.add((Long) selectedRow.getPrimaryKeyValue());
                }
                QFilter recPidFilter = new QFilter("id", "in", recBillPks);
                // Only billno and the primary key are used by the settlement check, so org is not
                // loaded here.
                DynamicObject[] recobjs = BusinessDataServiceHelper.load("cas_recbill", "billno,isvoucher", new QFilter[]{recPidFilter});
                if (!cancelRecCheckSettle(recBillPks, recobjs)) {
                    this.getView().invokeOperation("cancelrec");
                }
            }
        } else if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            // A Yes to the settlement warning runs the cancellation directly, with no further
            // checks.
            this.getView().invokeOperation("cancelrec");
        } else if (id.equals(CONFIRM_DEL_CALLBACK)) {
            // A Yes to the internal-collaboration prompt deletes with delrecpay set to 1. A No
            // does nothing.
            OperateOption option = OperateOption.create();
            if (MessageBoxResult.Yes.equals(res)) {
                option.setVariableValue("delrecpay", "1");
                this.getView().invokeOperation("delete", option);
            }
        } else if (StringUtils.equals(id, CONFIRM_DELETE_CALLBACK) && MessageBoxResult.Yes.equals(res)) {
            // A Yes to the virtual-bill prompt runs a plain delete without the delrecpay option.
            this.getView().invokeOperation("delete");
        }
    }

    /**
     * 工具栏按钮点击前置方法
     *
     * @param evt 前置单击事件对象
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Before a delete with rows selected, two groups stop the click and ask for confirmation.
        // One is bills generated from a payment bill by internal collaboration; the other is
        // virtual bills pushed from another receipt bill. The confirmed delete then runs from
        // confirmCallBack.
        String opKey = evt.getOperationKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        // Other buttons, and a delete with no selection, pass through untouched.
        if ("delete".equals(opKey) && selectRows.size() > 0) {
            Set<Object> selectRowsPks = new HashSet<>();
            selectRows.forEach(listSelectedRow -> selectRowsPks.add(listSelectedRow.getPrimaryKeyValue()));
            //过滤出收付协同的数据，即hotaccount不为“2”托收不用校验
            QFilter pkFilter = new QFilter("id", "in", selectRowsPks).and(new QFilter("hotaccount", "!=", "2"));
            // Combined with the id filter, only selected bills created from cas_paybill whose
            // hotaccount is not 2 are listed in the first prompt.
            QFilter sourceBillTypeFilter = new QFilter("sourcebilltype", "=", "cas_paybill");//收付协同
            //根据收款单id查询收款单的编号
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_recbill", "billno", new QFilter[]{pkFilter, sourceBillTypeFilter});
            if (payBills != null && payBills.length > 0) {
                evt.setCancel(true);
                StringBuilder billnos = new StringBuilder();
                // Bill numbers are joined with a trailing separator, and the substring below drops
                // the final one. Two bills therefore read as their two numbers with a single
                // separator between them.
                Arrays.asList(payBills).forEach(payBill -> billnos.append(payBill.getString("billno")).append("、"));
                //提示用户删除收款单时对应的付款单也会删除，是否确定删除收款单
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("%s收款单由内部收付协同业务自动生成，是否确认删除？",
                                "ReceivingBillEdit_19", "fi-cas-formplugin", new Object[0]),
                                billnos.substring(0, billnos.length() - 1)),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CONFIRM_DEL_CALLBACK, this));
            }
            // Runs even when the first prompt was raised. If both groups are present, both confirm
            // boxes are requested and each leads to its own delete.
            Object[] selectPks = selectRows.getPrimaryKeyValues();
            DynamicObject[] recSelectObj = BusinessDataServiceHelper.load(selectPks, MetadataServiceHelper.getDataEntityType("cas_recbill"));
            // Only bills flagged isvirtual whose source bill type is cas_recbill count as virtual
            // pushes.
            List<DynamicObject> virtRecList =
                    Arrays.stream(recSelectObj).filter(o -> o.getBoolean("isvirtual") && !EmptyUtil.isEmpty(o.getString("sourcebilltype"))
                            && "cas_recbill".equals(o.getString("sourcebilltype"))).collect(Collectors.toList());
            if (virtRecList.size() > 0) {
                evt.setCancel(true);
                StringBuilder virtBillnos = new StringBuilder();
                virtRecList.forEach(rec -> virtBillnos.append(rec.getString("billno")).append("、"));

                this.getView().showConfirm(String.format(ResManager.loadKDString("%s虚拟收款单由组织间清分业务触发自动下推的单据，请确认是否删除？", "ReceivingBillEdit_33",
                        "fi-cas-formplugin", new Object[0]), virtBillnos.substring(0, virtBillnos.length() - 1)), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DELETE_CALLBACK, this));
            }

        }
    }


    /**
     * 检查结算记录
     *
     * @param recBillPks
     */
    public Boolean cancelRecCheckSettle(List<Long> recBillPks, DynamicObject[] recObjs) {
        // Returns TRUE when any selected bill appears in an ar_settlerecord as main or assistant
        // bill, and FALSE otherwise. On FALSE, the caller runs cancelrec itself.
        Boolean result = Boolean.FALSE;
        List<Long> mainBillIds = SettleRecordQueryHelperForCas.getBillIdsByMain("ar_settlerecord", "cas_recbill", recBillPks.toArray(), null);
        List<Long> asstBillIds = SettleRecordQueryHelperForCas.getBillIdsByAsst("ar_settlerecord", "cas_recbill", recBillPks.toArray(), null);
        Set<Long> settleRecordIds = new HashSet<>();
        settleRecordIds.addAll(mainBillIds);
        settleRecordIds.addAll(asstBillIds);
        // The ids are combined as a set, so a bill found both as main and as assistant is counted
        // once.
        if (settleRecordIds.size() > 0) {
            StringBuilder settleSb = new StringBuilder();
            int settleFlag = 0;
            for (DynamicObject obj : recObjs) {
                // Each loaded bill whose primary key is in the set adds one line naming its number
                // to the message.
                if (settleRecordIds.contains(obj.getPkValue())) {
                    ++settleFlag;
                    String billno = obj.getString("billno");
                    settleSb.append(String.format(ResManager.loadKDString("(%s)单据已经完成结算\r\n", "PaymentBillList_28_1",
                            "fi-cas-formplugin", new Object[0]), billno));
                }
            }

            // As with the voucher prompt, one bill shows its line plus the question inline, while
            // several show the count as title with the lines as details. Both answers return under
            // CONFIRM_CANCELPAY_SETTLE_CALLBACK.
            if (settleFlag == 1) {
                this.getView().showConfirm((new StringBuilder(settleSb.substring(0, settleSb.length() - 1)))
                                .append("，").append(ResManager.loadKDString("如果继续操作将会自动反结算对应的结算记录，是否继续？", "PaymentBillList_29",
                                        "fi-cas-formplugin", new Object[0])).toString(), MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", this));
            } else if (settleFlag > 1) {
                this.getView().showConfirm(String.format(ResManager.loadKDString(
                                "存在%d个已经完成结算的单据，如果继续操作将会自动反结算对应的结算记录，是否继续？", "PaymentBillList_30",
                                "fi-cas-formplugin", new Object[0]), settleFlag), settleSb.toString(), MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", this));
            }
            // TRUE is returned whenever the id set is non-empty, even if none of the loaded bills
            // matched and so no confirm box was shown.
            result = Boolean.TRUE;
        }
        return result;
    }

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest business dates come first. Org id and then bill id break ties in descending
        // order, so bills with the same date and org keep a fixed order.
        e.setOrderBy("bizdate desc,org.id desc,id desc");
    }

}
