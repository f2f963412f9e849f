/*
 * Opens the claim-centre list cas_claimcenterbill over six notices and checks its counts, filters
 * and list operations. openList loads the notices through ClaimNoticeData and adds org 2 with
 * account 62 before opening, so every test starts from the same rows. Tests select rows, click a
 * toolbar item or invoke an operation, and then read the list's notifications, its rows, the host
 * log or the form shown last. A form opened by an operation is answered with returnDataToParent
 * and then closed, in that order.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.claim;
import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.claims;
import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.notice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/**
 * The claim centre's list: claimed 401, waiting 402, confirmed 404, partly claimed 407, 408 of
 * org 2 in account 62, and 409 merged into another.
 */
public class ClaimNoticeListPluginTest extends FormTestBase {

    /**
     * Replaced before each test by a newly opened list.
     */
    private ListView list;

    @Before
    public void openList() {
        // notice gives one notice as JSON text, as its use inside data further down shows; its
        // last argument adds fields, here org 2 with account 62 for 408 and a merge status for
        // 409.
        ClaimNoticeData.load(notice(401, "3", 1000, 0, ""), notice(402, "1", 500, 500, ""), notice(404, "4", 200, 0, ""),
            notice(407, "2", 900, 100, ""), notice(408, "1", 250, 250, "'org': 2, 'accountbank': 62"),
            notice(409, "1", 50, 50, "'mergestatus': '2'"));
        data("{'bos_org': [{'id': 2, 'number': 'O2', 'name': 'Branch'}],"
            + "'bd_accountbanks': [{'id': 62, 'number': '6202', 'company': 2, 'openorg': 2}]}");
        list = Host.openList("cas_claimcenterbill", params());
    }

    private FormView lastShown() {
        // Returns the form most recently shown from the list, whichever operation opened it.
        return ClaimNoticeData.lastShown(list);
    }

