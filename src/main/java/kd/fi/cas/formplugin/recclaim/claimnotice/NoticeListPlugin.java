/*
 * Runs a list of claim notices: it narrows the rows by tab, permission, merge state and the
 * current user's own claim or appeal bills, and a custom data provider flags each row the user has
 * claimed or appealed. List operations are checked in beforeDoOperation and followed up in
 * afterDoOperation. Dialogs opened along the way carry a callback id that confirmCallBack or
 * closedCallBack use to finish the work by merging, saving, messaging or refreshing. Selecting a
 * tab writes "tabKey" into the page cache and refreshes the list, and setFilter and
 * beforeCreateListColumns read that key.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimMeStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.EmptyUtil;

public class NoticeListPlugin extends AbstractListPlugin {

    /**
     * Callback id set by cancelMerge on the cas_detail modal and matched in closedCallBack, so
     * both places must use this one constant.
     */
    public static final String COMFIRMCANCELMARGE = "comfirmcancelmarge";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab listener is attached while the view registers listeners, so each tab switch
        // stores its key before the refresh it triggers reaches setFilter.
        tabChange();
    }

    /**
     * 根据tab切换进行过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The filter list is edited in place: claimme and appealme entries are removed through the
        // iterator, and their replacement id filters are gathered in qfList and added only after
        // the loop, because adding to the list during iteration would break the iterator.
        List<QFilter> QFilters = e.getQFilters();
        Iterator<QFilter> iterator = QFilters.iterator();
        String claimMe = "";
        String appealme = "";
        HashSet<QFilter> qfList = new HashSet<>();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();

            Object value = filter.getValue();
            // The claim-mark filter is turned into an id filter over the notices this user has
            // claim bills for. A value without "[" is one choice matched against YESCLAIM. A
            // bracketed value holding both "0" and "1" selects both choices, so no id filter is
            // added, e.g. "[0, 1]" leaves the rows unrestricted.
            if ("claimme".equals(filter.getProperty()) && CasHelper.isNotEmpty(value)) {//已认领在此处进行过滤
                claimMe = String.valueOf(value);
                if (CasHelper.isNotEmpty(claimMe)) {
                    if (!claimMe.startsWith("[")) {
                        // Picks "in" when the single choice equals YESCLAIM, otherwise "not in",
                        // over the ids returned by getClaimBills.
                        qfList.add(new QFilter("id", ClaimMeStatusEnum.YESCLAIM.getValue().equals(claimMe) ? "in" : "not in", getClaimBills()));
                    } else if (!(claimMe.contains("0") && claimMe.contains("1"))) {
                        qfList.add(new QFilter("id", claimMe.contains(ClaimMeStatusEnum.YESCLAIM.getValue()) ? "in" : "not in", getClaimBills()));
                    }
                }
                // The raw claimme entry is always dropped, even when no id filter replaced it, so
                // it is never passed on to the query.
                iterator.remove();
            } else if ("appealme".equals(filter.getProperty()) && CasHelper.isNotEmpty(value)) {//已申诉在此处进行过滤
                // Same handling as claimme, but the id set comes from getAppealBills, the user's
                // appeal bills.
                appealme = String.valueOf(value);
                if (CasHelper.isNotEmpty(appealme)) {
                    if (!appealme.startsWith("[")) {
                        qfList.add(new QFilter("id", ClaimMeStatusEnum.YESCLAIM.getValue().equals(appealme) ? "in" : "not in", getAppealBills()));
                    } else if (!(appealme.contains("0") && appealme.contains("1"))) {
                        qfList.add(new QFilter("id", appealme.contains(ClaimMeStatusEnum.YESCLAIM.getValue()) ? "in" : "not in", getAppealBills()));
                    }
                }
                // Like claimme, the raw appealme entry never reaches the query.
                iterator.remove();
            }
            // A common-filter entry whose property is "1" carries joined search text. ",joinrule"
            // and "%" are stripped from its value, and the text after the first "#" is also tried
            // as an exact amount. The cleaned value must contain "#", or reading split[1] throws.
            if ("1".equals(filter.getProperty()) && CasHelper.isNotEmpty(value)) {
                String replaceStr = String.valueOf(value).replace(",joinrule", "");
                String dealStr = replaceStr.replace("%", "");
                filter.__setValue(dealStr);
                // 这里额外加一个金额等于过滤
                String[] split = dealStr.split("#");
                String mount = split[1];
                // Trailing zeros after a decimal point are cut so the text parses as a plain
                // amount, e.g. "100.50" becomes "100.5" and "200.00" becomes "200." and then
                // "200"; a value without "." such as "100" is left alone.
                if (mount.contains(".") && mount.endsWith("0")) {
                    while (mount.endsWith("0")) {
                        mount = mount.substring(0, mount.length() - 1);
                    }
                    if (mount.endsWith(".")) {
                        mount = mount.substring(0, mount.length() - 1);
                    }
                }
                // Only text that passes CasHelper.isNum adds the OR, so the row matches either the
                // cleaned text condition or reamount equal to that exact amount.
                if (CasHelper.isNum(mount)) {
                    filter.or(new QFilter("reamount", "=", new BigDecimal(mount)));
                }
            }
        }

        if (qfList.size() > 0)
            e.getQFilters().addAll(qfList);

        //权限过滤
        QFilter authorityQfilter = RecClaimHelper.getAuthorityQfilter();
        // The permission filter from RecClaimHelper is appended on every query, after the
        // search-text handling.
        e.getQFilters().add(authorityQfilter);


        //认领：待认领、部分处理、已认领
        //申诉：已确认，申诉中，申诉驳回，变更中
        String tabKey = this.getPageCache().get("tabKey");
        String[] queryStatus = null;
        if ("canappeal".equals(tabKey)) {
            queryStatus = new String[]{
                    ClaimStatusEnum.SURE.getValue()
                    , ClaimStatusEnum.APPEAL.getValue()
                    , ClaimStatusEnum.CHANGE.getValue()
                    , ClaimStatusEnum.REJECT.getValue()
            };
        } else {
            queryStatus = new String[]{
                    ClaimStatusEnum.WAIT.getValue()
                    , ClaimStatusEnum.PART.getValue()
                    , ClaimStatusEnum.CLAIMED.getValue()
            };
        }
        // Rows are limited to the status set of the current tab, and a further filter below drops
        // notices whose merge status equals MARFED.
        QFilter qFilter = new QFilter("claimstatus", "in", queryStatus);
        e.getQFilters().add(qFilter);
        //已并案的认领通知单不展示
        e.getQFilters().add(new QFilter("mergestatus", "!=", MergeStatusEnum.MARFED.getValue()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so the panel stays hidden after each refresh too.
        this.getView().setVisible(Boolean.FALSE, "flexpanelap4");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        String tabKey = this.getPageCache().get("tabKey");
        // The appealme column is removed only on the "canclaim" tab; other tabs, including the
        // state before any tab is selected, keep it.
        if ("canclaim".equals(tabKey)) {
            IListColumn removeColumn = null;
            Iterator<IListColumn> iterator = columns.iterator();
            // The loop only records the matching column, and removal happens after the loop so the
            // list is not changed while being iterated; if several columns matched, only the last
            // is removed.
            while (iterator.hasNext()) {
                IListColumn column = iterator.next();
                String fieldName = column.getListFieldKey();
                if ("appealme".equals(fieldName)) {
                    removeColumn = column;
                }
            }
            if (removeColumn != null) {
                columns.remove(removeColumn);
                args.setListColumns(columns);
            }
        }
    }

    private void tabChange() {
        // Fetches the tab control by its key; both filter and column set depend on the key stored
        // here.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(tabSelectEvent -> {
            this.getPageCache().put("tabKey", tabSelectEvent.getTabKey());
            this.getView().invokeOperation("refresh");
        });
    }

    /**
     * 获取当前用户正在认领的单据Id集合
     */
    public Set<Long> getClaimBills() {
        // Collects notice ids from the sourceid of the current user's claim bills of type CLAIM,
        // CHANGE or ADJUST that are submitted or audited. Empty sourceids are skipped, and an
        // empty set is returned when nothing matches.
        Set<Long> claimBillIds = new HashSet<>();
        QFilter claimtype = new QFilter("claimtype", "in", new String[]{
                ClaimTypeEnum.CLAIM.getValue()
                , ClaimTypeEnum.CHANGE.getValue()
                , ClaimTypeEnum.ADJUST.getValue()
        });
        QFilter billstatus = new QFilter("billstatus", "in", new String[]{
                BillStatusEnum.SUBMIT.getValue()
                , BillStatusEnum.AUDIT.getValue()});
        DynamicObject[] loads = BusinessDataServiceHelper.load("cas_claimbill", "id,sourceid", new QFilter[]{
                new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()))
                , billstatus
                , claimtype});
        if (loads != null && loads.length > 0) {
            for (DynamicObject load : loads) {
                String sourceid = load.getString("sourceid");
                if (CasHelper.isNotEmpty(sourceid)) {
                    // sourceid is stored as text, so it is parsed to Long to match the list's "id"
                    // filter values.
                    claimBillIds.add(Long.valueOf(sourceid));
                }
            }
        }
        return claimBillIds;
    }

    /**
     * 获取当前用户正在申诉的单据Id集合
     */
    public Set<Long> getAppealBills() {
        // Same query as getClaimBills but limited to the APPEAL claim type, giving the notices
        // this user is appealing.
        Set<Long> claimBillIds = new HashSet<>();
        QFilter claimtype = new QFilter("claimtype", "=", ClaimTypeEnum.APPEAL.getValue());
        QFilter billstatus = new QFilter("billstatus", "in", new String[]{
                BillStatusEnum.SUBMIT.getValue()
                , BillStatusEnum.AUDIT.getValue()});
        DynamicObject[] loads = BusinessDataServiceHelper.load("cas_claimbill", "id,sourceid", new QFilter[]{
                new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()))
                , billstatus
                , claimtype});
        for (DynamicObject load : loads) {
            String sourceid = load.getString("sourceid");
            if (CasHelper.isNotEmpty(sourceid)) {
                claimBillIds.add(Long.valueOf(sourceid));
            }
        }
        return claimBillIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // The row count comes from the selected primary keys and decides every per-operation check
        // in the switch below.
        int rowLen = listSelectedData.getPrimaryKeyValues().length;
        switch (operateKey) {
            case "trackdown":
                if (rowLen != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作",
                            "NoticeListPlugin_0", "fi-cas-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            case "claimbefore":
                // Batch claiming is capped at 100 rows; larger selections cancel the operation
                // with a tip.
                if (rowLen > 100) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持超过100条数据批量认领，请重新选择数据", "NoticeListPlugin_26_1",
                            "fi-cas-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Only a single selected notice is prechecked here; batch selections pass straight
                // to the operation.
                if (rowLen == 1) {
                    Object announceBillPk = listSelectedData.getPrimaryKeyValues()[0];
                    InvokeResult ret = CommonOperationHandler.beforeClaim(announceBillPk);
                    if (!ret.isSuccess()) {
                        // A failed check that names a recent claim bill opens that bill in a new
                        // tab with the message passed as "showTips", and cancels the claim; a
                        // failure without that id only shows the message.
                        if (ret.get("recentDateId") != null) {
                            BillShowParameter showParameter = new BillShowParameter();
                            showParameter.setFormId("cas_claimbill");
                            showParameter.setPkId(ret.get("recentDateId"));
                            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            showParameter.setCustomParam("showTips", ret.getMsg());
                            this.getView().showForm(showParameter);
                            args.setCancel(true);
                            break;
                        }
                        this.getView().showTipNotification(ret.getMsg());
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "mytrackdown":
                // Tracing the user's own claim bills is handled by mytrackdown, which also
                // performs the single-row check.
                mytrackdown(args, listSelectedData, rowLen);
                break;
            case "appeal":
                if (rowLen != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量申诉，请重新选择数据", "NoticeListPlugin_3",
                            "fi-cas-formplugin"));
                    args.setCancel(true);
                    return;
                }
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                // Same precheck pattern as a single claim: a failure carrying recentDateId opens
                // that claim bill, otherwise the message is shown, and in both cases the operation
                // is cancelled.
                InvokeResult ret = CommonOperationHandler.beforeAppeal(primaryKeyValues[0]);
                if (!ret.isSuccess()) {
                    if (ret.get("recentDateId") != null) {
                        BillShowParameter showParameter = new BillShowParameter();
                        showParameter.setFormId("cas_claimbill");
                        showParameter.setPkId(ret.get("recentDateId"));
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        showParameter.setCustomParam("showTips", ret.getMsg());
                        this.getView().showForm(showParameter);
                        args.setCancel(true);
                        break;
                    }
                    this.getView().showTipNotification(ret.getMsg());
                    args.setCancel(true);
                    return;
                }
                break;
            case "cancelmerge":
                // The operation is not cancelled here; cancelMerge only opens the detail modal,
                // and its result returns through closedCallBack.
                cancelMerge();
                break;
            case "mergeclaim":
                // Merging is carried out entirely by this plugin, so the standard operation is
                // always cancelled after the attempt.
                mergeClaimAnnounceBill(true, true);
                args.setCancel(true);
                break;
            default:
                break;
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // After the payer confirmation is accepted the merge is retried with allowPayerNotSame
        // false, so the payer check is not shown again.
        if (messageBoxClosedEvent.getCallBackId().equals("comfirmpayer")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                mergeClaimAnnounceBill(true, false);
            }
        }
        if (messageBoxClosedEvent.getCallBackId().equals("comfirmdate")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // After the second confirmation the merge is retried with both flags false, so the
                // handler receives false as its confirmation argument.
                mergeClaimAnnounceBill(false, false);
            }
        }
    }

    /**
     * Merge is reached up to three times: beforeDoOperation calls (true, true), a "comfirmpayer"
     * Yes calls (true, false), and a "comfirmdate" Yes calls (false, false). isNotComfirm is
     * passed on to the handler and allowPayerNotSame turns the payer-uniqueness check on.
     */
    private void mergeClaimAnnounceBill(boolean isNotComfirm, boolean allowPayerNotSame) {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection recClaimBillCollection = listview.getSelectedRows();
        // Fewer than two selected notices cannot be merged and stop with an error.
        if (recClaimBillCollection.size() <= 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("选中1张以上的通知单才能进行合并", "NoticeListPlugin_15", "fi-cas-formplugin"));
            return;
        }
        Object[] ids = new Object[recClaimBillCollection.size()];
        int count = 0;
        for (ListSelectedRow listSelectedRow : recClaimBillCollection) {
            ids[count++] = listSelectedRow.getPrimaryKeyValue();
        }

        //如果开启了参数：保证并案后的收款单位唯一，则提示确认
        if (allowPayerNotSame && validateAllowPayer(ids)) {
            return;
        }
        InvokeResult ret = CommonOperationHandler.mergeClaimAnnounceBill(ids, isNotComfirm);
        if (!ret.isSuccess()) {
            // A failure that carries "needUserConfirm" asks the user and continues through the
            // "comfirmdate" callback; any other failure only shows its message.
            if (ret.get("needUserConfirm") != null) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("comfirmdate", this);
                this.getView().showConfirm(ret.getMsg(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            } else {
                this.getView().showErrorNotification(ret.getMsg());
            }
        } else {
            // On success the handler supplies the new notice number and primary key used to open
            // the merged notice.
            String generateNumber = (String) ret.get("generateNumber");
            Long pkId = (Long) ret.get("pkId");
            afterMerge(generateNumber, pkId);
        }
    }

    /**
     * 判断勾选的数据合并为同一张处理单据前是否需要用户确认
     * 规则：
     * 1、勾选数据属于同一组织且业务类型为rec时，查询收款认领参数[payernotcliam]保证并案后的收款单位唯一
     * 2、如果开启了参数，则判断勾选数据的对方账户是否一致，如果不一致则弹出确认框，确认后再次调用合并
     */
    private boolean validateAllowPayer(Object[] ids) {
        // Reads the selected notices and groups them by "orgId|businesstype"; e.g. two notices
        // from org 100 with type rec give the single key "100|rec", while two orgs give two keys
        // and the check returns false.
        DynamicObject[] recClaimBill = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("cas_claimcenterbill"));
        Map<String, List<DynamicObject>> groupByOrg = Arrays.stream(recClaimBill).collect(Collectors.groupingBy(recDy -> recDy.getLong("org.id") + "|" + recDy.getString("businesstype")));
        if (groupByOrg == null || groupByOrg.size() != 1) {
            return false;
        }
        Set<String> orgBusinesstypeS = groupByOrg.keySet();
        String orgBusinesstype = orgBusinesstypeS.iterator().next();
        // The pipe is escaped because split takes a regular expression; part 0 is the org id and
        // part 1 the business type.
        String[] orgBusinesstypeStr = orgBusinesstype.split("\\|");
        if (!StringUtils.equals(orgBusinesstypeStr[1], "rec")) {
            //非收款不管
            return false;
        }
        boolean payerNotUnique = false;
        if (EmptyUtil.isNoEmpty(orgBusinesstypeStr[0])) {
            // The org's "payernotcliam" parameter is read only when the org part is present;
            // otherwise the check stays off.
            payerNotUnique = SystemParameterHelper.getParameterBoolean(Long.parseLong(orgBusinesstypeStr[0]), "payernotcliam");
        }
        if (!payerNotUnique) {
            //参数未开启
            return false;
        }
        // Notices are grouped by oppUnit; more than one group means the counterpart accounts
        // differ, so a confirmation naming the selected count is shown and true is returned.
        Map<String, List<DynamicObject>> groupByOppUnit = Arrays.stream(recClaimBill).collect(Collectors.groupingBy(recDy -> recDy.getString("oppUnit")));
        if (groupByOppUnit != null && groupByOppUnit.size() > 1) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("comfirmpayer", this);
            this.getView().showConfirm(String.format(ResManager.loadKDString("选中的%s条认领通知单对方账户不唯一，请确认是否应该合并为同一张认领处理单，合并后只会生成一张收/付款单！","NoticeListPlugin_27", "fi-cas-formplugin"),recClaimBill.length)
                    , MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            return true;
        } else {
            return false;
        }
    }

    private void afterMerge(String generateNumber, Long pkId) {
        // The list is refreshed first so the merged source notices drop out, then the new notice
        // opens in a tab with a success flag and message carrying its number.
        this.getView().invokeOperation("refresh");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cas_claimannounce");
        showParameter.setPkId(pkId);
        showParameter.setCustomParam("mergeSuccessFlag", "success");
        showParameter.setCustomParam("showMessage", String.format(ResManager.loadKDString("操作成功，已生成编号为%s的认领通知单","NoticeListPlugin_21", "fi-cas-formplugin"),generateNumber));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void cancelMerge() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection recClaimBillCollection = listview.getSelectedRows();
        // Exactly one notice must be selected; otherwise only a tip is shown.
        if (recClaimBillCollection.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作", "NoticeListPlugin_0",
                    "fi-cas-formplugin"));
            return;
        }
        Object primaryKeyValue = recClaimBillCollection.get(0).getPrimaryKeyValue();
        // The handler check must succeed and return the notice under "claimCenterBill", whose
        // unclaimed amount and business type are passed to the cas_detail modal together with the
        // selected id.
        InvokeResult ret = CommonOperationHandler.beforeCancleMerge(primaryKeyValue);
        if (!ret.isSuccess()) {
            this.getView().showTipNotification(ret.getMsg());
        } else {
            DynamicObject claimCenterBill = (DynamicObject) ret.get("claimCenterBill");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_detail");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, COMFIRMCANCELMARGE));
            showParameter.getShowParameter().setCustomParam("selectId", primaryKeyValue);
            showParameter.getShowParameter().setCustomParam("unclaimamount", claimCenterBill.getBigDecimal("unclaimamount"));
            showParameter.getShowParameter().setCustomParam("businesstype", claimCenterBill.getString("businesstype"));
            this.getView().showForm(showParameter);
        }
    }

    private void mytrackdown(BeforeDoOperationEventArgs args, ListSelectedRowCollection listSelectedData, int rowLen) {
        // Tracing needs a single row; otherwise the operation is cancelled with a tip.
        if (rowLen != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查！",
                    "NoticeListPlugin_0_1", "fi-cas-formplugin"));
            args.setCancel(true);
            return;
        }
        Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
        DynamicObject claimNoticeBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                "cas_claimcenterbill");
        // The user's claim bills are matched by claimno equal to the notice's billno, limited to
        // claims, appeals, adjustments and changes created by the current user.
        QFilter qFilter = new QFilter("claimno", "=", claimNoticeBill.getString("billno"));
        QFilter creator = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
        QFilter claimtype = new QFilter("claimtype", "in", new String[]{
                ClaimTypeEnum.CLAIM.getValue()
                , ClaimTypeEnum.APPEAL.getValue()
                , ClaimTypeEnum.ADJUST.getValue()
                , ClaimTypeEnum.CHANGE.getValue()});
        DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{creator, qFilter, claimtype});
        // No match shows a tip, one match opens that claim bill in a new tab, and several matches
        // open a claim-bill list filtered to exactly those ids.
        if (ids.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到相应的认领单,请检查数据是否被删除," +
                    "或者您是否有认领数据", "NoticeListPlugin_4", "fi-cas-formplugin"));
            return;
        } else if (ids.length == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_claimbill");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("cas_claimbill");
            List<QFilter> qFilters = new ArrayList<>();
            Set<Object> pks = new HashSet<>(ids.length);
            for (DynamicObject targetBill : ids) {
                pks.add(targetBill.getPkValue());
            }
            qFilters.add(new QFilter("id", "in", pks.toArray()));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // For "transpond" an empty selection returns early; the user picker itself is opened from
        // afterDoOperation.
        String operateKey = evt.getItemKey();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectids = selectedRows.getPrimaryKeyValues();
        if ("transpond".equals(operateKey)) {
            if (EmptyUtil.isEmpty(selectids)) {
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // After a successful forward the user picker opens; its result is handled under
        // "usercard_add" in closedCallBack.
        if (StringUtils.equals(operateKey, "transpond") && result.isSuccess()) {
            userCardAdd();
        } else if (StringUtils.equals(operateKey, "claimbefore") && result.isSuccess()) {
            // One successful notice is checked again and then the "claim" operation is invoked;
            // several notices open a batch claim dialog instead.
            int count = result.getBillCount();
            List<Object> successPkIds = result.getSuccessPkIds();
            if (count == 1) {
                Object announceBillPk = successPkIds.get(0);
                InvokeResult ret = CommonOperationHandler.beforeClaim(announceBillPk);
                // A failure with recentDateId opens that claim bill and control still reaches the
                // "claim" operation below; a failure without it shows the message and returns
                // before claiming.
                if (!ret.isSuccess()) {
                    if (ret.get("recentDateId") != null) {
                        BillShowParameter showParameter = new BillShowParameter();
                        showParameter.setFormId("cas_claimbill");
                        showParameter.setPkId(ret.get("recentDateId"));
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        showParameter.setCustomParam("showTips", ret.getMsg());
                        this.getView().showForm(showParameter);
                    } else {
                        this.getView().showTipNotification(ret.getMsg());
                        return;
                    }
                }
                this.getView().invokeOperation("claim");
            } else {
                //批量认领弹窗
                String formId = "cas_batchclaim";

                // Only the first successful notice is checked: if it is a "pay" notice the payment
                // batch form is used, otherwise the receipt batch form.
                DynamicObject[] loads = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,businesstype", new QFilter[]{
                        new QFilter("id", "=", successPkIds.get(0))
                        , new QFilter("businesstype", "=", "pay")
                });
                if (null != loads && loads.length > 0) {
                    formId = "cas_batchpayclaim";
                }

                FormShowParameter showParameter = new FormShowParameter();
                Map<String, Object> paramMap = new HashMap<>(10);
                paramMap.put("claimannounceid", successPkIds);
                showParameter.setFormId(formId);
                showParameter.setAppId("cas");
                showParameter.setCustomParams(paramMap);
                showParameter.setStatus(OperationStatus.EDIT);
                // The form id doubles as the callback id, which closedCallBack uses to refresh the
                // list when the batch dialog closes without return data.
                showParameter.setCloseCallBack(new CloseCallBack(this, formId));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "reject") && result.isSuccess()) {  //驳回时弹框填写驳回原因
            // After a successful reject a modal asks for the reason; the reason comes back under
            // "notesigninreject".
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("cas");
            showParameter.setFormId("cas_noticeclaim_reject");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "notesigninreject"));
            this.getView().showForm(showParameter);
        }
    }

    private void userCardAdd() {
        // Opens a multi-select user lookup with rights and org isolation in a 960 by 580 modal;
        // the chosen users return under "usercard_add".
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_user");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setStatus(OperationStatus.ADDNEW);
        para.setShowQuickFilter(true);
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this, "usercard_add"));
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // With no return data, only closing a batch claim dialog refreshes the list; every other
        // callback stops here.
        if (e.getReturnData() == null) {
            if (e.getActionId().equals("cas_batchclaim") || e.getActionId().equals("cas_batchpayclaim")) {
                this.getView().invokeOperation("refresh");
            }
            return;
        }
        switch (e.getActionId()) {
            case "usercard_add": {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
                Map<Object, String> userIdNames = new HashMap<>(); //用户id 用户name
                if (!EmptyUtil.isEmpty(returnData)) {
                    //用户 id和name map集合
                    userIdNames = returnData.stream().collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getName, (e1, e2) -> e2));
                }
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                Object[] selectids = selectedRows.getPrimaryKeyValues();
                DynamicObject[] notices = new DynamicObject[selectids.length];
                Object noticeid = null;
                DynamicObject notice = null;
                EntryProp prop = null;
                DynamicObjectType dt;
                Set<Long> haveUserId = null;
                StringBuilder claimusers = new StringBuilder();
                Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(1);
                Map<String, List<Object>> typeValue = null;
                List<Object> userList = null;
                // For each selected notice, users not yet present as entries with claimtype "1"
                // are appended as new entries and their names are added to the comma-separated
                // claimusers text.
                for (int i = 0; i < selectids.length; i++) {
                    userList = new ArrayList<>();
                    typeValue = new HashMap<>();
                    // The builder is reused, so it is cleared before each notice to avoid carrying
                    // names from the previous one.
                    claimusers.setLength(0);
                    noticeid = selectids[i];
                    notice = BusinessDataServiceHelper.loadSingle(noticeid, "cas_claimcenterbill");
                    claimusers.append(notice.getString("claimusers"));
                    haveUserId = notice.getDynamicObjectCollection("entryentity1")
                            .stream()
                            .filter(dy -> StringUtils.equals("1", dy.getString("claimtype")))
                            .map(dy -> dy.getLong("claimtypeid"))
                            .collect(Collectors.toCollection(HashSet::new));
                    // The entry row type is taken from the cached metadata of entryentity1 so new
                    // rows match the notice's entry schema.
                    prop = (EntryProp) EntityMetadataCache.getDataEntityType(notice.getDataEntityType().getName()).findProperty("entryentity1");
                    dt = prop.getDynamicCollectionItemPropertyType();
                    for (Map.Entry<Object, String> userIdName : userIdNames.entrySet()) {
                        if (!haveUserId.contains(userIdName.getKey())) {
                            DynamicObject entryObject = new DynamicObject(dt);
                            entryObject.set("claimtype", 1);
                            entryObject.set("claimtypeid", userIdName.getKey());
                            userList.add(userIdName.getKey());
                            notice.getDynamicObjectCollection("entryentity1").add(entryObject);
                            if (claimusers.length() != 0) {
                                claimusers.append(',');
                            }
                            claimusers.append(userIdName.getValue());
                        }
                    }
                    typeValue.put("userids", userList);
                    claimTypeMap.put(noticeid, typeValue);
                    // claimusers is cut to its first 1024 characters; e.g. 1030 characters of
                    // names keep only the first 1024.
                    notice.set("claimusers", claimusers.toString().length() > 1024 ? claimusers.toString().substring(0, 1024) : claimusers.toString());
                    notices[i] = notice;
                }
                // All notices are saved in one call, then messages go out with each notice id
                // mapped to "userids", the users newly added to it; a notice with no new users
                // maps to an empty list.
                SaveServiceHelper.save(notices);
                RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                        "NoticeListPlugin_8", "fi-cas-formplugin"));
                break;
            }
            case COMFIRMCANCELMARGE: {
                HashMap returnData2 = (HashMap) e.getReturnData();
                // Success is shown only when the detail modal returned a "cancelMergeId".
                if (CasHelper.isNotEmpty(returnData2) && CasHelper.isNotEmpty(returnData2.get("cancelMergeId"))) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                            "NoticeListPlugin_8", "fi-cas-formplugin"));
                }
                break;
            }
            case "notesigninreject": {
                // The reason from the reject modal is applied to every selected notice: each gets
                // claimstatus "6" and is saved.
                Map<String, Object> popWindowInfo = (Map<String, Object>) e.getReturnData();
                String rejectOpinion = (String) popWindowInfo.get("rejectOpinion");
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                Object[] selectIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                DynamicObject[] selectDys = BusinessDataServiceHelper.load(selectIds, EntityMetadataCache.getDataEntityType("cas_claimannounce"));
                // Each notice's sourceid points to a cdm_electronic_sign_deal record, which is
                // then marked rejected with the reason and the current user's name.
                Object[] eleDraftIds = Arrays.stream(selectDys).map(o -> o.getLong("sourceid")).toArray();
                for (DynamicObject selectDy : selectDys) {
                    selectDy.set("claimstatus", "6");
                }
                SaveServiceHelper.save(selectDys);
                // The id array has one entry per loaded notice, so the sign records are updated
                // and success shown only when at least one notice was loaded.
                if (eleDraftIds.length > 0) {
                    DynamicObject[] eleDraftDys = BusinessDataServiceHelper.load(eleDraftIds, EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                    for (DynamicObject eleDraftDy : eleDraftDys) {
                        eleDraftDy.set("signopinion", "reject");
                        eleDraftDy.set("remark", rejectOpinion);
                        eleDraftDy.set("username", RequestContext.get().getUserName());
                    }
                    SaveServiceHelper.save(eleDraftDys);
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                            "NoticeListPlugin_8", "fi-cas-formplugin"));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The custom provider fills the claimme and appealme flags on each loaded page.
        args.setListDataProvider(new GetListDataProvider());
    }

    static class GetListDataProvider extends ListDataProvider {

        //标记当前用户已认领或已申诉的通知单
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Works on one page of rows; if any row lacks a billno property the page is returned
            // unflagged, because claim bills are matched by billno.
            DynamicObjectCollection rows = super.getData(start, limit);
            String userId = RequestContext.get().getUserId();

            ArrayList<String> ids = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                if(!row.containsProperty("billno")){
                    return rows;
                }
                ids.add(row.getString("billno"));
            }
            // A single query fetches all of this user's submitted or audited claim bills whose
            // claimno is on this page, instead of one query per row.
            QFilter claimno = new QFilter("claimno", "in", ids.toArray());
            QFilter creator = new QFilter("creator", "=", Long.valueOf(userId));
            QFilter billStatus = new QFilter("billStatus", "in", new String[]{BillStatusEnum.SUBMIT.getValue()
                                        , BillStatusEnum.AUDIT.getValue()});
            QFilter qFilter = new QFilter("claimtype", "in", new String[]{
            ClaimTypeEnum.CLAIM.getValue(),   ClaimTypeEnum.CHANGE.getValue()
                ,ClaimTypeEnum.ADJUST.getValue(), ClaimTypeEnum.APPEAL.getValue()});
            DynamicObject[] cas_claimbills = BusinessDataServiceHelper.load("cas_claimbill", "id,claimno,claimtype", new QFilter[]{claimno,creator,billStatus,qFilter});
            // Each row is compared with every fetched bill, so the cost is rows times bills; a row
            // matching several bills can get both flags.
            for (DynamicObject row : rows) {
                String billno = row.getString("billno");
                for (DynamicObject cas_claimbill : cas_claimbills) {
                    String claimno1 = cas_claimbill.getString("claimno");
                    if (billno.equals(claimno1)) {
                        String claimtype = (String) cas_claimbill.get("claimtype");
                        // An APPEAL bill sets appealme and any other type sets claimme, and only
                        // when the row type has that property, since the appealme column is
                        // removed on the claim tab.
                        String claimname = ClaimTypeEnum.APPEAL.getValue().equals(claimtype) ? "appealme" : "claimme";
                        DynamicProperty dynamicProperty = row.getDynamicObjectType().getProperty(claimname);
                        if(dynamicProperty != null){
                           row.set(claimname, true);
                        }
                    }
                }
            }
            return rows;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Every common filter column is cast to CommonFilterColumn and its default cleared, so the
        // list opens with no preset common filter values.
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            commonFilter.setDefaultValue("");
        }
    }
}
