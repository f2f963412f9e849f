/*
 * Drives the payment-bill list (cas_paybill) through the stub Host by clicking toolbar items, then
 * checks the notifications, opened forms, log lines and stored bill statuses that follow. Each
 * test starts from the four bills seeded in loadBills. Several tests pass extra rows, such as app
 * parameters or another bill, to data before or after opening the list, so the next open, search
 * or click sees them. The helpers list, click, status and cs wrap the steps the tests repeat.
 * Statuses are single letters: A saved, B after submit, C audited and D paid.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

/**
 * Relies on data, params and last from FormTestBase to seed rows, build show parameters and read
 * the latest notification.
 */
public class PaymentBillListTest extends FormTestBase {

    /** Bills of org 1: 1001 and 1002 audited (1002 in another currency), 1003 saved (SYN), 1004 paid. */
    @Before
    public void loadBills() {
        // Bill 1003 has one entry row with a payable amount and one empty row, which the submit
        // test expects to see dropped. The bank pay bills give 1001 two downstream bills a day
        // apart and 1002 one, so tracing 1001 alone opens the newer 2002 and tracing both lists
        // three rows.
        data("{'bos_org': [{'id': 1, 'name': 'Org One'}], 'bd_currency': [{'id': 11}, {'id': 12}],"
            + "'cas_cashmgtinit': [{'id': 31, 'org': 1, 'standardcurrency': 11, 'isfinishinit': true}],"
            + "'bos_billtype': [{'id': 103}, {'id': 104}],"
            + "'cas_paybill': ["
            + "  {'id': 1001, 'billno': 'FK-1', 'org': 1, 'billstatus': 'C', 'billtype': 103, 'dpcurrency': 11,"
            + "   'basecurrency': 11, 'currency': 11},"
            + "  {'id': 1002, 'billno': 'FK-2', 'org': 1, 'billstatus': 'C', 'billtype': 103, 'dpcurrency': 12,"
            + "   'basecurrency': 11, 'currency': 12, 'isdiffcur': true},"
            + "  {'id': 1003, 'billno': 'FK-3', 'org': 1, 'billstatus': 'A', 'billtype': 104, 'dpcurrency': 11,"
            + "   'basecurrency': 11, 'sourcebilltype': 'cas_recbill', 'entry': [{'id': 1, 'e_payableamt': 5}, {'id': 2}]},"
            + "  {'id': 1004, 'billno': 'FK-4', 'org': 1, 'billstatus': 'D', 'billtype': 103, 'dpcurrency': 11,"
            + "   'basecurrency': 11}],"
            + "'bei_bankpaybill': [{'id': 2001, 'sourcebillid': 1001, 'createtime': '2026-01-01 10:00'},"
            + "  {'id': 2002, 'sourcebillid': 1001, 'createtime': '2026-01-02 10:00'},"
            + "  {'id': 2003, 'sourcebillid': 1002, 'createtime': '2026-01-02 10:00'}]}");
    }

    private static ListView list() {
        // Opens with no custom parameters, so the full toolbar is expected, unlike the
        // dispatch-centre and traced-list cases below.
        return Host.openList("cas_paybill", params());
    }


    /** Clicks a toolbar item; the last notification shown after it. */
    private static String click(ListView view, String item) {
        view.clickItem(item);
        // Reads the last notification right after the click, so anything shown later, for example
        // after answering a confirm, is not part of the result.
        return last(view);
    }

    private static String status(long pk) {
        // Reads the stored row rather than the view, so the result reflects only what an operation
        // actually persisted.
        return DataStore.find("cas_paybill", pk).getString("billstatus");
    }

    private static void cs(String key, Object value) {
        // The key and value are spliced as text into single-quoted JSON, so neither may contain a
        // single quote. The value is stored as its string form, so cs("cs1046", "diff") seeds
        // value 'diff' for org 1.
        data("{'bos_appparam': [{'app': 'cas', 'org': 1, 'key': '" + key + "', 'value': '" + value + "'}]}");
    }

    @Test
    public void fromTheDispatchCentreTheListHidesItsEditButtons() {
        // isUnTreated true with status A is the parameter set under which both the audit and new
        // buttons must be hidden.
        ListView view = Host.openList("cas_paybill", params("isUnTreated", true, "status", "A"));
        assertEquals(Boolean.FALSE, view.isVisible("tblcheck"));
        assertEquals(Boolean.FALSE, view.isVisible("tblnew"));
    }

