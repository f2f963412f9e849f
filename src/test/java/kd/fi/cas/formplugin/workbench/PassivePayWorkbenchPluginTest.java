/*
 * Tests the debit side of the cas_intelpay bench: the pending and posted tabs, posting by rule, by
 * hand and by confirm, auto match, cancelling postings and matches, the settings and link buttons,
 * and the org rights check. Setup stores details 501–505 (504 is already posted; 505 is in company
 * 2 on account 22 for 700) and payment bill 702 on account 22 for 700. generated finds the bill a
 * detail produced through sourcebillid. posted adds detail 506, bill 706 and a link row between
 * them for the cancel tests. Outcomes are read from notifications, shown forms and stored fields.
 */
package kd.fi.cas.formplugin.workbench;

import static kd.fi.cas.formplugin.workbench.WorkbenchData.data;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.detail;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.field;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.shown;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.fi.cas.formplugin.FormTestBase;

public class PassivePayWorkbenchPluginTest extends FormTestBase {

    /**
     * The bench under test, reopened before each test.
     */
    private ListView bench;

    @Before
    public void openBench() {
        WorkbenchData.load();
        data("{'bei_transdetail_cas': [" + detail(501, 5, 1000, "'oppunit': 'Supplier A'") + ", "
            + detail(502, 6, 2000, "") + ", " + detail(503, 7, 500, "") + ", "
            + detail(504, 8, 800, "'receredtype': '3'") + ", "
            + "{'id': 505, 'billno': 'TD505', 'company': 2, 'accountbank': 22, 'currency': 11, 'bizdate': '2024-03-09',"
            + " 'debitamount': 700}],"
            + " 'cas_paybill': [" + bill(702, 22, 700, "'bizdate': '2024-03-09'") + "]}");
        bench = WorkbenchData.open("cas_intelpay");
    }

    private static String bill(long id, long account, int amount, String more) {
        // Puts the amount into the actual, total and unmatched fields alike, and appends the extra
        // JSON only when it is non-empty, so an empty string adds no dangling comma.
        return "{'id': " + id + ", 'billno': 'PB" + id + "', 'billtype': 95, 'payeracctbank': " + account
            + ", 'dpcurrency': 11, 'billstatus': 'C', 'actpayamt': " + amount + ", 'totalpayamt': " + amount
            + ", 'unmatchamountpay': " + amount + ", 'matchflag': '0'" + (more.isEmpty() ? "" : ", " + more) + "}";
    }

    /** The payment bill made from the detail. */
    private static DynamicObject generated(long detailId) {
        // sourcebillid is compared as a string, so the id is converted. get(0) throws when the
        // detail produced no bill.
        return DataStore.select("cas_paybill", new QFilter[] {new QFilter("sourcebillid", "=", String.valueOf(detailId))})
            .get(0);
    }

    private static void submit(DynamicObject bill) {
        // Status B marks the bill as submitted, which blocks cancelling the posting that produced
        // it.
        bill.set("billstatus", "B");
        DataStore.save(bill);
    }

    /** A posted detail 506 of 900 linked to bill 706 of 900. */
    private static void posted(String detailMore, String billMore) {
        // Detail 506 is stored already posted with type "3". The link row is what the hand-posting
        // cancel removes.
        data("{'bei_transdetail_cas': [" + detail(506, 10, 900, "'receredtype': '3', " + detailMore) + "],"
            + " 'cas_paybill': [" + bill(706, 21, 900, billMore) + "],"
            + " 'botp_link': [{'sourceentity': 'bei_transdetail_cas', 'sourceid': 506, 'targetentity': 'cas_paybill',"
            + " 'targetid': 706}]}");
    }

    private void click(String item, Object... pks) {
        // The selection must be made before the click, because the item acts on the selected rows.
        bench.select(pks);
        bench.clickItem(item);
    }

    @Test
    public void theTabsShowPendingOrPostedDebitDetails() {
        // The pending tab leaves out 504, which is stored as posted, and the posted tab shows only
        // 504.
        assertEquals(Arrays.asList(501L, 502L, 503L, 505L), bench.getRows());
        tab(bench, "alrecord");
        assertEquals(Collections.singletonList(504L), bench.getRows());
    }

