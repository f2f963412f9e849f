/*
 * Drives the claim centre's notice form, cas_claimcenterbill, over DataStore rows. openNotice
 * loads four notices in statuses 2 to 5 and the two claim bills of fully claimed notice 401, then
 * opens 401. Tests check what opening fills in or hides, then run operations: track down, reject,
 * posting and forwarding. They answer the dialogs these show by returning data to the parent or by
 * confirming, then read back the notice, the claim bills and the notifications. Dialogs are found
 * with lastShown, the form the notice showed most recently.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.claim;
import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.claims;
import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.notice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/** The claim centre's notice: 401 claimed by Alice (CB-801, 600) and Bob (CB-802, 400, billed). */
public class ClaimNoticeEditPluginTest extends FormTestBase {

    private FormView bill;

    @Before
    public void openNotice() {
        // 401 is fully claimed, 1000 with none unclaimed, and its second row, Bob's CB-802, has
        // e_billstatus set. 402 keeps 100 unclaimed, 404 is status 4, and 403 (status 5) has one
        // row of claim type 2.
        ClaimNoticeData.load(
            notice(401, "3", 1000, 0, "'tradedetailno': 'TD-1', 'sourceid': 301, 'paymenttype': 'bd_customer',"
                + " 'recpayer': '501', 'entryentity': ["
                + "{'e_claimbill': 'CB-801', 'e_receivingtype': 71, 'e_claimperson': 1, 'e_claimtype': '1'},"
                + "{'e_claimbill': 'CB-802', 'e_receivingtype': 71, 'e_claimperson': 2, 'e_claimtype': '1', 'e_billstatus': true}]"),
            notice(402, "2", 900, 100, ""), notice(404, "4", 200, 0, ""),
            notice(403, "5", 300, 0, "'entryentity': [{'e_receivingtype': 71, 'e_claimtype': '2'}]"));
        data("{'cas_claimbill': [{'id': 801, 'billno': 'CB-801', 'claimno': 'RCN-401', 'sourceid': 401, 'claimtype': '1',"
            + " 'billstatus': 'C', 'creator': 1, 'claimamount': 600, 'org': 1},"
            + "{'id': 802, 'billno': 'CB-802', 'claimno': 'RCN-401', 'sourceid': 401, 'claimtype': '1', 'billstatus': 'C',"
            + " 'creator': 2, 'claimamount': 400, 'org': 1}]}");
        bill = Host.open("cas_claimcenterbill", 401L, params());
    }

    private FormView lastShown() {
        return ClaimNoticeData.lastShown(bill);
    }

    @Test
    public void opensWithTheBasePayerAndOneReceiptTypeOfTheUnbilledRows() {
        // Payer 501, stored as text, is shown by the customer's name.
        assertEquals("Acme", bill.getModel().getValue("payertext"));
        assertEquals(Boolean.TRUE, bill.isVisible("recbasepayer"));
        // Row 1 is billed, so only row 0's receipt type 71 counts; with one type the flag stays
        // false and the type is 71, and the billed row is greyed.
        assertEquals(Boolean.FALSE, bill.getModel().getValue("multireceivingtype"));
        assertEquals(71L, ((DynamicObject) bill.getModel().getValue("recpaytype")).getPkValue());
        assertTrue(Host.takeLog().contains("[cas_claimcenterbill] entryentity: rows [1] colour #EFEFEF"));
    }

    @Test
    public void aPayerTypeWithoutAPayerOpensWithNoPayerName() {
        // A notice with a payer type but no payer.
        data("{'cas_claimcenterbill': [" + notice(405, "1", 100, 100, "'paymenttype': 'bd_customer'") + "]}");
        FormView noPayer = Host.open("cas_claimcenterbill", 405L, params());
        assertEquals("", noPayer.getModel().getValue("payertext"));
    }

