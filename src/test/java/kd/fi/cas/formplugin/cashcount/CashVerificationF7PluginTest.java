/*
 * Drives the cash count list: its account filter, and starting counts from the account picker that
 * the new button opens. Setup loads the shared rows and opens the list. countAccounts clicks new,
 * hands the chosen account ids back from the picker and closes it. Tests then read the newest
 * shown form, the list's notifications, its rows or the stored counts. One account opens a count
 * form, while several accounts create saved counts directly.
 */
package kd.fi.cas.formplugin.cashcount;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class CashVerificationF7PluginTest extends FormTestBase {

    /**
     * Opened afresh for each test.
     */
    private ListView list;

    @Before
    public void openList() {
        CashCountData.load();
        list = Host.openList("cas_cash_verification", params());
    }

    private List<String> accountItems() {
        List<String> items = new ArrayList<>();
        // Column 1 of the filter is the cash account combo; its item values are the account ids as
        // text.
        for (ComboItem item : ((CommonFilterColumn) list.getFilterColumns().get(1)).getComboItems()) {
            items.add(item.getValue());
        }
        return items;
    }

    private FormView lastShown() {
        // The newest form the list has shown; at least one must have been shown.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    /** Starts a count from the account picker, choosing these accounts. */
    private void countAccounts(Object... accounts) {
        // The picker must be shown by tblnew before lastShown can fetch it, and its data is
        // returned before it is closed.
        list.clickItem("tblnew");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Arrays.stream(accounts).forEach(pk -> rows.add(new ListSelectedRow(pk)));
        FormView picker = lastShown();
        picker.returnDataToParent(rows);
        picker.close();
    }

    @Test
    public void theAccountFilterOffersOpenAccountsOfTheChosenOrgs() {
        // With no org filter all open accounts show and 304 is left out. After choosing org 1 only
        // 301 and 302 remain. Org 3, which has no accounts, leaves a single empty item.
        assertEquals(Arrays.asList("301", "302", "303"), accountItems());
        list.search("org.id", Collections.singletonList(1));
        assertEquals(Arrays.asList("301", "302"), accountItems());
        assertEquals(Arrays.asList(301L, 302L), list.openFilterPicker("cashaccount.name"));
        list.search("org.id", Collections.singletonList(3));
        assertEquals(Collections.singletonList(""), accountItems());
        assertEquals("不限", ((CommonFilterColumn) list.getFilterColumns().get(1)).getComboItems().get(0).getCaption().toString());
    }

    @Test
    public void oneAccountOpensANewCountAndTheListRefreshesWhenItCloses() {
        countAccounts(301L);
        FormView count = lastShown();
        // The count is opened with org 1, the account's default currency 11 and account 301.
        assertEquals(params("org", 1L, "currency", 11L, "cashaccount", 301L), count.getFormShowParameter().getCustomParams());
        count.invokeOperation("save");
        count.close();
        // Saving and then closing the count refreshes the list, which then shows the new bill.
        assertEquals(1, list.getRows().size());
    }

    @Test
    public void anAccountOfAnOrgThatHasNotFinishedItsInitIsRefused() {
        countAccounts(303L);
        // Org 2 has not finished its init, so account 303 gives an error and no count form is
        // shown; the picker stays the last shown form.
        assertEquals(Collections.singletonList("error: 组织“O2”未结束出纳初始化，请先结束初始化。"), list.getNotifications());
        assertEquals("cas_cashaccounttplf7", lastShown().getFormShowParameter().getFormId());
    }

    @Test
    public void severalAccountsGetASavedCountEachForInventory() {
        // A mixed choice: 303 is refused with one error. 301 and 302 each get a stored count with
        // status A, check result 0 and one cash row per used denomination, three in all.
        countAccounts(301L, 303L, 302L);
        assertEquals(Collections.singletonList("error: 组织“O2”未结束出纳初始化，请先结束初始化。"), list.getNotifications());
        List<String> counts = new ArrayList<>();
        for (DynamicObject bill : DataStore.select("cas_cash_verification", null)) {
            counts.add(bill.getLong("cashaccount") + " " + bill.get("billstatus") + " " + bill.get("checkresult") + " "
                + bill.getDynamicObjectCollection("cashentity").size());
        }
        assertEquals(Arrays.asList("301 A 0 3", "302 A 0 3"), counts);
        assertEquals(2, list.getRows().size());
    }
}
