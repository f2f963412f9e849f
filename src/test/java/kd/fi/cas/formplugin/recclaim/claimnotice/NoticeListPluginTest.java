/*
 * Exercises the claim notice list. The setup loads seven notices and one sign deal, then opens the
 * list; each test selects rows, runs a list operation and checks the rows shown, the
 * notifications, the form opened last or what was stored. Confirm dialogs are answered with
 * answerConfirm. Child forms hand back data through returnDataToParent before close, which is when
 * the list acts on it. Claims added with claims(...) decide whether claiming opens a new bill,
 * opens a saved one or is refused.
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
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class NoticeListPluginTest extends FormTestBase {

    /**
     * The list as opened in the setup, starting on its claim tab.
     */
    private ListView list;

    /**
     * Waiting notices 401 (1000, for org 1), 402 (500) and 403 (300, traded a day later) for
     * user 1, confirmed 404, 405 only Bob may claim, 406 merged into another, and an electronic
     * ticket notice 407 from the sign deal 601.
     */
    @Before
    public void openList() {
        // The fourth argument of notice is the amount later seen as unclaimed on claims and
        // merges; for example, 402 and 403 together give the 800 of their merge.
        ClaimNoticeData.load(
            notice(401, "1", 1000, 1000, "'entryentity1': [{'claimtype': '3', 'claimtypeid': 1}], 'tradetime': '2024-03-01'"),
            notice(402, "1", 500, 500, "'tradetime': '2024-03-01', 'oppunit': 'Beta'"),
            notice(403, "1", 300, 300, "'tradetime': '2024-03-02', 'oppunit': 'Gamma'"),
            notice(404, "4", 200, 0, ""),
            notice(405, "1", 700, 700, "'entryentity1': [{'claimtype': '1', 'claimtypeid': 2}]"),
            notice(406, "1", 50, 50, "'mergestatus': '2'"),
            notice(407, "1", 80, 80, "'businesstype': 'recticket', 'datasource': 'elerecticket', 'sourceid': 601"));
        // Sign deal 601 is the source of ticket notice 407 and is updated when 407 is rejected.
        data("{'cdm_electronic_sign_deal': [{'id': 601, 'billno': 'ES-1'}]}");
        list = Host.openList("cas_claimannounce", params());
    }

    private FormView lastShown() {
        return ClaimNoticeData.lastShown(list);
    }

    /**
     * Reads a record straight from the data store rather than from the list's rows.
     */
    private static DynamicObject stored(String entity, long id) {
        return DataStore.find(entity, id);
    }

    @Test
    public void theClaimTabShowsClaimableNoticesOfTheUserAndTheAppealTabTheConfirmedOnes() {
        // 404 is confirmed, 405 names only claimer 2, and 406 is already merged, so none of them
        // are on the claim tab.
        assertEquals(Arrays.asList(401L, 402L, 403L, 407L), list.getRows());
        ((Tab) list.getControl("tabap")).select("canappeal");
        assertEquals(Collections.singletonList(404L), list.getRows());
    }

    @Test
    public void filterDefaultsAreClearedAndTheClaimedByMeFilterKeepsTheUsersSubmittedClaims() {
        // Every filter column must start with an empty default.
        for (FilterColumn column : list.getFilterColumns()) {
            assertEquals("", column.getDefaultValue());
        }
        // Claim 801 on 402 is submitted (B) and 802 on 403 only saved (A); the claimed-by-me
        // filter keeps just 402.
        claims(claim(801, 402, "1", "B", 1), claim(802, 403, "1", "A", 1));
        list.search("claimme", Collections.singletonList("1"));
        assertEquals(Collections.singletonList(402L), list.getRows());
        // The row's data also carries the claimme flag as true.
        assertTrue(list.getGrid().getListModel().getData().get(0).getBoolean("claimme"));
    }

    @Test
    public void claimingOneNoticeOpensTheClaimBillWithItsUnclaimedAmount() {
        list.select(401L);
        // A single selection goes to the claim bill form, not the batch form.
        assertTrue(list.invokeOperation("claimbefore").isSuccess());
        DynamicObject bill = lastShown().getModel().getDataEntity();
        assertEquals("cas_claimbill", lastShown().getFormShowParameter().getFormId());
        assertEquals("RCN-401", bill.getString("claimno"));
        // Both the header and the first entry row carry 401's full unclaimed 1000.
        assertEquals(0, bill.getBigDecimal("claimamount").compareTo(new java.math.BigDecimal(1000)));
        assertEquals(0, bill.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("e_receivableamt")
            .compareTo(new java.math.BigDecimal(1000)));
    }

    @Test
    public void aSavedClaimIsOpenedInsteadOfANewOneAndASubmittedOneRefusesTheClaim() {
        // Notice 401 has two saved claims, and 802, the second of them, is the one opened.
        claims(claim(801, 401, "1", "A", 1), claim(802, 401, "1", "A", 1), claim(803, 402, "1", "B", 1));
        list.select(401L);
        assertFalse(list.invokeOperation("claimbefore").isSuccess());
        assertEquals(802L, lastShown().getModel().getDataEntity().getPkValue());
        assertEquals("tip: 存在暂存的认领单，已帮您打开，无需新增新认领单。", lastShown().getNotifications().get(0));
        // Claim 803 on 402 is submitted, so the list shows a tip and opens nothing.
        list.select(402L);
        assertFalse(list.invokeOperation("claimbefore").isSuccess());
        assertEquals("tip: 存在已提交的认领单，请撤销提交后修改，无需新增新认领单。", list.getNotifications().get(0));
    }

    @Test
    public void claimingSeveralNoticesOpensTheBatchClaimWithTheirIds() {
        // Three rows switch to the batch form, which receives the ids as a list and builds one
        // cas_claim row per notice.
        list.select(401L, 402L, 403L);
        list.invokeOperation("claimbefore");
        assertEquals("cas_batchclaim", lastShown().getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(401L, 402L, 403L), lastShown().getFormShowParameter().getCustomParam("claimannounceid"));
        assertEquals(3, lastShown().getModel().getEntryRowCount("cas_claim"));
        // Empties the log so the next check sees only what closing the batch form writes, a
        // refresh of the list.
        Host.takeLog();
        lastShown().close();
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("operation refresh")));
    }

    @Test
    public void appealIsForOneClaimedNotice() {
        // Two rows are refused before any status check; 401 alone is refused next because it is
        // still waiting rather than claimed.
        list.select(401L, 402L);
        assertFalse(list.invokeOperation("appeal").isSuccess());
        list.select(401L);
        assertFalse(list.invokeOperation("appeal").isSuccess());
        assertEquals(Arrays.asList("tip: 不支持批量申诉，请重新选择数据", "tip: 只有已认领的记录，才能进行申诉操作"),
            list.getNotifications());
    }

    @Test
    public void myTrackDownOpensTheUsersClaimOrTheirList() {
        // 401 has one claim of user 1 and 402 has two, while 403's only claim has claimer 2, so
        // the three selections open a bill, a list and a tip in turn.
        claims(claim(801, 401, "1", "B", 1), claim(802, 402, "1", "A", 1), claim(803, 402, "2", "C", 1),
            claim(804, 403, "1", "A", 2));
        list.select(401L);
        list.invokeOperation("mytrackdown");
        assertEquals(801L, lastShown().getModel().getDataEntity().getPkValue());
        list.select(402L);
        list.invokeOperation("mytrackdown");
        assertEquals(Arrays.asList(802L, 803L), ((ListView) lastShown()).getRows());
        list.select(403L);
        list.invokeOperation("mytrackdown");
        assertEquals("tip: 未找到相应的认领单,请检查数据是否被删除,或者您是否有认领数据", list.getNotifications().get(0));
    }

    @Test
    public void mergingNeedsTwoNoticesAndAsksAboutDifferentTradeDates() {
        // One selected notice is reported as an error before any other check.
        list.select(402L);
        assertFalse(list.invokeOperation("mergeclaim").isSuccess());
        assertEquals("error: 选中1张以上的通知单才能进行合并", list.getNotifications().get(0));
        list.select(402L, 403L);
        // 402 traded on 03-01 and 403 on 03-02, so a confirm is asked before merging.
        list.invokeOperation("mergeclaim");
        assertEquals("confirm: 所选认领通知单的交易日期不一致，是否继续并案？ OKCancel", list.getNotifications().get(1));
        list.answerConfirm(MessageBoxResult.Yes);
        // The merged notice has mergestatus 1 and unclaimed 500 + 300 = 800.
        DynamicObject merged = lastShown().getModel().getDataEntity();
        assertEquals("1", merged.getString("mergestatus"));
        assertEquals(0, merged.getBigDecimal("unclaimamount").compareTo(new java.math.BigDecimal(800)));
        // Source notice 402 now points at the new notice through mergeid.
        assertEquals(merged.getPkValue(), stored("cas_claimcenterbill", 402).get("mergeid"));
        // The merged parts leave the claim tab and the new notice appears after 401 and 407.
        assertEquals(Arrays.asList(401L, 407L, merged.getPkValue()), list.getRows());
        assertTrue(lastShown().getNotifications().get(0).startsWith("success: 操作成功，已生成编号为"));
    }

    @Test
    public void payerCheckAsksFirstWhenTheOrgWantsOneCounterpartyPerMerge() {
        // The org parameter payernotcliam adds a counterparty check that comes before the
        // trade-date check; 402 and 403 have different oppunit values.
        data("{'bos_appparam': [{'app': 'cas', 'org': 1, 'key': 'payernotcliam', 'value': 'true'}]}");
        list.select(402L, 403L);
        list.invokeOperation("mergeclaim");
        assertTrue(list.getNotifications().get(0).startsWith("confirm: 选中的2条认领通知单对方账户不唯一"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getNotifications().get(1).startsWith("confirm: 所选认领通知单的交易日期不一致"));
    }

    @Test
    public void cancellingAMergeOpensTheDetailAndRefreshesWhenItCameBack() {
        // 402 is not a merge result yet, so cancelling only gives a tip.
        list.select(402L);
        list.invokeOperation("cancelmerge");
        assertEquals("tip: 只有并案生成的认领通知单才能取消并案。", list.getNotifications().get(0));
        // Rewrites 402 with mergestatus 1 so that the second try opens the detail form.
        data("{'cas_claimcenterbill': [{'id': 402, 'billno': 'RCN-402', 'claimstatus': '1', 'mergestatus': '1',"
            + " 'unclaimamount': 500, 'entryentity1': [{'claimtype': '1', 'claimtypeid': 1}]}]}");
        list.invokeOperation("cancelmerge");
        assertEquals("cas_detail", lastShown().getFormShowParameter().getFormId());
        Map<String, Object> back = new HashMap<>();
        // The detail form hands back the cancelled merge id; once it closes, the list reports
        // success.
        back.put("cancelMergeId", 402L);
        lastShown().returnDataToParent(back);
        lastShown().close();
        assertEquals("success: 操作成功", list.getNotifications().get(1));
    }

    @Test
    public void forwardingAddsTheChosenUsersToTheNotice() {
        list.select(402L);
        // Forwarding shows a user picker, which the shared helper answers by choosing Bob.
        list.clickItem("transpond");
        ClaimNoticeData.pickBob(list);
        DynamicObject notice = stored("cas_claimcenterbill", 402);
        // Bob is added as a second claimer row with claimtypeid 2, and his name is written to
        // claimusers.
        assertEquals(2, notice.getDynamicObjectCollection("entryentity1").size());
        assertEquals(2L, notice.getDynamicObjectCollection("entryentity1").get(1).getLong("claimtypeid"));
        assertEquals("Bob", notice.getString("claimusers"));
        assertEquals("success: 操作成功", list.getNotifications().get(0));
    }

    @Test
    public void rejectingATicketMarksTheNoticeAndTheSignDeal() {
        list.select(407L);
        list.invokeOperation("reject");
        // The opinion comes back through the dialog; the sign deal then gets signopinion reject,
        // the text as remark and the user's name.
        lastShown().returnDataToParent(new HashMap<>(Collections.singletonMap("rejectOpinion", "Not ours")));
        lastShown().close();
        assertEquals("6", stored("cas_claimcenterbill", 407).getString("claimstatus"));
        DynamicObject deal = stored("cdm_electronic_sign_deal", 601);
        assertEquals("reject", deal.getString("signopinion"));
        assertEquals("Not ours", deal.getString("remark"));
        assertEquals("Alice", deal.getString("username"));
    }
}
