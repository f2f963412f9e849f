/*
 * Builds the extra print rows for a cash inventory sheet: the cash count by denomination and the
 * account reconciliation table. When the print service passes the main data source, the bill id
 * and its currency's amount precision are put into ThreadCache. Later calls for the two sub data
 * sources read both values back, query the bill again, and append rows of their own dynamic types
 * to the entity list being printed. The main data source must therefore be handled first in the
 * same thread, or the sub data sources find no id or scale in the cache. Money columns are scaled
 * or formatted with the cached precision.
 */
package kd.fi.cas.formplugin.cashcount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.facade.impl.CasServiceFacadeImpl;
import kd.fi.cas.enums.CashVerificationEnum;
import kd.fi.cas.helper.CasHelper;

public class CashInventorySheetPrintPlugin extends AbstractPrintServicePlugin {

    private static final String SYSTEM_TYPE = "fi-cas-formplugin";

    /**
     * Digit names indexed by the digit value 0 to 9, localised through ResManager;
     * arabNumToChineseNum uses them to write the detail line numbers.
     */
    private static final String[] NUMBERS = {
            ResManager.loadKDString("零", "CashInventorySheetPrintPlugin_9", SYSTEM_TYPE),
            ResManager.loadKDString("一", "CashInventorySheetPrintPlugin_10", SYSTEM_TYPE),
            ResManager.loadKDString("二", "CashInventorySheetPrintPlugin_11", SYSTEM_TYPE),
            ResManager.loadKDString("三", "CashInventorySheetPrintPlugin_12", SYSTEM_TYPE),
            ResManager.loadKDString("四", "CashInventorySheetPrintPlugin_13", SYSTEM_TYPE),
            ResManager.loadKDString("五", "CashInventorySheetPrintPlugin_14", SYSTEM_TYPE),
            ResManager.loadKDString("六", "CashInventorySheetPrintPlugin_15", SYSTEM_TYPE),
            ResManager.loadKDString("七", "CashInventorySheetPrintPlugin_16", SYSTEM_TYPE),
            ResManager.loadKDString("八", "CashInventorySheetPrintPlugin_17", SYSTEM_TYPE),
            ResManager.loadKDString("九", "CashInventorySheetPrintPlugin_18", SYSTEM_TYPE)
    };

