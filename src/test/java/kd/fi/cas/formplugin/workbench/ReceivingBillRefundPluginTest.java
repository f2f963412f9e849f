/*
 * Tests the refund and renote dialogs opened from the receipt list. Receipts 951 (150) and 955
 * (300) come from payer 71 on account 21. Payment 961 of 180, in two rows, goes to payee 71, and
 * 965 of 150 goes to payee 72, both from account 21. A dialog lists candidate payments in
 * entryentity; its confirm button asks for a Yes and then runs the operation, whose parameters are
 * read from the host log, while refusals surface as KDBizException.
 */
package kd.fi.cas.formplugin.workbench;

import static kd.fi.cas.formplugin.workbench.WorkbenchData.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class ReceivingBillRefundPluginTest extends FormTestBase {

    private ListView receipts;

    @Before
    public void loadBills() {
        WorkbenchData.load();
        // Receiving type 181 has ispartreceivable false, and bill type 95 points to cas_paybill.
        data("{'bd_customer': [{'id': 71, 'name': 'Customer A'}],"
            + " 'cas_receivingbilltype': [{'id': 181, 'biztype': '100', 'ispartreceivable': false}],"
            + " 'cas_recbill': [" + receipt(951, 150) + ", " + receipt(955, 300) + "],"
            + " 'cas_paybill': [{'id': 961, 'billno': 'PAY-961', 'billstatus': 'D', 'org': 1, 'currency': 11,"
            + " 'billtype': 95, 'payeracctbank': 21, 'payee': 71, 'payeename': 'Customer A', 'actpayamt': 180,"
            + " 'entry': [{'id': 962, 'seq': 1, 'e_payableamt': 100}, {'id': 963, 'seq': 2, 'e_payableamt': 80}]},"
            + " {'id': 965, 'billno': 'PAY-965', 'billstatus': 'D', 'org': 1, 'currency': 11, 'billtype': 95,"
            + " 'payeracctbank': 21, 'payee': 72, 'payeename': 'Customer B', 'actpayamt': 150,"
            + " 'entry': [{'id': 966, 'seq': 1, 'e_payableamt': 150}]}]}");
        receipts = Host.openList("cas_recbill", params());
    }

    /**
     * Builds an org-1 receipt from Customer A (71) with one entry, numbered id + 1, holding the
     * whole amount.
     */
    private static String receipt(long id, int amount) {
        return "{'id': " + id + ", 'billno': 'REC-" + id + "', 'billstatus': 'D', 'org': 1, 'currency': 11,"
            + " 'accountbank': 21, 'receivingtype': 181, 'payer': 71, 'payername': 'Customer A', 'actrecamt': " + amount
            + ", 'entry': [{'id': " + (id + 1) + ", 'e_receivableamt': " + amount + "}]}";
    }

    /** Opens the refund (returnmoney) or renote (refund) dialog of the receipt from its list. */
    private FormView open(long receipt, String operation) {
        // The dialog is the last form the list showed after the operation.
        receipts.select(receipt);
        receipts.invokeOperation(operation);
        return receipts.getShownForms().get(receipts.getShownForms().size() - 1);
    }

    /**
     * The candidate payments of the dialog, one row per payment.
     */
    private static List<?> rows(FormView dialog) {
        return dialog.getModel().getEntryEntity("entryentity");
    }

    @Test
    public void theCandidatesArePaymentsToThePayerOrFromTheAccount() {
        // For receipt 951 only 961 is listed, since its payee is the payer 71. The refund dialog
        // shows btnokreturnmoney and hides btnok, while the renote dialog shows btnok.
        FormView refund = open(951, "returnmoney");
        assertEquals(1, rows(refund).size());
        assertEquals(961L, refund.getModel().getValue("id", 0));
        assertTrue(refund.isVisible("btnokreturnmoney"));
        assertFalse(refund.isVisible("btnok"));

        FormView renote = open(951, "refund");
        assertEquals(1, rows(renote).size());
        assertTrue(renote.isVisible("btnok"));
        // A search for another payee lists that payee's payments from the account.
        ((Search) renote.getControl("searchap")).enter("Customer B", new ArrayList<>());
        // Searching for Customer B replaces the rows with 965 from the same account.
        assertEquals(965L, renote.getModel().getValue("id", 0));
    }

    @Test
    public void aPartRefundIsSplitOverThePaymentRowsAndRunAfterTheConfirm() {
        FormView refund = open(951, "returnmoney");
        ((EntryGrid) refund.getControl("entryentity")).selectRows(0);
        // Receipt 951's 150 fits within payment 961's 180, so the check passes and the confirm is
        // asked.
        refund.getControl("btnokreturnmoney").click();
        assertEquals("confirm: 退款操作不可逆，请检查付款单与收款单是否准确。是否确认退款？ YesNo", last(refund));
        // After Yes, the returnmoney operation runs with the chosen row index, the receipt id and
        // the payment's actpayamt, and the receipt list gets the success notice.
        refund.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Host.takeLog().toString().contains(
            "operation returnmoney (returnmoney) succeeded [] {isdooperate=true, selected=[0], rebillid=951, actpayamt=180}"));
        assertEquals("success: 已退款/已退票，请检查退款/退票相关单据结算信息是否准确。", last(receipts));
    }

    @Test
    public void aRenoteRunsTheRefundOperation() {
        FormView renote = open(951, "refund");
        ((EntryGrid) renote.getControl("entryentity")).selectRows(0);
        // The renote runs the refund operation with the same selection and receipt, but without
        // actpayamt.
        renote.getControl("btnok").click();
        renote.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Host.takeLog().toString().contains("operation refund (refund) succeeded [] {isdooperate=true,"
            + " selected=[0], rebillid=951}"));
    }

    @Test
    public void theChoiceIsChecked() {
        // The refusal changes as data are added: first no row is selected, then 955's 300 exceeds
        // 961's 180, then 961 is a different-currency payment, then 961 has a payself settle
        // record.
        FormView refund = open(955, "returnmoney");
        assertRefused(refund, "请选择一行数据进行操作");
        ((EntryGrid) refund.getControl("entryentity")).selectRows(0);
        assertRefused(refund, "收款单应收金额超过所选付款单应付金额，请修改后再操作");

        // Reloading 961 with isdiffcur true turns the refusal into the different-currency one.
        data("{'cas_paybill': [{'id': 961, 'billno': 'PAY-961', 'billstatus': 'D', 'isdiffcur': true}]}");
        assertRefused(refund, "暂不支持异币别付款业务退款退票，敬请期待后续优化");
        data("{'ap_settlerecord': [{'id': 981, 'mainbillentity': 'cas_paybill', 'mainbillid': 961,"
            + " 'settlerelation': 'payself'}]}");
        assertRefused(refund, "进行付款冲收款、收款冲付款、付款红蓝对冲结算的付款单，不允许进行退款/退票处理");
    }

    /**
     * Passes only when the confirm click throws KDBizException with exactly the given message. A
     * click that goes through fails with AssertionError, and other exceptions propagate.
     */
    private static void assertRefused(FormView dialog, String message) {
        try {
            dialog.getControl("btnokreturnmoney").click();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("not refused: " + message);
    }
}
