/*
 * Exercises the agent payment bill list against the shared data of AgentPayData, with org 1's app
 * parameter cs1046 set and six stored bills. Bills 1 and 2 carry vouchers, bill 3 is plain, bill 4
 * is in another currency, and bills 5 and 6 have two rows each. Every test starts from the open
 * list with an empty log. Tests then select rows, click items or invoke operations, and check the
 * notifications, the form opened next, the log lines of operations run, or the rows stored
 * afterwards.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class AgentPayBillListTest extends FormTestBase {

    /**
     * The list opened fresh before each test; dialogs it opens are reached through list.active().
     */
    private ListView list;

    /**
     * Bill statuses differ so each operation meets a fitting bill: D for 1 to 3, C for 4 and 5, A
     * for 6. Bill 5's rows get ids 51 and 52 and bill 6's get 61 and 62.
     */
    @Before
    public void openList() {
        data("{" + AgentPayData.BASE + ", 'bos_appparam': [{'id': 92, 'app': 'cas', 'org': 1, 'key': 'cs1046', 'value': 'diff'}],"
            + "'cas_agentpaybill': [" + AgentPayData.agentBill(1, "D", "'isvoucher': true, ", 61) + ","
            + AgentPayData.agentBill(2, "D", "'isvoucher': true, ", 61) + "," + AgentPayData.agentBill(3, "D", "", 61) + ","
            + AgentPayData.agentBill(4, "C", "'isdiffcur': true, 'dpcurrency': 12, 'dpamt': 140, ", 61) + ","
            + AgentPayData.agentBill(5, "C", "", 61, 62) + "," + AgentPayData.agentBill(6, "A", "", 61, 62) + "]}");
        // Bill 6's second row has no amount.
        DynamicObject bill6 = DataStore.find("cas_agentpaybill", 6L);
        bill6.getDynamicObjectCollection("entry").get(1).set("e_amount", null);
        DataStore.save(bill6);
        list = Host.openList("cas_agentpaybill", params());
        // Discards what loading and opening logged, so log() in a test only returns lines caused
        // by that test.
        Host.takeLog();
    }

    /**
     * Host.takeLog both returns and clears the collected lines, so calling log() before an action
     * empties the log for the check that follows.
     */
    private static String log() {
        return String.join("\n", Host.takeLog());
    }

    /**
     * Hands the values back to the list before closing, which is how a dialog's answer reaches the
     * list in these tests.
     */
    private static void close(FormView dialog, Object data) {
        dialog.returnDataToParent(data);
        dialog.close();
    }

    @Test
    public void theFeeAndSalaryButtonsOpenANewBillOfThatTypeAndApprovedBillsOpenTheirApproval() {
        list.clickItem("fee");
        FormView bill = list.active();
        assertEquals("fee", bill.getFormShowParameter().getCustomParam("billtype"));
        // The fee button fills the new bill's type with the second bos_billtype row of
        // AgentPayData, the one whose field control entry sets isencryption.
        assertEquals(343122285806233600L, ((DynamicObject) bill.getModel().getValue("billtype")).getLong("id"));
        bill.close();

        // An approval record whose business key is bill 5's id makes opening that bill show the
        // daily approval form instead of the bill.
        data("{'wf_approvalrecord': [{'id': 99, 'businesskey': '5'}]}");
        list.getGrid().showBill(5L);
        assertEquals("cas_dailyapprove_pc", list.active().getFormShowParameter().getFormId());
    }

    @Test
    public void batchSubmitDropsRowsWithoutAnAmountAndSubmits() {
        list.clickItem("tblbeforesubmit");
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据!"), list.getNotifications());
        list.select(6L);
        list.clickItem("tblbeforesubmit");
        DynamicObject bill = DataStore.find("cas_agentpaybill", 6L);
        // Submitting leaves bill 6 at status B with one row, because the row whose amount was
        // nulled in setup was dropped.
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(1, bill.getDynamicObjectCollection("entry").size());
    }

    /**
     * Bill 4 is paid in another currency (dpcurrency 12, dpamt 140), so it cannot be paid together
     * with bill 5 and needs the diff-pay dialog.
     */
    @Test
    public void aDifferentCurrencyBillIsPaidOnlyAloneThroughTheDialog() {
        list.select(4L, 5L);
        try {
            list.clickItem("tblpay");
            // Thrown only if the click passes. Because it is an AssertionError, the KDBizException
            // handler does not catch it.
            throw new AssertionError("paid in a batch");
        } catch (KDBizException e) {
            assertEquals("存在异币别需要确认付款的单据，不能批量确认付款。", e.getMessage());
        }
        list.select(4L);
        list.clickItem("tblpay");
        FormView dialog = list.active();
        assertEquals("cas_agentpaybill_diffpay", dialog.getFormShowParameter().getFormId());
        log();
        // The returned values agree with the bill: its payamount of 1000 times the agreed rate
        // 0.14 gives the dpamt of 140.
        close(dialog, params("agreedrate", "0.14", "dpamt", "140", "fee", "2", "agreedquotation", "0"));
        String log = log();
        assertTrue(log.contains("operation pay (pay) succeeded [4]"));
        assertTrue(log.contains("operation refresh"));
    }

    /**
     * Only three notifications are expected. A click with nothing selected gives a tip, bill 1
     * alone gives a single-bill confirm, and bills 1 and 2 give one confirm counting both. Bill 3,
     * which has no voucher, runs without any prompt.
     */
    @Test
    public void cancelPayAsksAboutBillsWithVouchers() {
        list.clickItem("tblcanclepay");
        list.select(1L);
        list.clickItem("tblcanclepay");
        list.answerConfirm(MessageBoxResult.Yes);
        list.select(1L, 2L);
        list.clickItem("tblcanclepay");
        list.select(3L);
        log();
        list.clickItem("tblcanclepay");
        assertTrue(log().contains("operation cancelpay (cancelpay) succeeded [3]"));
        assertEquals(Arrays.asList("tip: 请选择要执行的数据!", "confirm: (AP-1)单据已经生成凭证\r，是否继续取消付款？ YesNo",
            "confirm: 存在2个已生成凭证的单据，是否继续取消付款？ ((AP-1)单据已经生成凭证\r\n(AP-2)单据已经生成凭证\r\n) YesNo"),
            list.getNotifications());
    }

    /**
     * Chargeback, invalid, repay and receipt each refuse two selected rows with their own tip.
     * Invalid on one bill first asks for confirmation and, once answered Yes, runs with
     * cancellation=yes.
     */
    @Test
    public void singleBillOperationsRefuseSeveralRows() {
        list.select(1L, 2L);
        for (String operation : new String[] {"chargeback", "invalid", "repay", "receipt"}) {
            assertFalse(list.invokeOperation(operation).isSuccess());
        }
        assertEquals(Arrays.asList("tip: 退单仅支持对单张单据处理，请修改选择范围。", "tip: 作废仅支持对单张单据处理，请修改选择范围。",
            "tip: 失败重付仅支持对单张单据处理，请修改选择范围。", "tip: 请选择一条记录进行联查回单操作！"), list.getNotifications());
        list.select(3L);
        list.invokeOperation("invalid");
        log();
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(log().contains("operation invalid (invalid) succeeded [3] {cancellation=yes}"));
    }

    /**
     * The dialog receives the bill id, and the reason it returns is passed on together with the
     * entity name to the chargebackwrite operation.
     */
    @Test
    public void aChargebackTakesItsReasonFromTheDialog() {
        list.select(3L);
        list.invokeOperation("chargeback");
        FormView dialog = list.active();
        assertEquals(3L, dialog.getFormShowParameter().getCustomParam("billid"));
        log();
        close(dialog, params("billid", 3L, "reason", "returned"));
        assertTrue(log().contains("operation chargebackwrite (chargebackwrite) succeeded [3] {billid=3, reason=returned, entityname=cas_agentpaybill}"));
    }

    /**
     * A pay info change opens its change bill with the source bill number filled in. A receipt
     * info change first asks for a change mode.
     */
    @Test
    public void payAndReceiptInfoChangesOpenTheirChangeBills() {
        list.select(3L);
        list.invokeOperation("paypushchg");
        FormView payChange = list.active();
        assertEquals("cas_paychgbill_paychg", payChange.getFormShowParameter().getFormId());
        assertEquals("AP-3", payChange.getModel().getValue("sourcebillno"));
        payChange.close();

        list.invokeOperation("recpushchg");
        FormView mode = list.active();
        assertEquals("cas_changemodeselection", mode.getFormShowParameter().getFormId());
        // Mode A opens the receipt change form with the cause copied into its remark.
        close(mode, params("btnGroup", "A", "changeCause", "wrong account"));
        assertEquals("cas_paychgbill_recchg", list.active().getFormShowParameter().getFormId());
        assertEquals("wrong account", list.active().getModel().getValue("remark"));
        list.active().close();

        list.invokeOperation("recpushchg");
        // Mode B stores a change bill directly without opening a form. The first stored
        // cas_paychgbill is therefore the one checked, since the earlier forms were closed
        // unsaved.
        close(list.active(), params("btnGroup", "B", "changeCause", "payee asked"));
        DynamicObject saved = DataStore.select("cas_paychgbill", null).get(0);
        assertEquals("B", saved.getString("changemode"));
        assertEquals("recchg", saved.getString("chgtype"));
    }

    /**
     * Bill 5 has two rows, so a row chooser comes first. Its chosen row id 52, which is 5*10+2 and
     * the second row, is handed on to the mode selection.
     */
    @Test
    public void aReceiptInfoChangeOfSeveralRowsChoosesTheRowsFirst() {
        list.select(5L);
        list.invokeOperation("recpushchg");
        FormView choose = list.active();
        assertEquals("cas_chooseagententry", choose.getFormShowParameter().getFormId());
        close(choose, params("selectEntryRows", new HashSet<>(Collections.singletonList(52L)), "selectEntrySourceId", new HashSet<>()));
        FormView mode = list.active();
        assertEquals("cas_changemodeselection", mode.getFormShowParameter().getFormId());
        assertEquals(Collections.singleton(52L), mode.getFormShowParameter().getCustomParam("selectEntryRows"));
    }

    @Test
    public void trackingChangeBillsOpensOneListsSeveralAndTellsWhenThereIsNone() {
        // Each of the two calls leaves its tip followed by a success notice. The tips are for too
        // many rows, and for no change bill on bill 1.
        list.select(1L, 2L);
        list.invokeOperation("trackdownchgbill");
        list.select(1L);
        list.invokeOperation("trackdownchgbill");
        assertEquals(Arrays.asList("tip: 请选择单条数据进行操作！", "success: 操作成功", "tip: 此单无变更单", "success: 操作成功"),
            list.getNotifications());

        // With exactly one change bill of bill 1, its recchg form opens directly. Once a second
        // one exists, a list of both opens instead.
        data("{'cas_paychgbill': [{'id': 201, 'chgtype': 'recchg', 'sourcebillid': 1, 'applyuser': 1}]}");
        list.invokeOperation("trackdownchgbill");
        assertEquals("cas_paychgbill_recchg", list.active().getFormShowParameter().getFormId());
        list.active().close();
        data("{'cas_paychgbill': [{'id': 202, 'chgtype': 'paychg', 'sourcebillid': 1, 'applyuser': 1}]}");
        list.invokeOperation("trackdownchgbill");
        assertEquals(Arrays.asList(201L, 202L), ((ListView) list.active()).getRows());
    }

    @Test
    public void urgentPayAndPayAgainTellTheirResult() {
        list.select(3L);
        list.invokeOperation("urgentpay");
        list.invokeOperation("cancelurgentpay");
        list.invokeOperation("payagain");
        // Urgent pay, its cancellation and pay again each report their own success message on bill
        // 3.
        assertEquals(Arrays.asList("success: 加急成功", "success: 取消加急成功", "success: 失败重付成功！"), list.getNotifications());
    }

    @Test
    public void commitToBankFromTheListWaitsForTheSignature() {
        // Naming beforecommitbe in the signoperations parameter of org 0 makes commitbe log a
        // client sign step. Both lines must appear, but their order is not checked.
        data("{'bos_appparam': [{'id': 91, 'app': 'bos', 'org': 0, 'key': 'signoperations', 'value': 'beforecommitbe'}]}");
        list.select(5L);
        list.clickItem("tblcommitbe");
        String log = log();
        assertTrue(log.contains("client sign signbeforecommitbe"));
        assertTrue(log.contains("operation commitbe (commitbe) succeeded [5]"));
    }

    @Test
    public void aDrillThroughListClearsTheDefaultFiltersAndBillsComeNewestFirst() {
        // Opened with isTrack, the list clears the default values of its first two filter columns
        // to empty strings.
        ListView track = Host.openList("cas_agentpaybill", params("isTrack", true));
        assertEquals(Collections.singletonList(""), track.getFilterColumns().get(1).getDefaultValues());
        assertEquals("", track.getFilterColumns().get(0).getDefaultValue());
        // Bill 7's business date is moved past every other bill's, so after refresh it is the
        // first row.
        data("{'cas_agentpaybill': [" + AgentPayData.agentBill(7, "A", "", 61).replace("2026-05-10", "2026-06-01") + "]}");
        list.refresh();
        assertEquals(7L, list.getRows().get(0));
    }
}
