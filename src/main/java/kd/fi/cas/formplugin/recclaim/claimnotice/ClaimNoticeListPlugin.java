/*
 * Drives the claim notice list (entity cas_claimcenterbill): it rewrites the list filter, draws a
 * pie chart of claim-status counts for that filter, narrows bank-account choices to the chosen
 * organisations, and checks or launches the toolbar and operation actions. State passes between
 * callbacks through the page cache and fields. filterContainerSearchClick stores the chosen org
 * ids as a comma-joined string that the account lookup and the pie chart read later. It also
 * rebuilds the account combo list in ids and pushes it to the columns by calling
 * filterContainerInit again with the saved initArgs. setFilter hands its final filter list to
 * afterBindData through drawPieFilters, and the unconfirmed-count label leaves a one-shot flag
 * that the next setFilter consumes.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 *
 * 认领通知单列表
 * */
public class ClaimNoticeListPlugin extends AbstractListPlugin {
    /**
     * 查询filter
     */
    private FilterContainerInitArgs initArgs;
    /**
     * 查询条件
     */
    private List<QFilter> drawPieFilters;
    /**
     * 过滤银行账号,基于选择的组织过滤银行账号
     */
    private ArrayList<ComboItem> ids = null;
    /**
     * 未确认通知单汇总查询
     */
    private static final String QUERYNOCONFIRM = "queryNoConfirm";

    // 颜色盘，依次循环使用
    private final static String[] colors = new String[]{
            "#40A9FF",
            "#45DAD1",
            "#73D13D",
            "#FFC53D",
            "#FFA940",
            "#F57582",
            "#9F69E2",
            "#6682F5",
            "#F273B5"
    };

