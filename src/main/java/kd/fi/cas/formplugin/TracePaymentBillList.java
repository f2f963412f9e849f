/*
 * Adds a toolbar action to a payment bill list that opens the downstream bank payment records
 * generated from the selected bills. itemClick routes the tracebankpaymentbill item to
 * tracePaymentBill. tracePaymentBill picks the target form from the current list's form id,
 * gathers selected ids through getSelectedBillIds and queries targets by their sourcebillid. A
 * single selected bill opens its newest target bill in view mode, while several selected bills
 * open a list filtered to all their targets. initialize and filterContainerInit read the
 * isshowtoolbarap and istmctracebillop parameters, the same ones tracePaymentBill puts on the
 * forms it opens.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TracePaymentBillList extends AbstractListPlugin {

    /**
     * Downstream form id chosen by tracePaymentBill; as a field it keeps its value from one click
     * to the next.
     */
    private String targetBillType = null;

    /**
     * Form id of the list this plugin runs on, read again at each trace.
     */
    private String sourceBillType = null;


    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // 数据中心通过参数控制是否展示列意工具条及过滤面板
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        // Only the exact value "no" hides the panels; a missing or different value leaves them
        // visible.
        if (null != isshowtoolbarap && isshowtoolbarap.equals("no")) {
            // 侧拉面板下掉
            this.getView().setVisible(false, new String[]{"filtercontainerap"});
            // 工具栏下掉
            this.getView().setVisible(false, new String[]{"toolbarap"});
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.setHasRight(true);

        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        // 去除默认“我的”条件
        if (null != isshowtoolbarap && isshowtoolbarap.equals("yes")) {
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            // Default common filters are dropped only when the list was opened with
            // istmctracebillop set to yes, which the multi-bill trace below does.
            commonFilterColumns.clear();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Item keys are compared in lower case with the English locale, so any casing of
        // tracebankpaymentbill matches; other items fall through untouched.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "tracebankpaymentbill":
                tracePaymentBill();
                break;
            default:
                break;
        }
    }

    private void tracePaymentBill() {
        // The cast requires the view's show parameter to be a ListShowParameter.
        sourceBillType = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        // The three payment bill form ids map to bei_bankpaybill and cas_agentpaybill maps to
        // bei_bankagentpay, ignoring case; any other id leaves targetBillType as it was.
        if (sourceBillType.equalsIgnoreCase("cas_paybill")
                || sourceBillType.equalsIgnoreCase("cas_paybill_spanmainpart")
                || sourceBillType.equalsIgnoreCase("cas_paybill_synonym")) {
            targetBillType = "bei_bankpaybill";
        } else if (sourceBillType.equalsIgnoreCase("cas_agentpaybill")) {
            targetBillType = "bei_bankagentpay";
        }
        HashSet<Long> billIds = this.getSelectedBillIds();
        // getSelectedBillIds is protected and can be overridden, so a null result is met with a
        // tip instead of a query.
        if (billIds == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("数据不存在", "TracePaymentBillList_0", "fi-cas-formplugin"));
            return;
        }
        // An empty selection matches neither branch, so nothing is opened and no tip is shown.
        if (billIds.size() == 1) {
            // Sorting by createtime descending makes targetBills[0] the most recently created
            // downstream bill when one payment produced several.
            DynamicObject[] targetBills = BusinessDataServiceHelper.load(targetBillType, "id", new QFilter[]{ new QFilter("sourcebillid", "=", billIds.iterator().next())}, "createtime desc");
            if (null == targetBills || targetBills.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有生成对应的下游单据。", "TracePaymentBillList_1", "fi-cas-formplugin"));
                return;
            }

            // 校验目标单据权限
            String curAppId = this.getView().getFormShowParameter().getAppId();
            // Maps the current app to the app whose rights are checked on the target: cas gives
            // cbei, fs or tr gives bei, and null or any other app falls back to cbei; for example
            // a list opened in tr checks rights under bei.
            if ((null != curAppId) && curAppId.equals("cas")) {
                curAppId = "cbei";
            } else if ((null != curAppId) && (curAppId.equals("fs") || curAppId.equals("tr"))){
                curAppId = "bei";
            } else {
                curAppId = "cbei";
            }

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getCustomParams().put("checkRightAppId", curAppId);
            showParameter.setHasRight(true);
            // Only the newest target is opened; older targets of the same source bill are not
            // shown.
            showParameter.setPkId(targetBills[0].get("id"));
            showParameter.setFormId(targetBillType);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("isshowtoolbarap", "no");
            this.getView().showForm(showParameter);
        } else if (billIds.size() > 1) {
            // No sort here because the result only feeds an id filter; it holds the targets of
            // every selected source bill.
            DynamicObject[] targetBills = BusinessDataServiceHelper.load(targetBillType, "id", new QFilter[]{ new QFilter("sourcebillid", "in", billIds) });
            if (targetBills == null || targetBills.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有生成对应的下游单据。", "TracePaymentBillList_1", "fi-cas-formplugin"));
                return;
            }
            // 校验目标单据权限
            String curAppId = this.getView().getFormShowParameter().getAppId();
            // Same app mapping as the single-bill branch.
            if ((null != curAppId) && curAppId.equals("cas")) {
                curAppId = "cbei";
            } else if ((null != curAppId) && (curAppId.equals("fs") || curAppId.equals("tr"))){
                curAppId = "bei";
            } else {
                curAppId = "cbei";
            }

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getCustomParams().put("checkRightAppId", curAppId);
            showParameter.setHasRight(true);
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId(targetBillType);
            List<QFilter> qFilters = new ArrayList<>();
            // The collected target ids limit the opened list to exactly the loaded targets instead
            // of repeating the sourcebillid query.
            Set<Object> pks = new HashSet<>(targetBills.length);
            for (DynamicObject targetBill : targetBills) {
                pks.add(targetBill.get("id"));
            }
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            // These two flags are what initialize and filterContainerInit check when this plugin
            // serves the opened list, hiding its toolbar and filter panel and clearing default
            // filters.
            showParameter.setCustomParam("isshowtoolbarap", "no");
            // 去除默认“我的”条件及过滤面板
            showParameter.setCustomParam("istmctracebillop", "yes");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 获取选中的业务单据ID，返回ID集合
     */
    protected HashSet<Long> getSelectedBillIds() {
        // Keeps only rows whose primary key is a Long, so rows with other key types are dropped;
        // duplicates collapse in the set, and an empty selection returns an empty set rather than
        // null.
        HashSet<Long> billIds = new HashSet<>();
        IListView listView = (IListView)this.getView();
        for (ListSelectedRow row : listView.getSelectedRows()) {
            if (row.getPrimaryKeyValue() instanceof Long) {
                Long billId = (Long)row.getPrimaryKeyValue();
                if (!billIds.contains(billId)) {
                    billIds.add(billId);
                }
            }
        }
        return billIds;
    }
}