    @Test
    public void endorseButtonsFollowTheDraftParametersOfTheSearchedOrgs() {
        ListView view = list();
        // Endorse is visible before any search, showing the default state ahead of any org filter.
        assertEquals(Boolean.TRUE, view.isVisible("endorse"));
        view.search("org.id", java.util.Arrays.asList((Object) 1L));
        // Org 1 has no cdm ischeck parameter, so recbook stays hidden after searching it.
        assertEquals(Boolean.FALSE, view.isVisible("recbook"));
        // Seeding ischeck for org 2 only after the list is open shows that visibility is
        // recomputed on each search, not only at open.
        data("{'bos_appparam': [{'app': 'cdm', 'org': 2, 'key': 'ischeck', 'value': true}]}");
        view.search("org.id", java.util.Arrays.asList((Object) 2L));
        assertEquals(Boolean.TRUE, view.isVisible("recbook"));
    }

    @Test
    public void newByTypeAndOpeningABillPickTheirLayout() {
        ListView view = list();
        // New-by-type opens the synonym layout and stamps entrance SYN on the new bill.
        view.clickItem("tblnew4syn");
        FormView bill = view.active();
        assertEquals("cas_paybill_synonym", bill.getFormShowParameter().getFormId());
        assertEquals("SYN", bill.getModel().getValue("entrance"));
        bill.close();
        // Bill 1003 (type 104, sourced from a receipt bill) also opens in the synonym layout, with
        // the showConer parameter set.
        view.getGrid().showBill(1003L);
        BillShowParameter opened = (BillShowParameter) view.active().getFormShowParameter();
        assertEquals("cas_paybill_synonym", opened.getFormId());
        assertEquals(Boolean.TRUE, opened.getCustomParam("showConer"));
    }

