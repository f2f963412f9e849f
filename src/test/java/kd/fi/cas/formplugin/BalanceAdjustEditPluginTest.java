/*
 * Tests the bank balance adjustment form on the reconciliation data loaded before each test,
 * previewing org 1's account 21 in currency 11 up to an end date. Rows of bank statements and
 * journals are flagged checked, deleted or added through DataStore to see how the book and bank
 * balances and the unreached items change. Further tests cover the refusals of incomplete or early
 * previews, save and submit, overwriting an earlier adjustment, and reopening a stored one whose
 * sources are gone.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class BalanceAdjustEditPluginTest extends FormTestBase {

    @Before
    public void loadAccount() {
        ReconciliationData.load();
    }

    /**
     * Opens a new form with no primary key, so the form builds the adjustment from these
     * parameters.
     */
    private static FormView preview(Object org, String end) {
        return Host.open("cas_balanceadjust", null, params("org", org, "accountbank", 21L, "currency", 11L, "enddate", end));
    }

    private static FormView preview() {
        return preview(1L, "2024-03-31 00:00:00");
    }

    private static BigDecimal amount(FormView view, String field) {
        return (BigDecimal) view.getModel().getValue(field);
    }

    /**
     * Compares with compareTo so that a different scale, such as 10600 against 10600.00, still
     * counts as equal. The field name is the failure message.
     */
    private static void assertAmount(String expected, FormView view, String field) {
        assertEquals(field, 0, new BigDecimal(expected).compareTo(amount(view, field)));
    }


    @Test
    public void previewBalancesTheBookAndTheBankWithTheUnreachedItems() {
        // 501/601 are checked on a day in March, so they are no longer unreached on the 31st.
        DataStore.save(flag(DataStore.find("cas_bankstatement", 501)));
        DataStore.save(flag(DataStore.find("cas_bankjournal", 601)));
        FormView view = preview();
        // The figures balance out. The book side is 10600 + 700 − 200 = 11100 and the bank side is
        // 11000 + 300 − 200 = 11100, so both adjusted totals match.
        assertAmount("10600", view, "journalbalamt");
        assertAmount("700", view, "bankgotamt");
        assertAmount("200", view, "bankpayedamt");
        assertAmount("11100", view, "adjustjournalamt");
        assertAmount("11000", view, "statmntbalamt");
        assertAmount("300", view, "entprgotamt");
        assertAmount("200", view, "entprpayedamt");
        assertAmount("11100", view, "adjuststatementamt");
        assertEquals(2, view.getModel().getEntryRowCount("enter_entry"));
        assertEquals("cas_bankjournal", view.getModel().getValue("banksourcetype", 0));
        assertEquals(33L, ((DynamicObject) view.getModel().getValue("period")).getLong("id"));
    }

    /**
     * Returns the same row so it can be passed straight to DataStore.save.
     */
    private static DynamicObject flag(DynamicObject row) {
        row.set("ischeck", true);
        return row;
    }

    /**
     * A checked result dated after the end date still covers statement 501. The result is the same
     * as with nothing flagged: 3 unreached rows and 1200 received, against 700 when 501 counts as
     * checked in time, so 501 accounts for 500.
     */
    @Test
    public void rowsCheckedAfterTheEndDateStillCountAsUnreached() {
        data("{'cas_checkedresult': [{'id': 900, 'company': 1, 'accountbank': 21, 'currency': 11, 'checkdate': '2024-04-02',"
            + " 'entry': [{'bizobject': 'cas_bankstatement', 'bizobjectid': 501, 'bizdate': '2024-03-05'}]}]}");
        DataStore.save(flag(DataStore.find("cas_bankstatement", 501)));
        FormView view = preview();
        assertEquals(3, view.getModel().getEntryRowCount("enter_entry"));
        assertAmount("1200", view, "bankgotamt");
    }

    /**
     * Only journal 602 has a reason in the earlier adjustment dated before the end date. The
     * preview copies it to that bank row and leaves every other row's reason empty.
     */
    @Test
    public void theLatestAdjustmentsBankReasonsCarryOver() {
        data("{'cas_balanceadjust': [{'id': 800, 'org': 1, 'bankaccount': 21, 'currency': 11, 'bizdate': '2024-03-20',"
            + " 'bank_entry': [{'banksourcetype': 'cas_bankjournal', 'bankbillid': '602', 'bank_reason': 'cheque out'}]}]}");
        FormView view = preview();
        for (int row = 0; row < view.getModel().getEntryRowCount("bank_entry"); row++) {
            // Compares through String.valueOf so the check does not depend on the type the bill id
            // is held in.
            boolean reasoned = "602".equals(String.valueOf(view.getModel().getValue("bankbillid", row)));
            assertEquals(reasoned ? "cheque out" : "", view.getModel().getValue("bank_reason", row));
        }
    }

    @Test
    public void incompleteOrEarlyPreviewsAreRefused() {
        // The checks run in this order of cases: a blank org, an end date before the org's start
        // period, an init record with no start period (org 2), and an org with no init record at
        // all (org 3).
        assertEquals("tip: 数据不完整，预览失败！", last(preview("", "2024-03-31 00:00:00")));
        assertEquals("tip: 截止日期小于组织启用期间的开始日期！", last(preview(1L, "2023-12-31 00:00:00")));
        data("{'bos_org': [{'id': 2}, {'id': 3}], 'cas_cashmgtinit': [{'id': 44, 'org': 2, 'periodtype': 61}]}");
        assertEquals("tip: 组织启用期间为空", last(preview(2L, "2024-03-31 00:00:00")));
        assertEquals("tip: 组织未结束初始化", last(preview(3L, "2024-03-31 00:00:00")));
    }

    @Test
    public void saveThenSubmitStoresTheAdjustment() {
        FormView view = preview();
        view.clickItem("bar_save");
        // After a successful save the save button is hidden. The submit then stores one adjustment
        // at status B with 3 bank rows.
        assertEquals(Boolean.FALSE, view.isVisible("bar_save"));
        view.clickItem("bar_submit");
        List<DynamicObject> stored = DataStore.select("cas_balanceadjust", null);
        assertEquals(1, stored.size());
        assertEquals("B", stored.get(0).getString("billstatus"));
        assertEquals(3, stored.get(0).getDynamicObjectCollection("bank_entry").size());
    }

    @Test
    public void anEarlierSavedAdjustmentIsOverwrittenOnlyAfterConfirmAndASubmittedOneBlocks() {
        data(ReconciliationData.adjustment(801, "03-20", "A"));
        FormView view = preview();
        view.clickItem("bar_save");
        // Until the overwrite prompt is answered nothing new is stored, so only the earlier
        // adjustment 801 exists.
        assertEquals("confirm: 本次操作会覆盖2024-03-20的余额调节表，是否继续？ YesNo", last(view));
        assertEquals(1, DataStore.select("cas_balanceadjust", null).size());
        // Clears the log so the stream check only sees lines caused by answering Yes.
        Host.takeLog();
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("operation save (save) succeeded")
            && line.contains("directsubmit=1")));

        // An adjustment at status C on the end date itself makes submit refuse to generate another
        // one.
        data(ReconciliationData.adjustment(802, "03-31", "C"));
        view = preview();
        view.clickItem("bar_submit");
        assertEquals("tip: 生成失败，系统中当日余额调节表已审批，不允许再次生成!", last(view));
    }

    @Test
    public void refreshRecomputesAndLoadingFlagsVanishedSources() {
        FormView view = preview();
        data("{'cas_bankstatement': [" + ReconciliationData.statement(504, "03-30", 100, 0) + "]}");
        // The new statement 504 adds 100, taking the unreached rows from 3 to 4 and the
        // bank-received total from 1200 to 1300.
        view.clickItem("bar_refresh");
        assertEquals(4, view.getModel().getEntryRowCount("enter_entry"));
        assertAmount("1300", view, "bankgotamt");
        view.clickItem("bar_save");
        Object pk = view.getModel().getDataEntity().getPkValue();

        DataStore.delete("cas_bankstatement", Collections.singletonList(504L));
        FormView saved = Host.open("cas_balanceadjust", pk, params());
        // The stored bill at its saved status is rebuilt on opening, so the row of the deleted
        // statement 504 is dropped.
        assertEquals(3, saved.getModel().getEntryRowCount("enter_entry"));

        DynamicObject bill = DataStore.find("cas_balanceadjust", pk);
        bill.set("billstatus", "B");
        DataStore.save(bill);
        // Once the stored bill is at status B its rows are kept instead. Both 504 and 503 are now
        // missing, which gives the two rows marked as deleted.
        DataStore.delete("cas_bankstatement", Collections.singletonList(503L));
        FormView submitted = Host.open("cas_balanceadjust", pk, params());
        int flagged = 0;
        for (DynamicObject row : submitted.getModel().getEntryEntity("enter_entry")) {
            flagged += "该数据已被删除".equals(row.getString("enter_errmessage")) ? 1 : 0;
        }
        assertEquals(2, flagged);
    }
}
