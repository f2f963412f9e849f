/*
 * Tests the list of cash-management init records: the setup in openList loads fund and non-fund
 * orgs with their init rows and opens the list. Each test then drives the toolbar items tblset,
 * tblinit, navbill and resetinitbalance, or the batch operations, and checks the notifications,
 * the forms the list opened and the rows in the store. Opening the list changes the store itself,
 * so every test starts after that rebuild. Refreshes after a child form closes or a batch
 * operation runs are detected by the row count growing once org 5 is loaded.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class CashMgtInitSetListTest extends FormTestBase {

    /**
     * Fills all four setup references (currency 21, period type 31, start period 41, rate table
     * 51), which is what lets rows 11 and 12 count as set up while rows 13 and 14 do not.
     */
    private static final String SETUP = "'standardcurrency': 21, 'periodtype': 31, 'startperiod': 41, 'exratetable': 51";

    private ListView list;

    @Before
    public void openList() {
        // Orgs 1, 2 and 4 are fund orgs ('1') and org 3 is not; row 11 is unfinished for org 1,
        // row 12 finished for org 2 with current period 41, row 13 belongs to non-fund org 3 and
        // row 14 has no org.
        data("{'bos_org': [{'id': 1, 'fisbankroll': '1'}, {'id': 2, 'fisbankroll': '1'}, {'id': 3, 'fisbankroll': '0'},"
            + " {'id': 4, 'fisbankroll': '1'}],"
            + "'bd_currency': [{'id': 21}], 'bd_periodtype': [{'id': 31}], 'bd_exratetable': [{'id': 51}],"
            + "'bd_period': [{'id': 41, 'periodnumber': 1}],"
            + "'bos_appparam': [{'app': 'am', 'org': 0, 'key': 'isshowinternalaccount', 'value': false}],"
            + "'cas_cashmgtinit': [{'id': 11, 'org': 1, 'isfinishinit': false, " + SETUP + "},"
            + " {'id': 12, 'org': 2, 'isfinishinit': true, 'currentperiod': 41, " + SETUP + "},"
            + " {'id': 13, 'org': 3, 'isfinishinit': false}, {'id': 14, 'isfinishinit': false}]}");
        // The listing logic runs on open, so the store already differs from the seed when a test
        // body begins.
        list = Host.openList("cas_cashmgtinit", params());
    }

    /**
     * Reads the org of each stored init row, in store order.
     */
    private static List<Long> orgsWithInit() {
        return DataStore.select("cas_cashmgtinit", null).stream().map(row -> row.getLong("org"))
            .collect(Collectors.toList());
    }

    private long newRecord() {
        // The record created for org 4 gets a generated id and shows third, after 11 and 12, so
        // tests read it from the grid instead of hard-coding it.
        return (Long) list.getRows().get(2);
    }

    private FormView shown() {
        // The form opened most recently from the list; tests call it right after the click that
        // opened one.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    public void listingKeepsOneRecordPerFundOrg() {
        // Row 13 of non-fund org 3 and org-less row 14 are gone, and org 4 has gained a record.
        assertEquals(Arrays.asList(1L, 2L, 4L), orgsWithInit());
        assertEquals(Arrays.asList(11L, 12L, newRecord()), list.getRows());
        assertEquals(Boolean.FALSE, DataStore.find("cas_cashmgtinit", newRecord()).get("isfinishinit"));
    }

    @Test
    public void setupNeedsARowOfAnUnfinishedOrgWithoutCashierBills() {
        // With nothing selected the first refusal is the no-row error.
        list.clickItem("tblset");
        // Row 12 is already finished, giving the second error.
        list.select(12);
        list.clickItem("tblset");
        // A bank journal row for org 1 counts as later cashier business, so row 11 is refused with
        // the third error.
        data("{'cas_bankjournal': [{'id': 91, 'org': 1}]}");
        list.select(11);
        list.clickItem("tblset");
        assertEquals(Arrays.asList("error: 未选中行，不能操作！", "error: 当前组织已经结束初始化，不能重新进行初始设置！",
            "error: 当前组织已发生出纳后续业务（调拨申请单、付款单、收款单、代发单、外币兑换单、银行日记账、现金日记账），不允许修改初始设置！"),
            list.getNotifications());
        // None of the three refused clicks opened a form.
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void setupOpensTheSettingPrefilledAndRefreshesOnClose() {
        list.select(11);
        list.clickItem("tblset");
        FormView setting = shown();
        assertEquals("cas_cashmgtinitset", setting.getFormShowParameter().getFormId());
        // The org reaches the setting form as a one-element list, and the start period 41 is
        // copied from row 11.
        assertEquals(Collections.singletonList(1L), setting.getFormShowParameter().getCustomParam("org"));
        assertEquals(41L, setting.getFormShowParameter().getCustomParam("startperiod"));
        // Org 5 is loaded before closing; the row count going from 3 to 4 shows that closing
        // re-ran the listing against the store.
        data("{'bos_org': [{'id': 5}]}");
        setting.close();
        assertEquals(4, list.getRows().size());
    }

    @Test
    public void anOrgSetUpFromTheListOpensItsInit() {
        list.select(newRecord());
        list.clickItem("tblset");
        FormView setting = shown();
        // Fills every required field so saveinitset succeeds for org 4's record, which still holds
        // the selection for the tblinit click.
        setting.getModel().setValue("standardcurrency", 21);
        setting.getModel().setValue("exratetable", 51);
        setting.getModel().setValue("periodtype", 31);
        setting.getModel().setValue("startperiod", 41);
        setting.invokeOperation("saveinitset");
        setting.close();
        list.clickItem("tblinit");
        FormView init = shown();
        // The init form is bound to org 4, its current period is the start period 41 just saved,
        // and it starts unfinished.
        assertEquals(4L, ((DynamicObject) init.getModel().getValue("org")).getLong("id"));
        assertEquals(41L, ((DynamicObject) init.getModel().getValue("currentperiod")).getLong("id"));
        assertEquals(Boolean.FALSE, init.getModel().getValue("isfinishinit"));
    }

    @Test
    public void openingAnInitNeedsOneSetUpRecord() {
        list.select(11, 12);
        // Two rows selected give the batch error.
        list.clickItem("tblinit");
        list.select(newRecord());
        // The new record has no setup yet, so both the item and the double-click on grid row 2
        // (zero-based, the same record) give the setup-first error.
        list.clickItem("tblinit");
        list.getGrid().doubleClickRow(2);
        assertEquals(Arrays.asList("error: 不支持批量操作，请选择单行操作！", "error: 请先进行初始设置，之后再进行初始化操作！",
            "error: 请先进行初始设置，之后再进行初始化操作！"), list.getNotifications());
        list.select(11);
        list.clickItem("tblinit");
        list.getGrid().doubleClickRow(1);
        // Row 11 through the item and row 12 through double-clicking grid row 1 each open an init
        // form carrying that org; exactly two forms shows none of the three refusals opened one.
        assertEquals(1L, list.getShownForms().get(0).getFormShowParameter().getCustomParam("orgid"));
        assertEquals(2L, shown().getFormShowParameter().getCustomParam("orgid"));
        assertEquals(2, list.getShownForms().size());
    }

    @Test
    public void relatedResetBillsOfSetUpOrgs() {
        list.select(newRecord());
        list.clickItem("navbill");
        // Org 4 has no reset bills, so only a tip is shown.
        assertEquals(Collections.singletonList("tip: 无关联数据"), list.getNotifications());
        data("{'cas_resetinitbalance': [{'id': 61, 'org': 1}, {'id': 62, 'org': 2}]}");
        list.select(11);
        list.clickItem("navbill");
        // Bills exist for orgs 1 and 2, but the opened list only holds bill 61 of the selected org
        // 1.
        assertEquals(Collections.singletonList(61L), ((ListView) shown()).getRows());
    }

    @Test
    public void resettingNeedsOneFinishedRecord() {
        list.select(11);
        list.clickItem("resetinitbalance");
        list.select(11, 12);
        list.clickItem("resetinitbalance");
        // The single unfinished row gets the not-initialised error and the two-row selection the
        // single-row error, in that order.
        assertEquals(Arrays.asList("error: 请先对选中数据的组织进行初始化", "error: 只支持选择单条数据操作"), list.getNotifications());
        list.select(12);
        list.clickItem("resetinitbalance");
        assertEquals("cas_resetinitbalance", shown().getFormShowParameter().getFormId());
        // The reset form gets finished row 12's org 2 under both keys, org and orgId.
        assertEquals(2L, shown().getFormShowParameter().getCustomParam("org"));
        assertEquals(2L, shown().getFormShowParameter().getCustomParam("orgId"));
    }

    @Test
    public void batchFinishAndUndoRefreshTheList() {
        list.select(11);
        list.invokeOperation("finishinitbatch");
        // The batch finish writes through to the stored row 11.
        assertTrue(DataStore.find("cas_cashmgtinit", 11).getBoolean("isfinishinit"));
        data("{'bos_org': [{'id': 5}]}");
        list.invokeOperation("antiinitbatch");
        // With org 5 loaded, the row count going from 3 to 4 shows the batch undo refreshed the
        // list.
        assertEquals(4, list.getRows().size());
    }
}
