/*
 * Runs the cas_intelrec list against five bank details: 501 and 502 not yet notified at company 1,
 * 503 already notified through notice 603 and a botp link, 504 at company 2, and 505 posted. One
 * receive rule at org 1 notifies user 1. Tests click noticeclaim or cancelnotice on selected rows.
 * They then read notices back from the store, by bill number and by the detail's
 * claimnoticebillno, and check the list's notifications in order.
 */
package kd.fi.cas.formplugin.recclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/** The smart claim workbench: notifying claims of bank receipts and withdrawing them. */
public class ClaimRecWorkbenchPluginTest extends FormTestBase {

    /**
     * Entity of the claim notices the workbench creates and deletes.
     */
    private static final String NOTICE = "cas_claimcenterbill";

    private ListView list;

    @Before
    public void openWorkbench() {
        data("{'bos_org': [{'id': 1, 'number': 'O1'}, {'id': 2, 'number': 'O2'}],"
            + "'bd_currency': [{'id': 1, 'number': 'CNY', 'sign': '¥'}],"
            + "'bei_transdetail_cas': ["
            + " {'id': 501, 'billno': 'TD-501', 'company': 1, 'currency': 1, 'creditamount': 1500, 'oppunit': 'Cust A'},"
            + " {'id': 502, 'billno': 'TD-502', 'company': 1, 'currency': 1, 'creditamount': 800},"
            + " {'id': 503, 'billno': 'TD-503', 'company': 1, 'currency': 1, 'creditamount': 200, 'claimnoticebillno': 'CN-TD-503'},"
            + " {'id': 504, 'billno': 'TD-504', 'company': 2, 'currency': 1, 'creditamount': 90},"
            + " {'id': 505, 'billno': 'TD-505', 'company': 1, 'currency': 1, 'creditamount': 70, 'receredtype': '3',"
            + "  'claimnoticebillno': 'CN-TD-505'}],"
            + "'cas_claimcenterbill': [{'id': 603, 'billno': 'CN-TD-503', 'currency': 1, 'reamount': 200, 'claimstatus': '1',"
            + "  'mergestatus': '0', 'tradedetailno': 'TD-503', 'entryentity1': [{'claimtype': '1', 'claimtypeid': 1}]}],"
            + "'botp_link': [{'sourceentity': 'bei_transdetail_cas', 'sourceid': 503, 'targetentity': 'cas_claimcenterbill', 'targetid': 603}],"
            + "'cas_recpayrule': [{'id': 801, 'biztype': 'rec', 'org_entry': [{'u_org': 1}],"
            + "  'entryentity': [{'e_rulesname': 'Notify sales', 'e_handlescheme': 'recv', 'e_savenotifi_TAG': '{\"userids\":[1]}'}]}]}");
        list = Host.openList("cas_intelrec", params());
    }

    /** A person picks the tab of details not posted ("norecord") or posted ("alrecord"). */
    private void tab(String page) {
        ((Tab) list.getControl("recordstatustab")).select(page);
    }

    /**
     * Selects the rows, possibly none, and then clicks the toolbar item, so every action runs on
     * exactly the keys given.
     */
    private void click(String item, Object... pks) {
        list.select(pks);
        list.clickItem(item);
    }

    /**
     * Reads the notice number stored on the detail; tests expect an empty string when no notice is
     * linked.
     */
    private static String noticeNo(long detailId) {
        return DataStore.find("bei_transdetail_cas", detailId).getString("claimnoticebillno");
    }

    private static DynamicObject notice(String billNo) {
        // Looks the notice up by bill number and returns null when none exists. Tests use the null
        // to show that a notice was not made or was deleted.
        List<DynamicObject> notices = DataStore.select(NOTICE, new QFilter[] {new QFilter("billno", "=", billNo)});
        return notices.isEmpty() ? null : notices.get(0);
    }

    /** The users who may claim the notice (its claimant rows of type user). */
    private static List<Long> claimants(String billNo) {
        // If no such notice exists, notice() returns null and this call throws a
        // NullPointerException, so callers use it only after a notice has been made.
        return notice(billNo).getDynamicObjectCollection("entryentity1").stream()
            .filter(row -> "1".equals(row.getString("claimtype"))).map(row -> row.getLong("claimtypeid"))
            .collect(Collectors.toList());
    }

