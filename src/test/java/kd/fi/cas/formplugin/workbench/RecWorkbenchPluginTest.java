/*
 * Tests the receipt workbench list over five credit details of org 1 (601 to 605) and receipt 901
 * of 600 on the same account. Actions run on selected rows through click. Their outcome is read
 * from the last notification, the last shown form, or the stored fields of details and receipts.
 * The tests cover the posted and pending cards, posting by rule and by hand, auto match,
 * confirming with and without the hand-link parameter, cancelling a plain or claimed posting, and
 * the settings buttons.
 */
package kd.fi.cas.formplugin.workbench;

import static kd.fi.cas.formplugin.workbench.WorkbenchData.data;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.detail;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.field;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.shown;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.fi.cas.formplugin.FormTestBase;

public class RecWorkbenchPluginTest extends FormTestBase {

    private ListView bench;

    @Before
    public void openBench() {
        WorkbenchData.load();
        // All five details are credits. 603 carries a claim notice and 605 is already posted
        // (receredtype 3). The 600 of detail 604 equals the unmatched 600 of receipt 901 on
        // account 21.
        data("{'bei_transdetail_cas': [" + detail(601, 5, -1500, "'oppunit': 'Customer A'") + ", "
            + detail(602, 6, -2500, "") + ", " + detail(603, 7, -800, "'claimnoticebillno': 'CN001'") + ", "
            + detail(604, 8, -600, "") + ", " + detail(605, 9, -300, "'receredtype': '3'") + "],"
            + " 'cas_recbill': [{'id': 901, 'billno': 'RB901', 'accountbank': 21, 'currency': 11, 'billstatus': 'C',"
            + " 'bizdate': '2024-03-08', 'actrecamt': 600, 'unmatchamountrec': 600, 'matchflag': '0'}]}");
        // The list is searched for orgs 1 and 2 and March.
        bench = WorkbenchData.open("cas_intelrec");
    }

    /**
     * Selects the given details before clicking the toolbar item, so the item acts on them.
     */
    private void click(String item, Object... pks) {
        bench.select(pks);
        bench.clickItem(item);
    }

    private Object card(String field) {
        return bench.getModel().getValue(field);
    }

    @Test
    public void cardsCountPostedPendingAndInTransitReceipts() {
        // Only 605 is posted (300). The other four are pending: 1,500 + 2,500 + 800 + 600 = 5,400.
        assertEquals(1, card("accounted_num"));
        assertEquals("300.00", card("accounted_amount"));
        assertEquals(4, card("noaccounted_num"));
        assertEquals("5,400.00", card("noaccounted_amount"));
        assertEquals("已入账", card("progtext"));

        click("dorule", 601L);
        bench.getControl("rec_panel").click();
        ListView receipts = (ListView) shown(bench);
        assertEquals(1, receipts.getRows().size());
        // The receipt panel opens the receipt list filtered to statuses A, B, C and E.
        assertEquals(Arrays.asList("A", "B", "C", "E"), receipts.getFormShowParameter().getCustomParam("billstatus"));
    }

    @Test
    public void postingByRuleSkipsDetailsUnderAClaimNotice() {
        // 603 fails because of its claim notice while 601 and 602 post, which gives 3, 2 and 1 in
        // the result title.
        click("dorule", 601L, 602L, 603L);
        FormView result = shown(bench);
        assertEquals("共3张单据，入账成功2张，失败1张", result.getFormShowParameter().getCustomParam("title"));
        assertTrue(((String) result.getFormShowParameter().getCustomParam("errorMsg"))
            .contains("已进行通知认领，请取消通知后再执行操作！交易明细（编号：TD603）入账失败"));
        // A rule posting makes a receipt numbered RB- plus the detail's number, with source type
        // bei_transdetail, and writes that number back to the detail.
        assertEquals("RB-TD601", field("bei_transdetail_cas", 601, "recedbillnumber"));
        assertEquals("bei_transdetail", DataStore.select("cas_recbill", new QFilter[] {
            new QFilter("billno", "=", "RB-TD602")}).get(0).getString("sourcebilltype"));

        // A detail that matches a receipt is left for the confirm form.
        click("dorule", 604L);
        // The confirm form opens with opflag rule, and 604 stays pending (receredtype 0).
        assertEquals("rule", shown(bench).getFormShowParameter().getCustomParam("opflag"));
        assertEquals("0", field("bei_transdetail_cas", 604, "receredtype"));
    }

    @Test
    public void postingByHandRunsWithTheEnteredValues() {
        // The hand posting runs only when its dialog closes, using the values the dialog returned,
        // and sets the detail's receredway to hand.
        click("dohand", 601L);
        Map<String, Object> values = new HashMap<>();
        values.put("description", "Rent");
        shown(bench).returnDataToParent(values);
        shown(bench).close();
        assertEquals("success: 手工入账成功!", last(bench));
        assertEquals("hand", field("bei_transdetail_cas", 601, "receredway"));
    }

    @Test
    public void autoMatchLeavesOutClaimNoticedDetails() {
        // A selection made only of claim-noticed details is refused outright. 601 finds no match,
        // while 604, which equals receipt 901, opens the auto match result form.
        click("automatch", 603L);
        assertEquals("tip: 选择的所有数据都已进行通知认领，请取消通知后再执行操作！", last(bench));
        click("automatch", 601L);
        assertEquals("tip: 无自动匹配结果。可能是未配置自动匹配规则，或根据规则未匹配到业务单据。", last(bench));
        click("automatch", 604L);
        assertEquals("cas_automatchresult", shown(bench).getFormShowParameter().getFormId());
    }

