/*
 * Tests the cash management initialisation form for org 1, whose init 201 is unfinished and starts
 * at period 71 (January 2024). The @Before data holds unreached items for bank account 401, all
 * with period 0. On the statement side these are credit 300 and debit 50; on the journal side,
 * debit 200 and credit 450. The tests show the form adding these into each side's adjusted
 * balance. Tests enter balances and open the unreached-item and adjustment forms from the selected
 * bank row. They also finish and undo the init and check which rows, buttons and fields are
 * locked. After a child form closes, the adjusted balances reflect items stored meanwhile.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class CashMgtInitEditTest extends FormTestBase {

    @Before
    public void loadOrgAndAccounts() {
        // Account 402 is created and opened by org 2, 403 carries finorgtype '1', and the am
        // parameter isshowinternalaccount is false. Cash account 301 has two currencies.
        data("{'bos_org': [{'id': 1, 'name': 'O1'}, {'id': 2, 'name': 'O2'}],"
            + "'bd_currency': [{'id': 11}, {'id': 12}],"
            + "'bd_period': [{'id': 70, 'periodnumber': 12, 'begindate': '2023-12-01'},"
            + " {'id': 71, 'periodnumber': 1, 'begindate': '2024-01-01'}],"
            + "'bos_appparam': [{'app': 'am', 'org': 0, 'key': 'isshowinternalaccount', 'value': false}],"
            + "'cas_accountcash': [{'id': 301, 'number': 'C1', 'org': 1, 'currency': [11, 12]}],"
            + "'bd_accountbanks': [{'id': 401, 'bankaccountnumber': 'B1', 'company': 1, 'createorg': 1, 'openorg': 1, 'currency': [11]},"
            + " {'id': 402, 'bankaccountnumber': 'B2', 'company': 1, 'createorg': 2, 'openorg': 2, 'currency': [11]},"
            + " {'id': 403, 'bankaccountnumber': 'B3', 'company': 1, 'createorg': 1, 'openorg': 1, 'currency': [11], 'finorgtype': '1'}],"
            + "'cas_bankstatement': [{'id': 501, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'creditamount': 300},"
            + " {'id': 502, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'debitamount': 50}],"
            + "'cas_bankjournal': [{'id': 511, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'debitamount': 200},"
            + " {'id': 512, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'creditamount': 450}],"
            + "'cas_cashmgtinit': [{'id': 201, 'org': 1, 'isfinishinit': false, 'startperiod': 71, 'currentperiod': 71}]}");
    }

    private static FormView open() {
        // Opens the form for org 1, the org of unfinished init 201.
        return Host.open("cas_cashmgtinit", null, params("orgid", 1));
    }

    /**
     * Tests compare these values with compareTo, so scale does not matter.
     */
    private static BigDecimal amount(FormView view, String field, int row) {
        return (BigDecimal) view.getModel().getValue(field, row);
    }

    /**
     * Latest child form. Closed forms stay in this list, which the companyunreach check relies on.
     */
    private static FormView lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    public void loadsARowPerAccountAndCurrencyAndLocksStatementsOfAccountsManagedElsewhere() {
        FormView view = open();
        // Two cash rows for account 301, currency 11 then 12, and two bank rows.
        assertEquals(2, view.getModel().getEntryRowCount("entrycash"));
        assertEquals(12L, ((DynamicObject) view.getModel().getValue("cash_currency", 1)).getPkValue());
        assertEquals(2, view.getModel().getEntryRowCount("entrybank"));
        // Row 1's statement balance is locked, and the row is flagged not equal.
        assertEquals(Boolean.FALSE, view.isEnabled("bank_statementbalance[1]"));
        assertEquals("0", view.getModel().getValue("bank_equal", 1));
        assertEquals(Boolean.FALSE, view.isVisible("cash_yeardebit"));
        assertEquals(Boolean.FALSE, view.isVisible("bar_antiinit"));
    }

    @Test
    public void unreachedItemsAdjustBothSides() {
        FormView view = open();
        // Journal side: 1000 + statement credit 300 - statement debit 50 = 1250. No statement
        // balance is entered yet, so bank_equal is '0'.
        view.getModel().setValue("bank_journalbalance", 1000, 0);
        assertEquals(0, new BigDecimal(1250).compareTo(amount(view, "bank_journalbalanceadj", 0)));
        assertEquals(0, new BigDecimal(1250).compareTo(amount(view, "bank_journalsumbalanceadj", 0)));
        assertEquals("0", view.getModel().getValue("bank_equal", 0));
        // Statement side: 1500 + journal debit 200 - journal credit 450 = 1250. This matches the
        // journal side, so bank_equal becomes '1'.
        view.getModel().setValue("bank_statementbalance", 1500, 0);
        assertEquals(0, new BigDecimal(1250).compareTo(amount(view, "bank_statementbalanceadj", 0)));
        assertEquals("1", view.getModel().getValue("bank_equal", 0));
    }

    @Test
    public void theSumTakesFinishedInitsOfOtherOrgsUsingTheAccount() {
        // O2's stored adjusted balance of 500 is taken as it is. O3 starts at period 70 and adds
        // its 40 plus the 7 debit dated 10 Dec, giving 47. Total: 1250 + 500 + 47 = 1797.
        data("{'bos_org': [{'id': 3}], 'cas_cashmgtinit': [{'id': 202, 'org': 2, 'isfinishinit': true, 'startperiod': 71,"
            + " 'entrybank': [{'bank_accountbank': 401, 'bank_currency': 11, 'bank_journalbalanceadj': 500}]},"
            + " {'id': 203, 'org': 3, 'isfinishinit': true, 'startperiod': 70,"
            + " 'entrybank': [{'bank_accountbank': 401, 'bank_currency': 11, 'bank_journalbalance': 40}]}],"
            + "'cas_bankjournal': [{'id': 513, 'org': 3, 'accountbank': 401, 'currency': 11, 'bookdate': '2023-12-10', 'debitamount': 7}]}");
        FormView view = open();
        view.getModel().setValue("bank_journalbalance", 1000, 0);
        // 1250 here, 500 stored by O2, and O3's journal balance to 31 Dec as it started earlier.
        assertEquals(0, new BigDecimal(1797).compareTo(amount(view, "bank_journalsumbalanceadj", 0)));
    }

    @Test
    public void unreachedItemEntryNeedsOneBankRowAndRecomputesOnClose() {
        FormView view = open();
        EntryGrid grid = view.getControl("entrybank");
        // Clicked first with no row selected, then with two rows selected; both are refused, in
        // that order.
        view.clickItem("bar_bankunreach");
        grid.selectRows(0, 1);
        view.clickItem("bar_companyunreach");
        assertEquals(Arrays.asList("error: 未选中银行账户，不能进行未达账录入！", "error: 只能选中单行分录，才能进行未达账录入！"),
            view.getNotifications());
        grid.selectRows(0);
        view.clickItem("bar_bankunreach");
        FormView unreached = lastShown(view);
        // The unreached form receives the selected row's org, start period, account and currency
        // as longs.
        assertEquals(params("orgid", 1L, "periodid", 71L, "accountbankid", 401L, "currencyid", 11L),
            unreached.getFormShowParameter().getCustomParams());
        // Journal 514 adds a debit of 100 before the form closes. With statement balance 0, the
        // statement side becomes 0 + 200 + 100 - 450 = -150.
        data("{'cas_bankjournal': [{'id': 514, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'debitamount': 100}]}");
        unreached.close();
        assertEquals(0, new BigDecimal(-150).compareTo(amount(view, "bank_statementbalanceadj", 0)));
        view.clickItem("bar_companyunreach");
        // Statement 503 adds a credit of 10. With journal balance 0, the journal side becomes 0 +
        // 300 + 10 - 50 = 260.
        data("{'cas_bankstatement': [{'id': 503, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'creditamount': 10}]}");
        lastShown(view).close();
        assertEquals("cas_companyunreachedit", lastShown(view).getFormShowParameter().getFormId());
        assertEquals(0, new BigDecimal(260).compareTo(amount(view, "bank_journalbalanceadj", 0)));
    }

    @Test
    public void balanceAdjustmentIsAPreviewBeforeTheInitEndsAndTheStoredTableAfter() {
        FormView view = open();
        // With no bank row selected, no table is shown.
        view.clickItem("bar_adjustedbalance");
        assertEquals(Collections.singletonList("error: 选中分录，才可以查看余额调节表！"), view.getNotifications());
        ((EntryGrid) view.getControl("entrybank")).selectRows(0);
        view.getModel().setValue("bank_statementbalance", 1500, 0);
        view.clickItem("bar_adjustedbalance");
        // Before finishing, a preview opens with enddate set to the day before period 71 starts
        // and statem set to the typed statement balance.
        assertEquals("2023-12-31 00:00:00", lastShown(view).getFormShowParameter().getCustomParam("enddate"));
        assertEquals(0, new BigDecimal(1500).compareTo((BigDecimal) lastShown(view).getFormShowParameter().getCustomParam("statem")));
        // After finishinit, the button looks for a stored table instead; none exists for 401 yet,
        // so a tip is raised.
        view.invokeOperation("finishinit");
        view.clickItem("bar_adjustedbalance");
        assertEquals("tip: 结束初始化时未生成余额调节表！", view.getNotifications().get(2));
        // Once table 91 exists for account 401, the same click opens it. DataStore.key normalises
        // the pk so it compares with 91L.
        data("{'cas_balanceadjust': [{'id': 91, 'org': 1, 'bankaccount': 401, 'currency': 11, 'period': 0}]}");
        ((EntryGrid) view.getControl("entrybank")).selectRows(0);
        view.clickItem("bar_adjustedbalance");
        assertEquals(91L, DataStore.key(((BillShowParameter) lastShown(view).getFormShowParameter()).getPkId()));
    }

    @Test
    public void finishingStoresAndLocksTheRowsAndUndoingOpensThem() {
        FormView view = open();
        // Finishing saves the entered 800, sets isfinishinit on init 201, locks the field and
        // shows the undo button.
        view.getModel().setValue("cash_balance", 800, 0);
        view.clickItem("bar_finishinit");
        assertTrue(DataStore.find("cas_cashmgtinit", 201).getBoolean("isfinishinit"));
        assertEquals(0, new BigDecimal(800).compareTo(amount(view, "cash_balance", 0)));
        assertEquals(Boolean.FALSE, view.isEnabled("cash_balance"));
        assertEquals(Boolean.TRUE, view.isVisible("bar_antiinit"));
        // A second finishinit on the finished init fails. The journal side still comes out at 0 +
        // 300 + 10 - 50 = 260 with the new credit.
        data("{'cas_bankstatement': [{'id': 503, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'creditamount': 10}]}");
        assertFalse(view.invokeOperation("finishinit").isSuccess());
        assertEquals(0, new BigDecimal(260).compareTo(amount(view, "bank_journalbalanceadj", 0)));
        // Undoing reopens the fields and clears isfinishinit on the stored init.
        view.clickItem("bar_antiinit");
        assertEquals(Arrays.asList("success: 初始化成功。", "success: 反初始化成功。"), view.getNotifications());
        assertEquals(Boolean.TRUE, view.isEnabled("cash_balance"));
        assertFalse(DataStore.find("cas_cashmgtinit", 201).getBoolean("isfinishinit"));
    }

    @Test
    public void ledgerCheckTellsWhetherTheOrgKeepsALedger() {
        FormView view = open();
        // The first click has no account book for org 1. The second has book 41 of books type 31,
        // whose accounttype is '1'. Each click gives its own tip.
        view.clickItem("bar_checkgl");
        data("{'bd_accountbookstype': [{'id': 31, 'accounttype': '1'}], 'gl_accountbook': [{'id': 41, 'org': 1, 'bookstype': 31}]}");
        view.clickItem("bar_checkgl");
        assertEquals(Arrays.asList("tip: 组织未启用总账主账簿，无需与总账对账。", "tip: 无法取得总账科目余额，请稍后再对账。"),
            view.getNotifications());
    }

    @Test
    public void importedBalancesAreAppliedOnceAndDropped() {
        // Import batch '1' gives cash 301 in currency 12 a balance of 70 and gives bank 401 both
        // balances. 1000 and 1500 each adjust to 1250, so the row is equal.
        data("{'cas_initcashimport': [{'id': 81, 'org': 1, 'batchno': '1', 'accountcash': 301, 'currency': 12, 'balance': 70}],"
            + "'cas_initbankimport': [{'id': 82, 'org': 1, 'batchno': '1', 'accountbank': 401, 'currency': 11,"
            + " 'journalbalance': 1000, 'statementbalance': 1500}]}");
        FormView view = open();
        assertEquals(0, new BigDecimal(70).compareTo(amount(view, "cash_balance", 1)));
        assertEquals("1", view.getModel().getValue("bank_equal", 0));
        // Opening the form consumes the import rows, so both tables are empty afterwards.
        assertTrue(DataStore.select("cas_initcashimport", null).isEmpty());
        assertTrue(DataStore.select("cas_initbankimport", null).isEmpty());
    }

    @Test
    public void rowClickLocksButtonsForAccountsManagedElsewhereAndTheSumLinksToItsParts() {
        FormView view = open();
        EntryGrid grid = view.getControl("entrybank");
        // Clicking row 1 disables the unreached button, and clicking row 0 enables the adjustment
        // button.
        grid.cellClick(1, false);
        assertEquals(Boolean.FALSE, view.isEnabled("bar_bankunreach"));
        grid.cellClick(0, false);
        assertEquals(Boolean.TRUE, view.isEnabled("bar_adjustedbalance"));
        // The sum link opens cas_totalamount, given modifytime equal to the first day of start
        // period 71.
        grid.hyperLinkClick("bank_journalsumbalanceadj", 0);
        assertEquals("cas_totalamount", lastShown(view).getFormShowParameter().getFormId());
        assertEquals("2024-01-01 00:00:00", lastShown(view).getFormShowParameter().getCustomParam("modifytime"));
    }
}
