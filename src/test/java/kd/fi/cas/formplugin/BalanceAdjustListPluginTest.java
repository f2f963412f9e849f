/*
 * Tests the balance-adjustment list: before each test, openList loads the shared reconciliation
 * data, adds an uninitialised org, a virtual account and four adjustment records, then opens the
 * list that every test drives. The tests check which records are listed under different filters,
 * what the filter panel and its pickers offer, and what the Excel export writes. items reads the
 * combo values of one filter column, and cells reduces an exported detail row to its type, age and
 * amount.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

public class BalanceAdjustListPluginTest extends FormTestBase {

    /**
     * Reopened by openList before each test, so search filters set in one test do not carry into
     * the next.
     */
    private ListView list;

    @Before
    public void openList() {
        // The records below point to org 1, account 21, currency 11 and periods 32 and 33, which
        // this data string does not define itself.
        ReconciliationData.load();
        // Record 801 (account 21, period 33) has one enter entry and one bank entry. 802 is in
        // period 32, 803 uses the virtual account 22, and 804 has period 0. Org 2's init has
        // isfinishinit false.
        data("{'bos_org': [{'id': 2, 'name': 'Org Two'}],"
            + "'cas_cashmgtinit': [{'id': 44, 'org': 2, 'isfinishinit': false, 'periodtype': 61}],"
            + "'bd_finorgtype': [{'id': 72, 'number': 'BC-9999'}], 'bd_finorginfo': [{'id': 71, 'bank_cate': 72}],"
            + "'bd_accountbanks': [{'id': 22, 'name': 'Virtual', 'createorg': 1, 'company': 1, 'bank': 71, 'isvirtual': true}],"
            + "'cas_balanceadjust': [{'id': 801, 'billno': 'BA1', 'billstatus': 'B', 'org': 1, 'bankaccount': 21,"
            + "  'currency': 11, 'bizdate': '2024-03-31', 'period': 33,"
            + "  'enter_entry': [{'sourcetype': 'cas_bankstatement', 'billid': 503, 'enter_bizdate': '2024-03-29',"
            + "    'enter_creditamount': 200, 'enter_debitamount': 0}],"
            + "  'bank_entry': [{'banksourcetype': 'cas_bankjournal', 'bankbillid': '603', 'bank_bookdate': '2024-03-31',"
            + "    'bank_debitamount': 800, 'bank_creditamount': 0}]},"
            + " {'id': 802, 'org': 1, 'bankaccount': 21, 'currency': 11, 'bizdate': '2024-02-29', 'period': 32},"
            + " {'id': 803, 'org': 1, 'bankaccount': 22, 'currency': 11, 'bizdate': '2024-03-10', 'period': 33},"
            + " {'id': 804, 'org': 1, 'bankaccount': 21, 'currency': 11, 'bizdate': '2024-03-10', 'period': 0}]}");
        list = Host.openList("cas_balanceadjust", params());
    }

    /**
     * Collects the combo values of every filter column whose field name matches, and returns an
     * empty list when none matches. The cast assumes any matching column is a CommonFilterColumn.
     */
    private List<String> items(String field) {
        List<String> values = new ArrayList<>();
        for (FilterColumn column : list.getFilterColumns()) {
            if (column.getFieldName().equals(field)) {
                for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                    values.add(item.getValue());
                }
            }
        }
        return values;
    }

    private String last() {
        return last(list);
    }

    /**
     * Before any filter only 801 and 802 are listed, so 803 (virtual account) and 804 (period 0)
     * are left out. Filtering on period name 33 keeps only 801, and adding 32 brings back 802.
     */
    @Test
    public void periodsFilterByTheirDatesAndVirtualAccountsAreLeftOut() {
        assertEquals(Arrays.asList(801L, 802L), list.getRows());
        list.search("org.id", Collections.singletonList(1));
        list.search("period.name", Collections.singletonList("33"));
        assertEquals(Collections.singletonList(801L), list.getRows());
        list.search("period.name", Arrays.asList("32", "33"));
        assertEquals(Arrays.asList(801L, 802L), list.getRows());
    }

    /**
     * The org combo offers only org 1, while the org picker lists orgs 1 and 2. Choosing org 2,
     * whose init is unfinished, ends with a tip instead of data.
     */
    @Test
    public void theFilterPanelOffersInitialisedOrgsTheirAccountsAndPeriods() {
        assertEquals(Collections.singletonList("1"), items("org.id"));
        list.search("org.id", Collections.singletonList(1));
        list.search("org.id", Collections.singletonList(1));
        // Account 22 also belongs to org 1 but is virtual, and only 21 is offered.
        assertEquals(Collections.singletonList("21"), items("bankaccount.id"));
        assertEquals(Arrays.asList("31", "32", "33"), items("period.name"));

        assertEquals(Arrays.asList(1L, 2L), list.openFilterPicker("org.id"));
        assertEquals(Collections.singletonList(21L), list.openFilterPicker("bankaccount.id"));

        list.search("org.id", Collections.singletonList(2));
        list.search("org.id", Collections.singletonList(2));
        assertEquals("tip: 当前登录组织未进行出纳初始化设置！", last());
    }

    @Test
    public void exportWritesTheStatementAndItsUnreachedItemsWithTheirAge() throws IOException {
        list.select(801L);
        Host.takeLog();
        // takeLog just before the click drops earlier log lines, so the loop below only sees what
        // the export wrote.
        list.clickItem("exportexcel");
        String path = null;
        for (String line : Host.takeLog()) {
            // Keeps the text after the last "download " (9 characters). If no line has it, path
            // stays null and opening the stream below fails.
            path = line.contains("download ") ? line.substring(line.indexOf("download ") + 9) : path;
        }
        try (InputStream in = new FileInputStream(path); XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals("余额调节表", book.getSheetName(0));
            Sheet detail = book.getSheet("未达明细表");
            // The 3-day age of the entry dated 2024-03-29 and the 1-day age of the one dated
            // 2024-03-31 both fit a count that includes both end days up to the bizdate
            // 2024-03-31.
            assertEquals(Arrays.asList("银行已收企业未收", "3", "200"), cells(detail.getRow(1)));
            assertEquals(Arrays.asList("企业已收银行未收", "1", "800"), cells(detail.getRow(2)));
        }

        // Period 31 holds no adjustment record, so the export reports that there is nothing to
        // export.
        list.search("period.name", Collections.singletonList("31"));
        list.clickItem("exportexcel");
        assertEquals("tip: 暂无数据可以导出", last());
    }

    /** The unreached type, the age and the amount of a detail row. */
    private static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        // Columns 7, 12 and 13 are read. Numeric cells print as e.g. "200.0", so a trailing ".0"
        // is cut to give "200".
        for (int column : new int[] {7, 12, 13}) {
            String text = row.getCell(column).toString();
            cells.add(text.endsWith(".0") ? text.substring(0, text.length() - 2) : text);
        }
        assertTrue(cells.get(0).length() > 0);
        return cells;
    }
}
