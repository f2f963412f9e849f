/*
 * Drives the claim notice edit form through the test host. Each test starts from the three notices
 * and the sign deal loaded in the setup, with notice 401 open as a user seen as claimer 1. It then
 * clicks operations or controls and checks the model, the notifications, the form shown last or
 * the data store. Claims added mid-test with claims(...) change what the next claim on the same
 * open form does, so the order of steps inside a test matters.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.claim;
import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.claims;
import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.notice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/** The claimer's notice: 401 partly claimed (400 left) and kept to each claimer's own rows. */
public class NoticeEditPluginTest extends FormTestBase {

    /**
     * Notice 401 as opened in the setup; tests that need another notice open their own view beside
     * it.
     */
    private FormView bill;

    @Before
    public void openNotice() {
        // Notice 401 is isolated and has two claim rows, for claimers 1 and 2; 404 has status 4
        // with nothing left to claim; 406 is an electronic ticket notice whose sourceid 601
        // matches the sign deal added next.
        ClaimNoticeData.load(
            notice(401, "2", 1000, 400, "'issolate': true, 'tradedetailno': 'TD-1', 'sourceid': 301, 'entryentity': ["
                + "{'e_claimbill': 'CB-801', 'e_receivingtype': 71, 'e_claimperson': 1, 'e_claimtype': '1'},"
                + "{'e_claimbill': 'CB-802', 'e_receivingtype': 71, 'e_claimperson': 2, 'e_claimtype': '1'}]"),
            notice(404, "4", 200, 0, ""),
            notice(406, "1", 80, 80, "'businesstype': 'recticket', 'datasource': 'elerecticket', 'sourceid': 601,"
                + " 'tradedetailno': 'ES-1'"));
        // The sign deal that rejecting ticket 406 writes its remark to; its billno equals that
        // notice's trade number ES-1.
        data("{'cdm_electronic_sign_deal': [{'id': 601, 'billno': 'ES-1'}]}");
        // Opened without the merge flag and message that the merged-notice test passes as
        // parameters.
        bill = Host.open("cas_claimannounce", 401L, params());
    }

    /**
     * The form most recently shown from the notice view, read after claim and trade-number clicks.
     */
    private FormView lastShown() {
        return ClaimNoticeData.lastShown(bill);
    }

    @Test
    public void anIsolatedNoticeShowsOnlyTheUsersOwnRows() {
        // Two rows are stored, but the notice is isolated, so loading keeps only the row whose
        // claimer is 1, namely CB-801.
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals("CB-801", bill.getModel().getEntryRowEntity("entryentity", 0).getString("e_claimbill"));
    }

    @Test
    public void aMergedNoticeToastsOnceAndListsTheMergedTrades() {
        // Notice 410 is a merge result and 411 one of its parts, pointing back through mergeid
        // 410; the detail grid should list 411's trade number and amount.
        data("{'cas_claimcenterbill': [{'id': 410, 'billno': 'RCN-410', 'claimstatus': '1', 'businesstype': 'rec',"
            + " 'mergestatus': '1'}, {'id': 411, 'billno': 'RCN-411', 'businesstype': 'rec', 'mergestatus': '2',"
            + " 'mergeid': 410, 'tradedetailno': 'TD-1', 'reamount': 70, 'oppunit': 'Acme'}]}");
        // The flag and message come in as custom parameters and reach the user as a single
        // notification, joined as flag: message.
        FormView merged = Host.open("cas_claimannounce", 410L, params("mergeSuccessFlag", "success", "showMessage", "merged"));
        assertEquals(Collections.singletonList("success: merged"), merged.getNotifications());
        DynamicObject row = merged.getModel().getEntryRowEntity("detailentryentity", 0);
        assertEquals("TD-1", row.getString("e_billno"));
        assertEquals(0, row.getBigDecimal("e_reamount").compareTo(new BigDecimal(70)));
        // A refresh must not repeat the toast, so the count stays at one.
        merged.invokeOperation("refresh");
        assertEquals(1, merged.getNotifications().size());
    }

    @Test
    public void claimingOpensANewClaimBillOrTheSavedOne() {
        // No claim exists yet, so a new bill is built from the notice, with number RCN-401 and the
        // 400 still unclaimed.
        assertTrue(bill.invokeOperation("claim").isSuccess());
        DynamicObject claim = lastShown().getModel().getDataEntity();
        assertEquals("RCN-401", claim.getString("claimno"));
        assertEquals(0, claim.getBigDecimal("claimamount").compareTo(new BigDecimal(400)));
        // A saved claim (status A) of claimer 1 on 401 now exists, so the next claim is refused
        // and claim 801 is opened with a showTips parameter.
        claims(claim(801, 401, "1", "A", 1));
        assertFalse(bill.invokeOperation("claim").isSuccess());
        assertEquals(801L, lastShown().getModel().getDataEntity().getPkValue());
        assertEquals("存在暂存的认领单，已帮您打开，无需新增新认领单。", lastShown().getFormShowParameter().getCustomParam("showTips"));
    }

    @Test
    public void aNoticeThatIsNotClaimableOrHasASubmittedClaimRefusesTheClaim() {
        // Status 4 is not claimable, so the claim stops with a tip.
        FormView sure = Host.open("cas_claimannounce", 404L, params());
        assertFalse(sure.invokeOperation("claim").isSuccess());
        assertEquals("tip: 只有可认领的记录，才能进行认领操作", sure.getNotifications().get(0));
        // A status B claim on 401 counts as submitted and blocks a new one.
        claims(claim(801, 401, "1", "B", 1));
        assertFalse(bill.invokeOperation("claim").isSuccess());
        assertEquals("tip: 存在已提交的认领单，请撤销提交后修改，无需新增新认领单。", bill.getNotifications().get(0));
    }

    @Test
    public void rejectingATicketMarksTheNoticeAndTheSignDeal() {
        FormView ticket = Host.open("cas_claimannounce", 406L, params());
        // Reject shows an opinion dialog first; nothing is written until that dialog returns data
        // and closes.
        ticket.invokeOperation("reject");
        FormView dialog = ticket.getShownForms().get(0);
        dialog.returnDataToParent(new HashMap<>(Collections.singletonMap("rejectOpinion", "Wrong payee")));
        dialog.close();
        // The returned opinion sets the notice to status 6 and becomes the sign deal's remark.
        assertEquals("6", DataStore.find("cas_claimcenterbill", 406).getString("claimstatus"));
        assertEquals("Wrong payee", DataStore.find("cdm_electronic_sign_deal", 601).getString("remark"));
        assertEquals("success: 操作成功", ticket.getNotifications().get(0));
    }

    @Test
    public void theTradeNumberOpensItsSourceAndAMissingSourceIsNamed() {
        // The trade number link opens the record 301 named by the notice's sourceid.
        bill.getControl("tradedetailno").click();
        assertEquals(301L, lastShown().getModel().getDataEntity().getPkValue());
        // With that source deleted, the same click gives a tip instead of opening a form.
        DataStore.delete("bei_transdetail_cas", Collections.singletonList(301L));
        bill.getControl("tradedetailno").click();
        assertEquals("tip: 此银行收付处理单未找到,请检查该单是否被删除", bill.getNotifications().get(0));
    }
}
