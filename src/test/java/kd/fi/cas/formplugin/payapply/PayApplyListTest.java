/*
 * Exercises the pay apply bill list through the stub host: each test starts from a list opened
 * over the bills seeded in openList, selects rows, clicks toolbar items or invokes operations,
 * then checks the notifications the list collected and the lines the host logged. Push, submit and
 * scheduling are driven both by item clicks and by direct operation calls. Confirmation dialogs
 * are answered on the list, and scheduling dialogs are read from the list's shown forms in the
 * order they opened. Host.takeLog is called to drop earlier log lines before the step whose log is
 * checked.
 */
package kd.fi.cas.formplugin.payapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class PayApplyListTest extends FormTestBase {

    /**
     * Replaced before every test by openList; the hub test opens its own list with different
     * parameters instead of reusing this one.
     */
    private ListView list;

    /**
     * Audited bills A (60 + 40 applied; 100 paid plus a cancelled 30) and B (100 applied, 80
     * paid), saved C (50 by letter of credit, more than its arrival's 30 unlocked) and a voided
     * audited D whose apply row is being changed.
     */
    @Before
    public void openList() {
        // The shared base data is loaded first and the bills of this class are added to it
        // afterwards.
        PayApplyData.load();
        // Worked numbers: A's apply rows add to 60 + 40 = 100, and its pay rows only match that if
        // the row with status '4' is left out of the total. B is 100 against 80. The arrival
        // leaves 100 - 70 = 30 unlocked against C's 50. D is 20 against 25.
        data("{'lc_arrival': [{'id': 81, 'arrivalno': 'LC-81', 'todoamount': 100, 'lockamount': 70}],"
            + "'bd_settlementtype': [{'id': 37, 'settlementtype': '7'}],"
            + "'cas_payapplybill': ["
            + "{'id': 1001, 'billno': 'A', 'billstatus': 'C', 'payorg': 1, 'payeecurrency': 11, 'payeeamount': 100,"
            + " 'cas_payapplyentry': [{'e_payeeamount': 60, 'e_settlementtype': 31}, {'e_payeeamount': 40, 'e_settlementtype': 31}],"
            + " 'cas_payinfo': [{'entry_payeeamount': 100}, {'entry_payeeamount': 30, 'entry_paystatus': '4'}]},"
            + "{'id': 1002, 'billno': 'B', 'billstatus': 'C', 'payeeamount': 100,"
            + " 'cas_payapplyentry': [{'e_payeeamount': 100}], 'cas_payinfo': [{'entry_payeeamount': 80}]},"
            + "{'id': 1003, 'billno': 'C', 'billstatus': 'A', 'payeeamount': 50, 'cas_payapplyentry': [{'e_payeeamount': 50}],"
            + " 'cas_payinfo': [{'entry_payeeamount': 50, 'entry_settlementtype': 37, 'entry_arrivalno': 81}]},"
            + "{'id': 1004, 'billno': 'D', 'billstatus': 'C', 'invalidflag': true, 'payeeamount': 20,"
            + " 'cas_payapplyentry': [{'e_payeeamount': 20, 'e_chgstatus': '1'}], 'cas_payinfo': [{'entry_payeeamount': 25}]}]}");
        list = Host.openList("cas_payapplybill", params());
    }

    /**
     * Takes the host log and keeps only push-operation lines, so each call also drains what it
     * read.
     */
    private List<String> pushed() {
        return Host.takeLog().stream().filter(line -> line.contains("operation push")).collect(Collectors.toList());
    }

    @Test
    public void pushLeavesOutABillWhoseTotalsDiffer() {
        list.select(1001L, 1002L);
        // Drops the lines logged while opening and selecting, so only what the click logs is
        // checked.
        Host.takeLog();
        // B's mismatch (100 against 80) is reported as an error, yet A is still pushed on its own.
        list.clickItem("tblpushtopaybill");
        assertEquals(Collections.singletonList("error: B: 申请明细分录和付款明细分录的收款总金额不一致，无法进行下推付款。"),
            list.getNotifications());
        assertEquals(Collections.singletonList("[bos_list:cas_payapplybill] operation push (push) succeeded [1001] {}"), pushed());
    }

    @Test
    public void pushOfSeveralMismatchedBillsListsThemAndPushesNone() {
        list.select(1002L, 1004L);
        // When every selected bill is refused, nothing succeeds and one batch message lists each
        // bill, joined by a newline.
        assertTrue(list.invokeOperation("push").getSuccessPkIds().isEmpty());
        assertEquals(Collections.singletonList("message: 本次批量下推失败，存在不可下推的数据 "
            + "(B: 申请明细分录和付款明细分录的收款总金额不一致，无法进行下推付款。\nD: 申请明细分录和付款明细分录的收款总金额不一致，无法进行下推付款。)"),
            list.getNotifications());
    }

    @Test
    public void pushIsRefusedForSavedVoidedOrChangingBills() {
        // Each of the three clicks below is refused with its own tip: C is only saved (status
        // 'A'), D is voided, and once D's flag is cleared its apply row's change status '1' still
        // blocks it.
        list.select(1003L);
        list.clickItem("tblpushtopaybill");
        list.select(1004L);
        list.clickItem("tblpushtopaybill");
        // Edits the stored bill between clicks while the list keeps the same selection.
        DataStoreEdit.set("cas_payapplybill", 1004, "invalidflag", false);
        list.clickItem("tblpushtopaybill");
        assertEquals(Arrays.asList("tip: 只有审核通过的申请单允许下推付款处理", "tip: 已经作废单据，不支持进行业务处理",
            "tip: 所选数据的申请分录数据存在变更中状态，不支持进行业务处理"), list.getNotifications());
        // No takeLog came before this, so no push line may appear anywhere since the list opened.
        assertTrue(pushed().isEmpty());
    }

    @Test
    public void submitNeedsEveryBillsRowsToAddUpToItsTotal() {
        // A's total becomes 90 while its apply rows still add to 100, and B's pay rows add to 80.
        // Both failures are joined by \r\n into one error, and the submit fails as a whole.
        DataStoreEdit.set("cas_payapplybill", 1001, "payeeamount", 90);
        list.select(1001L, 1002L);
        assertFalse(list.invokeOperation("submit").isSuccess());
        assertEquals(Collections.singletonList("error: 【A】申请明细收款金额合计必须等于收款总额\r\n【B】付款明细收款金额合计必须等于收款总额"),
            list.getNotifications());
    }

    @Test
    public void anArrivalWithTooLittleUnlockedIsConfirmedAndYesRunsTheOperationOnce() {
        list.select(1003L);
        // C's 50 exceeds the arrival's 30 unlocked, so submit stops at a Yes/No confirmation
        // instead of succeeding.
        assertFalse(list.invokeOperation("submit").isSuccess());
        assertEquals("confirm: 付款信息第1行：收款金额大于到账单LC-81的未锁定金额30。 YesNo", list.getNotifications().get(0));
        // Answering Yes carries the submit through, which moves C to status 'B'.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", DataStore.find("cas_payapplybill", 1003).getString("billstatus"));
        list.invokeOperation("save");
        // A further save must leave exactly two notifications in all: the confirmation and one
        // more.
        assertEquals(2, list.getNotifications().size());
    }

    @Test
    public void batchSchedulingOpensTheDialogAndItsAnswerConfirmsAndPushes() {
        list.select(1001L);
        list.clickItem("batchsche");
        // The scheduling dialog is the first form the list shows.
        FormView dialog = list.getShownForms().get(0);
        assertEquals("cas_doscheinfo", dialog.getFormShowParameter().getFormId());
        Host.takeLog();
        // This one dialog operation logs a comfirmsche on 1001 carrying the scheduling info, with
        // payer account 61 and isCheck=0, followed by a push of the same bill.
        dialog.invokeOperation("comfirmscheandpushpay");
        List<String> log = Host.takeLog();
        assertTrue(log.stream().anyMatch(line -> line.startsWith("[bos_list:cas_payapplybill] operation comfirmsche"
            + " (comfirmsche) succeeded [1001] {doScheInfo={") && line.contains("\"payerAcctBankId\":61")
            && line.endsWith("isCheck=0}")));
        assertTrue(log.contains("[bos_list:cas_payapplybill] operation push (push) succeeded [1001] {}"));
    }

    @Test
    public void aScheduleConfirmedPastTheArrivalWarningKeepsTheSchedulingInfo() {
        list.select(1003L);
        list.clickItem("batchsche");
        FormView dialog = list.getShownForms().get(0);
        dialog.getModel().setValue("settlementtype", 31);
        dialog.getModel().setValue("payeracctbank", 61);
        // C's arrival shortfall makes comfirmsche ask for confirmation on the list. Answering Yes
        // must still run comfirmsche with the dialog's account 61.
        dialog.invokeOperation("comfirmsche");
        Host.takeLog();
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.startsWith("[bos_list:cas_payapplybill] operation comfirmsche"
            + " (comfirmsche) succeeded [1003]") && line.contains("\"payerAcctBankId\":61") && line.contains("isCheck=0")));
    }

    @Test
    public void voidingShowsASummary() {
        list.select(1001L, 1002L);
        // Both audited bills are voided and only a count summary is shown.
        list.clickItem("tblinvalid");
        assertEquals(Collections.singletonList("success: 共 2 条，成功 2 条，失败 0 条"), list.getNotifications());
    }

    @Test
    public void aVoidedBillOpensForViewingUnlessCopied() {
        // The voided D opens as VIEW, while A opens as EDIT. The shown forms are indexed in the
        // order they opened.
        list.getGrid().showBill(1004L);
        assertEquals(OperationStatus.VIEW, list.getShownForms().get(0).getFormShowParameter().getStatus());
        list.getGrid().showBill(1001L);
        assertEquals(OperationStatus.EDIT, list.getShownForms().get(1).getFormShowParameter().getStatus());
    }

    @Test
    public void openedFromTheHubTheScheduleAndPushItemsAreHidden() {
        // With sourceApp 'dhc' the push and schedule items are hidden, and the same parameter is
        // passed on to a bill opened from the grid.
        ListView hub = Host.openList("cas_payapplybill", params("sourceApp", "dhc"));
        assertEquals(Boolean.FALSE, hub.isVisible("tblpushtopaybill"));
        assertEquals(Boolean.FALSE, hub.isVisible("batchsche"));
        hub.getGrid().showBill(1001L);
        assertEquals("dhc", hub.getShownForms().get(0).getFormShowParameter().getCustomParam("sourceApp"));
    }

    @Test
    public void batchInputOpensItsFormModal() {
        list.clickItem("batchinput");
        assertEquals("cas_batchpayapply", list.getShownForms().get(0).getFormShowParameter().getFormId());
    }
}
