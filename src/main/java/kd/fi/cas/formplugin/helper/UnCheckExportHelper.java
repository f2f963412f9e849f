package kd.fi.cas.formplugin.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The export of the items not yet reconciled: bank statement items ("bankcheck") and bank journal
 * items ("bankdaily") as the rows of one sheet, their cells in the order of
 * {@link #getExportUnCheckHeadTitle()}.
 */
public class UnCheckExportHelper {

    /**
     * The helper holds no state, so one shared instance serves every caller.
     */
    private static final UnCheckExportHelper INSTANCE = new UnCheckExportHelper();

    /** The fields of an exported row, in the order of the titles. */
    private static final String[] FIELDS = {"org.name", "accountbank.bankaccountnumber", "currency.name",
        "bizdate", "debitamount", "creditamount", "oppunit", "description", "settlementnumber"};

    public static UnCheckExportHelper getInstance() {
        return INSTANCE;
    }

    /** The titles of the sheet: the item's source, then one per exported field. */
    public static String[] getExportUnCheckHeadTitle() {
        // The source title comes first, then one title per FIELDS entry in the same order. A new
        // field needs its title at the matching place.
        return new String[] {
            ResManager.loadKDString("来源", "UnCheckExportHelper_0", "fi-cas-formplugin"),
            ResManager.loadKDString("组织", "UnCheckExportHelper_1", "fi-cas-formplugin"),
            ResManager.loadKDString("银行账号", "UnCheckExportHelper_2", "fi-cas-formplugin"),
            ResManager.loadKDString("币别", "UnCheckExportHelper_3", "fi-cas-formplugin"),
            ResManager.loadKDString("业务日期", "UnCheckExportHelper_4", "fi-cas-formplugin"),
            ResManager.loadKDString("借方金额", "UnCheckExportHelper_5", "fi-cas-formplugin"),
            ResManager.loadKDString("贷方金额", "UnCheckExportHelper_6", "fi-cas-formplugin"),
            ResManager.loadKDString("对方户名", "UnCheckExportHelper_7", "fi-cas-formplugin"),
            ResManager.loadKDString("摘要", "UnCheckExportHelper_8", "fi-cas-formplugin"),
            ResManager.loadKDString("结算号", "UnCheckExportHelper_9", "fi-cas-formplugin")};
    }

    /**
     * Adds a row to the sheet for each item.
     *
     * @param type "bankcheck" for bank statement items, "bankdaily" for bank journal items
     */
    public void doExprotUnCheckBatch(List<Map<String, Object>> sheet, String type, DynamicObject[] items) {
        // Null items add nothing. The sheet is appended to, never cleared, so both item kinds can
        // share it.
        if (items == null) {
            return;
        }
        // Any type other than "bankcheck", null included, is labelled as a bank journal.
        String source = "bankcheck".equals(type)
            ? ResManager.loadKDString("银行对账单", "UnCheckExportHelper_10", "fi-cas-formplugin")
            : ResManager.loadKDString("银行日记账", "UnCheckExportHelper_11", "fi-cas-formplugin");
        for (DynamicObject item : items) {
            // LinkedHashMap keeps the cells in title order: source first, then FIELDS.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("source", source);
            for (String field : FIELDS) {
                // Values go in unformatted.
                row.put(field, item.get(field));
            }
            sheet.add(row);
        }
    }
}