    @Test
    public void theWorkbenchListsTheBankReceipts() {
        // The default tab shows details not posted; 505, with receredtype 3, appears only on the
        // posted tab.
        assertEquals(Arrays.asList(501L, 502L, 503L, 504L), list.getRows());
        tab("alrecord");
        assertEquals(Collections.singletonList(505L), list.getRows());
    }

    @Test
    public void detailsMatchingARuleGetNoticesAndThoseNotifiedBeforeAreReported() {
        // Detail 503 already has a notice, so only 501 and 502 get new ones, each numbered CN-
        // plus the detail's bill number.
        click("noticeclaim", 501L, 502L, 503L);
        DynamicObject made = notice("CN-TD-501");
        assertEquals(501L, made.getLong("sourceid"));
        // The new notice starts fully unclaimed: its unclaimamount equals the detail's credit
        // amount of 1500.
        assertEquals(0, new BigDecimal("1500").compareTo(made.getBigDecimal("unclaimamount")));
        assertEquals("1", made.getString("claimstatus"));
        assertEquals("CN-TD-502", noticeNo(502));
        assertEquals(Collections.singletonList("message: 共3条记录，已通知认领2条，无需通知1条 (TD-503：已发起过收款认领通知，无需再通知认领。\r\n"
            + "TD-501：通知认领操作成功。\r\nTD-502：通知认领操作成功。\r\n)"), list.getNotifications());
    }

    @Test
    public void aNoticeMadeByRuleReachesTheListOfTheUsersTheRuleNames() {
        click("noticeclaim", 501L);
        assertEquals(Collections.singletonList(1L), claimants("CN-TD-501"));
        // User 1, the claimant taken from the rule's user list, sees the notice in the
        // cas_claimannounce list.
        assertTrue(Host.openList("cas_claimannounce", params()).getRows().contains(notice("CN-TD-501").getPkValue()));
    }

    @Test
    public void theFirstRuleRowWhoseConditionHoldsDecidesAndAPostingRowLeavesTheNoticeToThePerson() {
        data("{'bei_transdetail_cas': [{'id': 506, 'billno': 'TD-506', 'company': 2, 'currency': 1, 'creditamount': 1500},"
            + " {'id': 507, 'billno': 'TD-507', 'company': 2, 'currency': 1, 'creditamount': 300}],"
            + "'cas_recpayrule': [{'id': 802, 'biztype': 'rec', 'org_entry': [{'u_org': 2}], 'entryentity': ["
            + " {'e_handlescheme': 'rule', 'e_datafilter_TAG': '{\"expression\": \"creditamount < 100\"}'},"
            + " {'e_handlescheme': 'recv', 'e_datafilter_TAG': '{\"expression\": \"creditamount > 1000\"}',"
            + "  'e_savenotifi_TAG': '{\"userids\":[1,5]}'},"
            + " {'e_handlescheme': 'recv', 'e_savenotifi_TAG': '{\"userids\":[2]}'}]}]}");
        // The list is reopened so that details 506 and 507, loaded after setup, are shown.
        list = Host.openList("cas_intelrec", params());
        // Each detail takes the first row of org 2's rule whose expression holds. 504 (90) hits
        // the row with the rule scheme and gets no notice, 506 (1500) gets the second row with
        // users 1 and 5, and 507 (300) falls to the unfiltered last row with user 2.
        click("noticeclaim", 504L, 506L, 507L);
        assertEquals(Arrays.asList(1L, 5L), claimants("CN-TD-506"));
        assertEquals(Collections.singletonList(2L), claimants("CN-TD-507"));
        assertNull(notice("CN-TD-504"));
        assertTrue(list.getNotifications().get(0).contains("TD-504：无法按方案通知认领"));
    }