    /**
     * Acts only on the bank-account lookup field. It reads the comma-joined org ids cached by
     * filterContainerSearchClick, trims and parses each one to Long, and builds an account filter
     * for those orgs. It excludes virtual accounts from that filter and adds it to the lookup
     * query. For example, "100, 200" becomes [100, 200]. When nothing is cached, or the cached
     * string is empty, no filter is added and the lookup is not narrowed by organisation.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if ("accountbank.id".equals(fieldName)){
            //显示的是所选组织的银行账号
            String selectedOrgIdList = (String) getPageCache().get("selectedOrgIdList");
            if (EmptyUtil.isNotEmpty(selectedOrgIdList)){
                String[] splits = selectedOrgIdList.split(",");
                List<Long> selectedOrgIdLongList = Arrays.stream(splits).map(o -> Long.parseLong(o.trim())).collect(Collectors.toList());
                QFilter idsFilter = AccountBankHelper.getAccountBankFilterByOrg(selectedOrgIdLongList);
                idsFilter.and(VisibleVirtualAcctHelper.notVirtualAcctQf());
                args.getQfilters().add(idsFilter);
            }
        }
    }

    /**
     * Saves args so that filterContainerSearchClick can call this method again after it rebuilds
     * ids. Only the org and account-number common columns are changed. Every other column is
     * skipped by the continue.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilter.getFieldName();
            //默认查询条件设置为空,默认查询不限
            if ("accountbank.bankaccountnumber".equals(fieldName) ||
                    "org.id".equals(fieldName)){
                // An empty default means the first query is not limited to any org or account
                // until the user picks one.
                commonFilter.setDefaultValue("");
            }else {
                continue;
            }
            //选择组织的时候过滤对应银行账号
            if (ids != null && ids.size() > 0 && "accountbank.bankaccountnumber".equals(fieldName)){
                commonFilter.setComboItems(ids);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are handled in click, which reacts to the label showing the unconfirmed count
        // and the label beside it.
        this.addClickListeners("labelapa112","confirmlable");
    }

    /**
     * 未确认汇总处和Label点击事件
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("labelapa112", key)
                || StringUtils.equals("confirmlable", key)){
            // The flag only affects the next setFilter. That call adds the unconfirmed-status
            // condition and then removes the flag, so only the refresh started here is narrowed.
            getPageCache().put(QUERYNOCONFIRM, "yes");
            this.getView().invokeOperation("refresh");
        }
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        // Adjusts the platform's filter list in place. It cleans the search-box condition and may
        // add an amount alternative. It then hides merged bills, optionally limits the list to
        // unconfirmed statuses, and keeps the same list object for the pie chart.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        //1是代表搜索框的内容
        for (Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext();) {
            QFilter filter = iterator.next();
            Object value = filter.getValue();
            // The search-box condition is rewritten with ",joinrule" and every '%' removed. For
            // example, "%abc#100.500,joinrule%" becomes "abc#100.500", and the amount part is
            // "100.500".
            if ("1".equals(filter.getProperty()) && CasHelper.isNotEmpty(value)) {
                String replaceStr = String.valueOf(value).replace(",joinrule","");
                String dealStr = replaceStr.replace("%","");
                filter.__setValue(dealStr);
                // The search value is expected as text joined by '#', with the amount after it;
                // without a '#', split[1] throws ArrayIndexOutOfBoundsException. The split uses
                // the cleaned value, after ",joinrule" and '%' are removed.
                String[] split = dealStr.split("#");
                String mount = split[1];//拼接金额
                // 把. 后全是零的去掉
                if (mount.contains(".") && mount.endsWith("0")){
                    while (mount.endsWith("0")){
                        mount = mount.substring(0, mount.length() - 1);
                    }
                    if (mount.endsWith(".")){
                        mount = mount.substring(0, mount.length() - 1);
                    }
                }
                // Only a numeric amount adds the extra condition, an OR on reamount equal to the
                // trimmed text. The search then matches either the original text or that exact
                // amount. Non-numeric text leaves the filter as the cleaned text only.
                if (CasHelper.isNum(mount)){
                    filter.or(new QFilter("reamount", QCP.equals, mount));
                }
            }
        }
        // 已合并的收款通知单不显示
        qFilters.add(new QFilter("mergestatus", QCP.not_equals, MergeStatusEnum.MARFED.getValue()));
        // 统计未确认的数量按钮
        if (EmptyUtil.isNotEmpty(getPageCache().get(QUERYNOCONFIRM))){
            // These three statuses are the same ones drawPieChart adds up into the confirmlable
            // count. Clicking the count therefore lists exactly the bills behind that number.
            qFilters.add(new QFilter("claimstatus",
                               QCP.in,
                    new String[]{ClaimStatusEnum.CLAIMED.getValue(), ClaimStatusEnum.APPEAL.getValue(), ClaimStatusEnum.CHANGE.getValue()}));
            // Removing the flag makes later refreshes and searches return to the full list.
            getPageCache().remove(QUERYNOCONFIRM);
        }
        // drawPieFilters points to the same list object as the event's filters, not a copy. So the
        // org condition that drawPieChart appends also lands in this list.
        drawPieFilters = qFilters;
    }

    /**
     * 绘制饼图
     * @param qFilters
     */
    private void drawPieChart(List<QFilter> qFilters) {
        // Receives drawPieFilters from afterBindData. An empty list leaves the chart and the count
        // label as they were.
        if (qFilters.isEmpty()) {
            return;
        }

        // Restricts the chart to the orgs picked in the last search. With none picked, it uses
        // every org the current user is assigned to. The condition is appended to the list passed
        // in.
        String selectedOrgIdList = (String) getPageCache().get("selectedOrgIdList");
        if (EmptyUtil.isNotEmpty(selectedOrgIdList)){
            String[] splits = selectedOrgIdList.split(",");
            List<Long> selectedOrgIdLongList = Arrays.stream(splits).map(o -> Long.parseLong(o.trim())).collect(Collectors.toList());
            qFilters.add(new QFilter("org", QCP.in, selectedOrgIdLongList));
        }else {
            qFilters.add(new QFilter("org",QCP.in, PermissionServiceHelper.getUserOrgs(Long.parseLong(RequestContext.get().getUserId()))));
        }

        // Only claimstatus is fetched, because the chart needs nothing but the count of bills in
        // each status.
        DynamicObjectCollection query = QueryServiceHelper.query("cas_claimcenterbill", "claimstatus", qFilters.toArray(new QFilter[]{}));
        PieChart pieChart = getControl("piechartap");
        pieChart.clearData();
        Label confirmlable = getControl("confirmlable");
        if (EmptyUtil.isNoEmpty(query)){
            // Groups the rows by status and counts them. For example, statuses [A, A, B] give
            // {A=2, B=1}.
            Map<String, Long> statusCounts = query.stream().map(dy -> dy.getString("claimstatus"))
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            pieChart.setShowTooltip(true);
            pieChart.setShowLegend(true);
            PieSeries series = pieChart.createPieSeries("piechartap");
            pieChart.setLegendPropValue("left", "60%");
            pieChart.setLegendPropValue("top", "15%");
            List<ItemValue> items = new ArrayList<>(statusCounts.size());
            int i = 0;
            // Colours are taken in map iteration order, which groupingBy does not fix, and they
            // cycle through the nine-entry palette. A tenth status would reuse the first colour.
            for (Map.Entry<String, Long> statusCount : statusCounts.entrySet()) {
                items.add(new ItemValue(ClaimStatusEnum.getName(statusCount.getKey()),
                        new BigDecimal(statusCount.getValue()),
                        colors[ i % colors.length]));
                i++;
            }
            series.setData(items.toArray(new ItemValue[]{}));
            // 极坐标系的饼图的圆心横纵坐标。
            series.setRadius("0%", "60%");
            series.setCenter("40%", "50%");

            // The localised pattern has two slots, filled with the chart's per-slice placeholder
            // tokens for name and count and for percentage.
            pieChart.addTooltip("formatter",
                    String.format(ResManager.loadKDString("%1$s笔%2$s","ClaimNoticeListPlugin_21",
                                    "fi-cas-formplugin"), "{b0}: {c0}"," {d0}%"));
            pieChart.setLegendPropValue("orient", "vertical");
            pieChart.setLegendPropValue("x", "right");
            // Adds up the claimed, appeal and change counts. Each one is null-checked because a
            // status with no bills is not a key in the map. For example, claimed 3, appeal 1 and
            // no change gives 4.
            Long sumClaim = 0L;
            if (statusCounts.get(ClaimStatusEnum.CLAIMED.getValue()) != null){
                sumClaim += statusCounts.get(ClaimStatusEnum.CLAIMED.getValue());
            }
            if (statusCounts.get(ClaimStatusEnum.APPEAL.getValue()) != null){
                sumClaim += statusCounts.get(ClaimStatusEnum.APPEAL.getValue());
            }
            if (statusCounts.get(ClaimStatusEnum.CHANGE.getValue()) != null){
                sumClaim += statusCounts.get(ClaimStatusEnum.CHANGE.getValue());
            }
            confirmlable.setText(String.valueOf(sumClaim));
        } else {
            // With no matching bills, the chart shows one zero-valued "no data" slice and the
            // count shows 0. Because the chart was cleared above, it does not keep the previous
            // numbers.
            PieSeries series = pieChart.createPieSeries("piechartap");
            List<ItemValue> items = new ArrayList<>();
            items.add(new ItemValue(ResManager.loadKDString("无数据","ClaimNoticeListPlugin_25",
                            "fi-cas-formplugin"),
                    BigDecimal.ZERO)
                    );
            series.setData(items.toArray(new ItemValue[]{}));
            confirmlable.setText("0");
        }
        pieChart.refresh();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after every data bind. It hides the tabap control and redraws the chart from the
        // filters the latest setFilter left.
        super.afterBindData(e);
        this.getView().setVisible(false,"tabap");
        drawPieChart(this.drawPieFilters);
    }