    @Test
    public void anAppealNoticeShowsItsPendingAppealsInPanelsAndHidesTheirRows() {
        // replace turns the claim's single closing brace into one carrying handlestatus 0, making
        // a pending appeal of notice 403.
        claims(claim(805, 403, "2", "C", 1).replace("}", ", 'handlestatus': '0'}"));
        FormView appeal = Host.open("cas_claimcenterbill", 403L, params());
        // Opening 403 shows the appeal form first and its panel, while the type 2 row is kept out
        // of the grid.
        assertEquals("cas_claimappeal", appeal.getShownForms().get(0).getFormShowParameter().getFormId());
        assertEquals(Boolean.TRUE, appeal.isVisible("flexpanelap"));
        assertEquals(0, appeal.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void theTradeNumberCannotBeChangedAndOpensTheSourceDetail() {
        // The edit is undone, so the number keeps TD-1; clicking it opens detail 301, the notice's
        // sourceid.
        bill.getModel().setValue("tradedetailno", "TD-9");
        assertEquals("TD-1", bill.getModel().getValue("tradedetailno"));
        bill.getControl("tradedetailno").click();
        assertEquals("bei_transdetail_cas", lastShown().getFormShowParameter().getFormId());
        assertEquals(301L, lastShown().getModel().getDataEntity().getPkValue());
    }

    @Test
    public void trackDownAndRowLinksOpenTheClaimBills() {
        // Track down lists the claim bills whose sourceid is 401, and row 0's link opens CB-801.
        bill.invokeOperation("mytrackdown");
        assertEquals(Arrays.asList(801L, 802L), ((ListView) lastShown()).getRows());
        ((EntryGrid) bill.getControl("entryentity")).hyperLinkClick("e_claimbill", 0);
        assertEquals(801L, lastShown().getModel().getDataEntity().getPkValue());
    }

    @Test
    public void rejectingAClaimTakesItsRowAndAmountOffTheNotice() {
        bill.invokeOperation("rejectclaim");
        assertEquals("cas_rejectclaimres", lastShown().getFormShowParameter().getFormId());
        Map<String, Object> back = new HashMap<>();
        // The dialog names the rejected bill as text holding the bill number and the claimer.
        back.put("rejectbill", "[CB-802    Bob]");
        back.put("rejectreason", "Wrong customer");
        lastShown().returnDataToParent(back);
        lastShown().close();
        DynamicObject notice = DataStore.find("cas_claimcenterbill", 401);
        // Bob's 400 returns to unclaimed and the status drops from 3 to 2. His row leaves the
        // notice, and CB-802 goes back to status A.
        assertEquals("2", notice.getString("claimstatus"));
        assertEquals(0, notice.getBigDecimal("unclaimamount").compareTo(new BigDecimal(400)));
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals("A", DataStore.find("cas_claimbill", 802).getString("billstatus"));
        assertEquals("success: 驳回认领结果成功。", bill.getNotifications().get(0));
    }

    @Test
    public void postingAsksAboutAnUnclaimedAmountAndRefusesAConfirmedNotice() {
        FormView part = Host.open("cas_claimcenterbill", 402L, params());
        part.invokeOperation("beforeaccount");
        // 402 still has 100 unclaimed, so posting asks first.
        assertEquals("confirm: 尚有未认领金额100，是否继续入账？ OKCancel", part.getNotifications().get(0));
        // Empties the log so the next take holds only what the Yes answer ran.
        Host.takeLog();
        part.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Host.takeLog().contains("[cas_claimcenterbill] operation claimaccount (claimaccount) succeeded [402] {}"));
        // 404 is status 4: reject gives a tip and posting a message, and no confirm is raised.
        FormView sure = Host.open("cas_claimcenterbill", 404L, params());
        sure.invokeOperation("rejectclaim");
        sure.invokeOperation("beforeaccount");
        assertEquals(Arrays.asList("tip: 已入账的数据不能执行驳回操作", "message: 认领通知单已入账。"), sure.getNotifications());
    }

    @Test
    public void forwardingLetsTheChosenUserClaimToo() {
        bill.invokeOperation("transpond");
        ClaimNoticeData.pickBob(bill);
        // Forwarding adds a second scope row to notice 401's entryentity1, after the one notice()
        // writes: claim type id 2, named Bob.
        DynamicObject scope = DataStore.find("cas_claimcenterbill", 401).getDynamicObjectCollection("entryentity1").get(1);
        assertEquals(2L, scope.getLong("claimtypeid"));
        assertEquals("Bob", scope.getString("claimtypename"));
        assertEquals("success: 操作成功", bill.getNotifications().get(0));
    }
}
