/*
 * Exercises the cash count form: how a new count fills its rows and book balance, and how counted
 * notes and adjustments give the adjusted balance, surplus, deficit and check result. open starts
 * a new count, for org 1 on account 301 or for org 2 on 303. count sets a note count on a row.
 * amounts renders money fields without trailing zeros, followed by the check result, so a whole
 * state reads as one string. With the shared rows the book balance is 1000 plus 30.
 */
package kd.fi.cas.formplugin.cashcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;
import kd.fi.cas.util.DateUtils;

public class CashVerificationPluginTest extends FormTestBase {

    @Before
    public void loadData() {
        CashCountData.load();
    }

    private static FormView open(long org) {
        // Any org other than 1 takes account 303, so open(2) counts an account of the org that has
        // not finished its init.
        return Host.open("cas_cash_verification", null, params("org", org, "currency", 11L, "cashaccount", org == 1 ? 301L : 303L));
    }

    private static List<String> denominations(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("cashentity")) {
            rows.add(row.getString("denomination"));
        }
        return rows;
    }

    private static String amounts(FormView view, String... fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            // stripTrailingZeros turns 1030.00 into "1030"; the cast requires each field to hold a
            // BigDecimal.
            values.add(((BigDecimal) view.getModel().getValue(field)).stripTrailingZeros().toPlainString());
        }
        // The check result comes last; in these tests 1 follows a surplus, 2 a match and 3 a
        // deficit.
        return String.join(" ", values) + " " + view.getModel().getValue("checkresult");
    }

    private static void count(FormView view, int row, int notes) {
        // Makes the row current, then sets the note count on that same row.
        view.getModel().setEntryCurrentRowIndex("cashentity", row);
        view.getModel().setValue("denamount", notes, row);
    }

    @Test
    public void aNewCountHasARowPerUsedDenominationAndTheBookBalance() {
        FormView view = open(1);
        // Face value 5 is not in use, so there are only three rows; each row keeps its face value
        // row id as text, as in "901".
        assertEquals(Arrays.asList("100", "50", "10"), denominations(view));
        assertEquals("901", view.getModel().getValue("denominationid", 0));
        assertEquals(1L, DataStore.key(view.getModel().getValue("cashier")));
        assertEquals(DateUtils.getCurrentDate(), DateUtils.truncateDate((Date) view.getModel().getValue("checkdate")));
        // Nine summary rows, with the deficit item on row 8.
        assertEquals(9, view.getModel().getEntryRowCount("accountentity"));
        assertEquals("盘亏", view.getModel().getValue("item", 8));
        // Nothing is counted yet: the book and adjusted balances are 1030, the counted amount is
        // 0, and the result is 3.
        assertEquals("1030 1030 0 3", amounts(view, "accountbalance", "adjustbalance", "realcashamount"));
    }

    @Test
    public void countedNotesAreComparedWithTheAdjustedBalance() {
        FormView view = open(1);
        // Worked case: 10 notes of 100 make 1000 against 1030, so the deficit is 30 and the result
        // 3. With 11 notes the total is 1100, a surplus of 70 and result 1. With 10 notes plus 3
        // of 10 the total is 1030, there is no difference, and the result is 2.
        count(view, 0, 10);
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) view.getModel().getValue("denmoney", 0)));
        assertEquals("1000 1030 0 30 3", amounts(view, "realcashamount", "adjustbalance", "inventorysurplus", "inventorydeficit"));
        count(view, 0, 11);
        assertEquals("70 0 1", amounts(view, "inventorysurplus", "inventorydeficit"));
        count(view, 0, 10);
        count(view, 2, 3);
        assertEquals("0 0 2", amounts(view, "inventorysurplus", "inventorydeficit"));
    }

    @Test
    public void aClearedAdjustmentTypeNoLongerAdjusts() {
        FormView view = open(1);
        // Clearing the kind after setting money 10 takes the 10 back out of bookedunpaid, leaving
        // the adjusted balance at 1030.
        view.getModel().createNewEntryRow("accdetailentity");
        view.getModel().setValue("adjustment", "1", 0);
        view.getModel().setValue("adjmoney", 10, 0);
        view.getModel().setValue("adjustment", null, 0);
        assertEquals("0 1030 3", amounts(view, "bookedunpaid", "adjustbalance"));
    }

    @Test
    public void adjustmentsAddOrSubtractByTheirKind() {
        FormView view = open(1);
        // Kinds 1 to 4 fill bookedunpaid, unbookedreceived, bookedunreceived and unbookedpaid.
        // Since 1030 + 10 + 20 - 5 - 7 = 1048, kinds 1 and 2 add and kinds 3 and 4 subtract.
        int[] money = {10, 20, 5, 7};
        for (int i = 0; i < 4; i++) {
            view.getModel().createNewEntryRow("accdetailentity");
            view.getModel().setValue("adjustment", String.valueOf(i + 1), i);
            view.getModel().setValue("adjmoney", money[i], i);
        }
        assertEquals("10 20 5 7 1048 3", amounts(view, "bookedunpaid", "unbookedreceived", "bookedunreceived", "unbookedpaid",
            "adjustbalance"));
        // Summary row 3 carries the kind-3 total, 5.
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) view.getModel().getValue("itemmoney", 3)));
    }

    @Test
    public void rowsFollowTheAccountTheCurrencyAndTheChosenDenominations() {
        FormView view = open(1);
        // Currency 12 has no face values, so the rows empty; choosing account 302 resets the
        // currency to its default 11 and refills them.
        view.getModel().setValue("currency", 12);
        assertEquals(Collections.emptyList(), denominations(view));
        view.getModel().setValue("cashaccount", 302);
        assertEquals(11L, DataStore.key(view.getModel().getValue("currency")));
        assertEquals(Arrays.asList("100", "50", "10"), denominations(view));
        // Choosing face value rows 901 and 903 keeps only 100 and 10. Switching to account 305
        // then rebuilds all three rows from its default currency 11.
        view.getModel().setValue("denselect", Arrays.asList(901, 903));
        assertEquals(Arrays.asList("100", "10"), denominations(view));
        data("{'cas_accountcash': [{'id': 305, 'org': 1, 'currency': [12, 11], 'defaultcurrency': 11}]}");
        view.getModel().setValue("cashaccount", 305);
        assertEquals(Arrays.asList("100", "50", "10"), denominations(view));
    }

    @Test
    public void theDenominationPickerOffersTheCurrencysFaceValuesInUseLargestFirst() {
        FormView view = open(1);
        view.getControl("denselect").click();
        ListView picker = (ListView) view.getShownForms().get(0);
        // Row 904 is not in use and is left out; the rest come largest first.
        assertEquals(Arrays.asList(901L, 902L, 903L), picker.getRows());
        picker.select(903);
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        assertEquals(Collections.singletonList("10"), denominations(view));
    }

    @Test
    public void aSummaryRemarkGoesToItsHeaderField() {
        FormView view = open(1);
        // Row 7's remark is copied to the header field inventorysurplusrmk.
        view.getModel().setEntryCurrentRowIndex("accountentity", 7);
        view.getModel().setValue("itemremark", "found 5", 7);
        assertEquals("found 5", view.getModel().getValue("inventorysurplusrmk"));
    }

    @Test
    public void aReopenedCountShowsItsNineSummaryRowsOnceWithTheirRemarks() {
        FormView view = open(1);
        view.getModel().setEntryCurrentRowIndex("accountentity", 8);
        view.getModel().setValue("itemremark", "short 30", 8);
        view.invokeOperation("save");
        // Reopening the saved bill must not add a second set of summary rows. Row 8's remark comes
        // back, while row 0 has none.
        FormView reopened = Host.open("cas_cash_verification", view.getModel().getDataEntity().getPkValue(), params());
        assertEquals(9, reopened.getModel().getEntryRowCount("accountentity"));
        assertEquals("short 30", reopened.getModel().getValue("itemremark", 8));
        assertEquals("", reopened.getModel().getValue("itemremark", 0));
    }

    @Test
    public void theBalanceModelGivesTheBalanceWhenSwitchedOn() {
        // With the app parameter on, the balance comes from the balance table, 1000 + 50 = 1050,
        // and the journal's 30 is not counted.
        data("{'bos_appparam': [{'app': 'cas', 'org': 0, 'key': 'usebalancemodel', 'value': true}],"
            + "'cas_cashjournalbal': [{'id': 631, 'org': 1, 'accountcash': 301, 'currency': 11, 'bizdate': '2024-01-06', 'debitamount': 50}]}");
        assertEquals("1050 3", amounts(open(1), "accountbalance"));
    }

    @Test
    public void anOrgThatHasNotFinishedItsInitCannotSave() {
        FormView view = open(2);
        // Org 2's init is not finished, so an error is shown and both save and submit are
        // disabled.
        assertEquals(Collections.singletonList("error: 组织“O2”未进行出纳初始设置，请先进行初始设置。"), view.getNotifications());
        assertEquals(Boolean.FALSE, view.isEnabled("bar_save"));
        assertEquals(Boolean.FALSE, view.isEnabled("submit"));
    }

    @Test
    public void aStoredCountIsReckonedAtItsCheckDateAndACopyTakesTheCashierAndToday() {
        // A stored count in status B, with cashier 9 and its own check date.
        data("{'cas_cash_verification': [{'id': 701, 'org': 1, 'currency': 11, 'cashaccount': 301, 'billstatus': 'B',"
            + " 'cashier': 9, 'checkdate': '2023-12-31', 'accountbalance': 555,"
            + " 'cashentity': [{'denominationid': '901', 'denomination': '100'}]}]}");
        FormView view = Host.open("cas_cash_verification", 701, params());
        // The stored 555 shows as it is and the check result is empty, hence the trailing space.
        assertEquals("555 ", amounts(view, "accountbalance"));
        // Changing the check date recomputes the balance from the journal, 1030, with result 3.
        view.getModel().setValue("checkdate", DateUtils.stringToDate("2024-01-31", "yyyy-MM-dd"));
        assertEquals("1030 3", amounts(view, "accountbalance"));
        // The copy takes the current user 1 as cashier and today as check date, and has no id
        // until it is saved.
        view.invokeOperation("copy");
        assertEquals(1L, DataStore.key(view.getModel().getValue("cashier")));
        assertEquals(DateUtils.getCurrentDate(), view.getModel().getValue("checkdate"));
        assertTrue(DataStore.isEmptyId(view.getModel().getDataEntity().getPkValue()));
    }
}
