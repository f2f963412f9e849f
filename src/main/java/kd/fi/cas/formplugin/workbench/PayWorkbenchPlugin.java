/*
 * Drives a payment workbench form: viewCard reads cash-management setup rows for the selected
 * organizations, may reset the conversion currency from them, stops if a needed exchange rate is
 * missing, then fills count and amount fields and a status pie chart from PayWorkbenchDataCenter.
 * A change to the amount unit or the currency re-runs viewCard. Clicking one of the registered
 * panel containers opens a list of payment bills, agent payment bills or transaction details,
 * filtered by the selected accounts, the date range and a status tied to that panel. The
 * amountFormatter field is rebuilt in viewCard before the chart reads it.
 */
package kd.fi.cas.formplugin.workbench;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.filter.FilterContainer;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.consts.Constants;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.util.ComboKey;

/**
 * @Description 付款工作台
 */
public class PayWorkbenchPlugin extends WorkbenchList {

    /**
     * Shared by the card fields and the pie-chart item texts. viewCard replaces it, before either
     * is filled, with a pattern built from the chosen currency's amount precision, so this initial
     * pattern applies only until the first viewCard.
     */
    private DecimalFormat amountFormatter = new DecimalFormat("##,##.##");
    /**
     * Keys of the clickable panels. registerListener adds this plugin as click listener to each of
     * them. click reads the key's prefix ("agent", "transdetail", anything else) to choose the
     * entity, then the exact key to choose the status condition. A key listed here without a
     * matching branch in click opens its entity without a status condition.
     */
    private final static String[] staticContainers = new String[] { "paypanel_tosubmit", "paypanel_topay",
            "paypanel_failed", "paypanel_tosync", "paypanel_paid",//
            "agentpanel_tosubmit", "agentpanel_topay", "agentpanel_failed", "agentpanel_tosync", "agentpanel_paid",//
            "transdetailpanel_all", "transdetailpanel_toacct",//
            "bepay_tosubmit", "bepay_toaudit", "bepay_topay", "bepay_paid" };
    /**
     * Card panels re-rendered with updateView at the end of viewCard, so the values just written
     * to the model are shown.
     */
    private final static String[] staticCardFields = new String[] { "flexpanel1", "flexpanel2", "flexpanel3" };

