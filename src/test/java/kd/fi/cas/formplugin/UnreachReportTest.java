/*
 * Opens the two report forms over a set of journal and statement rows, fixes the end date, runs
 * search and compares grid rows flattened to text. The bank report lists cas_bankjournal items and
 * the company report lists cas_bankstatement items; checked rows such as 403 are left out, and
 * each account ends with a total row of rowtype 1. Other tests check two things: bad query values
 * add errors and leave no query parameter, and the account and currency fields are filled or
 * cleared as org and account change.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

/** The bank and company unreached-items reports. */
public class UnreachReportTest extends FormTestBase {

    /** Org 1 reconciles account 201 (CNY) and 202 (CNY, USD); org 2 has no reconciliation set up. */
    @Before
    public void loadItems() {
        // All items belong to org 1 in currency 11. Counted back from the end date, 401 is 54 days
        // old, 402 is 50 days and 404 is 8 days, which decides what aging 30 keeps.
        data("{'bos_org': [{'id': 1, 'name': 'Org One'}, {'id': 2, 'name': 'Org Two'}],"
            + "'bd_currency': [{'id': 11}, {'id': 12}], 'cas_rec_edc': [{'id': 901, 'org': 1}],"
            + "'bd_accountbanks': [{'id': 201, 'bankaccountnumber': '6222-01', 'company': 1, 'currency': [11],"
            + "  'defaultcurrency': 11, 'ismulcurrency': false},"
            + " {'id': 202, 'bankaccountnumber': '6222-02', 'company': 1, 'currency': [11, 12], 'ismulcurrency': true}],"
            + "'cas_bankjournal': [" + item(401, 201, "2026-01-05", 100, 0, false) + ", " + item(402, 201, "2026-01-09", 0, 30, false)
            + ", " + item(403, 201, "2026-01-10", 0, 70, true) + ", " + item(404, 202, "2026-02-20", 0, 900, false) + "],"
            + "'cas_bankstatement': [" + item(451, 201, "2026-01-07", 0, 5, false) + "]}");
    }

    private static String item(long id, long account, String date, int debit, int credit, boolean checked) {
        return String.format("{'id': %d, 'org': 1, 'openorg': 1, 'accountbank': %d, 'currency': 11, 'bizdate': '%s',"
            + " 'bookdate': '%s', 'debitamount': %d, 'creditamount': %d, 'description': 'I%d', 'ischeck': %s}", id, account,
            date, date, debit, credit, id, checked);
    }

    /**
     * Fixes enddate so item ages are measured from a set day rather than the default the form
     * fills in.
     */
    private static ReportView open(String formId) {
        ReportView view = (ReportView) Host.open(formId, null, params());
        view.getModel().setValue("enddate", DataStore.date("2026-02-28"));
        return view;
    }

    /** Each grid row as "description debit credit rowtype". */
    private static List<String> rows(ReportView view) {
        // Rows come from the report model of the list control, read in display order.
        ReportList grid = view.getControl(ReportView.LIST);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getReportModel().getRowCount(); i++) {
            DynamicObject row = grid.getReportModel().getRowData(i);
            // Amounts are cut to int, which holds because every amount is a whole number.
            rows.add(row.getString("description") + " " + row.getBigDecimal("debitamount").intValue() + " "
                + row.getBigDecimal("creditamount").intValue() + " " + row.getString("rowtype"));
        }
        return rows;
    }

    @Test
    public void opensForTheLoginOrgUpToToday() {
        ReportView view = (ReportView) Host.open("cas_bankunreachrpt", null, params());
        // The default org is the login org, 1, stored as a multi-basedata collection whose
        // fbasedataid holds the org row.
        assertEquals(1L, ((DynamicObjectCollection) view.getModel().getValue("org")).get(0).getDynamicObject("fbasedataid").getLong("id"));
        assertTrue(view.getModel().getValue("enddate") != null);
    }

    @Test
    public void bankReportListsUncheckedJournalsWithATotalPerAccount() {
        ReportView view = open("cas_bankunreachrpt");
        view.search();
        // Account 201 has 100 debit and 30 credit unchecked, and 403 is checked so it is absent;
        // then 202 has 900; each account's total follows its items.
        assertEquals(Arrays.asList("I401 100 0 0", "I402 0 30 0", "合计 100 30 1", "I404 0 900 0", "合计 0 900 1"), rows(view));
        // With aging 30, 401 (54 days) and 402 (50 days) stay, while 404 (8 days) drops out along
        // with 202's total.
        view.getModel().setValue("aging", 30);
        view.search();
        assertEquals(Arrays.asList("I401 100 0 0", "I402 0 30 0", "合计 100 30 1"), rows(view));
    }

    @Test
    public void companyReportListsUncheckedStatementRows() {
        ReportView view = open("cas_companyunreachrpt");
        view.search();
        // Only statement 451 exists, so the grid shows one item and its total.
        assertEquals(Arrays.asList("I451 0 5 0", "合计 0 5 1"), rows(view));
    }

    @Test
    public void queryChecksOrgAgingAndReconciliationSetup() {
        ReportView view = open("cas_bankunreachrpt");
        // Four bad queries in turn: negative aging, aging over 3650, org 2 with no cas_rec_edc
        // row, and no org. Each adds one error, and none sets a query parameter.
        view.getModel().setValue("aging", -5);
        view.search();
        view.getModel().setValue("aging", 4000);
        view.search();
        view.getModel().setValue("aging", 0);
        view.getModel().setValue("org", new Object[] {2L});
        view.search();
        view.getModel().setValue("org", null);
        view.search();
        assertEquals(Arrays.asList("error: 账龄天数必须为非负数！", "error: 账龄天数必须小于10年(3650天)。",
            "error: 组织“Org Two”未进行银企对账初始化。", "error: 组织条件不能为空！"), view.getNotifications());
        assertNull(view.getQueryParam());
    }

    @Test
    public void accountAndCurrencyFollowTheOrg() {
        ReportView view = open("cas_bankunreachrpt");
        // The single-currency account 201 fills currency with its default, 11; the multi-currency
        // 202 leaves currency empty; switching org to 2 clears both account and currency.
        view.getModel().setValue("accountbank", new Object[] {201L});
        assertEquals(11L, currencies(view).get(0).getDynamicObject("fbasedataid").getLong("id"));
        view.getModel().setValue("accountbank", new Object[] {202L});
        assertTrue(currencies(view).isEmpty());
        view.getModel().setValue("accountbank", new Object[] {201L});
        view.getModel().setValue("org", new Object[] {2L});
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("accountbank")).isEmpty());
        assertEquals(Collections.emptyList(), currencies(view));
    }

    private static DynamicObjectCollection currencies(ReportView view) {
        return (DynamicObjectCollection) view.getModel().getValue("currency");
    }
}
