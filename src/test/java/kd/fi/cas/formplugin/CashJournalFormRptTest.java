/*
 * Tests the cash journal report. A search builds an account tree, which the host logs, and a grid
 * of journal and subtotal rows with a running balance. The manual-delete action works on the
 * selected grid rows. Grid rows are addressed by index: 0 and 1 are the year and period opening
 * rows, 2 and 3 are journals 451 and 452, 4 is their day total and 5 is journal 453. Deleting part
 * of a batch goes through a scope dialog whose returned answer decides the outcome. A whole batch
 * instead needs a Yes on a confirm box.
 */
package kd.fi.cas.formplugin;

import static kd.fi.cas.formplugin.BankJournalFormRptTest.grid;
import static kd.fi.cas.formplugin.BankJournalFormRptTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class CashJournalFormRptTest extends FormTestBase {

    /**
     * Org 1 keeps journals by hand; till 251 (CNY, opening 300), till 252 (CNY and USD), closed
     * till 253. Journals 451 and 452 are one hand-made batch, 453 came from a bill.
     */
    @Before
    public void loadJournals() {
        // The bos_appparam row sets journalmode to manual for org 1. The cas_cashmgtinit row gives
        // till 251 in CNY its opening balance of 300.
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Org One'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'name': 'Yuan'}, {'id': 12, 'number': 'USD', 'name': 'Dollar'}],"
            + "'bd_periodtype': [{'id': 61}],"
            + "'bd_period': [{'id': 72, 'number': '2026-02', 'periodtype': 61, 'periodyear': 2026, 'periodnumber': 2,"
            + "  'begindate': '2026-02-01', 'enddate': '2026-02-28', 'isadjustperiod': false}],"
            + "'cas_accountcash': [{'id': 251, 'number': 'C1', 'name': 'Till', 'org': 1, 'currency': [11], 'closestatus': '0'},"
            + " {'id': 252, 'number': 'C2', 'name': 'Safe', 'org': 1, 'currency': [11, 12], 'closestatus': '0'},"
            + " {'id': 253, 'number': 'C3', 'name': 'Old', 'org': 1, 'currency': [11], 'closestatus': '1'}],"
            + "'cas_cashmgtinit': [{'id': 301, 'org': 1, 'periodtype': 61, 'startperiod': 72, 'currentperiod': 72,"
            + "  'isfinishinit': true, 'entrycash': [{'cash_accountcash': 251, 'cash_currency': 11, 'cash_balance': 300}]}],"
            + "'bos_appparam': [{'id': 501, 'app': 'cas', 'org': 1, 'key': 'journalmode', 'value': 'manual'}],"
            + "'cas_cashjournal': [" + journal(451, "2026-02-05", 80, 0, "1', 'batchno': 'B7") + ", "
            + journal(452, "2026-02-05", 0, 20, "1', 'batchno': 'B7") + ", " + journal(453, "2026-02-06", 0, 35, "2") + "]}");
    }

    /** A journal of till 251; source may close its quote and add fields. */
    private static String journal(long id, String date, int debit, int credit, String source) {
        // For example, source "1', 'batchno': 'B7" makes the tail read 'source': '1', 'batchno':
        // 'B7', which puts the journal in batch B7.
        return String.format("{'id': %d, 'org': 1, 'accountcash': 251, 'currency': 11, 'period': 72, 'bookdate': '%s',"
            + " 'bizdate': '%s', 'debitamount': %d, 'creditamount': %d, 'description': 'J%d', 'source': '%s'}", id, date,
            date, debit, credit, id, source);
    }

    private static ReportView search() {
        // Opened with no parameters and searched once, so the tree and grid cover every open till.
        ReportView view = (ReportView) Host.open("cas_cashjournalformrpt", null, params());
        view.search();
        return view;
    }

    /** Deletes journal row 2 (of a batch of two): the scope dialog gets the answer. */
    private static FormView deleteRow2(ReportView view, String answer) {
        // Grid row 2 is journal 451. After the delete click, the scope dialog is the last shown
        // form, and its answer is handed back to the report before the dialog closes.
        grid(view).selectRows(2);
        view.clickItem("bar_del_manual");
        FormView scope = view.getShownForms().get(view.getShownForms().size() - 1);
        scope.returnDataToParent(answer);
        scope.close();
        return scope;
    }

    @Test
    public void treeListsEachOpenTillOncePerCurrencyAndTheGridItsJournals() {
        Host.takeLog();
        ReportView view = search();
        // Nodes are currency-account pairs, so till 252 appears once for CNY and once for USD,
        // while closed till 253 is left out.
        assertTrue(Host.takeLog().contains("[cas_cashjournalformrpt] tree [11-251-1-Till%11-252-1-Safe%12-252-1-Safe%]"));
        // The balance runs from 300. Debit 80 gives 380, credit 20 gives 360, and credit 35 gives
        // 325. Each day and the period close with a total row.
        assertEquals(Arrays.asList("年初余额 300", "期初余额 300", "J451 380", "J452 360", "本日合计 360", "J453 325",
            "本日合计 325", "本期合计 325", "本年累计 325"), rows(view).subList(0, 9));
        // Including closed tills adds the node for 253 on the next search.
        view.getModel().setValue("iscontainclosed", true);
        view.search();
        assertTrue(String.join("", Host.takeLog()).contains("11-253-1-Old%"));
    }

    @Test
    public void theCurrencyFilterKeepsOnlyItsCurrencysNodes() {
        ReportView view = (ReportView) Host.open("cas_cashjournalformrpt", null, params());
        // Only USD (12) is chosen, which leaves just the USD node of till 252.
        view.getModel().setValue("currency", Arrays.asList(12L));
        Host.takeLog();
        view.search();
        assertTrue(Host.takeLog().contains("[cas_cashjournalformrpt] tree [12-252-1-Safe%]"));
    }

    @Test
    public void deletingPartOfABatchAsksHowMuchToDelete() {
        ReportView view = search();
        FormView scope = deleteRow2(view, "2");
        // sum is 2, the size of batch B7. Answer 2 deletes the whole batch, so 451 and 452 both
        // go.
        assertEquals("cas_manualjouranl_del", scope.getFormShowParameter().getFormId());
        assertEquals("2", scope.getFormShowParameter().getCustomParam("sum"));
        assertNull(DataStore.find("cas_cashjournal", 451L));
        assertNull(DataStore.find("cas_cashjournal", 452L));
        assertEquals(Collections.singletonList("success: 删除成功"), view.getNotifications());
        // With the batch and its day total gone, row 2 is J453, and its balance is 300 - 35 = 265.
        assertEquals("J453 265", rows(view).get(2));
    }

    @Test
    public void theScopeDialogCanDeleteTheRowsOnlyOrOpenTheBatchInTheList() {
        ReportView view = search();
        // Answer 1 deletes only the selected row, so 452 stays in the batch.
        deleteRow2(view, "1");
        assertNull(DataStore.find("cas_cashjournal", 451L));
        assertNotNull(DataStore.find("cas_cashjournal", 452L));
        // Row 2 is now 452, the last journal left in B7, so no scope dialog appears; a Yes/No
        // confirm comes up instead.
        grid(view).selectRows(2);
        view.clickItem("bar_del_manual");
        assertEquals("confirm: 确定要删除吗？ YesNo", view.getNotifications().get(1));
        // Adding 454 makes B7 a batch of two again, so the scope dialog returns. Answer 3 opens
        // the journal list with delete set, as the third shown form after the two scope dialogs.
        data("{'cas_cashjournal': [" + journal(454, "2026-02-05", 5, 0, "1', 'batchno': 'B7") + "]}");
        deleteRow2(view, "3");
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(2).getFormShowParameter();
        assertEquals("cas_cashjournal", list.getBillFormId());
        assertEquals(true, list.getCustomParam("delete"));
    }

    @Test
    public void wholeBatchesAreDeletedAfterAYes() {
        ReportView view = search();
        // Rows 2 and 3 are both journals of B7, so the whole batch is selected and a confirm
        // replaces the scope dialog.
        grid(view).selectRows(2, 3);
        view.clickItem("bar_del_manual");
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(DataStore.find("cas_cashjournal", 452L));
        assertEquals(Arrays.asList("confirm: 确定要删除吗？ YesNo", "success: 删除成功"), view.getNotifications());
    }

    @Test(expected = KDBizException.class)
    public void journalsFromBillsMayNotBeDeletedHere() {
        ReportView view = search();
        // Row 5 is 453, whose source is '2'; trying to delete it throws.
        grid(view).selectRows(5);
        view.clickItem("bar_del_manual");
    }

    @Test
    public void summaryRowsAloneAreNothingToDelete() {
        ReportView view = search();
        // Neither an empty selection nor a selected summary row counts as data to delete, and each
        // attempt gives the same tip.
        view.clickItem("bar_del_manual");
        grid(view).selectRows(0);
        view.clickItem("bar_del_manual");
        assertEquals(Arrays.asList("tip: 请选择要删除的数据！", "tip: 请选择要删除的数据！"), view.getNotifications());
    }

    @Test
    public void newManualJournalOpensTheManualCashJournal() {
        ReportView view = search();
        view.clickItem("bar_new_manual");
        // The manual journal form opens as the first shown form, with org 1 carried over from the
        // report.
        FormView manual = view.getShownForms().get(0);
        assertEquals("cas_manualcashjournal", manual.getFormShowParameter().getFormId());
        assertEquals(1L, ((DynamicObject) manual.getModel().getValue("org")).getLong("id"));
    }
}
