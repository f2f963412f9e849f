/*
 * Exercises the cas_rec_init edit form, which builds a reconciliation init for an org from its
 * cash init and its bank and cash journals and statements. The @Before data holds one org, a
 * January and a February period, one cash and one bank account, and the journals and statements.
 * open() then stores the cash init, finished or not, and opens a new form, so every test starts
 * from the same balances. The tests follow the derived balances, the refusals and toolbar rules,
 * and which follow-up forms open with which parameters.
 */
package kd.fi.cas.formplugin.recinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecInitEditTest extends FormTestBase {

    /**
     * %s takes the isfinishinit flag. The new init's initperiod is expected to take currentperiod
     * 72, which is February. The entry balances 9000 and 500 are the starting points of the
     * journal sums checked below.
     */
    private static final String CASH_INIT = "'cas_cashmgtinit': [{'id': 201, 'org': 1, 'isfinishinit': %s, 'standardcurrency': 11,"
        + " 'exratetable': 21, 'periodtype': 61, 'startperiod': 71, 'currentperiod': 72,"
        + " 'entrybank': [{'bank_accountbank': 401, 'bank_currency': 11, 'bank_journalbalance': 9000}],"
        + " 'entrycash': [{'cash_accountcash': 301, 'cash_currency': 11, 'cash_balance': 500}]}]";

    @Before
    public void loadOrgAndJournals() {
        data("{'bos_org': [{'id': 1, 'name': 'O1'}], 'bd_currency': [{'id': 11}], 'bd_exratetable': [{'id': 21}],"
            + "'bd_periodtype': [{'id': 61}],"
            + "'bd_period': [{'id': 71, 'begindate': '2024-01-01'}, {'id': 72, 'name': 'Feb', 'begindate': '2024-02-01'}],"
            + "'bos_appparam': [{'app': 'am', 'org': 0, 'key': 'isshowinternalaccount', 'value': false}],"
            + "'cas_accountcash': [{'id': 301, 'org': 1, 'currency': [11]}],"
            + "'bd_accountbanks': [{'id': 401, 'createorg': 1, 'openorg': 1, 'currency': [11]}],"
            + "'cas_bankjournal': [{'id': 511, 'org': 1, 'accountbank': 401, 'currency': 11, 'bookdate': '2024-01-15', 'debitamount': 1000},"
            + " {'id': 512, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'recinitperiod': 72,"
            + "  'bookdate': '2024-01-20', 'debitamount': 300},"
            + " {'id': 513, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'recinitperiod': 72,"
            + "  'bookdate': '2024-01-21', 'creditamount': 200}],"
            + "'cas_cashjournal': [{'id': 521, 'org': 1, 'accountcash': 301, 'currency': 11, 'bookdate': '2024-01-10', 'creditamount': 120}],"
            + "'cas_bankstatement': [{'id': 531, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'recinitperiod': 72, 'debitamount': 500},"
            + " {'id': 532, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'recinitperiod': 72, 'creditamount': 200}]}");
    }

    private static FormView open(boolean cashInitFinished) {
        data("{" + String.format(CASH_INIT, cashInitFinished) + "}");
        return Host.open("cas_rec_init", null, params());
    }

    /**
     * Returns compareTo rather than a boolean, so 0 means the decimal equals expected whatever its
     * scale.
     */
    private static int compare(FormView view, String field, int row, int expected) {
        return ((BigDecimal) view.getModel().getValue(field, row)).compareTo(new BigDecimal(expected));
    }

    @Test
    public void aNewInitTakesOpeningBalancesFromTheJournalsAndAdjustsThem() {
        FormView view = open(true);
        assertEquals(72L, DataStore.key(view.getModel().getValue("initperiod")));
        // 500 from the cash init less cash journal 521's credit of 120 gives 380.
        assertEquals(0, compare(view, "cash_balance", 0, 380));
        // 9000 plus journal 511's debit of 1000 gives 10000; counting rows 512 and 513 as well
        // would give 10100.
        assertEquals(0, compare(view, "bank_journalbalance", 0, 10000));
        // 10000 plus statement 532's credit of 200, less statement 531's debit of 500, gives 9700.
        assertEquals(0, compare(view, "bank_journalbalanceadj", 0, 9700));
        assertEquals(0, compare(view, "bank_journalsumbalanceadj", 0, 9700));
        view.getModel().setValue("bank_statementbalance", 9600, 0);
        // The entered 9600 plus journal 512's debit of 300, less 513's credit of 200, gives 9700.
        // This matches the adjusted journal balance, hence bank_equal is "1".
        assertEquals(0, compare(view, "bank_statementbalanceadj", 0, 9700));
        assertEquals("1", view.getModel().getValue("bank_equal", 0));
    }

    @Test
    public void anOrgWithoutAFinishedCashInitIsCleared() {
        // The cash init is not finished, so the org is cleared and no bank rows are built.
        FormView view = open(false);
        assertNull(view.getModel().getValue("org"));
        assertEquals(0, view.getModel().getEntryRowCount("entrybank"));
    }

    @Test
    public void aSecondInitForTheSamePeriodIsRefused() {
        data("{'cas_rec_init': [{'id': 91, 'org': 1, 'initperiod': 72}]}");
        FormView view = open(true);
        // Record 91 already covers org 1 and period 72, so the error names org O1 and period Feb,
        // and save is disabled.
        assertEquals(Collections.singletonList("error: 组织:O1，已存在Feb期间的对账初始化数据，请修改"), view.getNotifications());
        assertEquals(Boolean.FALSE, view.isEnabled("bar_save"));
    }

    @Test
    public void reopeningAnOpenInitAddsAccountsOpenedSince() {
        FormView view = open(true);
        view.clickItem("bar_save");
        // Account 402 is stored only after the first save, so it can reach the form only on
        // reopening.
        data("{'bd_accountbanks': [{'id': 402, 'createorg': 1, 'openorg': 1, 'currency': [11]}]}");
        FormView reopened = Host.open("cas_rec_init", view.getModel().getDataEntity().getPkValue(), params());
        assertEquals(2, reopened.getModel().getEntryRowCount("entrybank"));
        // The new account is appended after the existing row 0.
        assertEquals(402L, DataStore.key(reopened.getModel().getValue("bank_accountbank", 1)));
    }

    @Test
    public void unreachedItemsNeedOneRowOfAnOpenInit() {
        FormView view = open(true);
        EntryGrid grid = view.getControl("entrybank");
        // No bank row is selected yet, so this click gives the error that ends up first in the
        // notifications.
        view.clickItem("bar_bankunreach");
        grid.selectRows(0);
        view.clickItem("bar_companyunreach");
        FormView unreached = view.getShownForms().get(0);
        assertEquals("cas_companyunreachedit", unreached.getFormShowParameter().getFormId());
        // The unreached-items form receives the init period's id, 72.
        assertEquals(72L, unreached.getFormShowParameter().getCustomParam("periodid"));
        data("{'cas_bankstatement': [{'id': 533, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'recinitperiod': 72, 'creditamount': 50}]}");
        // Closing the form recomputes the row: statement 533's credit of 50 raises 9700 to 9750.
        unreached.close();
        assertEquals(0, compare(view, "bank_journalbalanceadj", 0, 9750));
        view.invokeOperation("finishinit");
        view.clickItem("bar_bankunreach");
        // bar_companyunreach left no notification. After finishinit, the unreached click is
        // refused with the tip.
        assertEquals(Arrays.asList("error: 未选中银行账户，不能进行未达账录入！", "tip: 已结束对账初始化，不允许操作！"),
            view.getNotifications());
    }

    @Test
    public void operationsRefreshTheInitAndAFailedFinishRecomputes() {
        FormView view = open(true);
        view.clickItem("bar_save");
        view.clickItem("bar_finishinit");
        assertTrue((Boolean) view.getModel().getValue("isfinishinit"));
        assertEquals(2, Host.takeLog().stream().filter(line -> line.endsWith("refreshed")).count());
        data("{'cas_bankstatement': [{'id': 533, 'org': 1, 'accountbank': 401, 'currency': 11, 'period': 0, 'recinitperiod': 72, 'creditamount': 50}]}");
        // Repeating finishinit on the finished init fails. The row is still recomputed with
        // statement 533: 9700 + 50 = 9750.
        assertFalse(view.invokeOperation("finishinit").isSuccess());
        assertEquals(0, compare(view, "bank_journalbalanceadj", 0, 9750));
        view.clickItem("bar_antiinit");
        // bar_antiinit clears the flag on the stored record, which is read back from the store
        // rather than the form.
        assertFalse(DataStore.find("cas_rec_init", view.getModel().getDataEntity().getPkValue()).getBoolean("isfinishinit"));
    }

    @Test
    public void balanceAdjustmentPreviewEndsTheDayBeforeTheInitPeriod() {
        FormView view = open(true);
        ((EntryGrid) view.getControl("entrybank")).selectRows(0);
        view.clickItem("bar_adjustedbalance");
        // The February period begins on 2024-02-01, so the preview ends on 2024-01-31.
        assertEquals("2024-01-31 00:00:00", view.getShownForms().get(0).getFormShowParameter().getCustomParam("enddate"));
        view.getShownForms().get(0).close();
        view.invokeOperation("finishinit");
        view.clickItem("bar_adjustedbalance");
        // After finishinit the preview is refused with a tip instead of opening a form.
        assertEquals(Collections.singletonList("tip: 结束初始化时未生成余额调节表！"), view.getNotifications());
    }

    @Test
    public void rowClickShowsTheButtonsAndTheSumLinksToItsPartsAndTheLedgerCheckTips() {
        FormView view = open(true);
        EntryGrid grid = view.getControl("entrybank");
        grid.cellClick(0, false);
        // Clicking a bank row shows the adjusted-balance button.
        assertEquals(Boolean.TRUE, view.isVisible("bar_adjustedbalance"));
        grid.hyperLinkClick("bank_journalsumbalanceadj", 0);
        assertEquals("cas_totalamount", view.getShownForms().get(0).getFormShowParameter().getFormId());
        // The org id is passed as the string "1", not as a number.
        assertEquals("1", view.getShownForms().get(0).getFormShowParameter().getCustomParam("orgId"));
        view.clickItem("bar_checkgl");
        // With no ledger data loaded for org 1, the ledger check only tips that the org has no
        // main general ledger book in use.
        assertEquals(Collections.singletonList("tip: 组织未启用总账主账簿，无需与总账对账。"), view.getNotifications());
    }
}