    @Test
    public void confirmingPostsPendingDetailsOrOpensTheBillChoice() {
        // Confirming needs pending details: 605 on the posted tab is refused, while 601 on the
        // pending tab becomes receredtype 3.
        tab(bench, "alrecord");
        click("recered", 605L);
        assertEquals("tip: 只有“待入账”状态的交易明细才能进行确认已入账操作。", last(bench));
        tab(bench, "norecord");
        click("recered", 601L);
        assertEquals("success: 确认已入账成功!", last(bench));
        assertEquals("3", field("bei_transdetail_cas", 601, "receredtype"));

        // After cs115 is turned on for org 1, a selection that holds claim-noticed 603 is refused,
        // and 604 opens the bill choice form of type rec.
        WorkbenchData.handLink(1);
        click("recered", 602L, 603L);
        assertEquals("tip: 已进行通知认领，请取消通知后再执行操作！", last(bench));
        click("recered", 604L);
        FormView choice = shown(bench);
        assertEquals("rec", choice.getFormShowParameter().getCustomParam("type"));
        // Picking receipt 901 through the billno list and confirming links it to 604, which stamps
        // 901's bankcheckflag with TD604. Cancelling that posting clears the flag and puts 604
        // back to pending.
        choice.getModel().setValue("billtype", "cas_recbill", 0);
        choice.getControl("billno").click();
        ListView list = (ListView) shown(choice);
        list.select(901L);
        list.returnDataToParent(list.getSelectedRows());
        list.close();
        choice.invokeOperation("btnok");
        assertEquals("success: 手工关联入账成功!", last(bench));
        assertEquals("TD604", field("cas_recbill", 901, "bankcheckflag"));

        tab(bench, "alrecord");
        click("cancelrecered", 604L);
        assertEquals("success: 取消入账成功!", last(bench));
        assertEquals("0", field("bei_transdetail_cas", 604, "receredtype"));
        assertEquals(null, field("cas_recbill", 901, "bankcheckflag"));
    }

    @Test
    public void cancellingAPostingDeletesTheSavedReceiptOnly() {
        // The cancel is refused for 602 once its receipt is moved to status B. 601's receipt, left
        // as the posting made it, is deleted and the detail's isreced is cleared.
        click("dorule", 601L, 602L);
        DynamicObject receipt = DataStore.select("cas_recbill", new QFilter[] {new QFilter("billno", "=", "RB-TD602")}).get(0);
        receipt.set("billstatus", "B");
        DataStore.save(receipt);
        tab(bench, "alrecord");
        click("cancelrecered", 602L);
        assertEquals("tip: 操作失败！交易明细（编号：TD602）生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。", last(bench));
        click("cancelrecered", 601L);
        assertEquals("success: 取消入账成功!", last(bench));
        assertFalse(DataStore.select("cas_recbill", new QFilter[] {new QFilter("billno", "=", "RB-TD601")}).size() > 0);
        assertEquals(false, field("bei_transdetail_cas", 601, "isreced"));

        // 606 counts as posted but carries smartmatch 1, so cancelling it as a posting is refused;
        // 605 has no smartmatch, so cancelling it as a match is refused. The refresh brings 606
        // into the list.
        data("{'bei_transdetail_cas': [" + detail(606, 10, -50, "'receredtype': '3', 'smartmatch': '1'") + "]}");
        bench.refresh();
        click("cancelrecered", 606L);
        assertTrue(last(bench).startsWith("tip: 操作失败！交易明细（编号：TD606）不是经入账操作的记录。"));
        click("cancelmatch", 605L);
        assertTrue(last(bench).startsWith("tip: 操作失败！交易明细（编号：TD605）不是已自动匹配记录。"));
    }

    @Test
    public void aClaimedPostingIsUndoneInTheClaimCentreOrAfterItsChange() {
        // 607's receipt RB907 comes from the claim centre, and claim centre bill CN7 has isunclaim
        // set, so the cancel is sent to the claim centre.
        data("{'bei_transdetail_cas': [" + detail(607, 11, -70, "'receredtype': '3', 'claimnoticebillno': 'CN7',"
            + " 'recedbillnumber': 'RB907'") + "],"
            + " 'cas_recbill': [{'id': 907, 'billno': 'RB907', 'billstatus': 'A', 'sourcebilltype': 'cas_claimcenterbill',"
            + " 'sourcebillid': 'x'}],"
            + " 'cas_claimcenterbill': [{'id': 71, 'billno': 'CN7', 'claimstatus': 'B', 'isunclaim': true}]}");
        tab(bench, "alrecord");
        click("cancelrecered", 607L);
        assertEquals("tip: 经未认领入账的数据,请到认领中心取消入账。", last(bench));

        // Once claim bill CN7 of claimtype 3 exists, the cancel stops with a message to handle the
        // change first.
        data("{'cas_claimbill': [{'id': 72, 'claimno': 'CN7', 'claimtype': '3'}]}");
        click("cancelrecered", 607L);
        assertEquals("success: 该交易明细已经发生了收款业务变更操作,请先进行收款业务变更处理。", last(bench));
    }

    @Test
    public void settingsOpenTheirLists() {
        // Each settings button opens the list of its own bill form.
        bench.clickItem("matchrulesetting");
        assertEquals("cas_smartmatch", ((ListView) shown(bench)).getBillFormId());
        bench.clickItem("rulesetting");
        assertEquals("cas_recpayrule", ((ListView) shown(bench)).getBillFormId());
    }
}