    @Override
    public void initialize() {
        // The parent's initialization runs first, so the entity and title set below are applied
        // after it.
        super.initialize();
        FilterContainer filterContainer = getControl("filtercontainerap");
        // 重新设置过滤面板的主实体
        filterContainer.setEntityId("bei_transdetail_cas");
        filterContainer.setTitle(new LocaleString(ResManager.loadKDString("付款处理中心", "PayWorkbenchPlugin_0", "fi-cas-formplugin", new Object[0])));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (int i = 0; i < staticContainers.length; i++) {
            Container container = this.getView().getControl(staticContainers[i]);
            container.addClickListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. The early return compares with ==, so it
        // skips only when both values are the same reference or both are null.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }
        // A new amount unit calls viewCard(), which resets the conversion currency to an
        // organization's base currency before recomputing.
        if ("comunit".equals(key)) {
            viewCard();
        } else if ("currency".equals(key)) {
            // The currency branch passes false to viewCard so the currency the user just picked is
            // kept; a reset here would overwrite it.
            DynamicObject convertCurrency = (DynamicObject) getModel().getValue("currency");
            // With no currency the cards are left as they were, since checkExchangeRate reads the
            // currency's primary key.
            if (convertCurrency == null) {
                return;
            }
            // 重算金额
            viewCard(false);
        }
    }

    /**
     * Returns true when every setup row with a non-zero organization, base currency and rate table
     * has a rate, in that table and for the current date, from its base currency to the selected
     * currency. Rows missing any of the three ids are skipped. Each (base currency, rate table)
     * pair is looked up once: two organizations both on base currency A and table T cause one
     * lookup. The first missing rate shows an error naming the organization, the table and both
     * currencies, and returns false. An empty collection returns true.
     */
    private boolean checkExchangeRate(DynamicObjectCollection cashMgtInfos) {
        DynamicObject convertCurrency = (DynamicObject) getModel().getValue("currency");
        HashSet<ComboKey> curErtSet = new HashSet<>();
        for (DynamicObject cashMgt : cashMgtInfos) {
            long baseCurrencyId = cashMgt.getLong("standardcurrency");
            long exchangerateTableId = cashMgt.getLong("exratetable");
            long orgId = cashMgt.getLong("org");
            if (orgId == 0 || baseCurrencyId == 0 || exchangerateTableId == 0) {
                continue;
            }
            // The organization is not part of the key, so the error names whichever organization
            // first brought a given pair.
            ComboKey comboKey = new ComboKey(new Object[] { baseCurrencyId, exchangerateTableId });
            if (curErtSet.contains(comboKey)) {
                continue;
            }
            curErtSet.add(comboKey);
            long convertCurrencyId = (long) convertCurrency.getPkValue();
            // No rate is needed when the base currency already is the display currency.
            if (baseCurrencyId == convertCurrencyId) {
                continue;
            }
            // Rates are taken as of the current time, not the selected period's dates.
            BigDecimal exchangeRate =
                    BaseDataServiceHelper.getExchangeRate(exchangerateTableId, baseCurrencyId, convertCurrencyId, new Date());
            if (exchangeRate == null) {
                // Names are loaded only on the failure path, just for the message.
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "name");
                DynamicObject currency =
                        BusinessDataServiceHelper.loadSingle(baseCurrencyId, "bd_currency", "name,number");
                DynamicObject exchangerateTable =
                        BusinessDataServiceHelper.loadSingle(exchangerateTableId, "bd_exratetable", "name,number");
                String message = String.format(ResManager.loadKDString("%1$s使用的汇率表（%2$s）中缺少%3$s（%4$s）到%5$s（%6$s）的汇率",
                        "PayWorkbenchPlugin_1", "fi-cas-formplugin", new Object[0]),
                        org.getString("name"), exchangerateTable.getString("name"), currency.getString("name"), currency.getString("number"),
                        convertCurrency.getString("name"), convertCurrency.getString("number"));
                this.getView().showErrorNotification(message);
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds every card value for the selected accounts, organizations and date range. Order
     * matters. When asked, the currency is reset before the rate check, so the check uses the
     * currency that will be displayed. The formatter is rebuilt after both, so its precision
     * matches that currency. A missing account list or date, or a failed rate check, returns
     * before any card field is written.
     */
    protected void viewCard(boolean resetCurrency) {
        List<Long> accountPks = getSelectedAccountPks();
        Date beginDate = getSelectedBeginDate();
        Date endDate = getSelectedEndDate();
        if (accountPks == null || beginDate == null || endDate == null) {
            return;
        }
        // 默认汇率币别
        List<Long> orgPks = getSelectedOrgPks();
        String selectors = String.join(",", "standardcurrency", "exratetable", "org");
        // One row per cash-management setup of a selected organization, carrying its base
        // currency, its exchange rate table and the organization id.
        DynamicObjectCollection cashMgtInfos = QueryServiceHelper.query("cas_cashmgtinit", selectors, new QFilter("org", "in", orgPks).toArray());
        if (resetCurrency) {
            resetCurrency(cashMgtInfos);
        }
        if (!checkExchangeRate(cashMgtInfos)) {
            return;
        }
        // 初始化卡片格式化信息
        amountFormatter = this.getAmountFormater();
        PayWorkbenchDataCenter dataCenter = new PayWorkbenchDataCenter(accountPks, beginDate, endDate, null);
        IDataModel model = getModel();
        // 金额单位
        BigDecimal unit = new BigDecimal((String) model.getValue("comunit"));
        // 付款总汇总
        BillSummaryInfo totalSummaryData = dataCenter.getPayableTotalSummaryData(
                PayStatusEnum.TOSUBMIT, PayStatusEnum.TOAUDIT, //
                PayStatusEnum.TOPAY, PayStatusEnum.TOSYNC, PayStatusEnum.FAILD, PayStatusEnum.PAYED);
        // The overall count and amount include TOAUDIT, while the pie chart's grouping below
        // leaves it out, so allcount can exceed the sum of the chart's slices.
        model.setValue("allcount", totalSummaryData.getCount());
        // comunit holds the unit as a numeric string. BigDecimal.divide without a scale needs an
        // exact quotient, which a power of ten always gives: 1234567.89 / 10000 = 123.456789,
        // shown as 123.46 with a two-digit pattern.
        model.setValue("allamount", amountFormatter.format(totalSummaryData.getAmount().divide(unit)));

        // 状态汇总信息
        Map<PayStatusEnum, BillSummaryInfo> payableStatusGroupSummaryData =
                dataCenter.getPayableStatusGroupSummaryData(PayStatusEnum.TOSUBMIT, PayStatusEnum.TOPAY,
                        PayStatusEnum.TOSYNC, PayStatusEnum.FAILD, PayStatusEnum.PAYED);
        // The chart reads amountFormatter, so this call must come after the formatter is rebuilt
        // above.
        showPieChart(payableStatusGroupSummaryData);
        Map<String, ComboKey> fieldMapper = getFieldMapper();
        // Each mapped model field gets either a count or a unit-scaled amount for one combination
        // of entity, generated-from-transaction-detail flag and status.
        fieldMapper.forEach((field, mapping) -> {
            // 单据类型、是否交易明细生成、付款状态、是否取金额
            BillSummaryInfo payableSummaryData =
                    dataCenter.getPayableSummaryData((String) mapping.getKey(0), (PayStatusEnum) mapping.getKey(2), (Boolean) mapping.getKey(1));
            // The data center takes the status before the flag, so the key's positions 2 and 1 are
            // swapped in the call above.
            boolean isAmount = (boolean) mapping.getKey(3);
            if (isAmount) {
                model.setValue(field, amountFormatter.format(payableSummaryData.getAmount().divide(unit)));
            } else {
                model.setValue(field, payableSummaryData.getCount());
            }
        });

        // The same variable is reused. The false call fills the beall fields and the true call the
        // bedairu fields, each amount divided by the unit like the cards.
        BillSummaryInfo transdetailSummaryData = dataCenter.getTransdetailSummaryData(false);
        model.setValue("beallcount", transdetailSummaryData.getCount());
        model.setValue("beallamount", amountFormatter.format(transdetailSummaryData.getAmount().divide(unit)));
        transdetailSummaryData = dataCenter.getTransdetailSummaryData(true);
        model.setValue("bedairunum", transdetailSummaryData.getCount());
        model.setValue("bedairuamount", amountFormatter.format(transdetailSummaryData.getAmount().divide(unit)));
        // 更新汇总金额的展示
        for (int i = 0; i < staticCardFields.length; i++) {
            this.getView().updateView(staticCardFields[i]);
        }
    }

    /**
     * The no-argument form, also reached from an amount-unit change, always resets the currency
     * from the organizations' setup.
     */
    @Override
    protected void viewCard() {
        viewCard(true);
    }

    /**
     * Sets the currency to the first non-zero base currency in query order and stops. With several
     * organizations on different base currencies, only that first one is used. If no row has a
     * base currency, the currency stays as it was.
     */
    private void resetCurrency(DynamicObjectCollection cashMgtInfos) {
        for (DynamicObject cashMgt : cashMgtInfos) {
            long baseCurrency = cashMgt.getLong("standardcurrency");
            if (baseCurrency == 0) {
                continue;
            }
            // The value is set between beginInit and endInit, the model's initialization mode,
            // rather than as an ordinary edit.
            getModel().beginInit();
            getModel().setValue("currency", baseCurrency);
            getModel().endInit();
            return;
        }
    }

    /**
     * Rebuilds the handlechart pie from scratch. Old data is cleared, one series gets the five
     * status items from getDefaultProfitData, and the legend and slice labels are hidden.
     */
    private void showPieChart(Map<PayStatusEnum, BillSummaryInfo> payableStatusGroupSummaryData) {
        PieChart pieChart = this.getControl("handlechart");

        pieChart.clearData();
        PieSeries series = (PieSeries) pieChart.createPieSeries(ResManager.loadKDString("付款代发分析", "PayWorkbenchPlugin_2", "fi-cas-formplugin", new Object[0]));
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        ItemValue[] items = getDefaultProfitData(payableStatusGroupSummaryData);
        series.setData(items);

        pieChart.setName(new LocaleString(ResManager.loadKDString("占比", "PayWorkbenchPlugin_3", "fi-cas-formplugin", new Object[0])));
        // Two radii, inner then outer, so the pie is drawn as a ring.
        series.setRadius("60%", "80%");// 图形的大小
        pieChart.setShowTitle(true); // 显示标题
        pieChart.setShowLegend(false); // 不显示图例
        pieChart.setLegendVertical(true);// 图例垂直
        // 标题样式
        Map<String, Object> map = new HashMap<>();
        map.put("color", "#7F93BC");
        map.put("fontSize", 20);
        map.put("fontWeight", "lighter");
        pieChart.setTitlePropValue("textStyle", map);

        // One map hides both the slice labels and their connecting lines by setting normal.show to
        // false.
        map = new HashMap<>();
        Map<String, Object> normalMap = new HashMap<>();
        map.put("normal", normalMap);
        normalMap.put("show", false);
        series.setPropValue("label", map);
        series.setPropValue("labelLine", map);
        pieChart.refresh();
    }

    /**
     * Builds exactly five items in a fixed order and colour: to submit, to pay, failed, to sync,
     * paid. Each of these statuses must be a key of the map, which holds because viewCard requests
     * exactly these five. Each item's share is its count over the sum of all counts in the map.
     * Amounts here are formatted as stored, without the division by comunit applied to the card
     * fields.
     */
    private ItemValue[] getDefaultProfitData(Map<PayStatusEnum, BillSummaryInfo> payableStatusGroupSummaryData) {
        ItemValue[] items = new ItemValue[5];
        int sumcount = 0;
        for (BillSummaryInfo v : payableStatusGroupSummaryData.values()) {
            sumcount += v.getCount();
        }
        // The template takes the count, the formatted amount and the share; 3 bills out of a total
        // of 12 give a share of 25.00%.
        String tipTemplate = ResManager.loadKDString("%1$s笔，\n金额为%2$s\n占比%3$s", "PayWorkbenchPlugin_4", "fi-cas-formplugin", new Object[0]);

        BillSummaryInfo toSubmit = payableStatusGroupSummaryData.get(PayStatusEnum.TOSUBMIT);
        String confirmMessage = String.format(tipTemplate, toSubmit.getCount(), amountFormatter.format(toSubmit.getAmount()),
                formatPercentage(sumcount, toSubmit.getCount()));
        ItemValue item1 = new ItemValue(String.format(ResManager.loadKDString("待提交%s", "PayWorkbenchPlugin_7", "fi-cas-formplugin", new Object[0]), confirmMessage),
                toSubmit.getCount(), "#648CF9");
        items[0] = item1;

        BillSummaryInfo toPay = payableStatusGroupSummaryData.get(PayStatusEnum.TOPAY);
        confirmMessage = String.format(tipTemplate, toPay.getCount(), amountFormatter.format(toPay.getAmount()),
                formatPercentage(sumcount, toPay.getCount()));
        ItemValue item2 = new ItemValue(String.format(ResManager.loadKDString("待付款%s", "PayWorkbenchPlugin_8", "fi-cas-formplugin", new Object[0]), confirmMessage),
                toPay.getCount(), "#48A4F6");
        items[1] = item2;

        BillSummaryInfo failed = payableStatusGroupSummaryData.get(PayStatusEnum.FAILD);
        confirmMessage = String.format(tipTemplate, failed.getCount(), amountFormatter.format(failed.getAmount()),
                formatPercentage(sumcount, failed.getCount()));
        ItemValue item3 = new ItemValue(String.format(ResManager.loadKDString("交易失败%s", "PayWorkbenchPlugin_9", "fi-cas-formplugin", new Object[0]), confirmMessage),
                failed.getCount(), "#bf00bf");
        items[2] = item3;

        BillSummaryInfo toSync = payableStatusGroupSummaryData.get(PayStatusEnum.TOSYNC);
        confirmMessage = String.format(tipTemplate, toSync.getCount(), amountFormatter.format(toSync.getAmount()),
                formatPercentage(sumcount, toSync.getCount()));
        ItemValue item4 = new ItemValue(
                String.format(ResManager.loadKDString("待同步%s", "PayWorkbenchPlugin_10", "fi-cas-formplugin", new Object[0]), confirmMessage), toSync.getCount(),
                "#7f007f");
        items[3] = item4;

        BillSummaryInfo payed = payableStatusGroupSummaryData.get(PayStatusEnum.PAYED);
        confirmMessage = String.format(tipTemplate, payed.getCount(), amountFormatter.format(payed.getAmount()),
                formatPercentage(sumcount, payed.getCount()));
        ItemValue item5 = new ItemValue(
                String.format(ResManager.loadKDString("已付款%s", "PayWorkbenchPlugin_11", "fi-cas-formplugin", new Object[0]), confirmMessage), payed.getCount(),
                "#0000ff");
        items[4] = item5;
        return items;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles its own items first; only the refresh item is added here.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("refresh".equals(key)) {
            this.refresh();
        }
    }

    /**
     * Share of count in totalCount, truncated (RoundingMode.DOWN) to two decimals of the ratio,
     * then shown as a percent with at least two fraction digits: 1 of 3 gives 0.33 and "33.00%", 2
     * of 3 gives 0.66 and "66.00%". A zero count returns "0%" before dividing, which also covers a
     * zero total when every count is zero. The percent sign and separators follow the default
     * locale.
     */
    private String formatPercentage(int totalCount, int count) {
        NumberFormat nt = NumberFormat.getPercentInstance();
        nt.setMinimumFractionDigits(2);
        BigDecimal bigcount = new BigDecimal(count);
        if (bigcount.compareTo(Constants.ZERO) == 0) {
            return "0%";
        }
        return nt.format(bigcount.divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.DOWN));
    }

    /**
     * Maps each card field of the model to its query: entity, generated-from-transaction-detail
     * flag, status, and whether the amount (true) or the count (false) is shown. Payment bills and
     * agent payment bills not from transaction details each have five statuses. Payment bills
     * generated from transaction details have four, with TOAUDIT in place of failed and to sync.
     */
    private Map<String, ComboKey> getFieldMapper() {
        Map<String, ComboKey> fieldMap = new HashMap<>(40);
        // 付款单
        // 单据类型、是否交易明细生成、付款状态、是否取金额
        fieldMap.put("submitnum", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.TOSUBMIT, false }));
        fieldMap.put("submitamount", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.TOSUBMIT, true }));
        fieldMap.put("daifukuancount", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.TOPAY, false }));
        fieldMap.put("daifukuanamount", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.TOPAY, true }));
        fieldMap.put("shibaicount", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.FAILD, false }));
        fieldMap.put("shibaiamount", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.FAILD, true }));
        fieldMap.put("tongbucount", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.TOSYNC, false }));
        fieldMap.put("tongbuamount", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.TOSYNC, true }));
        fieldMap.put("fukuancount", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.PAYED, false }));
        fieldMap.put("fukuanamount", new ComboKey(new Object[] { "cas_paybill", false, PayStatusEnum.PAYED, true }));
        // 资金代支付
        fieldMap.put("agsubmitnum", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.TOSUBMIT, false }));
        fieldMap.put("agsubmitamount", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.TOSUBMIT, true }));
        fieldMap.put("agdaifukuancount", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.TOPAY, false }));
        fieldMap.put("agdaifukuanamount", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.TOPAY, true }));
        fieldMap.put("agshibaicount", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.FAILD, false }));
        fieldMap.put("agshibaiamount", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.FAILD, true }));
        fieldMap.put("agtongbucount", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.TOSYNC, false }));
        fieldMap.put("agtongbuamount", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.TOSYNC, true }));
        fieldMap.put("agfukuancount", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.PAYED, false }));
        fieldMap.put("agfukuanamount", new ComboKey(new Object[] { "cas_agentpaybill", false, PayStatusEnum.PAYED, true }));
        // 交易明细生成的付款单
        fieldMap.put("bedaitijaocount", new ComboKey(new Object[] { "cas_paybill", true, PayStatusEnum.TOSUBMIT, false }));
        fieldMap.put("bedaitijiaoamount", new ComboKey(new Object[] { "cas_paybill", true, PayStatusEnum.TOSUBMIT, true }));
        fieldMap.put("bedaishencount", new ComboKey(new Object[] { "cas_paybill", true, PayStatusEnum.TOAUDIT, false }));
        fieldMap.put("bedaishenamount", new ComboKey(new Object[] { "cas_paybill", true, PayStatusEnum.TOAUDIT, true }));
        fieldMap.put("bedaifukuancount", new ComboKey(new Object[] { "cas_paybill", true, PayStatusEnum.TOPAY, false }));
        fieldMap.put("bedaifukuanamount", new ComboKey(new Object[] { "cas_paybill", true, PayStatusEnum.TOPAY, true }));
        fieldMap.put("beyifucount", new ComboKey(new Object[] { "cas_paybill", true, PayStatusEnum.PAYED, false }));
        fieldMap.put("beyifuamount", new ComboKey(new Object[] { "cas_paybill", true, PayStatusEnum.PAYED, true }));
        return fieldMap;
    }

    /**
     * Builds a grouping pattern whose fraction digits equal the selected currency's amtprecision,
     * or 2 when no currency is set. Precision 2 gives "##,##0.00", so 1234567.891 prints as
     * 1,234,567.89.
     */
    private DecimalFormat getAmountFormater() {
        int amtprecision = 2;
        DynamicObject currencyDy = (DynamicObject) getModel().getValue("currency");
        if (currencyDy != null) {
            amtprecision = currencyDy.getInt("amtprecision");
        }
        StringBuilder stringBuilder = new StringBuilder("##,##0.");
        for (int i = 0; i < amtprecision; i++) {
            stringBuilder.append('0');
        }
        String format = stringBuilder.toString();
        return new DecimalFormat(format);
    }

    /**
     * Opens the list behind a clicked panel. The key prefix picks the entity and account field.
     * "agent" gives agent payment bills on payeracctbank. "transdetail" gives transaction details
     * on accountbank, excluding rows flagged iskdretflag or with receredtype 3. Anything else
     * gives payment bills on payeracctbank. Each exact key then adds its status condition and sets
     * the status passed to the list. Keys with no branch, such as transdetailpanel_all, keep only
     * these base filters and the default SAVE status.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String entity = null;
        List<QFilter> qFilters = new ArrayList<>(10);
        if (source.getKey().startsWith("agent")) {
            entity = "cas_agentpaybill";
            // 资金代支付 付款账户字段
            qFilters.add(getListQfilter("payeracctbank"));
        } else if (source.getKey().startsWith("transdetail")) {
            entity = "bei_transdetail_cas";
            // 交易明细 账户字段
            qFilters.add(getListQfilter("accountbank"));
            qFilters.add(new QFilter("iskdretflag", "!=", true));
            qFilters.add(new QFilter("receredtype", "!=", 3));
        } else {
            entity = "cas_paybill";
            // 付款单 付款账户
            qFilters.add(getListQfilter("payeracctbank"));
        }
        // 默认单据状态为暂存
        String status = BillStatusEnum.SAVE.getValue();
        // The paypanel keys other than failed and to sync exclude bills generated from transaction
        // details. Those bills are reached through the bepay keys, which require that source
        // instead.
        if (source.getKey().equals("paypanel_tosubmit")) {
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
            // 非交易明细生成的付款单
            filter.and(new QFilter("sourcebilltype", "!=", "bei_transdetail_cas"));
            qFilters.add(filter);
            status = BillStatusEnum.SAVE.getValue();
        } else if (source.getKey().equals("paypanel_topay")) {
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            filter.and(new QFilter("sourcebilltype", "!=", "bei_transdetail_cas"));
            qFilters.add(filter);
            status = BillStatusEnum.AUDIT.getValue();
        } else if (source.getKey().equals("paypanel_failed")) {
            // Failed payments are matched on bank pay status TF for bills committed to the bank,
            // whatever their bill status or source.
            QFilter filter = new QFilter("bankpaystatus", "=", BeBillStatusEnum.TF.getValue());
            filter.and(new QFilter("iscommitbe", "=", true));
            qFilters.add(filter);
            status = BillStatusEnum.PAY.getValue();
        } else if (source.getKey().equals("paypanel_tosync")) {
            // To sync means committed to the bank but not yet in PAY status; the list is opened
            // with status BEING.
            QFilter filter = new QFilter("billstatus", "!=", BillStatusEnum.PAY.getValue());
            filter.and(new QFilter("iscommitbe", "=", true));
            qFilters.add(filter);
            status = BillStatusEnum.BEING.getValue();
        } else if (source.getKey().equals("paypanel_paid")) {
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue());
            filter.and(new QFilter("sourcebilltype", "!=", "bei_transdetail_cas"));
            qFilters.add(filter);
            status = BillStatusEnum.PAY.getValue();
        } else if (source.getKey().equals("agentpanel_tosubmit")) {
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
            filter.and(new QFilter("sourcebilltype", "!=", "bei_transdetail_cas"));
            qFilters.add(filter);
            status = BillStatusEnum.SAVE.getValue();
        } else if (source.getKey().equals("agentpanel_topay")) {
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            filter.and(new QFilter("sourcebilltype", "!=", "bei_transdetail_cas"));
            qFilters.add(filter);
            status = BillStatusEnum.AUDIT.getValue();
        } else if (source.getKey().equals("agentpanel_failed")) {
            // 分录支付失败
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue());
            filter.and(new QFilter("sourcebilltype", "!=", "bei_transdetail_cas"));
            filter.and(new QFilter("iscommitbe", "=", true));
            // Agent bills are judged per entry. Failed uses entries with e_issuccess false; paid,
            // below, uses entries with e_issuccess true. Both also require PAY status.
            filter.and(new QFilter("entry.e_issuccess", "=", false));
            qFilters.add(filter);
            status = BillStatusEnum.PAY.getValue();
        } else if (source.getKey().equals("agentpanel_tosync")) {
            QFilter filter = new QFilter("billstatus", "!=", BillStatusEnum.PAY.getValue());
            filter.and(new QFilter("sourcebilltype", "!=", "bei_transdetail_cas"));
            filter.and(new QFilter("iscommitbe", "=", true));
            qFilters.add(filter);
            status = BillStatusEnum.BEING.getValue();
        } else if (source.getKey().equals("agentpanel_paid")) {
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue());
            filter.and(new QFilter("sourcebilltype", "!=", "bei_transdetail_cas"));
            filter.and(new QFilter("entry.e_issuccess", "=", true));
            qFilters.add(filter);
            status = BillStatusEnum.PAY.getValue();
        } else if (source.getKey().equals("transdetailpanel_toacct")) {
            // 借方金额大于0且未处理的交易明细
            QFilter filter = new QFilter("debitamount", ">", 0);
            // Besides a positive debit amount, only rows not flagged iskdretflag and not yet
            // isreced are listed; the status stays at the default SAVE.
            filter.and(new QFilter("iskdretflag", "=", false));
            filter.and(new QFilter("isreced", "=", false));
            qFilters.add(filter);
        } else if (source.getKey().equals("bepay_tosubmit")) {
            // 待提交
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
            // The bepay keys cover only payment bills whose source is a transaction detail,
            // matching the flag-true entries of getFieldMapper.
            filter.and(new QFilter("sourcebilltype", "=", "bei_transdetail_cas"));
            qFilters.add(filter);
            status = BillStatusEnum.SAVE.getValue();
        } else if (source.getKey().equals("bepay_toaudit")) {
            // 待审核
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
            filter.and(new QFilter("sourcebilltype", "=", "bei_transdetail_cas"));
            qFilters.add(filter);
            status = BillStatusEnum.SUBMIT.getValue();
        } else if (source.getKey().equals("bepay_topay")) {
            // 待付款
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            filter.and(new QFilter("sourcebilltype", "=", "bei_transdetail_cas"));
            qFilters.add(filter);
            status = BillStatusEnum.AUDIT.getValue();
        } else if (source.getKey().equals("bepay_paid")) {
            // 已付款
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue());
            filter.and(new QFilter("sourcebilltype", "=", "bei_transdetail_cas"));
            qFilters.add(filter);
            status = BillStatusEnum.PAY.getValue();
        }

        // The status travels separately from the filters, as the billstatus custom parameter of
        // the list.
        showHyperList(qFilters, entity, status);

    }

    /**
     * Opens a list form of the entity with the given filters and custom parameters. Transaction
     * details get their plugins replaced by the hyperlink list plugin, and receive the selected
     * organizations under company.id. Bills receive them under org.id.
     */
    private void showHyperList(List<QFilter> filters, String entity, String billstatus) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entity);
        LspWapper lspWapper = new LspWapper(lsp);
        // 交易明细显示的是转超链接列表
        if ("bei_transdetail_cas".equals(entity)) {
            lspWapper.clearPlugins();
            lspWapper.registerPlugin("kd.tmc.bei.formplugin.detail.TransDetailHyperlinkList");
            lsp.setCaption(ResManager.loadKDString("银行收付处理", "PayWorkbenchPlugin_12", "fi-cas-formplugin", new Object[0]));
            lsp.setCustomParam("company.id", getSelectedOrgPks());
        } else {
            // 单据按组织过滤
            lsp.setCustomParam("org.id", getSelectedOrgPks());
        }
        // The built filters are set on the list here; the custom parameters below also carry the
        // accounts, the date range and the status.
        lspWapper.coverFilters(filters.toArray(new QFilter[0]));
        lspWapper.setStyleWithParentView(this.getView());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The range is two yyyy-MM-dd strings, begin first.
        List<String> dataRange = Arrays.asList(dateFormat.format(getSelectedBeginDate()), dateFormat.format(getSelectedEndDate()));
        // 超链接列表打开标志
        lsp.setCustomParam("isopenbyhyperlink", true);
        // 单据日期
        lsp.setCustomParam("bizdate", dataRange);
        // 银行账户
        lsp.setCustomParam("accountbank.id", getSelectedAccountPks());
        // 单据状态
        lsp.setCustomParam("billstatus", Collections.singletonList(billstatus));
        getView().showForm(lsp);
    }

    /**
     * Matches rows whose account is among the selected accounts and whose business date lies
     * within the selected range, both ends included.
     */
    private QFilter getListQfilter(String accountFieldKey) {
        QFilter filter = new QFilter(accountFieldKey, "in", getSelectedAccountPks());
        filter.and(new QFilter("bizdate", ">=", getSelectedBeginDate()));
        filter.and(new QFilter("bizdate", "<=", getSelectedEndDate()));
        return filter;
    }

}