    @Test
    public void deletingACollaborationBillAsksFirst() {
        ListView view = list();
        // 1003 has sourcebilltype cas_recbill, so deleting it raises a confirm first, and the row
        // is gone only after Yes.
        view.select(1003L);
        assertEquals("confirm: FK-3付款单由内部收付协同业务自动生成，是否确认删除？ YesNo", click(view, "tbldel"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(DataStore.find("cas_paybill", 1003L));
    }

    @Test
    public void payRefusesWrongStatusesAndMixedBatches() {
        ListView view = list();
        // With nothing selected, pay stops before any status check.
        assertEquals("error: 请选择要执行的数据!", click(view, "tblpay"));
        // 1004 is already paid (D), so pay is refused.
        view.select(1004L);
        assertEquals("error: 只有已审核的付款单才能付款。", click(view, "tblpay"));
        // With cs1046 set to diff, a batch holding 1002 (isdiffcur, currency 12) is refused as a
        // whole, even though 1001 alone could pay.
        cs("cs1046", "diff");
        view.select(1001L, 1002L);
        assertEquals("error: 存在异币别需要确认付款的单据，不能批量确认付款。", click(view, "tblpay"));
        // A single audited same-currency bill pays straight from C to D.
        view.select(1001L);
        view.clickItem("tblpay");
        assertEquals("D", status(1001L));
    }

    @Test
    public void aBatchPayWithThePayDateOptionAsksForTheDateFirst() {
        // With the paydate option, a batch pay opens one date form and leaves 1001 at C until that
        // form is confirmed.
        cs("cs1046", "paydate");
        ListView view = list();
        view.select(1001L, 1002L);
        view.clickItem("tblpay");
        assertEquals("C", status(1001L));
        assertTrue(view.getShownForms().size() == 1);
    }

    @Test
    public void thePayDateStartsAtTheExpectedDateAndOkPays() {
        cs("cs1046", "paydate");
        // Bill 1005 carries an expected date, which the date dialog is expected to prefill.
        data("{'cas_paybill': [{'id': 1005, 'billno': 'FK-5', 'org': 1, 'billstatus': 'C', 'billtype': 103,"
            + " 'dpcurrency': 11, 'basecurrency': 11, 'currency': 11, 'expectdate': '2026-01-10'}]}");
        ListView view = list();
        view.select(1005L);
        view.clickItem("tblpay");
        FormView dialog = view.active();
        assertEquals("2026-01-10", Host.display(dialog.getModel().getValue("paydate")));
        // OK on the dialog performs the pay, moving 1005 to D.
        dialog.getControl("btnok").click();
        assertEquals("D", status(1005L));
    }

    @Test
    public void draftRegistrationMakesThePayableDraftOnce() {
        // Settlement type 70 has settlementtype 6 and cdm isdraft is on for org 1. Bill 1006 is
        // audited with payee name P, which should become the receiver of the payable draft.
        data("{'bd_settlementtype': [{'id': 70, 'settlementtype': '6'}],"
            + "'bos_appparam': [{'app': 'cdm', 'org': 1, 'key': 'isdraft', 'value': true}],"
            + "'cas_paybill': [{'id': 1006, 'billno': 'FK-6', 'org': 1, 'billstatus': 'C', 'billtype': 103,"
            + " 'currency': 11, 'actpayamt': 80, 'settletype': 70, 'payeename': 'P'}]}");
        ListView view = list();
        view.select(1006L);
        // The first registration creates one cdm_payablebill. The second is only tipped as already
        // registered, so the count stays 1.
        view.clickItem("tblrecbook");
        assertEquals("P", DataStore.select("cdm_payablebill", null).get(0).get("receivername"));
        assertEquals("tip: 付款单已进行开票登记！", click(view, "tblrecbook"));
        assertEquals(1, DataStore.select("cdm_payablebill", null).size());
    }

    @Test
    public void cancelPayNeedsASelectionAndConfirmsSettledBills() {
        // A settlement record points at 1004, so cancelling its payment must ask first.
        data("{'ap_settlerecord': [{'id': 5, 'mainbillentity': 'cas_paybill', 'mainbillid': 1004}]}");
        ListView view = list();
        // With nothing selected, the selection tip comes before any settlement check.
        assertEquals("tip: 请选择要执行的数据!", click(view, "tblcancelpay"));
        view.select(1004L);
        view.clickItem("tblcancelpay");
        assertTrue(last(view).startsWith("confirm: (FK-4)单据已经完成结算"));
        // The status stays D while the confirm is open. Only Yes rolls it back to C.
        assertEquals("D", status(1004L));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("C", status(1004L));
    }

    @Test
    public void voidTakesOneBillAndAConfirm() {
        ListView view = list();
        view.select(1001L, 1002L);
        // Void accepts exactly one bill, so two selected bills give a tip and nothing runs.
        assertEquals("tip: 作废仅支持对单张单据处理，请修改选择范围。", click(view, "tblinvalid"));
        view.select(1001L);
        view.clickItem("tblinvalid");
        view.answerConfirm(MessageBoxResult.Yes);
        // After Yes, the host log records the invalid operation for 1001 only.
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("operation invalid (invalid) succeeded [1001]")));
    }

    @Test
    public void recbookWithNothingSelectedAsksForOneBill() {
        // recbook needs exactly one bill; with none selected it tips before any status check.
        assertEquals("tip: 请选择单条数据！", click(list(), "tblrecbook"));
    }

    @Test
    public void endorseAndRecbookCheckTheBillFirst() {
        ListView view = list();
        view.select(1003L);
        // 1003 is saved (A), so both endorse and registration are refused on status.
        assertEquals("tip: 只有已审核状态的单据允许背书。", click(view, "tblendorse"));
        assertEquals("tip: 只有已审核状态的单据允许开票登记。", click(view, "tblrecbook"));
        view.select(1001L);
        // 1001 is audited and passes the status check, then is stopped by a later check whose
        // message is matched only by fragment.
        view.clickItem("tblrecbook");
        assertTrue(last(view), last(view).contains("开票登记仅适用"));
    }

    @Test
    public void submitFromTheListDropsEmptyRows() {
        ListView view = list();
        // Submit also needs a selection.
        assertEquals("tip: 请选择要执行的数据!", click(view, "tblbeforesubmit"));
        view.select(1003L);
        view.clickItem("tblbeforesubmit");
        // Submitting 1003 moves it from A to B. Its empty second entry row is removed, leaving the
        // one row that has a payable amount.
        assertEquals("B", status(1003L));
        assertEquals(1, DataStore.find("cas_paybill", 1003L).getDynamicObjectCollection("entry").size());
    }

