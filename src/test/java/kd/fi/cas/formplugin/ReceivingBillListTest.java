/*
 * Drives the receipt bill list through the host stub. Each test loads the shared receipt rows,
 * opens the cas_recbill list, selects rows by id, clicks toolbar items or invokes operations, and
 * then checks three things: the list's notification queue, the forms it has shown and the rows
 * left in the data store. Notifications build up in order across calls within one test, so several
 * refused attempts are asserted together as a single list. Rows added with data() after the list
 * is open only reach the grid after refresh().
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class ReceivingBillListTest extends FormTestBase {

    /**
     * The list opened before each test; every test acts on this one view and the forms it shows.
     */
    private ListView list;

    @Before
    public void openReceipts() {
        // Loaded before the list opens so its rows are there when it reads them; rows added later
        // need list.refresh(), as in the two-bill receive test.
        RecBillData.load();
        list = Host.openList("cas_recbill", params());
    }

    /**
     * Forms opened from the list; tests take index 0 as the form just opened, which holds because
     * each test opens at most one.
     */
    private List<FormView> shown() {
        return list.getShownForms();
    }

    @Test
    public void otherReceiptOpensANewBillOfThatKind() {
        list.clickItem("otherrec");
        assertEquals(1, shown().size());
        assertEquals("OtherRec", shown().get(0).getModel().getValue("biztype"));
        assertEquals("other", shown().get(0).getModel().getValue("payertype"));
    }

    @Test
    public void refundNeedsOnePaidBillWithARefundSource() {
        // Three refusals in a row, each for its own rule: two rows selected, bill 111 not in paid
        // status, and bill 101 with a refused settlement type; the messages arrive in that order.
        list.select(201L, 211L);
        assertFalse(list.invokeOperation("refund").isSuccess());
        list.select(111L);
        assertFalse(list.invokeOperation("refund").isSuccess());
        list.select(101L);
        assertFalse(list.invokeOperation("refund").isSuccess());
        assertEquals(Arrays.asList("error: 请选择单条数据！", "error: 只有已收款状态的单据才可以进行退票操作",
            "error: 结算方式类型为承兑汇票、支票或本票的收款单不支持退票操作"), list.getNotifications());
        // Bill 201 passes every rule and opens cas_refund, carrying its id and the operate key as
        // custom parameters.
        list.select(201L);
        assertTrue(list.invokeOperation("refund").isSuccess());
        FormView refund = shown().get(0);
        assertEquals("cas_refund", refund.getFormShowParameter().getFormId());
        assertEquals(201L, refund.getFormShowParameter().getCustomParam("billId"));
        assertEquals("refund", refund.getFormShowParameter().getCustomParam("operateKey"));
    }

    @Test
    public void aReceiptSettledAsTheAssistantBillIsNotRefunded() {
        // A settle record whose entry names cas_recbill 201 as the assistant bill is enough to
        // block refund of 201, which passes in the test above.
        data("{'ar_settlerecord': [{'id': 802, 'mainbillentity': 'ar_finarbill', 'mainbillid': 1,"
            + " 'entry': [{'id': 803, 'asstbillentity': 'cas_recbill', 'asstbillid': 201}]}]}");
        list.select(201L);
        assertFalse(list.invokeOperation("refund").isSuccess());
        assertEquals("error: 已结算的收款单不允许退票，请先手工取消结算。", last(list));
    }

    @Test
    public void draftRegistrationMakesTheReceivableDraftOnce() {
        // Turning on the cdm app parameter isdraft for org 1 makes recbook create a
        // cdm_receivablebill row.
        data("{'bos_appparam': [{'app': 'cdm', 'org': 1, 'key': 'isdraft', 'value': true}]}");
        // Counted first so the new row is taken at index drafts, after the rows already stored.
        int drafts = DataStore.select("cdm_receivablebill", null).size();
        list.select(101L);
        assertTrue(list.invokeOperation("recbook").isSuccess());
        List<DynamicObject> made = DataStore.select("cdm_receivablebill", null);
        assertEquals(drafts + 1, made.size());
        // compareTo rather than equals, so a scale difference such as 1000 against 1000.00 does
        // not fail the check.
        assertEquals(0, new BigDecimal("1000").compareTo(made.get(drafts).getBigDecimal("amount")));
        // A second recbook on the same bill is refused with a tip, so the registration happens
        // only once.
        assertFalse(list.invokeOperation("recbook").isSuccess());
        assertEquals("tip: 收款单已进行收票登记！", last(list));
    }

    @Test
    public void aRefundedReceiptIsNotRefundedAgain() {
        // Flagging 201 as refunded in the store before selecting it makes refund and returnmoney
        // both refuse it, each with its own message.
        DynamicObject refunded = DataStore.find("cas_recbill", 201L);
        refunded.set("isrefund", true);
        DataStore.save(refunded);
        list.select(201L);
        assertFalse(list.invokeOperation("refund").isSuccess());
        assertFalse(list.invokeOperation("returnmoney").isSuccess());
        assertEquals(Arrays.asList("error: 已确认退票的收款单不允许重复退票", "error: 已退款的收款单不允许重复退款"),
            list.getNotifications());
    }

    @Test
    public void submitOfAWarnedBillAsksThenSubmits() {
        // Bill 231 carries a warning, so submit first shows a form with sumWarn 1; returning true
        // and closing it lets the submit finish at status B.
        list.select(231L);
        list.clickItem("tblsubmit");
        FormView warning = shown().get(0);
        assertEquals(1, warning.getFormShowParameter().getCustomParam("sumWarn"));
        warning.returnDataToParent(true);
        warning.close();
        assertEquals("B", DataStore.find("cas_recbill", 231L).getString("billstatus"));
    }

    @Test
    public void offsetCopiesTheBillWithNegatedAmounts() {
        // With nothing selected, offset only reports an error and opens no form.
        list.clickItem("tbloffset");
        assertEquals(Arrays.asList("error: 没有选择任何数据，请先选择数据！"), list.getNotifications());
        list.select(201L);
        list.clickItem("tbloffset");
        FormView copy = shown().get(0);
        assertEquals("OFFSET", copy.getFormShowParameter().getCustomParam("operate"));
        // A pk of 0 marks the copy as a new, unsaved bill; the actual amounts become -300 while
        // e_unsettledamt stays at 300.
        assertEquals(0L, copy.getModel().getDataEntity().getPkValue());
        assertEquals(0, new BigDecimal("-300").compareTo((BigDecimal) copy.getModel().getValue("e_actamt", 0)));
        assertEquals(0, new BigDecimal("-300").compareTo((BigDecimal) copy.getModel().getValue("actrecamt")));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) copy.getModel().getValue("e_unsettledamt", 0)));
    }

    @Test
    public void actualCompanyNeedsAnUnpaidAgentBill() {
        // Bills 201 and 111 are both refused, giving two errors with the first naming REC-201;
        // 221, an unpaid agent bill, opens the transfer company form.
        list.select(201L);
        list.clickItem("transcompany");
        list.select(111L);
        list.clickItem("transcompany");
        assertEquals(2, list.getNotifications().size());
        assertTrue(list.getNotifications().get(0).startsWith("error: REC-201"));
        list.select(221L);
        list.clickItem("transcompany");
        assertEquals("cas_rec_transcompany", shown().get(0).getFormShowParameter().getFormId());
    }

    @Test
    public void cancelReceiveNeedsASelectionAndAsksForVoucheredBills() {
        // With no selection cancel receive only tips; with 211 selected it asks for confirmation,
        // and Yes moves the bill back to status C.
        list.clickItem("cancelrec");
        assertEquals(Arrays.asList("tip: 请选择要执行的数据!"), list.getNotifications());
        list.select(211L);
        list.clickItem("cancelrec");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("C", DataStore.find("cas_recbill", 211L).getString("billstatus"));
    }

    @Test
    public void deleteOfACollaborationBillAsksFirst() {
        list.select(121L);
        list.clickItem("tbldel");
        // The confirm text starts with the bill number, and answering Yes removes the row from the
        // store.
        assertEquals("confirm: REC-121收款单由内部收付协同业务自动生成，是否确认删除？ YesNo", list.getNotifications().get(0));
        list.answerConfirm(MessageBoxResult.Yes);
        assertNull(DataStore.find("cas_recbill", 121L));
    }

    @Test
    public void receiveOfOneBillAsksForItsDraftsAndStoresThem() {
        list.select(101L);
        // receivingrec reports no success and leaves the draft dialog active; confirmop with
        // drafts 301 and 302 writes two cas_draftinfo rows and sets status D.
        assertFalse(list.invokeOperation("receivingrec").isSuccess());
        FormView drafts = list.active();
        drafts.getModel().setValue("draftbill", Arrays.asList(301L, 302L));
        drafts.invokeOperation("confirmop");
        assertEquals(2, DataStore.find("cas_recbill", 101L).getDynamicObjectCollection("cas_draftinfo").size());
        assertEquals("D", DataStore.find("cas_recbill", 101L).getString("billstatus"));
    }

    @Test
    public void receiveOfTwoBillsNamingOneDraftGivesItToOneBill() {
        // Two bills with the same org, currency and settlement number AC001; receiving both gives
        // the one draft to 191 and leaves 192 with none.
        data("{'cas_recbill': [{'id': 191, 'billstatus': 'C', 'org': 1, 'currency': 11, 'settletnumber': 'AC001'},"
            + " {'id': 192, 'billstatus': 'C', 'org': 1, 'currency': 11, 'settletnumber': 'AC001'}]}");
        // Needed because the two rows were added after the list had opened.
        list.refresh();
        list.select(191L, 192L);
        list.invokeOperation("receivingrec");
        assertEquals(1, DataStore.find("cas_recbill", 191L).getDynamicObjectCollection("draftbill").size());
        assertTrue(DataStore.find("cas_recbill", 192L).getDynamicObjectCollection("draftbill").isEmpty());
    }

    @Test
    public void recbookWithNothingSelectedIsRefused() {
        // Nothing is selected, because the list is opened fresh for each test.
        assertFalse(list.invokeOperation("recbook").isSuccess());
        assertEquals("error: 请选择要执行的数据！", last(list));
    }

    @Test
    public void closingTheDraftDialogWithoutDraftsLeavesTheBillUnreceived() {
        list.select(101L);
        list.invokeOperation("receivingrec");
        // Closing the dialog without confirming leaves 101 at status C.
        list.active().close();
        assertEquals("C", DataStore.find("cas_recbill", 101L).getString("billstatus"));
    }

    @Test
    public void chargebackWritesTheDialogsReasonWhichTheBillShows() {
        list.select(201L);
        assertTrue(list.invokeOperation("chargeback").isSuccess());
        FormView dialog = list.active();
        assertEquals("cas_chargeback", dialog.getFormShowParameter().getFormId());
        assertEquals(201L, dialog.getFormShowParameter().getCustomParam("billid"));
        // The returned data carries billid and reason; on close, the list writes the reason
        // through the recchargebackwrite operation, which is logged for bill 201.
        dialog.returnDataToParent(params("billid", 201L, "reason", "Wrong payer"));
        dialog.close();
        assertEquals(Arrays.asList("success: 退单成功。"), list.getNotifications());
        assertTrue(Host.takeLog().toString().contains("operation recchargebackwrite (recchargebackwrite) succeeded [201]"));
        assertEquals("Wrong payer", DataStore.find("cas_recbill", 201L).getString("reason"));
        // Reopening the bill form shows the stored chargeback reason as a message.
        FormView bill = Host.open("cas_recbill", 201L, params());
        assertEquals(Arrays.asList("message: 收款单(REC-201)已退单。退单原因:Wrong payer"), bill.getNotifications());
    }

    @Test
    public void chargebackTakesOneBillAndLookupsNeedOne() {
        // Chargeback and the settle lookup both need exactly one row; with one row and no settle
        // record, the lookup tips that none exists.
        list.select(201L, 211L);
        assertFalse(list.invokeOperation("chargeback").isSuccess());
        list.clickItem("viewarsettle");
        list.select(201L);
        list.clickItem("viewarsettle");
        assertEquals(Arrays.asList("tip: 退单仅支持对单张单据处理，请修改选择范围。", "tip: 请选择单条数据联查！",
            "tip: 暂无结算记录。"), list.getNotifications());
    }
}