    @Test
    public void detailsWithoutARuleGetTheUsersChosenInTheNoticeClaimDialog() {
        click("noticeclaim", 504L);
        assertEquals("confirm: 共1条记录，已按规则通知认领0条，需指定参与认领用户信息1条，确认是否继续？ (TD-504：无法按方案通知认领，"
            + "可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n) OKCancel", list.getNotifications().get(0));
        // Answering Yes opens cas_noticeclaim for the detail's org 2, and the user list returned
        // from that dialog becomes the notice's claimants.
        list.answerConfirm(MessageBoxResult.Yes);
        FormView dialog = list.active();
        assertEquals("cas_noticeclaim", dialog.getFormShowParameter().getFormId());
        assertEquals(2L, dialog.getFormShowParameter().getCustomParam("orgId"));
        dialog.returnDataToParent(Collections.singletonMap("userids", Arrays.asList(1L)));
        dialog.close();
        assertEquals("CN-TD-504", noticeNo(504));
        assertEquals(Collections.singletonList(1L), claimants("CN-TD-504"));
        // The index is 1 because the confirm text is notification 0.
        assertEquals("success: 操作成功", list.getNotifications().get(1));
    }

    @Test
    public void cancellingTheConfirmOrClosingTheDialogEmptyNotifiesNoOne() {
        click("noticeclaim", 504L);
        list.answerConfirm(MessageBoxResult.Cancel);
        // Cancel opens no dialog, so the list stays active.
        assertEquals(list, list.active());
        click("noticeclaim", 504L);
        list.answerConfirm(MessageBoxResult.Yes);
        // Closing the dialog without returning data makes no notice, and only the two confirm
        // texts are left as notifications.
        list.active().close();
        assertNull(notice("CN-TD-504"));
        assertEquals(2, list.getNotifications().size());
    }

    @Test
    public void bookedDetailsTwoCompaniesAndNoSelectionAreRefused() {
        tab("alrecord");
        // 505 is selected on the posted tab, where notifying is refused.
        click("noticeclaim", 505L);
        tab("norecord");
        // 501 and 504 belong to companies 1 and 2, so the batch is refused.
        click("noticeclaim", 501L, 504L);
        assertEquals(Arrays.asList("error: 已入账数据不能通知认领", "error: 不支持多个资金组织的交易明细批量通知认领"),
            list.getNotifications());
        // With nothing selected, both buttons add no notification, and 501 still has no notice.
        click("noticeclaim");
        click("cancelnotice");
        assertEquals(2, list.getNotifications().size());
        assertEquals("", noticeNo(501));
    }

    @Test
    public void cancellingDeletesWaitingNoticesAndReportsTheOthers() {
        click("noticeclaim", 501L);
        DynamicObject claimed = notice("CN-TD-501");
        // Status 3 is written straight into the store so that 501's notice no longer counts as
        // waiting.
        claimed.set("claimstatus", "3");
        DataStore.save(claimed);
        // 503's notice has status 1, so cancelling deletes it and clears the detail's number.
        click("cancelnotice", 503L);
        assertNull(notice("CN-TD-503"));
        assertEquals("", noticeNo(503));
        assertEquals("success: 操作成功", list.getNotifications().get(1));
        // 501's notice now has status 3 and 502 has none, so both fail and 501's notice stays.
        click("cancelnotice", 501L, 502L);
        assertTrue(notice("CN-TD-501") != null);
        tab("alrecord");
        // A posted detail fails with its own error rather than inside the summary message.
        click("cancelnotice", 505L);
        assertEquals("message: 取消通知认领：成功0条，失败2条。 (只有已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领！"
            + "交易明细（编号：TD-502）取消通知认领失败\n只有已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领！"
            + "交易明细（编号：TD-501）取消通知认领失败)", list.getNotifications().get(2));
        assertEquals("error: 交易明细已入账,无法取消通知认领！交易明细（编号：TD-505）取消通知认领失败", list.getNotifications().get(3));
    }

    @Test
    public void theNoticeNumberOpensTheNoticeReadOnly() {
        // Row 2 is detail 503, the only one with a notice, and the notice opens in view mode. Row
        // 0 has no notice, so clicking it opens nothing more.
        list.getGrid().clickHyperLink("claimnoticebillno", 2);
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0).getFormShowParameter();
        assertEquals(NOTICE, shown.getFormId());
        assertEquals(603L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        list.getGrid().clickHyperLink("claimnoticebillno", 0);
        assertEquals(1, list.getShownForms().size());
    }
}
