/*
 * Drives the bank unreached-item entry form through the test host against an in-memory data store,
 * then checks both the grid and the stored journals. Each test opens the form with open() and acts
 * through toolbar clicks and the type() helper. Stored results are read back with unbooked(). The
 * @Before data holds cheque 401 with no period set and journal 402 with period 72, so every count
 * of unbooked journals starts at one.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class BankUnreachEditPluginTest extends FormTestBase {

    /** Org 1 starts in February; account 201 has one unreached item (401) booked before it. */
    @Before
    public void loadItems() {
        data("{'bos_org': [{'id': 1}], 'bd_currency': [{'id': 11}], 'bd_periodtype': [{'id': 61}],"
            + "'bd_period': [{'id': 71, 'periodtype': 61, 'periodyear': 2026, 'periodnumber': 1, 'begindate': '2026-01-01',"
            + "  'enddate': '2026-01-31'}, {'id': 72, 'periodtype': 61, 'periodyear': 2026, 'periodnumber': 2,"
            + "  'begindate': '2026-02-01', 'enddate': '2026-02-28'}],"
            + "'bd_accountbanks': [{'id': 201, 'createorg': 1, 'currency': [11]}],"
            + "'cas_cashmgtinit': [{'id': 301, 'org': 1, 'standardcurrency': 11, 'periodtype': 61}],"
            + "'cas_bankjournal': [{'id': 401, 'org': 1, 'accountbank': 201, 'currency': 11, 'recinitperiod': 72,"
            + "  'bookdate': '2026-01-28', 'bizdate': '2026-01-27', 'creditamount': 300, 'description': 'Cheque'},"
            + " {'id': 402, 'org': 1, 'accountbank': 201, 'currency': 11, 'recinitperiod': 72, 'period': 72,"
            + "  'bookdate': '2026-02-03', 'bizdate': '2026-02-03', 'debitamount': 9}]}");
    }

    /**
     * Passes all four parameters the form requires: org 1, start period 72, account 201 and
     * currency 11.
     */
    private static FormView open() {
        return Host.open("cas_bankunreachedit", null, params("orgid", 1, "periodid", 72, "accountbankid", 201, "currencyid", 11));
    }

    /**
     * Sets the entry's current row before the value, so the edit reaches the form the way it would
     * after a user focuses that cell.
     */
    private static void type(FormView view, String field, Object value, int row) {
        view.getModel().setEntryCurrentRowIndex("entryentity", row);
        view.getModel().setValue(field, value, row);
    }

    /**
     * Journals whose period is 0 count as unbooked, sorted by bookdate. The save tests index into
     * this order: a new row dated 31 Jan comes after cheque 401, dated 28 Jan.
     */
    private static List<DynamicObject> unbooked() {
        return DataStore.select("cas_bankjournal", new QFilter[] {new QFilter("period", "=", 0L)}, "bookdate", -1);
    }

    @Test
    public void opensWithTheUnbookedItemsOfThePeriod() {
        // Only 401 is loaded, because 402 has period 72 set.
        FormView view = open();
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(401L, row.getLong("journalid"));
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("creditamount")));
        assertEquals(201L, ((DynamicObject) view.getModel().getValue("accountbank")).getLong("id"));
    }

    @Test
    public void withoutItsParamsItAsksForThemFirst() {
        // Only orgid is given, so the form raises a single error instead of loading rows.
        FormView view = Host.open("cas_bankunreachedit", null, params("orgid", 1));
        assertEquals(Collections.singletonList("error: 请先维护组织、启用期间、账户、币别数据，再进行银行未达账录入。"),
            view.getNotifications());
    }

    @Test
    public void newRowIsDatedAtThePreviousPeriodEndAndKeepsOneSide() {
        FormView view = open();
        // The added row is index 1, after the loaded item at index 0. Both its dates default to
        // 2026-01-31, the day before start period 72 begins on 1 Feb.
        view.clickItem("bar_addrow");
        assertEquals(DataStore.date("2026-01-31"), view.getModel().getValue("bookdate", 1));
        assertEquals(DataStore.date("2026-01-31"), view.getModel().getValue("bizdate", 1));
        // A debit typed after a credit on the same row resets the credit to zero, so each row
        // keeps only one side.
        type(view, "creditamount", new BigDecimal("7"), 1);
        type(view, "debitamount", new BigDecimal("500"), 1);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("creditamount", 1)));
    }

    @Test
    public void saveStoresEachRowAsANewUnbookedJournal() {
        FormView view = open();
        view.clickItem("bar_addrow");
        type(view, "debitamount", new BigDecimal("500"), 1);
        // Saving replaces what was loaded: 401 is gone, and both grid rows come back as new
        // unbooked journals.
        view.clickItem("bar_save");
        assertEquals(Collections.singletonList("success: 保存成功！"), view.getNotifications());
        List<DynamicObject> items = unbooked();
        assertEquals(2, items.size());
        assertNull(DataStore.find("cas_bankjournal", 401L));
        // In bookdate order, index 1 is the new 31 Jan debit and index 0 is the 28 Jan cheque.
        // Direction is '1' for a debit and '2' for a credit. Source is '1', and recinitperiod is
        // the start period 72.
        DynamicObject deposit = items.get(1);
        assertEquals("1", deposit.getString("direction"));
        assertEquals("1", deposit.getString("source"));
        assertEquals(72L, deposit.getLong("recinitperiod"));
        assertEquals(0, new BigDecimal("500").compareTo(deposit.getBigDecimal("debitamount")));
        assertEquals("2", items.get(0).getString("direction"));
        // The grid still shows both rows after saving.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void saveKeepsANegativeAmount() {
        FormView view = open();
        view.clickItem("bar_addrow");
        type(view, "debitamount", new BigDecimal("-50"), 1);
        view.clickItem("bar_save");
        DynamicObject refund = unbooked().get(1);
        // A negative debit is stored as typed and still gets direction '1'.
        assertEquals("1", refund.getString("direction"));
        assertEquals(0, new BigDecimal("-50").compareTo(refund.getBigDecimal("debitamount")));
    }

    @Test
    public void saveListsEveryRowProblem() {
        FormView view = open();
        view.clickItem("bar_addrow");
        // Both dates fall on or after 1 Feb, the book date comes before the business date, and
        // both amounts are zero. Row 2 therefore breaks four rules at once. All four messages
        // arrive in a single error, one per line, and nothing is written.
        type(view, "bookdate", DataStore.date("2026-02-02"), 1);
        type(view, "bizdate", DataStore.date("2026-02-03"), 1);
        view.clickItem("bar_save");
        assertEquals(Collections.singletonList("error: 第2行：记账日期必须小于启用期间第一天。\n第2行：业务日期必须小于启用期间第一天。\n"
            + "第2行：记账日必须大于等于业务日期。\n第2行：借方金额与贷方金额不能同时为零。\n"), view.getNotifications());
        assertEquals(1, unbooked().size());
    }

    @Test
    public void deletedRowsLoseTheirJournalOnSave() {
        FormView view = open();
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // Deleting changes only the grid; the stored journal stays until the save in the next step
        // removes it.
        view.clickItem("bar_deleterow");
        assertEquals(1, unbooked().size());
        view.clickItem("bar_save");
        assertEquals(0, unbooked().size());
    }
}