    @Test
    public void postingByRuleMakesASavedPaymentBillOfEachDetail() {
        // Each detail gets its own saved bill in status A with the detail's amount (1000 for 501)
        // and its counterparty as payee. The detail records the bill number, and both details
        // leave the pending tab.
        click("dorule", 501L, 502L);
        assertEquals("success: 按规则入账成功!", last(bench));
        assertEquals(Arrays.asList(503L, 505L), bench.getRows());
        assertEquals("PB-TD501", field("bei_transdetail_cas", 501, "recedbillnumber"));
        DynamicObject bill = generated(501);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal(1000).compareTo(bill.getBigDecimal("actpayamt")));
        assertEquals("Supplier A", bill.getString("payeename"));
    }

    @Test
    public void onlyPendingDetailsArePostedAndFailuresAreListed() {
        tab(bench, "alrecord");
        // A posted detail cannot be posted again.
        click("dorule", 504L);
        assertEquals("tip: 只有“待入账”状态的交易明细才能进行入账操作。", last(bench));

        tab(bench, "norecord");
        // The rows are selected before 502 is stored as posted, so the click sees one detail that
        // is still pending and one that no longer is. The operation result form counts 2 details,
        // 1 success and 1 failure, and lists the failure's message.
        bench.select(501L, 502L);
        // Another person posted 502 meanwhile.
        data("{'bei_transdetail_cas': [" + detail(502, 6, 2000, "'receredtype': '3'") + "]}");
        bench.clickItem("dorule");
        FormView result = shown(bench);
        assertEquals("bos_operationresult", result.getFormShowParameter().getFormId());
        assertEquals("共2张单据，入账成功1张，失败1张", result.getFormShowParameter().getCustomParam("title"));
        assertTrue(((String) result.getFormShowParameter().getCustomParam("errorMsg")).contains("TD502 is posted already"));
    }

    @Test
    public void postingByHandPutsTheEnteredValuesOnTheBill() {
        // Values returned from cas_paybizinfo land on the generated bill, and the detail records
        // the hand way.
        click("dohand", 501L);
        assertEquals("cas_paybizinfo", shown(bench).getFormShowParameter().getFormId());
        Map<String, Object> values = new HashMap<>();
        values.put("description", "Bank fee");
        shown(bench).returnDataToParent(values);
        shown(bench).close();
        assertEquals("success: 手工入账成功!", last(bench));
        assertEquals("hand", field("bei_transdetail_cas", 501, "receredway"));
        assertEquals("Bank fee", generated(501).getString("description"));
    }

    @Test
    public void autoMatchShowsItsResultsOrSaysThereAreNone() {
        // Detail 501 finds no match and gets a tip. Detail 505 opens the result form, and bill 702
        // on its account holds the same 700.
        click("automatch", 501L);
        assertEquals("tip: 无自动匹配结果。可能是未配置自动匹配规则，或根据规则未匹配到业务单据。", last(bench));
        click("automatch", 505L);
        assertEquals("cas_automatchresult", shown(bench).getFormShowParameter().getFormId());
    }

    @Test
    public void confirmingWithHandLinkOpensTheBillChoiceForOneAccountAndCurrency() {
        // With hand link on for org 1, details 501 and 503 open a pay-side choice whose total is
        // 1000 + 500 = 1500.
        WorkbenchData.handLink(1);
        click("recered", 501L, 503L);
        FormView choice = shown(bench);
        assertEquals("cas_handselectbill", choice.getFormShowParameter().getFormId());
        assertEquals("pay", choice.getFormShowParameter().getCustomParam("type"));
        assertEquals(0, new BigDecimal(1500).compareTo((BigDecimal) choice.getFormShowParameter().getCustomParam("totalamount")));
        choice.close();

        // Detail 505 belongs to org 2, which has no hand link, so the mixed selection is refused.
        // After org 2 is enabled, the refusal is about the account or currency.
        click("recered", 501L, 505L);
        assertEquals("tip: 所选数据组织不一致,且部分开启手工关联业务单据,部分未开启手工关联,请检查", last(bench));
        WorkbenchData.handLink(2);
        click("recered", 501L, 505L);
        assertEquals("tip: 所选交易明细的银行账户或币别不一致，请重新选择。", last(bench));
    }

    @Test
    public void confirmingWithoutHandLinkPostsUnmatchedDetailsAndConfirmsMatchedOnes() {
        // Without hand link, a detail with no match is marked posted at once with type "3".
        click("recered", 501L);
        assertEquals("success: 确认入账成功!", last(bench));
        assertEquals("3", field("bei_transdetail_cas", 501, "receredtype"));

        // Detail 505 goes through cas_operationconfirm with alreadyEntered "0". The ids returned
        // in successPkIds drive the final message.
        click("recered", 505L);
        FormView confirm = shown(bench);
        assertEquals("cas_operationconfirm", confirm.getFormShowParameter().getFormId());
        assertEquals("0", confirm.getFormShowParameter().getCustomParam("alreadyEntered"));
        Map<String, Object> back = new HashMap<>();
        back.put("successPkIds", Collections.singletonList(505L));
        confirm.returnDataToParent(back);
        confirm.close();
        assertEquals("success: 入账成功!已对剩余记录确认已入账。", last(bench));
    }

    @Test
    public void cancellingAHandPostingFreesTheDetailAndTheBill() {
        // Bill 706 and its journal 811 carry F100 beside this detail's F506.
        posted("'ishandlink': true, 'bankcheckflag': 'F506'",
            "'bankcheckflag': 'F100,F506', 'bankcheckflag_tag': 'F100,F506', 'acttradedate': '2024-03-10'");
        data("{'cas_bankjournal': [{'id': 811, 'sourcebillid': 706, 'accountbank': 21, 'currency': 11,"
            + " 'bankcheckflag': 'F100,F506', 'tracedate': '2024-03-10'}]}");
        tab(bench, "alrecord");
        // Cancelling a hand posting resets the detail, strips only F506 from the bill's tag and
        // from the journal's flag (leaving F100), clears the bill's trade date and deletes the
        // link row.
        click("cancelrecered", 506L);
        assertEquals("success: 取消入账成功!", last(bench));
        assertEquals("0", field("bei_transdetail_cas", 506, "receredtype"));
        assertFalse((Boolean) field("bei_transdetail_cas", 506, "ishandlink"));
        assertEquals("F100", field("cas_paybill", 706, "bankcheckflag_tag"));
        assertNull(field("cas_paybill", 706, "acttradedate"));
        assertEquals("F100", field("cas_bankjournal", 811, "bankcheckflag"));
        assertTrue(DataStore.select("botp_link", null).isEmpty());
    }

    @Test
    public void cancellingARulePostingDeletesItsSavedBillOnly() {
        click("dorule", 501L, 502L);
        // Submitting 502's bill leaves it in status B, so cancelling 502 is refused with a tip
        // naming TD502.
        submit(generated(502));
        tab(bench, "alrecord");
        click("cancelrecered", 502L);
        assertEquals("tip: 操作失败！交易明细（编号：TD502）生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。", last(bench));
        // Cancelling 501 deletes its saved bill, so only 502's bill remains.
        click("cancelrecered", 501L);
        assertEquals("success: 取消入账成功!", last(bench));
        assertEquals("0", field("bei_transdetail_cas", 501, "receredtype"));
        assertEquals(1, DataStore.select("cas_paybill", new QFilter[] {new QFilter("sourcebillid", "in",
            Arrays.asList("501", "502"))}).size());

        data("{'bei_transdetail_cas': [" + detail(507, 11, 50, "'receredtype': '3', 'smartmatch': '1'") + "]}");
        // The refresh makes the newly stored detail 507 selectable. It was posted through a smart
        // match, so cancelling its posting is refused.
        bench.refresh();
        click("cancelrecered", 507L);
        assertTrue(last(bench).startsWith("tip: 操作失败！交易明细（编号：TD507）不是经入账操作的记录。"));
        tab(bench, "norecord");
        // A pending detail cannot be cancelled.
        click("cancelrecered", 503L);
        assertEquals("tip: 只有“已入账”状态的交易明细才能进行取消入账。", last(bench));
    }

    @Test
    public void cancellingARulePostingWithAHandPostingUndoesBoth() {
        click("dorule", 501L);
        posted("'ishandlink': true, 'bankcheckflag': 'F506'", "'bankcheckflag': 'F506', 'bankcheckflag_tag': 'F506'");
        tab(bench, "alrecord");
        // One cancel handles the rule-posted 501 and the hand-posted 506 together, and 501's bill
        // is deleted.
        click("cancelrecered", 501L, 506L);
        assertEquals("0", field("bei_transdetail_cas", 501, "receredtype"));
        assertTrue(DataStore.select("cas_paybill", new QFilter[] {new QFilter("sourcebillid", "=", "501")}).isEmpty());
    }

    @Test
    public void cancellingAnAutoMatchResetsTheDetailAndTheBill() {
        posted("'smartmatch': '1', 'autorecorpay': true, 'recedbillnumber': 'PB706'",
            "'billstatus': 'D', 'bankcheckflag': 'F506', 'bankcheckflag_tag': 'F506'");
        // Cancel match needs a posted detail.
        click("cancelmatch", 503L);
        assertEquals("tip: 只有“已入账”状态的交易明细才能进行取消匹配。", last(bench));
        tab(bench, "alrecord");
        // Detail 504 is not auto matched, so the whole selection is refused with a tip naming
        // TD504, even though 506 is.
        click("cancelmatch", 504L, 506L);
        assertEquals("tip: 操作失败！交易明细（编号：TD504）不是已自动匹配记录。只有自动匹配的记录，才能取消匹配。", last(bench));
        // Cancelling 506 alone resets its smart match to "0", empties its bill number and clears
        // bill 706's check flag.
        click("cancelmatch", 506L);
        assertEquals("success: 取消匹配成功!", last(bench));
        assertEquals("0", field("bei_transdetail_cas", 506, "smartmatch"));
        assertEquals("", field("bei_transdetail_cas", 506, "recedbillnumber"));
        assertNull(field("cas_paybill", 706, "bankcheckflag"));
    }

    @Test
    public void cancellingAnAutoMatchOfAPaidBillLeavesTheBillUnpaid() {
        posted("'smartmatch': '1', 'autorecorpay': true, 'recedbillnumber': 'PB706'", "'billstatus': 'D'");
        tab(bench, "alrecord");
        // The paid bill in status D returns to status C.
        click("cancelmatch", 506L);
        assertEquals("C", field("cas_paybill", 706, "billstatus"));
    }

    @Test
    public void settingsAndTheBillLinkOpenTheirForms() {
        // Both settings items open list forms of their rule entities.
        bench.clickItem("matchrulesetting");
        assertEquals("cas_smartmatch", ((ListView) shown(bench)).getBillFormId());
        bench.clickItem("rulesetting");
        assertEquals("cas_recpayrule", ((ListView) shown(bench)).getBillFormId());

        click("dorule", 501L);
        submit(generated(501));
        tab(bench, "alrecord");
        // The bill number link on the first posted row opens the submitted payment bill in view
        // status.
        bench.getGrid().clickHyperLink("recedbillnumber", 0);
        assertEquals(OperationStatus.VIEW, shown(bench).getFormShowParameter().getStatus());
        assertEquals("cas_paybill", shown(bench).getFormShowParameter().getFormId());
    }

    @Test(expected = KDBizException.class)
    public void aUserWithoutRightsInTheLoginOrgIsRefused() {
        // With org 1 deleted, posting by rule throws KDBizException.
        DataStore.delete("bos_org", Collections.singletonList(1L));
        click("dorule", 501L);
    }

    @Test
    public void theRuleConfirmFormsSummaryIsShown() {
        // Posting 505 by rule opens cas_enterconfirm with opflag rule.
        click("dorule", 505L);
        FormView confirm = shown(bench);
        assertEquals("cas_enterconfirm", confirm.getFormShowParameter().getFormId());
        assertEquals("rule", confirm.getFormShowParameter().getCustomParam("opflag"));
        Map<String, Object> result = new HashMap<>();
        // The returned counts are summarised as 3 in total, 2 succeeded and 3 − 2 = 1 failed, with
        // the error list in parentheses.
        result.put("totalCount", 3);
        result.put("successCount", 2);
        result.put("allErrorInfoList", Collections.singletonList("TD502: no rule"));
        Map<String, Object> back = new HashMap<>();
        back.put("operateResultMap", result);
        confirm.returnDataToParent(back);
        confirm.close();
        assertEquals("message: 共3张单据，入账成功2张，失败1张 (TD502: no rule)", last(bench));
    }
}
