/*
 * Drives the payment bill form through the stub host to check how draft bills are picked,
 * totalled, refused, listed and used by the endorse and recbook operations. Each test starts from
 * the records seeded before it and opens either a new bill through draftBill or an audited bill
 * 1001 through storedBill. It then works the model, controls or operations and checks the result
 * through the last notification, the forms the view has shown, the stub data store or the host
 * log. Tests that need more records pass them to data() before opening a form.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class PaymentBillDraftEditPluginTest extends FormTestBase {

    /**
     * Org 1 (CNY) with draft management on; bank-acceptance settle type 62 and its draft type 601;
     * receivable drafts 501 (600) and 502 (400), payable draft 503 already on bill FK-9, and 504
     * in USD.
     */
    @Before
    public void loadDrafts() {
        // Settle type 61 is flagged default and has a different settlementtype code from 62, so
        // setting it is how a test leaves draft mode. Stored bill FK-9 (id 1009) already lists
        // payable draft 503 in its draftbill collection, which is what the refusal test runs into.
        data("{'bos_org': [{'id': 1, 'name': 'Org One'}],"
            + "'bd_currency': [{'id': 11, 'sign': '¥', 'amtprecision': 2}, {'id': 12}],"
            + "'cas_cashmgtinit': [{'id': 31, 'org': 1, 'standardcurrency': 11, 'isfinishinit': true}],"
            + "'bd_settlementtype': [{'id': 61, 'settlementtype': '9', 'isdefault': true}, {'id': 62, 'settlementtype': '6'}],"
            + "'cdm_billtype': [{'id': 601, 'enable': '1', 'settlementtype': '6'}],"
            + "'cdm_receivablebill': ["
            + "  {'id': 501, 'amount': 600, 'company': 1, 'currency': 11, 'rptype': 'receivebill', 'availableamount': 600,"
            + "   'billstatus': 'C', 'draftbillstatus': 'registered', 'draftbilltype': 601},"
            + "  {'id': 502, 'amount': 400, 'company': 1, 'currency': 11, 'rptype': 'receivebill', 'availableamount': 400,"
            + "   'billstatus': 'C', 'draftbillstatus': 'registered', 'draftbilltype': 601},"
            + "  {'id': 503, 'draftbillno': 'P-503', 'amount': 900, 'company': 1, 'currency': 11, 'rptype': 'paybill',"
            + "   'source': 'cdm', 'receivername': 'ACME', 'availableamount': 900, 'billstatus': 'C',"
            + "   'draftbillstatus': 'registered', 'draftbilltranstatus': 'success', 'draftbilltype': 601},"
            + "  {'id': 504, 'amount': 300, 'company': 1, 'currency': 12, 'rptype': 'receivebill', 'availableamount': 300,"
            + "   'billstatus': 'C', 'draftbillstatus': 'registered', 'draftbilltype': 601}],"
            + "'cas_paybill': [{'id': 1009, 'billno': 'FK-9', 'org': 1, 'billstatus': 'C', 'draftbill': [503]}],"
            + "'bos_appparam': [{'app': 'cdm', 'org': 1, 'key': 'isdraft', 'value': true},"
            + "  {'app': 'cdm', 'org': 0, 'key': 'isShowUnLockBill', 'value': false},"
            + "  {'app': 'cdm', 'org': 0, 'key': 'isexcludedbills', 'value': false}]}");
    }

    /** A new bill of org 1 paying ACME by bank acceptance. */
    private static FormView draftBill() {
        // A null id opens a new, unsaved bill. Both payee and settle type are set because the
        // picker refuses to open without a payee.
        FormView view = Host.open("cas_paybill", null, params());
        view.getModel().setValue("payeename", "ACME");
        view.getModel().setValue("settletype", 62L);
        return view;
    }


    /** Stores an audited bank-acceptance bill of org 1 with these drafts. */
    private static FormView storedBill(String drafts) {
        // The bill is written straight into the store with status C and then reopened by id, so
        // tests reach audited-only operations without going through save and audit. drafts is
        // spliced in as a JSON array literal such as "[501, 502]" or "[]".
        data("{'cas_paybill': [{'id': 1001, 'billno': 'FK-1', 'org': 1, 'billstatus': 'C', 'settletype': 62,"
            + " 'currency': 11, 'draftbill': " + drafts + "}]}");
        return Host.open("cas_paybill", 1001L, params());
    }

    @Test
    public void thePickerNeedsACurrencyAndAPayee() {
        // The currency is cleared first so the click hits the currency check. Once currency 11 is
        // set, the same click stops at the missing payee. The last assertion confirms that neither
        // refused click opened a picker.
        FormView view = Host.open("cas_paybill", null, params());
        view.getModel().setValue("currency", null);
        view.getControl("draftbill").click();
        assertEquals("tip: 请填写币别！", last(view));
        view.getModel().setValue("currency", 11L);
        view.getControl("draftbill").click();
        assertEquals("tip: 请填写收款人！", last(view));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void thePickerOffersTheDraftsOfTheSettleTypeInTheBillCurrency() {
        FormView view = draftBill();
        view.getControl("draftbill").click();
        // 504 is left out because its currency differs from the bill's. Payable 503 is still
        // offered even though FK-9 holds it; that tie is only checked once a draft is chosen, as
        // the next tests show.
        assertEquals(Arrays.asList((Object) 501L, 502L, 503L), ((ListView) view.active()).getRows());
    }

    @Test
    public void chosenDraftsFillRowZeroAndTheDraftTotal() {
        FormView view = draftBill();
        view.getModel().setValue("draftbill", Arrays.asList(501L, 502L));
        // Row 0's payable and actual amounts both become 600 + 400 = 1000. compareTo is used so a
        // value such as 1000.00 still counts as equal. The label shows the same total with
        // currency 11's sign, grouping and two decimals.
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) view.getModel().getValue("e_payableamt", 0)));
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) view.getModel().getValue("e_actamt", 0)));
        assertEquals("¥1,000.00", ((Label) view.getControl("draftamttotal")).getText());
        assertEquals(Boolean.FALSE, view.isVisible("balancev"));
        // Switching to default settle type 61 empties the chosen drafts and shows balancev again.
        view.getModel().setValue("settletype", 61L);
        assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("draftbill").isEmpty());
        assertEquals(Boolean.TRUE, view.isVisible("balancev"));
    }

    @Test
    public void aPayableDraftOfAnotherBillIsRefused() {
        FormView view = draftBill();
        view.getModel().setValue("draftbill", Arrays.asList(503L));
        // The error quotes 503's draftbillno, and the selection is rolled back to empty instead of
        // keeping the refused draft.
        assertEquals("error: 应付票据已关联付款单不允许再次关联，请重新选择，结算号为：[P-503]。", last(view));
        assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("draftbill").isEmpty());
    }

    @Test
    public void endorseChecksTheBillAndItsDrafts() {
        FormView view = draftBill();
        // The checks run in order. A new bill fails the audit-status rule first. An audited bill
        // with no drafts fails the settle-type and stock-draft rule. A set that contains payable
        // 503 is refused. Only receivables 501 and 502 pass, and that success is seen in the host
        // log rather than in a notification.
        view.invokeOperation("endorse");
        assertEquals("tip: 只有已审核状态的单据允许背书。", last(view));
        FormView none = storedBill("[]");
        none.invokeOperation("endorse");
        assertEquals("tip: 背书仅适用结算方式类型是承兑汇票且结算号选择了库存票据的付款单，你所选单据不支持背书", last(none));
        FormView payable = storedBill("[501, 503]");
        payable.invokeOperation("endorse");
        assertTrue(last(payable).startsWith("tip: 存在应付票据不能确认背书"));
        FormView receivable = storedBill("[501, 502]");
        receivable.invokeOperation("endorse");
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("operation endorse (endorse) succeeded [1001]")));
    }

    @Test
    public void recbookChecksTheBillAndItsDrafts() {
        FormView view = storedBill("[501]");
        // An audited bill that holds receivable draft 501 is sent to endorsement instead of
        // recbook. A new bill fails the audit check. An audited bill without drafts succeeds, as
        // the log shows.
        view.invokeOperation("recbook");
        assertEquals("tip: 付款单已选择相关应收票据，请进行背书处理！", last(view));
        FormView fresh = draftBill();
        fresh.invokeOperation("recbook");
        assertEquals("tip: 只有已审核状态的单据允许开票登记。", last(fresh));
        FormView ready = storedBill("[]");
        ready.invokeOperation("recbook");
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("operation recbook (recbook) succeeded [1001]")));
    }

    @Test
    public void onlyACleanSaveWithoutDraftsDropsTheBillsTieToAReceipt() {
        // One link row ties stored bill 1001 to receipt 801.
        data("{'botp_link': [{'id': 7, 'sourceentity': 'cas_paybill', 'sourceid': 1001, 'targetentity': 'cas_recbill', 'targetid': 801}]}");
        FormView view = storedBill("[]");
        // A save with nothing changed keeps the link. Only after the payee name is set does the
        // next save delete it.
        view.invokeOperation("save");
        assertEquals(1, DataStore.select("botp_link", null).size());
        view.getModel().setValue("payeename", "ACME");
        view.invokeOperation("save");
        assertTrue(DataStore.select("botp_link", null).isEmpty());
    }

    @Test
    public void viewDraftsListsTheChosenDraftsOrSaysThereAreNone() {
        FormView view = draftBill();
        // With no drafts chosen the button only gives a tip. After 501 and 502 are chosen, it
        // opens a list of exactly those rows in that order.
        view.clickItem("viewdrafbill");
        assertEquals("tip: 暂无关联的票据记录。", last(view));
        view.getModel().setValue("draftbill", Arrays.asList(501L, 502L));
        view.clickItem("viewdrafbill");
        assertEquals(Arrays.asList((Object) 501L, 502L), ((ListView) view.active()).getRows());
    }

    @Test
    public void aCheckOrPromissoryNoteFollowsItsOwnParameter() {
        // Settle types 63 and 64 carry codes 1 and 2, paired with ischeck true and
        // ispromissorynote false for org 1. Choosing 63 shows the draft total and picker, and
        // choosing 64 hides both.
        data("{'bd_settlementtype': [{'id': 63, 'settlementtype': '1'}, {'id': 64, 'settlementtype': '2'}],"
            + "'bos_appparam': [{'app': 'cdm', 'org': 1, 'key': 'ischeck', 'value': true},"
            + "  {'app': 'cdm', 'org': 1, 'key': 'ispromissorynote', 'value': false}]}");
        FormView view = Host.open("cas_paybill", null, params());
        view.getModel().setValue("settletype", 63L);
        assertEquals(Boolean.TRUE, view.isVisible("draftamttotal"));
        assertEquals(Boolean.TRUE, view.isVisible("draftbill"));
        view.getModel().setValue("settletype", 64L);
        assertEquals(Boolean.FALSE, view.isVisible("draftamttotal"));
        assertEquals(Boolean.FALSE, view.isVisible("draftbill"));
    }
}