    /**
     * 点击搜索时获取当前组织，并设置过滤
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Rebuilds the bank-account combo items for the chosen orgs, pushes them to the filter
        // columns, and caches the org selection for the account lookup and the pie chart.
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        //选择组织下的id 组织id的值
        List<Object> selectedOrgIdList = new ArrayList<>();
        // Only a search whose common filters include org.id rebuilds ids. In any other search,
        // selectedOrgIdList stays empty, ids keeps its old items, and an empty string is cached.
        if (currentCommonFilter != null && currentCommonFilter.get("FieldName").contains("org.id")){
            selectedOrgIdList = currentCommonFilter.get("Value");
            // ids is cleared and reused rather than replaced, so earlier account items never carry
            // over.
            if (ids == null){
                ids = new ArrayList<>();
            }else {
                ids.clear();
            }
            //为空时过滤全部
            if (selectedOrgIdList == null || selectedOrgIdList.size() == 0 || "".equals(selectedOrgIdList.get(0))){
                String userId = RequestContext.get().getUserId();
                List<Long> userOrgs = PermissionServiceHelper.getUserOrgs(Long.parseLong(userId));
                QFilter companyQf = new QFilter("company", QCP.in, userOrgs.toArray());
                DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{companyQf});
                // Each account becomes a combo item with the account number as caption and the
                // account id as value.
                for (DynamicObject acct : accts) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(acct.getString("bankaccountnumber")));
                    item.setValue(acct.getString("id"));
                    ids.add(item);
                }
            }
        }
        //不为空时过滤相应的值
        if (selectedOrgIdList != null && selectedOrgIdList.size() > 0 && !"".equals(selectedOrgIdList.get(0))){
            List<Long> selectedOrgIdListNew = new ArrayList<>(selectedOrgIdList.size());
            selectedOrgIdList.forEach(o -> selectedOrgIdListNew.add(Long.parseLong(o.toString())));
            QFilter companyQf = new QFilter("company", QCP.in, selectedOrgIdListNew.toArray());
            DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{companyQf});
            for (DynamicObject acct : accts) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(acct.getString("bankaccountnumber")));
                item.setValue(acct.getString("id"));
                ids.add(item);
            }
            //不为空时，根据所选中条件，但如果没有过滤出所选组织的银行账号，就赋个空给他
            if (accts.length < 1){
                ids.add(new ComboItem(new LocaleString(ResManager.loadKDString(
                        "不限","ClaimNoticeListPlugin_1","fi-cas-formplugin")),""));
            }
        }

        // Re-runs the column setup with the saved initArgs so the rebuilt ids reach the account
        // column. It depends on filterContainerInit having run earlier.
        filterContainerInit(initArgs);
        if (selectedOrgIdList == null){
            selectedOrgIdList = new ArrayList<>();
        }
        // Caches the non-empty chosen ids joined by commas. For example, [100, "", 200] is stored
        // as "100,200". An empty selection stores an empty string, which the readers treat as no
        // selection.
        getPageCache().put("selectedOrgIdList", String.join(",", selectedOrgIdList.stream()
                .filter(EmptyUtil::isNoEmpty)
                .map(Object::toString)
                .collect(Collectors.toList())));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles the toolbar buttons that open forms directly. The selected primary keys come
        // from the billlistap list control.
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        BillList list = getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectids = selectedRows.getPrimaryKeyValues();
        // For transpond and cancelnotice, nothing happens without a selection. The switch below
        // has no case for either key.
        if ("transpond".equals(operateKey) || "cancelnotice".equals(operateKey)) {
            if (EmptyUtil.isEmpty(selectids)) {
                return;
            }
        }
        switch (operateKey){
            case "claimset":
                // 设置给当前组织或者授权组织的授权，只需要有一个授权即可
                long userId = Long.parseLong(RequestContext.get().getUserId());
                List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(userId, "cas_recpayrule", "47156aff000000ac");
                Boolean flag = false;
                for (Long orgId : orgIds) {
                    boolean hasViewPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_recpayrule", "0QEEW5JO7058");
                    if (hasViewPerm) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    // 您没有业务对象[收款认领中心]的[认领设置]操作的功能权限，可能是没有赋予当前权限类型[组织]的[收付入账规则]权限项,请联系管理员
                    getView().showErrorNotification(ResManager.loadKDString("您没有业务对象[收款认领中心]的[认领设置]操作的功能权限，" +
                            "可能是没有赋予当前权限类型[组织]的[收付入账规则]权限项,请联系管理员", "ClaimNoticeListPlugin_7",
                            "fi-cas-formplugin"));
                    return;
                }
                ListShowParameter showPara = new ListShowParameter();
                showPara.setBillFormId("cas_recpayrule");
                showPara.setCustomParam("flag","claimNoticeBill");
                showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showPara);
                break;
            case "unclaimacc":
                // Unclaimed posting first needs the operation's permission item, read from
                // metadata, in at least one bank org. It then checks the selected bills in order:
                // any payment amount, a status other than waiting or partial, a merged state, and
                // all bills already posted. The first check that fails shows a tip and stops.
                String operKeyName = ResManager.loadKDString("未认领入账", "ClaimNoticeListPlugin_19", "fi-cas-formplugin");

                Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cas_claimcenterbill", "unclaimacc");
                Object permission = operateMetaMap.get("permission");
                List<Long> orgIdList = OrgHelper.getAuthorizedBankOrgId(Long.parseLong(RequestContext.get().getUserId()), "cas_claimcenterbill", permission+"");
                if (orgIdList.size() == 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("当前用户没有%s的权限！", "ClaimNoticeListPlugin_20", "fi-cas-formplugin"), operKeyName));
                    return;
                }

                if (selectedRows.isEmpty()) {
                    return;
                }
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("cas_claimcenterbill");
                DynamicObject[] claimNotices = BusinessDataServiceHelper.load(primaryKeyValues, type);
                ArrayList<String> billnoList = new ArrayList<>();
                ArrayList<String> mergeList = new ArrayList<>();
                // size counts bills in waiting or partial status that already have isunclaim set.
                // If it equals the number of bills loaded, every selected bill was posted before.
                int size = 0;
                for (DynamicObject claimNotice : claimNotices) {
                    BigDecimal payAmount = claimNotice.getBigDecimal("payamount");
                    // The first bill with a non-zero payamount stops the whole action, and the
                    // remaining bills are not checked.
                    if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                        // 认领通知单编号 %s 付款业务不支持未认领入账，请通过认领后确认认领结果入账。
                        getView().showTipNotification(String.format(ResManager.loadKDString("认领通知单编号 %s 付款业务不支持未认领入账，请通过认领后确认认领结果入账。",
                                "ClaimNoticeListPlugin_22", "fi-cas-formplugin"), claimNotice.getString("billno")));
                        return;
                    }
                    Boolean myFlag = false;
                    String claimstatus = claimNotice.getString("claimstatus");
                    if (ClaimStatusEnum.WAIT.getValue().equals(claimstatus) ||
                            ClaimStatusEnum.PART.getValue().equals(claimstatus)){
                        myFlag = true;
                        if (claimNotice.getBoolean("isunclaim")){
                            size ++;
                        }
                    }else {
                        billnoList.add(claimNotice.getString("billno"));
                    }
                    if (!StringUtils.equals(MergeStatusEnum.UNMARGE.getValue(), claimNotice.getString("mergestatus"))) {
                        mergeList.add(claimNotice.getString("billno"));
                    } else {
                        if (!myFlag && claimNotice.getBoolean("isunclaim")) {
                            size ++;
                        }
                    }
                }
                if (!billnoList.isEmpty()) {
                    // Joins the bill numbers into one comma-separated string, for example "B1,B2".
                    String msg = billnoList.stream().reduce((a,b)->a + ',' + b).orElse("");
                    //【编号】不是待认领和部分认领状态，只有“待认领、部分认领”状态的单据才能进行未认领入账操作。
                    getView().showTipNotification(String.format(ResManager
                            .loadKDString("收款认领通知单编号 %s 不是待认领和部分认领状态，只有“待认领、部分认领”状态的单据才能进行未认领入账操作。",
                                    "ClaimNoticeListPlugin_24", "fi-cas-formplugin"), msg));
                    return;
                }
                // 合并状态
                if (!mergeList.isEmpty()) {
                    String msg = mergeList.stream().reduce((a, b) -> a + ',' + b).orElse("");
                    // 收款认领通知单编号 %s 不是未合并状态，只有“未合并”状态的单据才能进行未认领入账操作。
                    getView().showTipNotification(String.format(ResManager.loadKDString("收款认领通知单编号 %s 不是未合并状态，" +
                                    "只有“未合并”状态的单据才能进行未认领入账操作。","ClaimNoticeListPlugin_23","fi-cas-formplugin"),msg));
                    return;
                }

                if (claimNotices.length == size) {
                    getView().showTipNotification(ResManager.loadKDString("所选数据都是已经未认领入账的,请勿重复操作。",
                            "ClaimNoticeListPlugin_18", "fi-cas-formplugin"));
                    return;
                }
                // Finds the distinct orgs of the selected bills. A single org is passed as recorg.
                // With two orgs, for example 10 and 20, recorg is null.
                DynamicObjectCollection transDetails= QueryServiceHelper.query("cas_claimcenterbill", "org", new QFilter[]{
                        new QFilter("id",QCP.in,selectedRows.getPrimaryKeyValues())});
                List<Long> companyIds  = transDetails.stream().map(t-> t.getLong("org")).distinct().collect(Collectors.toList());
                Long companyId = null;
                if(companyIds.size()==1){
                    companyId = companyIds.get(0);
                }

                // Opens cas_recbizinfo as a modal with receredway=claim. When it closes,
                // closedCallBack receives the data under the action id cas_unclaimtoaccount.
                FormShowParameter fsp=new FormShowParameter();
                fsp.setCustomParam("recorg",companyId);
                fsp.setCustomParam("receredway","claim");
                fsp.setFormId("cas_recbizinfo");
                CloseCallBack callBack =new CloseCallBack(this,"cas_unclaimtoaccount");
                fsp.setCloseCallBack(callBack);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(fsp);
                break;
        }
    }

    //以模态窗口打开指定表单
    public void showForm(String formId,String callBackBtn) {
        // Opens formId as a modal. callBackBtn becomes the action id that closedCallBack sees when
        // the form closes.
        FormShowParameter fsp=new FormShowParameter();
        fsp.setFormId(formId);
        CloseCallBack callBack =new CloseCallBack(this,callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    private void userCardAdd(){
        // Opens a modal multi-select user lookup of 960 by 580. It is reached after a successful
        // transpond, and the rows picked come back to closedCallBack under usercard_add.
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
        CloseCallBack closeCallBack = new CloseCallBack(this, "usercard_add");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    private void addFee(Object claimId) {
        // Opens the cas_claimaddfee modal for one notice, passing its id as claimId. A close with
        // data is handled by the claimaddfee branch of closedCallBack.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_claimaddfee");
        Map<String,Object> customParams = new HashMap<>();
        customParams.put("claimId",claimId);
        para.setCustomParams(customParams);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(true);
        para.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack(this, "claimaddfee");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    /**
     * 添加转发/转办接收人、未认领入账、补充手续费后的callback
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Sends each modal's result by action id: forward to the chosen users, run unclaimed
        // posting, or confirm a fee was added.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (actionId.equals("usercard_add") && e.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            Map<Object, String> userIdNames = new HashMap<>();
            if (!EmptyUtil.isEmpty(returnData)) {
                // Maps each chosen user's primary key to their name. On a duplicate key, the later
                // name is kept.
                userIdNames = returnData.stream().
                        collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue,
                                ListSelectedRow::getName, (e1, e2) -> e2));
            }
            //要操作的单据
            BillList list = getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] selectids = selectedRows.getPrimaryKeyValues();
            CommonOperationHandler.transpond(userIdNames, selectids);
        }else if (StringUtils.equals(actionId, "cas_unclaimtoaccount")){
            //未认领入账返回数据
            HashMap<String,Object> returnData = (HashMap<String, Object>) e.getReturnData();
            if(!CasHelper.isEmpty(returnData)){
                OperationResult result = new OperationResult();
                OperateOption operateOption = OperateOption.create();
                String returnDataStr = SerializationUtils.toJsonString(returnData);
                operateOption.setVariableValue("returnDataByOpHand",returnDataStr);
                BillList list = getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                // The bill count is the number selected, which sets the totals in the summary
                // title. For example, 3 selected with 2 successes reads as 3 bills, 2 succeeded, 1
                // failed.
                result.setBillCount(selectedPks.length);
                List<Object> succIdList = new ArrayList<>();
                Boolean errorFlag = Boolean.FALSE;
                for(Object pk : selectedPks){
                    try {
                        OperationResult executeOperate = OperateServiceHelper.executeOperate("unclaimpush",
                                                                                             "cas_claimcenterbill",
                                                                                             new Object[]{pk},
                                                                                             operateOption);
                        if(executeOperate.isSuccess()){
                            succIdList.add(pk);
                            // The success list grows on each pass and is set again each time, so
                            // the result ends up holding every successful key.
                            result.setSuccess(true);
                            result.setSuccessPkIds(succIdList);
                        }else{
                            errorFlag = Boolean.TRUE;
                            // Only the first error message of a failed bill is recorded against
                            // its key.
                            result.addErrorInfo(getOperateErrorInfo(pk,executeOperate.getAllErrorInfo().get(0).getMessage()));
                        }
                    }catch (Exception ee){
                        errorFlag = Boolean.TRUE;
                        result.addErrorInfo(getOperateErrorInfo(pk,ee.getMessage()));
                    }
                }
                // Any failure opens the summary dialog. Otherwise a success toast is shown. The
                // list is refreshed in both cases.
                if(errorFlag){
                    showOperationResultMulti(result, ResManager.loadKDString("未认领入账",
                            "ClaimNoticeListPlugin_19",
                            "fi-cas-formplugin"));
                }else{
                    getView().showSuccessNotification(
                            ResManager.loadKDString("操作成功","ClaimNoticeListPlugin_2",
                                    "fi-cas-formplugin"));
                }
                this.getView().invokeOperation("refresh");
            }
        } else if (StringUtils.equals(actionId, "claimaddfee") && e.getReturnData() != null) {
            // 补充手续费面板 认领通知单
            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClaimNoticeListPlugin_2", "fi-cas-formplugin"));
            this.getView().invokeOperation("refresh");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks operations before they run and cancels them through args.setCancel(true). The row
        // count comes from the selected primary keys.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        int rowLen = listSelectedData.getPrimaryKeyValues().length;
        switch (operateKey) {
            case "cancelaccount":
            case "cancelnotice":
            case "cancelclaim":
                //撤销、撤销认领、已撤销
                if(rowLen != 1){
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作",
                                                                          "ClaimNoticeListPlugin_5",
                                                                          "fi-cas-formplugin"));
                    args.setCancel(true);
                }
                break;
            // Adding a fee needs exactly one bill, whose status is neither confirmed nor changing.
            // The later checks run only while isaddfee is false. If fees are already entered on
            // undone entries or the business type is pay, each check shows its own tip and
            // cancels, so both tips can appear.
            case "addfee":
                if (rowLen != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作",
                            "ClaimNoticeListPlugin_5",
                            "fi-cas-formplugin"));
                    args.setCancel(true);
                } else {
                    DynamicObject claimcenterbill = BusinessDataServiceHelper.loadSingle(listSelectedData.getPrimaryKeyValues()[0], "cas_claimcenterbill");
                    String claimstatus = claimcenterbill.getString("claimstatus");
                    if (StringUtils.equals(claimstatus, ClaimStatusEnum.SURE.getValue()) || StringUtils.equals(claimstatus, ClaimStatusEnum.CHANGE.getValue())) {
                        getView().showTipNotification(ResManager.loadKDString("已确认和变更中状态不能补充手续费",
                                "ClaimNoticeListPlugin_15",
                                "fi-cas-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    if (!claimcenterbill.getBoolean("isaddfee")) {
                        DynamicObjectCollection entrys = claimcenterbill.getDynamicObjectCollection("entryentity");
                        if (EmptyUtil.isNoEmpty(entrys)) {
                            // Adds e_fee over the entries whose e_billstatus is false. For
                            // example, fees 5 (false) and 3 (true) give 5, which is not zero, so
                            // the operation is cancelled.
                            BigDecimal fee = entrys.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
                                    .map(dy -> dy.getBigDecimal("e_fee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            if (BigDecimal.ZERO.compareTo(fee) != 0) {
                                getView().showTipNotification(ResManager.loadKDString("此通知单下已有认领单填写手续费，不允许补充手续费",
                                        "ClaimNoticeListPlugin_14",
                                        "fi-cas-formplugin"));
                                args.setCancel(true);
                            }
                        }
                        if ("pay".equals(claimcenterbill.getString("businesstype"))) {
                            getView().showTipNotification(ResManager.loadKDString("付款认领不允许补充手续费",
                                    "ClaimNoticeListPlugin_26",
                                    "fi-cas-formplugin"));
                            args.setCancel(true);
                        }
                    }
                }
                break;
        }
    }

    /**
     * 显示单据视图
     */
    public void showBillForm(String formId, Object pkId){
        // Opens the bill in a new main tab with the custom parameter confirmclaim. It is used
        // after a confirmclaim succeeds on one bill.
        BillShowParameter billShowParameter=new BillShowParameter();
        billShowParameter.setPkId(pkId);
        billShowParameter.setFormId(formId);
        billShowParameter.setCustomParam("confirmclaim", "confirmclaim");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Reacts to finished operations. Successful cancels and claims refresh the list, and the
        // other cases open follow-up forms or start further operations.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        switch (operateKey){
            case "claimaccount":
                // 收款认领
                if (result.isSuccess()){
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "cancelaccount":
                // 撤销
            case "cancelunclaim":
                // 撤销未认领入账
                if (result.isSuccess()){
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "cancelclaim":
                //撤销已认领
                if (result.isSuccess()){
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "cancelnotice":
                // 撤销通知
                if (result.isSuccess()){
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "transpond":
                if (result.isSuccess()) {
                    // A successful transpond opens the user picker. The forwarding itself happens
                    // in closedCallBack.
                    userCardAdd();
                }
                break;
            case "addfee":
                if (result.isSuccess()) {
                    List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                    // The fee panel opens for the first successful key. beforeDoOperation has
                    // already limited this operation to one row.
                    addFee(successPkIds.get(0));
                }
                break;
            case "confirmclaim":
                // 确认认领结果 单选
                if (result.isSuccess()){
                    List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                    DynamicObject noticeBill = null;
                    // One successful bill opens for confirmation unless its status is waiting or
                    // confirmed. Any other number of keys, including zero, starts claimaccount
                    // instead.
                    if (successPkIds.size() == 1){
                        noticeBill = BusinessDataServiceHelper.loadSingle(
                                successPkIds.get(0), "cas_claimcenterbill");
                        String claimstatus = noticeBill.getString("claimstatus");
                        if (ClaimStatusEnum.WAIT.getValue().equals(claimstatus)
                                || ClaimStatusEnum.SURE.getValue().equals(claimstatus)){
                            // 只有认领通知单状态为“部分认领”、“已认领”、“申诉中”、“变更中”的才能进行确认认领结果操作
                            getView().showTipNotification(ResManager.loadKDString("只有认领通知单状态为“部分认领”、“已认领”、“申诉中”、“变更中”的才能进行确认认领结果操作",
                                    "ClaimNoticeListPlugin_13",
                                    "fi-cas-formplugin"));
                            return;
                        }
                    }else {
                        //多选
                        getView().invokeOperation("claimaccount");
                        return;
                    }
                    showBillForm("cas_claimcenterbill", successPkIds.get(0));
                }
                break;
            case "mytrackdownrec":
                // 跟踪下游
                if (result.isSuccess()){
                    // Success starts the platform trackdown operation on the same selection.
                    this.getView().invokeOperation("trackdown");
                }
                break;
            case "mytrackdown":
                // 管理看跟踪下游
                if (!result.isSuccess()){
                    return;
                }
                // Needs exactly one successful key. It then finds the claim bills whose claimno
                // equals this notice's billno.
                List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                if (successPkIds.size() != 1){
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作",
                                                                          "ClaimNoticeListPlugin_5",
                                                                          "fi-cas-formplugin"));
                    return;
                }

                Object primaryKeyValue = successPkIds.get(0);
                //1.获取认领通知单表信息
                DynamicObject claimNoticeBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_claimcenterbill");
                //2.通过claimno = billno 获取认领单表信息
                QFilter qFilter = new QFilter("claimno", QCP.equals, claimNoticeBill.getString("billno"));
                // This array shadows the ids field; it holds the claim bills whose claimno
                // equals the notice billno.
                DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});
                if (ids.length < 1){
                    // 没有关联的认领单
                    getView().showTipNotification(ResManager.loadKDString("没有关联的认领单",
                            "ClaimNoticeListPlugin_8",
                            "fi-cas-formplugin"));
                    return;
                }
                // One match opens that claim bill in a new tab. Several matches open a
                // cas_claimbill list filtered by the same condition, with hasright and claimno
                // passed as custom parameters.
                if (ids.length == 1){
                    //认领单
                    BillShowParameter showParameter = new  BillShowParameter();
                    showParameter.setFormId("cas_claimbill");
                    showParameter.setPkId(ids[0].getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParameter);
                }else {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("cas_claimbill");
                    showParameter.setCustomParam("hasright", "yes");
                    showParameter.setCustomParam("claimno", claimNoticeBill.getString("billno"));
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(qFilter);
                    showParameter.getListFilterParameter().setQFilters(qFilters);
                    // 以主页新页签方式打开
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParameter);
                }
                break;
        }
    }

    private void showOperationResultMulti(OperationResult operationResult, String operateName) {
        // 返回的错误信息
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();

        FormShowParameter parameters = new FormShowParameter();
        // 设置弹窗页面的打开方式，type 为 Modal 的话，表示模态窗口。
        parameters.getOpenStyle().setShowType(ShowType.Modal);

        // 设置要打开表单的标识,bos_operationresult是bos标准错误回显页面
        parameters.setFormId("bos_operationresult");

        // 设置要打开表单的标题,setShowTitle(true) 为显示表单标题;
        // 错误页面的标题是动态的，所以需要使用自定义标题
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        // 成功号码
        HashMap<Object, Object> pkNumbers = new HashMap<Object, Object>();
        // pkNumbers is filled only when there are success keys and bill numbers. Otherwise an
        // empty map is passed.
        if ((operationResult.getSuccessPkIds() != null) && (!operationResult.getSuccessPkIds().isEmpty())
                && (!operationResult.getBillNos().isEmpty())) {
            pkNumbers.putAll(operationResult.getBillNos());
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        // 发布到缓存:把复杂对象本身序列化到缓存里
        IPageCache pageCache = getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);

        // The whole result, complex properties included, is serialised into the page cache under
        // operationresult for the result page to read.
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        int successCount = operationResult.getSuccessPkIds().size();
        String title = "";
        // A blank operateName fills the second slot with an empty string. Both branches use the
        // same pattern and the same counts.
        title = StringUtils.isBlank(operateName)
                ? String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张", "RecWorkbenchPlugin_25", "fi-cas-formplugin"),
                operationResult.getBillCount(), "", successCount, operationResult.getBillCount() - successCount)
                : String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张", "RecWorkbenchPlugin_25", "fi-cas-formplugin"),
                operationResult.getBillCount(), operateName, successCount, operationResult.getBillCount() - successCount);
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = errorInfos.size();
        // Only the first five messages go into the HTML block. hasMore tells the page that there
        // were more than five.
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        getView().showForm(parameters);
    }

    /**
     * 返回错误信息对象
     *
     * @param pk   单据id
     * @param meg  错误信息
     * @return OperateErrorInfo
     */
    public OperateErrorInfo getOperateErrorInfo(Object pk, String meg) {
        // Builds an Error-level entry tied to one primary key. closedCallBack adds these to the
        // result when an unclaimed posting fails or throws.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(meg);
        return operateErrorInfo;
    }
}
