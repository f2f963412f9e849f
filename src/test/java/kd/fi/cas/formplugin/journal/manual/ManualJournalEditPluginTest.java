/*
 * Exercises the manual bank and cash journal entry forms over a stubbed store. The setup gives org
 * 1 a finished cash init with CNY as base currency and February as the current period. It also
 * adds two bank accounts (CNY and USD) and a cash account, and sets org 1 to keep journals by
 * hand. Tests open a new journal with a list of candidate orgs, pick an account, and type dates
 * and amounts into entry rows as a user would. They then save and inspect the bank or cash
 * journals written to the store and the notifications shown.
 */
package kd.fi.cas.formplugin.journal.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class ManualJournalEditPluginTest extends FormTestBase {

    /** Org 1 keeps journals by hand (base currency CNY, current period February), org 2 from bills. */
    @Before
    public void loadOrgs() {
        // Only org 1 has an init row and the manual journal-mode parameter, so it is the only
        // candidate among the orgs passed on opening. Periods 71 and 72 are January and February
        // of one period type.
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Org One'}, {'id': 2, 'number': 'O2'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY'}, {'id': 12, 'number': 'USD'}],"
            + "'bd_periodtype': [{'id': 61}], 'bd_exratetable': [{'id': 21}],"
            + "'bd_period': [{'id': 71, 'periodtype': 61, 'periodyear': 2026, 'periodnumber': 1, 'begindate': '2026-01-01',"
            + "  'enddate': '2026-01-31', 'isadjustperiod': false}, {'id': 72, 'periodtype': 61, 'periodyear': 2026,"
            + "  'periodnumber': 2, 'begindate': '2026-02-01', 'enddate': '2026-02-28', 'isadjustperiod': false}],"
            + "'bd_accountbanks': [{'id': 201, 'number': 'A1', 'company': 1, 'openorg': 1, 'currency': [11], 'defaultcurrency': 11},"
            + " {'id': 202, 'number': 'A2', 'company': 1, 'openorg': 1, 'currency': [12], 'defaultcurrency': 12}],"
            + "'cas_accountcash': [{'id': 251, 'number': 'C1', 'org': 1, 'currency': [11], 'defaultcurrency': 11}],"
            + "'cas_cashmgtinit': [{'id': 301, 'org': 1, 'periodtype': 61, 'startperiod': 71, 'currentperiod': 72,"
            + "  'standardcurrency': 11, 'exratetable': 21, 'isfinishinit': true}],"
            + "'bos_appparam': [{'id': 501, 'app': 'cas', 'org': 1, 'key': 'journalmode', 'value': 'manual'}]}");
    }

    private static FormView open(String formId) {
        // Passes candidate orgs 2 and 1 in a mutable list, together with a false contain flag.
        return Host.open(formId, null, params("filtersCacheOrgsKey", new ArrayList<>(Arrays.asList(2L, 1L)), "filtersCacheCONTAINKey", false));
    }

    /** A person types into a cell of a row. */
    private static void type(FormView view, String field, Object value, int row) {
        // Sets the current row before the value, so that handlers reading the focused row see the
        // row being typed into.
        view.getModel().setEntryCurrentRowIndex("manualentry", row);
        view.getModel().setValue(field, value, row);
    }

    /** A new journal of the account with one row dated and of this amount. */
    private static FormView withRow(String formId, String account, long accountId, String date, String amountField, String amount) {
        FormView view = open(formId);
        // The account is set before any row value, so the amount handler finds an account and its
        // default currency.
        view.getModel().setValue(account, accountId);
        // Both the book date and the business date are set, because save checks each of them per
        // row.
        type(view, "bookdate", DataStore.date(date), 0);
        type(view, "bizdate", DataStore.date(date), 0);
        type(view, amountField, new BigDecimal(amount), 0);
        return view;
    }

    private static FormView bankWithRow(String date, Object debit) {
        // Uses bank account 201, which holds only CNY, the base currency, so its rate is one.
        return withRow("cas_manualbankjournal", "accountbank", 201L, date, "debitamount", debit.toString());
    }

    private static List<DynamicObject> journals(String entity) {
        // An empty filter array selects every stored row of the entity.
        return DataStore.select(entity, new QFilter[0]);
    }

    @Test
    public void newJournalTakesTheOnlyManualOrgAndOneRow() {
        FormView view = open("cas_manualbankjournal");
        // Org 1 is picked and locked because it is the only manual org, and its init supplies base
        // currency 11 and period type 61.
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(Boolean.FALSE, view.isEnabled("org"));
        assertEquals(11L, ((DynamicObject) view.getModel().getValue("basecurrency")).getLong("id"));
        assertEquals(61L, ((DynamicObject) view.getModel().getValue("periodtype")).getLong("id"));
        assertEquals(1, view.getModel().getEntryRowCount("manualentry"));
    }

    @Test
    public void amountsNeedAnAccountFirst() {
        FormView view = open("cas_manualbankjournal");
        // An amount typed with no account picked is reset to zero and reported. The bank and cash
        // forms each name their own account kind in the message.
        type(view, "debitamount", new BigDecimal("500"), 0);
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("debitamount", 0));
        assertEquals("error: 请先选择银行账户和币别", view.getNotifications().get(0));
        FormView cash = open("cas_manualcashjournal");
        type(cash, "creditamount", new BigDecimal("5"), 0);
        assertEquals("error: 请先选择现金账户和币别", cash.getNotifications().get(0));
    }

    @Test
    public void amountsKeepOneSideSumUpAndAddARow() {
        FormView view = bankWithRow("2026-02-12", new BigDecimal("500"));
        assertEquals(11L, ((DynamicObject) view.getModel().getValue("currency")).getLong("id"));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) view.getModel().getValue("exchangerate", 0)));
        // A credit typed on row 0 clears the debit already there, so each row keeps only one side.
        // The credit sum is 120 + 30 = 150, and typing into the last row appends another, which
        // gives three rows.
        type(view, "creditamount", new BigDecimal("120"), 1);
        type(view, "creditamount", new BigDecimal("30"), 0);
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("debitamount", 0));
        assertEquals(new BigDecimal("150"), view.getModel().getValue("creditsum"));
        assertEquals(new BigDecimal("500"), view.getModel().getValue("debitsum"));
        assertEquals(3, view.getModel().getEntryRowCount("manualentry"));
    }

    @Test
    public void saveBooksOneAuditedJournalPerRow() {
        FormView view = bankWithRow("2026-02-12", new BigDecimal("500"));
        type(view, "description", "Deposit", 0);
        // Save books each row as a separate bank journal already in status C.
        view.clickItem("bar_save");
        assertEquals(Collections.singletonList("success: 保存成功!"), view.getNotifications());
        List<DynamicObject> saved = journals("cas_bankjournal");
        assertEquals(1, saved.size());
        DynamicObject journal = saved.get(0);
        // Direction 1 marks a debit row, while the cash test shows 2 for a credit.
        assertEquals(1, journal.getInt("direction"));
        assertEquals(new BigDecimal("500"), journal.getBigDecimal("debitamount"));
        // Because the base currency's rate is one, the local amount equals the 500 debit.
        assertEquals(0, new BigDecimal("500").compareTo(journal.getBigDecimal("localamount")));
        assertEquals("C", journal.getString("billstatus"));
        // The journal lands in period 72, the period that holds the 12 February book date.
        assertEquals(72L, journal.getLong("period"));
        assertEquals("cas_manualbankjournal", journal.getString("sourcebilltype"));
        // The journal points back to the manual bill through its source bill type and through a
        // source number equal to its own bill number.
        assertEquals(journal.getString("billno"), journal.getString("sourcebillnumber"));
        assertEquals(0, new BigDecimal("500").compareTo(journal.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_amount")));
        assertEquals("C", view.getModel().getValue("billstatus"));
    }

    @Test
    public void saveRefusesRowsItCannotBook() {
        // Five saves are each stopped by a different check, in this order. The first has no
        // account; the second has no dates, and the business date is the one reported. The third
        // has a January book date in a closed period, and the fourth a December 2025 date before
        // the init. The fifth is blocked by an audited balance adjustment for this account and
        // currency dated 20 February, after the book date.
        FormView view = open("cas_manualbankjournal");
        view.clickItem("bar_save");
        view.getModel().setValue("accountbank", 201L);
        type(view, "debitamount", new BigDecimal("500"), 0);
        view.clickItem("bar_save");
        type(view, "bookdate", DataStore.date("2026-01-12"), 0);
        type(view, "bizdate", DataStore.date("2026-01-12"), 0);
        view.clickItem("bar_save");
        type(view, "bookdate", DataStore.date("2025-12-12"), 0);
        view.clickItem("bar_save");
        data("{'cas_balanceadjust': [{'id': 901, 'org': 1, 'bankaccount': 201, 'currency': 11, 'billstatus': 'C',"
            + " 'billno': 'BA-1', 'bizdate': '2026-02-20'}]}");
        type(view, "bookdate", DataStore.date("2026-02-12"), 0);
        view.clickItem("bar_save");
        assertEquals(Arrays.asList("tip: 保存失败，未选择账号！", "tip: 保存失败，第1行： 业务日期不能为空。",
            "tip: 保存失败，第1行： 记账日期对应的期间已结账！", "tip: 保存失败，第1行： 不允许新增初始化日期之前的日记账！",
            "tip: 保存失败，第1行： 记账日期之后已生成余额调节表[BA-1]"), view.getNotifications());
        // Nothing is written to the store while any row check fails.
        assertTrue(journals("cas_bankjournal").isEmpty());
    }

    @Test
    public void aForeignCurrencyRowNeedsARate() {
        // Account 202 holds only USD, a foreign currency against the base currency CNY.
        FormView view = withRow("cas_manualbankjournal", "accountbank", 202L, "2026-02-12", "debitamount", "10");
        view.clickItem("bar_save");
        // The first save fails for lack of a rate. Adding a USD-to-CNY rate of 7.1, effective
        // before the book date, lets the second save pass, with a local amount of 10 × 7.1 = 71.
        data("{'bd_exrate': [{'id': 951, 'exratetable': 21, 'sourcecurrency': 12, 'targetcurrency': 11, 'rate': 7.1,"
            + " 'effectdate': '2026-01-01'}]}");
        view.clickItem("bar_save");
        assertEquals(Arrays.asList("tip: 保存失败，第1行： 请维护当前日期的汇率！", "success: 保存成功!"), view.getNotifications());
        assertEquals(0, new BigDecimal("71").compareTo(journals("cas_bankjournal").get(0).getBigDecimal("localamount")));
    }

    @Test
    public void cashRowsBecomeCashJournals() {
        // A credit of 15 on cash account 251 is booked as a cash journal with direction 2, and no
        // bank journal is written.
        FormView view = withRow("cas_manualcashjournal", "accountcash", 251L, "2026-02-09", "creditamount", "15");
        view.clickItem("bar_save");
        DynamicObject journal = journals("cas_cashjournal").get(0);
        assertEquals(2, journal.getInt("direction"));
        assertEquals(251L, journal.getLong("accountcash"));
        assertTrue(journals("cas_bankjournal").isEmpty());
    }

    @Test
    public void aJournalOfAnotherOrgIsBookedUnderThatOrg() {
        // Adds org 3 with its own finished init in HKD and the manual journal mode.
        data("{'bos_org': [{'id': 3, 'number': 'O3'}], 'bd_currency': [{'id': 13, 'number': 'HKD'}],"
            + "'bd_accountbanks': [{'id': 203, 'number': 'A3', 'company': 3, 'openorg': 3, 'currency': [13], 'defaultcurrency': 13}],"
            + "'cas_cashmgtinit': [{'id': 303, 'org': 3, 'periodtype': 61, 'startperiod': 71, 'currentperiod': 72,"
            + "  'standardcurrency': 13, 'exratetable': 21, 'isfinishinit': true}],"
            + "'bos_appparam': [{'id': 503, 'app': 'cas', 'org': 3, 'key': 'journalmode', 'value': 'manual'}]}");
        // With two candidate orgs, the test sets org 3 by hand, and the journal then takes org 3's
        // base currency 13 rather than org 1's.
        FormView view = Host.open("cas_manualbankjournal", null, params("filtersCacheOrgsKey", new ArrayList<>(Arrays.asList(1L, 3L))));
        view.getModel().setValue("org", 3L);
        view.getModel().setValue("accountbank", 203L);
        type(view, "bookdate", DataStore.date("2026-02-12"), 0);
        type(view, "bizdate", DataStore.date("2026-02-12"), 0);
        type(view, "debitamount", new BigDecimal("80"), 0);
        view.clickItem("bar_save");
        assertEquals(Collections.singletonList("success: 保存成功!"), view.getNotifications());
        DynamicObject journal = journals("cas_bankjournal").get(0);
        assertEquals(3L, journal.getLong("org"));
        assertEquals(13L, journal.getLong("basecurrency"));
    }

    @Test
    public void newAfterChangesAsksFirst() {
        FormView view = bankWithRow("2026-02-12", new BigDecimal("500"));
        // New on a changed journal asks for confirmation first. Answering Yes gives a fresh,
        // unchanged journal that keeps the org but drops the account.
        view.invokeOperation("new");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Collections.singletonList("confirm: 数据已经改变，是否继续新增？ OKCancel"), view.getNotifications());
        assertEquals(Boolean.FALSE, view.getModel().getDataChanged());
        // Yes starts a fresh journal: its org again, no account.
        assertNull(view.getModel().getValue("accountbank"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
    }
}
