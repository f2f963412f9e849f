/*
 * Checks what printing a stored cash count hands to the print stub, one data source at a time: the
 * count rows and the reconciliation items. One helper stores count 701 with a given bill status
 * and prints it. Another flattens rows into "a|b|c" strings, so a whole output can be compared as
 * one list. Status B prints the stored figures, while status A recomputes the balance from the
 * journal.
 */
package kd.fi.cas.formplugin.cashcount;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Print;
import kd.fi.cas.formplugin.FormTestBase;

public class CashInventorySheetPrintPluginTest extends FormTestBase {

    @Before
    public void loadData() {
        CashCountData.load();
    }

    /**
     * Stores the count with the given status over the shared data, then prints it. The cash rows
     * are stored out of seq order. Of the three adjustments, two are of kind '1' and one has no
     * kind.
     */
    private static Map<String, List<DynamicObject>> print(String status) {
        data("{'cas_cash_verification': [{'id': 701, 'org': 1, 'currency': 11, 'cashaccount': 301, 'billstatus': '" + status + "',"
            + " 'checkdate': '2024-01-31', 'accountbalance': 555, 'bookedunpaid': 11, 'bookedunpaidrmk': 'two slips',"
            + " 'cashentity': [{'seq': 2, 'denomination': '50', 'denamount': 2, 'denmoney': 100},"
            + "  {'seq': 1, 'denomination': '100', 'denamount': 3, 'denmoney': 300, 'denremark': 'bundle'}],"
            + " 'accdetailentity': [{'adjustment': '1', 'adjmoney': 5, 'adjremark': 'fee'},"
            + "  {'adjustment': '1', 'adjmoney': 6, 'adjremark': 'tax'}, {'adjmoney': 9}]}]}");
        return Print.run("cas_cash_verification", 701);
    }

    /**
     * Each row becomes its chosen field values, each trimmed and joined by "|", so an empty remark
     * ends the string with a bare "|".
     */
    private static List<String> rows(List<DynamicObject> rows, String... fields) {
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(String.valueOf(row.get(field)).trim());
            }
            shown.add(String.join("|", values));
        }
        return shown;
    }

    @Test
    public void countRowsPrintInEntryOrderAtTheCurrencyPrecision() {
        // The row with seq 1 (100) prints before seq 2 (50), although they are stored the other
        // way round; 300 shows as 300.00 at currency 11's precision of 2.
        assertEquals(Arrays.asList("100|3|300.00|bundle", "50|2|100.00|"),
            rows(print("B").get("cash_count_datasource"), "denomination", "denamount", "denmoney", "denremark"));
    }

    @Test
    public void theReconciliationPrintsNineItemsWithNumberedAdjustmentLines() {
        // Eleven rows: the nine summary items plus the two kind-1 adjustment lines, "fee" 5 and
        // "tax" 6, numbered under their item; the adjustment without a kind adds no line.
        List<String> rows = rows(print("B").get("account_verificate_datasource"), "item", "itemmoney", "itemremark");
        assertEquals(11, rows.size());
        assertEquals(Arrays.asList("现金日记账余额|555.00|", "加：已记账未付款|11.00|two slips", "（一）|5.00|fee",
            "（二）|6.00|tax", "加：未记账已收款|0.00|"), rows.subList(0, 5));
        assertEquals("盘亏|0.00|", rows.get(10));
    }

    @Test
    public void aSavedCountPrintsTheJournalBalanceOfItsCheckDate() {
        // Status A reckons the balance at the check date, 1000 opening plus 30 journal = 1030,
        // instead of the stored 555.
        assertEquals("现金日记账余额|1030.00|",
            rows(print("A").get("account_verificate_datasource"), "item", "itemmoney", "itemremark").get(0));
    }
}