    @Test
    public void theChartCountsStatusesAndTheLabelShowsTheUnconfirmedOnes() {
        // Merged notice 409 is left out of the rows, and the chart counts two waiting notices, 402
        // and 408, without it.
        assertEquals(Arrays.asList(401L, 402L, 404L, 407L, 408L), list.getRows());
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("chart [piechartap [待认领=2")));
        // Only 401 is claimed but not yet confirmed, so the label reads 1; clicking it narrows the
        // rows to 401, and a refresh brings all five back.
        assertEquals("1", ((Label) list.getControl("confirmlable")).getText());
        list.getControl("confirmlable").click();
        assertEquals(Collections.singletonList(401L), list.getRows());
        list.refresh();
        assertEquals(5, list.getRows().size());
    }

    @Test
    public void searchingAnOrgLimitsTheAccountsOffered() {
        // Both accounts are offered before the search; after filtering to org 2 only 62 is
        // offered, and the log shows the account-number filter built with that single item.
        assertEquals(Arrays.asList(61L, 62L), list.openFilterPicker("accountbank.id"));
        list.search("org.id", Collections.singletonList(2L));
        assertEquals(Collections.singletonList(408L), list.getRows());
        assertEquals(Collections.singletonList(62L), list.openFilterPicker("accountbank.id"));
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("filter accountbank.bankaccountnumber items [62=]")));
        // A newly opened list logs no such filter, so the narrowing does not carry over to another
        // list.
        Host.openList("cas_claimcenterbill", params());
        assertFalse(Host.takeLog().stream().anyMatch(line -> line.contains("filter accountbank.bankaccountnumber items")));
    }

    @Test
    public void claimSettingsOpenThePostingRules() {
        list.clickItem("claimset");
        assertEquals("cas_recpayrule", ((ListView) lastShown()).getBillFormId());
        assertEquals("claimNoticeBill", lastShown().getFormShowParameter().getCustomParam("flag"));
    }

    @Test
    public void unclaimedPostingTakesWaitingUnmergedNoticesAndPushesEach() {
        // Claimed 401 is refused with a tip naming its number.
        list.select(401L);
        list.clickItem("unclaimacc");
        assertTrue(list.getNotifications().get(0).startsWith("tip: 收款认领通知单编号 RCN-401 不是待认领和部分认领状态"));
        list.select(402L);
        list.clickItem("unclaimacc");
        // Waiting 402 opens a form preset with rec org 1.
        assertEquals(1L, lastShown().getFormShowParameter().getCustomParam("recorg"));
        // Draining the log here leaves only the lines written once the form returns.
        Host.takeLog();
        lastShown().returnDataToParent(new HashMap<>(Collections.singletonMap("recorg", 1L)));
        lastShown().close();
        assertTrue(Host.takeLog().contains("[bos_list:cas_claimcenterbill] success: 操作成功"));
        // Marks 402 as already posted as unclaimed; posting it again is refused, and that tip is
        // the third notification.
        data("{'cas_claimcenterbill': [" + notice(402, "1", 500, 500, "'isunclaim': true") + "]}");
        list.clickItem("unclaimacc");
        assertEquals("tip: 所选数据都是已经未认领入账的,请勿重复操作。", list.getNotifications().get(2));
    }

    @Test
    public void aFeeIsAddedToAWaitingNoticeButNotAConfirmedOne() {
        // Confirmed 404 fails the operation with a tip; waiting 402 opens the fee form with its
        // id, and returning an empty map is enough for success.
        list.select(404L);
        assertFalse(list.invokeOperation("addfee").isSuccess());
        assertEquals("tip: 已确认和变更中状态不能补充手续费", list.getNotifications().get(0));
        list.select(402L);
        list.invokeOperation("addfee");
        assertEquals(402L, lastShown().getFormShowParameter().getCustomParam("claimId"));
        lastShown().returnDataToParent(new HashMap<>());
        lastShown().close();
        assertEquals("success: 操作成功", list.getNotifications().get(1));
    }

    @Test
    public void confirmingOpensAClaimedNoticeAndRefusesAWaitingOne() {
        list.select(402L);
        // Waiting 402 is refused, while partly claimed 407 opens its own record in the confirm
        // form.
        list.invokeOperation("confirmclaim");
        assertTrue(list.getNotifications().get(0).startsWith("tip: 只有认领通知单状态为“部分认领”"));
        list.select(407L);
        list.invokeOperation("confirmclaim");
        assertEquals(407L, lastShown().getModel().getDataEntity().getPkValue());
        assertEquals("confirmclaim", lastShown().getFormShowParameter().getCustomParam("confirmclaim"));
        Host.takeLog();
        // With claimed 401 and partly claimed 407 selected together, the log shows claimaccount
        // run on both ids.
        list.select(401L, 407L);
        list.invokeOperation("confirmclaim");
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("operation claimaccount (claimaccount) succeeded [401, 407]")));
    }

    @Test
    public void trackDownOpensTheNoticesClaimsOrSaysThereAreNone() {
        // Claims 801 and 802 both point at notice 401; 402 has none, so it gets a tip instead of a
        // list.
        claims(claim(801, 401, "1", "C", 1), claim(802, 401, "1", "C", 2));
        list.select(401L);
        list.invokeOperation("mytrackdown");
        assertEquals(Arrays.asList(801L, 802L), ((ListView) lastShown()).getRows());
        list.select(402L);
        list.invokeOperation("mytrackdown");
        assertEquals("tip: 没有关联的认领单", list.getNotifications().get(0));
    }

    @Test
    public void forwardingAddsTheUserAndCancellingNeedsOneRow() {
        list.select(402L);
        list.clickItem("transpond");
        // Picking a user through pickBob leaves notice 402 with two rows in entryentity1.
        ClaimNoticeData.pickBob(list);
        assertEquals(2, DataStore.find("cas_claimcenterbill", 402).getDynamicObjectCollection("entryentity1").size());
        list.select(401L, 402L);
        // Cancelling needs exactly one selected row; two rows give a failed operation and a tip.
        assertFalse(list.invokeOperation("cancelclaim").isSuccess());
        assertEquals("tip: 请选择一条数据进行操作", list.getNotifications().get(0));
    }
}