    @Test
    public void followUpsOpenTheirForms() {
        ListView view = list();
        view.clickItem("tblchargeback");
        view.select(1001L);
        // With 1001 selected, chargeback opens the cas_chargeback form.
        view.clickItem("tblchargeback");
        assertEquals("cas_chargeback", view.active().getFormShowParameter().getFormId());
        view.active().close();
        view.clickItem("barviewdiagram");
        assertEquals("wf_viewflowchart", view.active().getFormShowParameter().getFormId());
        view.active().close();
        // 1001 has no settlement records and no linked drafts in the seed, so both lookups end in
        // tips.
        assertEquals("tip: 暂无结算记录。", click(view, "viewsettle"));
        assertEquals("tip: 暂无关联的票据记录。", click(view, "viewdrafbill"));
        // trackdownchgbill is invoked as an operation rather than a toolbar click, so its tip is
        // read with last.
        view.invokeOperation("trackdownchgbill");
        assertEquals("tip: 此单无变更单", last(view));
        assertEquals("success: 加急成功", click(view, "tblurgentpay"));
        view.invokeOperation("unitecommitbe");
        assertEquals("success: 合并提交银企成功！", last(view));
    }

    @Test
    public void bankSubmitOfTheSelectedBillsWaitsForTheSecondSignatureWhenAsked() {
        // Org 0's signoperations lists beforecommitbe, so bank submit is expected to wait for a
        // client signature.
        data("{'bos_appparam': [{'app': 'bos', 'org': 0, 'key': 'signoperations', 'value': 'beforecommitbe'}]}");
        ListView view = list();
        view.select(1001L, 1002L);
        view.clickItem("tblcommitbe");
        String log = String.join("\n", Host.takeLog());
        // The single substring pins the order: the client sign request, the cancelled toolbar
        // item, then beforecommitbe run for both bills with the sign callback flag. Only after
        // that does commitbe itself run.
        assertTrue(log, log.contains("client sign signbeforecommitbe\n[bos_list:cas_paybill] item tblcommitbe cancelled\n"
            + "[bos_list:cas_paybill] operation beforecommitbe (beforecommitbe) succeeded [1001, 1002] {ishasright=true, signCallbackFlag=true"));
        assertTrue(log.contains("operation commitbe (commitbe) succeeded [1001, 1002] {}"));
    }

    @Test
    public void traceOpensTheNewestBankBillOfOneBillOrListsThoseOfSeveral() {
        ListView view = list();
        view.select(1001L);
        // For one bill, trace opens the newest of its bank pay bills: 2002 rather than 2001.
        view.clickItem("tracebankpaymentbill");
        BillShowParameter one = (BillShowParameter) view.active().getFormShowParameter();
        assertEquals(2002L, one.getPkId());
        assertEquals("cbei", one.getCustomParam("checkRightAppId"));
        view.active().close();
        view.select(1001L, 1002L);
        // For several bills, trace opens a list of all their bank pay bills (two for 1001 plus one
        // for 1002) marked with istmctracebillop yes.
        view.clickItem("tracebankpaymentbill");
        ListView traced = (ListView) view.active();
        assertEquals(3, traced.getRows().size());
        FormShowParameter parameter = traced.getFormShowParameter();
        assertEquals("yes", parameter.getCustomParam("istmctracebillop"));
        traced.close();
        view.select(1003L);
        // 1003 has no bank pay bill, so the trace only tips.
        assertEquals("tip: 没有生成对应的下游单据。", click(view, "tracebankpaymentbill"));
    }

    @Test
    public void aTracedListHidesItsToolbarAndCommonFilters() {
        // These are the parameters a traced list is opened with. They hide the toolbar and the
        // filter container and leave no filter columns.
        ListView view = Host.openList("cas_paybill", params("isshowtoolbarap", "no", "istmctracebillop", "yes"));
        assertEquals(Boolean.FALSE, view.isVisible("toolbarap"));
        assertEquals(Boolean.FALSE, view.isVisible("filtercontainerap"));
        assertTrue(view.getFilterColumns().isEmpty());
    }
}