    /**
     * Place units starting at the tens place: index 0 is tens, 3 is ten-thousands, 7 is
     * hundred-millions. Index k holds the unit for the digit k+1 places from the right, so eleven
     * entries cover numbers of up to twelve digits.
     */
    private static final String[] UNITS = {
            ResManager.loadKDString("十", "CashInventorySheetPrintPlugin_19", SYSTEM_TYPE),
            ResManager.loadKDString("百", "CashInventorySheetPrintPlugin_20", SYSTEM_TYPE),
            ResManager.loadKDString("千", "CashInventorySheetPrintPlugin_21", SYSTEM_TYPE),
            ResManager.loadKDString("万", "CashInventorySheetPrintPlugin_22", SYSTEM_TYPE),
            ResManager.loadKDString("十", "CashInventorySheetPrintPlugin_19", SYSTEM_TYPE),
            ResManager.loadKDString("百", "CashInventorySheetPrintPlugin_20", SYSTEM_TYPE),
            ResManager.loadKDString("千", "CashInventorySheetPrintPlugin_21", SYSTEM_TYPE),
            ResManager.loadKDString("亿", "CashInventorySheetPrintPlugin_23", SYSTEM_TYPE),
            ResManager.loadKDString("十", "CashInventorySheetPrintPlugin_19", SYSTEM_TYPE),
            ResManager.loadKDString("百", "CashInventorySheetPrintPlugin_20", SYSTEM_TYPE),
            ResManager.loadKDString("千", "CashInventorySheetPrintPlugin_21", SYSTEM_TYPE)
    };

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs args) {
        // Called once per data source. The main data source only records shared state, and the two
        // named sub data sources have their rows appended to the same list that is set back on
        // args.
        super.customPrintDataEntities(args);
        List<DynamicObject> dyns = args.getDataEntities();
        String datasource = args.getDataSourceName();
        if (args.isMainDs()) {
            // Only the first main entity is read, so one bill id and one precision are cached per
            // print pass.
            Optional.ofNullable(dyns.get(0)).ifPresent(dy -> {
                // 先获取主实体存缓存里
                ThreadCache.put("cas_cash_verification_id", dy.getLong("id"));
                // 查询币别精度，传递到子实体使用
                DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision", new QFilter[]{
                        new QFilter("id", "=", dy.get("currency.id"))
                });
                // The precision is stored here so the sub data sources can scale amounts without
                // querying the currency again.
                ThreadCache.put("cas_cash_scale", currency.getInt("amtprecision"));
            });
        } else {
            // 处理当前要打印的子实体
            if ("cash_count_datasource".equals(datasource)) {
                // Any other sub data source name falls through with its entities left unchanged.
                initPrintCashCountData(dyns);
                args.setDataEntities(dyns);
            } else if ("account_verificate_datasource".equals(datasource)) {
                initPrintAccountVerificate(dyns);
                args.setDataEntities(dyns);
            }
        }
    }

    private void initPrintCashCountData(List<DynamicObject> dyns) {
        // Both values come from the cache filled by the main data source pass and are not present
        // before it. The scale is read through toString so that any cached number type parses.
        Long cashVerificateId = (Long) ThreadCache.get("cas_cash_verification_id");
        Integer scale = Integer.valueOf(ThreadCache.get("cas_cash_scale").toString());
        List<DynamicObject> cashInfoLst = getCashCountData(cashVerificateId);
        // A row type built at runtime, holding denomination, quantity, amount and remark for the
        // cash count data source.
        DynamicObjectType dsDataType = new DynamicObjectType();
        dsDataType.registerProperty("denomination", String.class, "", false);
        dsDataType.registerProperty("denamount", String.class, "", false);
        dsDataType.registerProperty("denmoney", BigDecimal.class, BigDecimal.ZERO, false);
        dsDataType.registerProperty("denremark", String.class, "", false);
        DynamicObject newDynamicRow = null;
        for (DynamicObject dynamicObject : cashInfoLst) {
            // A cashentity id of 0 marks a query row with no cash entry attached, so no row is
            // printed for it.
            if (0 == dynamicObject.getInt("cashentity")) {
                continue;
            }
            newDynamicRow = new DynamicObject(dsDataType);
            newDynamicRow.set("denomination", dynamicObject.getString("cashentity.denomination"));
            newDynamicRow.set("denamount", dynamicObject.getString("cashentity.denamount"));
            // setScale with no rounding mode only succeeds when the stored amount needs no
            // rounding at the currency precision. Otherwise BigDecimal throws ArithmeticException.
            newDynamicRow.set("denmoney", dynamicObject.getBigDecimal("cashentity.denmoney").setScale(scale));
            // The leading space pads the remark text in the printed cell. fillAcountVeriPrintData
            // does the same for the reconciliation rows.
            newDynamicRow.set("denremark", String.format(" %s", dynamicObject.getString("cashentity.denremark")));
            dyns.add(newDynamicRow);
        }
    }


    private void initPrintAccountVerificate(List<DynamicObject> dyns) {
        // Builds the reconciliation table in three steps. Nine summary items are collected in a
        // fixed order, each is written as a print row, and the four adjustment items are each
        // followed by their numbered detail rows.
        Long cashVerificateId = (Long) ThreadCache.get("cas_cash_verification_id");
        Integer scale = Integer.valueOf(ThreadCache.get("cas_cash_scale").toString());
        DynamicObject acountInfoData = getAcountInfoData(cashVerificateId);
        DynamicObjectType dot = new DynamicObjectType();
        dot.registerProperty("signid", String.class, "", false);
        dot.registerProperty("item", String.class, "", false);
        dot.registerProperty("itemmoney", BigDecimal.class, "", false);
        dot.registerProperty("itemremark", String.class, "", false);

        List<DynamicObject> acountInfoLst = new ArrayList<>();
        BigDecimal dailyMoney = acountInfoData.getBigDecimal("accountBalance");
        // Status A is taken as a saved bill. For that status the printed book balance is
        // recomputed from the cash journal on the check date instead of using the stored balance.
        String saveStatus = "A";
        // 保存状态下按清查日期重新获取现金日记账余额
        if (saveStatus.equals(acountInfoData.getString("billstatus"))) {
            CasServiceFacadeImpl balanceService = new CasServiceFacadeImpl();
            dailyMoney = balanceService.getCashJournalDayBalanceByBookDate(acountInfoData.getLong("org.id"), acountInfoData.getLong("cashaccount.id"), acountInfoData.getLong("currency.id"), acountInfoData.getDate("checkdate"));
        }
        // 1. 封装出现金日记账余额
        acountInfoLst.add(assemblyAccountInfoItem(CashVerificationEnum.CASH_DAILY_BALANCE.getValue(), CashVerificationEnum.CASH_DAILY_BALANCE.getName(), dailyMoney, acountInfoData.getString("accountbalancermk"), dot));
        // 2. 已记账未付款
        acountInfoLst.add(assemblyAccountInfoItem(CashVerificationEnum.CASH_ADD_NO_PAYMENT_IN_ACCOUNT.getValue(), CashVerificationEnum.CASH_ADD_NO_PAYMENT_IN_ACCOUNT.getName(), acountInfoData.getBigDecimal("bookedunpaid"), acountInfoData.getString("bookedunpaidrmk"), dot));
        // 3. 未记账已收款
        acountInfoLst.add(assemblyAccountInfoItem(CashVerificationEnum.CASH_ADD_YES_PAYMENT_NO_ACCOUNT.getValue(), CashVerificationEnum.CASH_ADD_YES_PAYMENT_NO_ACCOUNT.getName(), acountInfoData.getBigDecimal("unbookedreceived"), acountInfoData.getString("unbookedreceivedrmk"), dot));
        // 4. 已记账未收款
        acountInfoLst.add(assemblyAccountInfoItem(CashVerificationEnum.CASH_MINUS_NO_PAYMENT_IN_ACCOUNT.getValue(), CashVerificationEnum.CASH_MINUS_NO_PAYMENT_IN_ACCOUNT.getName(), acountInfoData.getBigDecimal("bookedunreceived"), acountInfoData.getString("bookedunreceivedrmk"), dot));
        // 5. 未记账已付款
        acountInfoLst.add(assemblyAccountInfoItem(CashVerificationEnum.CASH_MINUS_YES_PAYMENT_NO_ACCOUNT.getValue(), CashVerificationEnum.CASH_MINUS_YES_PAYMENT_NO_ACCOUNT.getName(), acountInfoData.getBigDecimal("unbookedpaid"), acountInfoData.getString("unbookedpaidrmk"), dot));
        // 6. 调整余额
        acountInfoLst.add(assemblyAccountInfoItem(CashVerificationEnum.CASH_ADJUST_BALANCE.getValue(), CashVerificationEnum.CASH_ADJUST_BALANCE.getName(), acountInfoData.getBigDecimal("adjustbalance"), acountInfoData.getString("adjustbalancermk"), dot));
        // 7. 封装出现金清查余额
        acountInfoLst.add(assemblyAccountInfoItem(CashVerificationEnum.CASH_REAL_CASH.getValue(), CashVerificationEnum.CASH_REAL_CASH.getName(), acountInfoData.getBigDecimal("realcashamount"), acountInfoData.getString("realcashamountrmk"), dot));
        // 8. 现金盘盈
        acountInfoLst.add(assemblyAccountInfoItem(CashVerificationEnum.CASH_INVENTORY_SURPLUS.getValue(), CashVerificationEnum.CASH_INVENTORY_SURPLUS.getName(), acountInfoData.getBigDecimal("inventorysurplus"), acountInfoData.getString("inventorysurplusrmk"), dot));
        // 9. 现金盘亏
        acountInfoLst.add(assemblyAccountInfoItem(CashVerificationEnum.CASH_DISH_DEFICIENT.getValue(), CashVerificationEnum.CASH_DISH_DEFICIENT.getName(), acountInfoData.getBigDecimal("inventorydeficit"), acountInfoData.getString("inventorydeficitrmk"), dot));
        // Detail lines are grouped by their adjustment value, which is looked up with each summary
        // item's signid below.
        Map<String, List<DynamicObject>> acountInfoDetailMap = getAcountDetailInfoData(cashVerificateId);

        // Unlike the summary type, itemmoney here is a String, so the printed amount is text
        // already formatted to the currency precision.
        DynamicObjectType dsDataType = new DynamicObjectType();
        dsDataType.registerProperty("item", String.class, "", false);
        dsDataType.registerProperty("itemmoney", String.class, "", false);
        dsDataType.registerProperty("itemremark", String.class, "", false);
        for (DynamicObject acountInfo : acountInfoLst) {
            BigDecimal money = acountInfo.getBigDecimal("itemmoney");
            String type = acountInfo.getString("signid");
            String[] params = {
                    ResManager.loadKDString(CashVerificationEnum.getName(type), String.format("CashInventorySheetPrintPlugin_%s", type), SYSTEM_TYPE),
                    CasHelper.formatDecimal(money, scale),
                    acountInfo.getString("itemremark")
            };
            fillAcountVeriPrintData(dyns, dsDataType, params);
            // 这四类调整项需逐条输出其明细行
            if (CashVerificationEnum.CASH_ADD_NO_PAYMENT_IN_ACCOUNT.getValue().equals(type)
                    || CashVerificationEnum.CASH_ADD_YES_PAYMENT_NO_ACCOUNT.getValue().equals(type)
                    || CashVerificationEnum.CASH_MINUS_NO_PAYMENT_IN_ACCOUNT.getValue().equals(type)
                    || CashVerificationEnum.CASH_MINUS_YES_PAYMENT_NO_ACCOUNT.getValue().equals(type)) {
                // An adjustment item with no detail lines prints only its summary row. Numbering
                // restarts at 1 for each item.
                Optional.ofNullable(acountInfoDetailMap.get(type)).ifPresent(detailLst -> {
                    int index = 1;
                    for (DynamicObject detail : detailLst) {
                        String[] detailParams = {
                                arabNumToChineseNum(index++, "（", "）"),
                                CasHelper.formatDecimal(detail.getBigDecimal("accdetailentity.adjmoney"), scale),
                                detail.getString("accdetailentity.adjremark")
                        };
                        fillAcountVeriPrintData(dyns, dsDataType, detailParams);
                    }
                });
            }
        }
    }

    /**
     * Wraps one summary line in the given type. The signid selects the caption and the detail
     * group later.
     */
    private DynamicObject assemblyAccountInfoItem(String signid, String name, BigDecimal money, String remark, DynamicObjectType dot) {
        DynamicObject acountItem = new DynamicObject(dot);
        acountItem.set("signid", signid);
        acountItem.set("item", name);
        acountItem.set("itemmoney", money);
        acountItem.set("itemremark", remark);
        return acountItem;
    }

    /**
     * Turns a positive integer into Chinese numerals between prefix and suffix. Each digit except
     * the last gets a digit name and, when nonzero, a unit from UNITS[n-2-i]. The last digit gets
     * only its digit name. For example, 3 gives （三）, 12 gives 一 and 十 followed by 二, and 105 gives
     * 一百, then 零, then 五.
     */
    private String arabNumToChineseNum(Integer number, String prefix, String suffix) {
        String temp = number.toString();
        int n = temp.length();
        StringBuilder chineseNum = new StringBuilder(prefix);
        for (int i = 0; i < n; i++) {
            // Converts the character to its digit value. This assumes number is non-negative,
            // since a minus sign would not give a valid index.
            int num = temp.charAt(i) - '0';
            if (i != n - 1 && num != 0) {
                chineseNum.append(NUMBERS[num]).append(UNITS[n - 2 - i]);
            } else {
                chineseNum.append(NUMBERS[num]);
            }
        }
        return chineseNum.append(suffix).toString();
    }

    /**
     * args must hold at least three values, in the order caption, formatted amount, remark. The
     * row is appended to the print list directly.
     */
    public void fillAcountVeriPrintData(List<DynamicObject> dyns, DynamicObjectType dsDataType, String... args) {
        DynamicObject newDetailRow = new DynamicObject(dsDataType);
        newDetailRow.set("item", String.format(" %s", args[0]));
        newDetailRow.set("itemmoney", args[1]);
        newDetailRow.set("itemremark", String.format(" %s", args[2]));
        dyns.add(newDetailRow);
    }

    private Map<String, List<DynamicObject>> getAcountDetailInfoData(Long cashVerificateId) {
        // Each result row joins the bill header with one adjustment detail entry, so one bill
        // yields one row per detail line.
        DynamicObjectCollection acoutInfoDetailColls = QueryServiceHelper.query("cas_cash_verification", "id,accdetailentity.id,accdetailentity.seq,accdetailentity.adjustment,accdetailentity.adjmoney,accdetailentity.adjremark", new QFilter[]{
                new QFilter("id", "=", cashVerificateId)
        });
        // Rows without an adjustment value, such as a header with no detail entries, are dropped
        // before grouping so the grouping key is never null.
        return acoutInfoDetailColls.stream().filter(dy->null!=dy.getString("accdetailentity.adjustment")).
        		collect(Collectors.groupingBy(dy -> dy.getString("accdetailentity.adjustment")));
    }

    private DynamicObject getAcountInfoData(Long cashVerificateId) {
        // A single header row with all nine amounts, their remarks, and the organisation, cash
        // account, currency, check date and status needed to recompute the journal balance. The id
        // filter matches at most one bill.
        DynamicObject acoutInfo = QueryServiceHelper.queryOne("cas_cash_verification", "id," +
                "accountbalance,bookedunpaid,unbookedreceived,bookedunreceived," +
                "unbookedpaid,adjustbalance,realcashamount,inventorysurplus,inventorydeficit," +
                "accountbalancermk," +
                "bookedunpaidrmk,unbookedreceivedrmk,bookedunreceivedrmk,unbookedpaidrmk,adjustbalancermk,realcashamountrmk,"
                + "inventorysurplusrmk,inventorydeficitrmk"
                + ",cashaccount.id,org.id,checkdate,billstatus,currency.id", new QFilter[]{
                new QFilter("id", "=", cashVerificateId)
        });
        return acoutInfo;
    }

    private List<DynamicObject> getCashCountData(Long cashVerificateId) {
        // One row per cash entry of the bill. The header fields repeat on every row.
        DynamicObjectCollection cashCountColls = QueryServiceHelper.query("cas_cash_verification", "id,cashentity,cashentity.seq,cashentity.denomination,cashentity.denamount,cashentity.denmoney,cashentity.denremark", new QFilter[]{
                new QFilter("id", "=", cashVerificateId)
        });
        // Sorted ascending by entry sequence so the denominations print in the bill's entry order.
        // Subtracting the two sequence numbers is enough to compare these small entry numbers.
        return cashCountColls.stream().sorted((x, y) -> x.getInt("cashentity.seq") - y.getInt("cashentity.seq")).collect(Collectors.toList());
    }
}
