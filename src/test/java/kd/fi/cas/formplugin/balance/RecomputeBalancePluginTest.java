/*
 * Exercises the balance recompute dialog against three bank journals and one stored balance row. A
 * custom parameter opens the dialog in either recompute mode or check mode. Tests set org 1 and
 * period 71, click a button, then list cas_bankjournalbal rows as account-and-day strings to see
 * which balance days were written. Only account 401's first day starts stored, so a count of 1
 * means nothing was written.
 */
package kd.fi.cas.formplugin.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecomputeBalancePluginTest extends FormTestBase {

    @Before
    public void loadJournals() {
        data("{'bos_org': [{'id': 1}], 'bd_currency': [{'id': 11}],"
            + "'bd_period': [{'id': 71, 'begindate': '2024-01-01', 'enddate': '2024-01-31'}],"
            + "'bd_accountbanks': [{'id': 401}, {'id': 402}],"
            + "'cas_bankjournal': [{'id': 511, 'org': 1, 'accountbank': 401, 'currency': 11, 'bookdate': '2024-01-05', 'debitamount': 500},"
            + " {'id': 512, 'org': 1, 'accountbank': 402, 'currency': 11, 'bookdate': '2024-01-09', 'creditamount': 80},"
            + " {'id': 513, 'org': 1, 'accountbank': 401, 'currency': 11, 'bookdate': '2024-02-03', 'debitamount': 60}],"
            + "'cas_bankjournalbal': [{'id': 611, 'org': 1, 'accountbank': 401, 'currency': 11, 'bizdate': '2024-01-05', 'debitamount': 500}]}");
    }

    /**
     * flag is the mode key, recal or check, passed as true; balanceFormName chooses the journal
     * balance entity.
     */
    private static FormView open(String flag) {
        FormView view = Host.open("cas_recomputebalance", null, params("balanceFormName", "cas_bankjournalbal", flag, true));
        view.getModel().setValue("org", 1);
        view.getModel().setValue("period", 71);
        return view;
    }

    private static List<String> modelDays() {
        List<String> days = new ArrayList<>();
        // Each balance row becomes its account id and displayed bizdate, read through select on
        // bizdate with -1.
        for (DynamicObject row : DataStore.select("cas_bankjournalbal", null, "bizdate", -1)) {
            days.add(row.getLong("accountbank") + " " + Host.display(row.getDate("bizdate")));
        }
        return days;
    }

    @Test
    public void theBalanceKindFollowsTheCallerAndHidesTheOtherAccount() {
        FormView journal = open("recal");
        assertEquals("cas_bankjournalbal", journal.getModel().getValue("balanceformname"));
        // The bank variant hides the cash account field; recompute mode hides btncheck, while
        // check mode on the cash form shows btncheck and hides btnok.
        assertEquals(Boolean.FALSE, journal.isVisible("accountcash"));
        assertEquals(Boolean.FALSE, journal.isVisible("btncheck"));
        FormView cash = Host.open("cas_recomputebalance", null, params("balanceFormName", "cas_cashjournalbal", "check", true));
        assertEquals(Boolean.FALSE, cash.isVisible("accountbank"));
        assertEquals(Boolean.FALSE, cash.isVisible("btnok"));
        assertEquals(Boolean.TRUE, cash.isVisible("btncheck"));
    }

    @Test
    public void recomputeNeedsOrgAndPeriod() {
        FormView view = Host.open("cas_recomputebalance", null, params("balanceFormName", "cas_bankjournalbal", "recal", true));
        // Without org and period, the all button only gives the required-field tip and writes
        // nothing, leaving the one stored row.
        view.getControl("btnallok").click();
        assertEquals(Collections.singletonList("tip: 必录项没有录。"), view.getNotifications());
        assertEquals(1, modelDays().size());
    }

    @Test
    public void recomputeCoversThePeriodOrEveryDayFromItAndCloses() {
        FormView view = open("recal");
        view.getModel().setValue("accountbank", Arrays.asList(402));
        // btnok with account 402 adds 402's day inside period 71; 401's row is the one already
        // stored, and the dialog then closes returning null.
        view.getControl("btnok").click();
        assertEquals(Arrays.asList("401 2024-01-05", "402 2024-01-09"), modelDays());
        assertTrue(Host.takeLog().contains("[cas_recomputebalance] closed, returning null"));
        // btnallok on a fresh dialog also adds the day of 513, which is after the period, giving
        // three rows.
        open("recal").getControl("btnallok").click();
        assertEquals(Arrays.asList("401 2024-01-05", "402 2024-01-09", "401 2024-02-03"), modelDays());
    }

    @Test
    public void aFailedCheckOffersTheRecomputeAndAPassedOneSaysNothing() {
        FormView view = open("check");
        // With only 401's day stored, the check fails and asks; Yes runs the recompute, and a
        // second check then passes without any message.
        view.getControl("btncheck").click();
        assertEquals(Collections.singletonList("confirm: 余额检查不通过，是否进行余额重算？ YesNo"), view.getNotifications());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("401 2024-01-05", "402 2024-01-09"), modelDays());
        FormView again = open("check");
        again.getControl("btncheck").click();
        assertTrue(again.getNotifications().isEmpty());
    }

    @Test
    public void answeringNoLeavesTheModel() {
        FormView view = open("check");
        view.getControl("btncheck").click();
        // Answering No leaves the balances as loaded and leaves no check entry in the page cache.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(1, modelDays().size());
        assertEquals(null, view.getPageCache().get("check"));
    }
}
