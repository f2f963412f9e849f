/*
 * Exercises the receipt-bill edit form (cas_recbill) through the stub Host. It covers a new sales
 * receipt's defaults, fee and amount arithmetic between entry rows and the header, the payer,
 * settlement and core-bill pickers, import, and the submit, audit, receive, cancel-receive and
 * delete operations. Before each test, RecBillData.load fills the DataStore with shared rows, a
 * new bill is opened with recmentType SalesRec, and the view and model are kept in the bill and
 * model fields. Tests needing other parameters reset the host, reload and reopen, reassigning both
 * fields, or open stored receipts by id. Amounts use compareTo where scale can vary and equals
 * where scale is part of the check.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataImport;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class ReceivingBillEditTest extends FormTestBase {

    /**
     * The open bill view. Tests that reset the host reassign it together with model so both refer
     * to the same form.
     */
    private FormView bill;

    private IDataModel model;

    @Before
    public void openNewSalesReceipt() {
        // Must run before the open, because the new bill's defaults (org, accounts, currencies)
        // come from these rows.
        RecBillData.load();
        bill = Host.open("cas_recbill", null, params("recmentType", "SalesRec"));
        model = bill.getModel();
    }

    private static long id(Object ref) {
        // Unwraps a reference field to its id. An unfilled reference is null, and the cast then
        // fails with a NullPointerException instead of returning a value.
        return ((DynamicObject) ref).getLong("id");
    }

    private BigDecimal amount(String field, int row) {
        // Returns null for an unset amount, so callers using compareTo would fail rather than
        // treat it as zero.
        return (BigDecimal) model.getValue(field, row);
    }

    @Test
    public void newSalesReceiptFillsItsDefaults() {
        // The defaults come from the shared rows: org 1, transfer settlement 41 and default bank
        // account 61. An initialised org raises no notification.
        assertEquals(1L, id(model.getValue("org")));
        assertEquals("SalesRec", model.getValue("biztype"));
        assertEquals("bd_customer", model.getValue("payertype"));
        assertEquals(180951994582732800L, id(model.getValue("receivingtype")));
        assertEquals(41L, id(model.getValue("settletype")));
        assertEquals(61L, id(model.getValue("accountbank")));
        assertEquals(11L, id(model.getValue("currency")));
        assertEquals(11L, id(model.getValue("basecurrency")));
        assertEquals(21L, id(model.getValue("exratetable")));
        assertEquals(1L, id(model.getValue("e_settleorg", 0)));
        assertTrue(bill.getNotifications().isEmpty());
    }

    @Test
    public void newReceiptNeedsAnInitialisedOrg() {
        // After reset only org 1 exists, with no cash initialisation, so the new bill disables
        // save and opens with an error.
        Host.reset();
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Org One'}]}");
        FormView notInit = Host.open("cas_recbill", null, params("recmentType", "SalesRec"));
        assertEquals(Boolean.FALSE, notInit.isEnabled("bar_save"));
        assertTrue(notInit.getNotifications().get(0).startsWith("error: "));
        Host.reset();
        // With no org at all, the bill raises exactly one error, the payee prompt.
        FormView noOrg = Host.open("cas_recbill", null, params("recmentType", "SalesRec"));
        assertEquals(Arrays.asList("error: 请先选择收款人"), noOrg.getNotifications());
    }

    /** Rows of 600 and 400 with a header fee of 10. */
    private void twoRowsWithAFee() {
        model.setValue("e_actamt", 600, 0);
        // Row 0 already exists on a new bill, so this adds row 1. The header fee is set last so it
        // is spread over both actual amounts.
        model.createNewEntryRow("entry");
        model.setValue("e_actamt", 400, 1);
        model.setValue("fee", 10);
    }

    @Test
    public void actualAmountsSpreadTheFeeAndSumIntoTheHeader() {
        twoRowsWithAFee();
        // The fee is split by each row's share of the actual total: 10 × 600 / 1000 = 6.00 and 10
        // × 400 / 1000 = 4.00, checked at scale two.
        assertEquals(new BigDecimal("6.00"), amount("e_fee", 0));
        assertEquals(new BigDecimal("4.00"), amount("e_fee", 1));
        // Receivable is actual plus row fee (600 + 6 = 606, 400 + 4 = 404). Local amount equals
        // actual because currency and base currency are both 11.
        assertEquals(0, new BigDecimal("606").compareTo(amount("e_receivableamt", 0)));
        assertEquals(0, new BigDecimal("404").compareTo(amount("e_receivableamt", 1)));
        assertEquals(0, new BigDecimal("600").compareTo(amount("e_localamt", 0)));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("actrecamt")));
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) model.getValue("fee")));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("localamt")));
        // In this mode the receivable is derived, so it is read-only on every row.
        assertEquals(Boolean.FALSE, bill.isEnabled("e_receivableamt[1]"));
    }

    @Test
    public void aRowFeeEditMovesOnlyThatRowAndTheHeaderFee() {
        twoRowsWithAFee();
        // A row fee edit changes only that row: row 0 becomes 600 + 8 = 608 for both receivable
        // and unlock amount, while row 1 keeps 4 and 404.
        model.setValue("e_fee", 8, 0);
        assertEquals(0, new BigDecimal("608").compareTo(amount("e_receivableamt", 0)));
        assertEquals(0, new BigDecimal("608").compareTo(amount("e_unlockamt", 0)));
        assertEquals(new BigDecimal("4.00"), amount("e_fee", 1));
        assertEquals(0, new BigDecimal("404").compareTo(amount("e_receivableamt", 1)));
        // The header fee is re-summed from the rows as 8 + 4 = 12, and the actual total stays
        // 1000.
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) model.getValue("fee")));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("actrecamt")));
    }

    @Test
    public void receivableModeDerivesTheActualAmount() {
        Host.reset();
        RecBillData.load();
        // Adds cs117 = 1 and deletes the shared parameter row with id 35, then reopens so the
        // changed parameters are read when the bill opens.
        data("{'bos_appparam': [{'id': 990, 'app': 'cas', 'org': 1, 'key': 'cs117', 'value': '1'}]}");
        DataStore.delete("bos_appparam", Arrays.asList((Object) 35L));
        bill = Host.open("cas_recbill", null, params("recmentType", "SalesRec"));
        model = bill.getModel();
        model.setValue("e_receivableamt", 1000, 0);
        model.setValue("e_discountamt", 50, 0);
        // In receivable mode the actual amount is derived as receivable minus discount: 1000 − 50
        // = 950. Actual becomes read-only.
        assertEquals(0, new BigDecimal("950").compareTo(amount("e_actamt", 0)));
        assertEquals(0, new BigDecimal("950").compareTo((BigDecimal) model.getValue("actrecamt")));
        assertEquals(Boolean.FALSE, bill.isEnabled("e_actamt[0]"));
        // A row fee then comes off that row's actual amount.
        model.setValue("e_fee", 20, 0);
        // The row fee is then subtracted too: 950 − 20 = 930, and the header fee becomes 20.
        assertEquals(0, new BigDecimal("930").compareTo(amount("e_actamt", 0)));
        assertEquals(0, new BigDecimal("930").compareTo((BigDecimal) model.getValue("actrecamt")));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) model.getValue("fee")));
    }

    @Test
    public void payerDialogReturnsTheChosenPayerAndTypeChangeClearsIt() {
        // The payer dialog returns customer 71. OK copies its id, name, bank account number and
        // bank 51 from the shared rows into the bill.
        bill.getControl("addpayerlb1").click();
        FormView dialog = bill.active();
        dialog.getModel().setValue("customerf7", 71L);
        dialog.getControl("btnok").click();
        assertEquals(71L, model.getValue("payer"));
        assertEquals("Customer One", model.getValue("payername"));
        assertEquals("6222000099", model.getValue("payeracctbanknum"));
        assertEquals(51L, id(model.getValue("f7_payerbank")));
        // Changing the payer type clears the payer and its account, so a customer's details never
        // stay on a supplier payer.
        model.setValue("payertype", "bd_supplier");
        assertNull(model.getValue("payer"));
        assertNull(model.getValue("payeracctbanknum"));
    }

    @Test
    public void cashSettlementTakesTheDefaultCashAccount() {
        // Cash settlement 42 clears the bank account and fills the default cash account 81.
        model.setValue("settletype", 42L);
        assertNull(model.getValue("accountbank"));
        assertEquals(81L, id(model.getValue("accountcash")));
    }

    @Test
    public void coreBillNeedsItsTypeAndFillsTheRowFromTheOrder() {
        // With no core bill type set, the click only tips and opens nothing.
        bill.getControl("e_corebillno").click();
        assertEquals(Arrays.asList("tip: 请先指定核心单据类型"), bill.getNotifications());
        model.setValue("payer", 71L);
        model.setValue("e_corebilltype", "sm_salorder", 0);
        bill.getControl("e_corebillno").click();
        FormView orders = bill.active();
        ((kd.bos.mvc.list.ListView) orders).select(91L);
        orders.returnDataToParent(((kd.bos.mvc.list.ListView) orders).getSelectedRows());
        orders.close();
        assertEquals("SO-1", model.getValue("e_corebillno", 0));
        assertEquals("CT-7", model.getValue("conbillnumber", 0));
        assertEquals("conm_salcontract", model.getValue("conbillentity", 0));
    }

    @Test
    public void theReceivablePickerOffersOnlyAuditedUnsettledBillsOfTheSettleOrg() {
        // Of the three receivables only 901 is org 1, unsettled and audited. 902 belongs to org 2
        // and 903 is settled, so both are filtered out.
        data("{'bos_org': [{'id': 2, 'number': 'O2'}], 'ar_finarbill': ["
            + "{'id': 901, 'billno': 'AR-001', 'org': 1, 'settlestatus': 'unsettle', 'billstatus': 'C'},"
            + "{'id': 902, 'billno': 'AR-002', 'org': 2, 'settlestatus': 'unsettle', 'billstatus': 'C'},"
            + "{'id': 903, 'billno': 'AR-003', 'org': 1, 'settlestatus': 'settled', 'billstatus': 'C'}]}");
        model.setValue("e_corebilltype", "ar_finarbill", 0);
        bill.getControl("e_corebillno").click();
        assertEquals(Arrays.asList(901L), ((kd.bos.mvc.list.ListView) bill.active()).getRows());
    }

    @Test
    public void repaymentCoreBillTakesThePickedLinesOpenAmount() {
        data("{'er_repaymentbill': [{'id': 951, 'billno': 'RP-951', 'repaymententry': [{'id': 9511,"
            + " 'orirepayamount': 1000, 'orirecamount': 400}, {'id': 9512, 'orirepayamount': 300, 'orirecamount': 0}]}]}");
        model.setValue("payer", 71L);
        model.setValue("e_corebilltype", "er_repaymentbill", 0);
        bill.getControl("e_corebillno").click();
        pick(bill, 9512L);
        // The core bill id is stored as the picked line's id in text form.
        assertEquals("9512", model.getValue("e_corebillid", 0));
        assertEquals(0, new BigDecimal("300").compareTo(amount("e_actamt", 0)));
    }

    @Test
    public void creditSettlementDrawsAConfirmedPresentationIntoTheBill() {
        // Settlement 44 is credit type 7 and lc recmethod 0 draws presentations. 901 is normal
        // with 800 unlocked, 902 was protested, and 903 is fully locked (flockamount equals
        // arrivalamount).
        data("{'bd_settlementtype': [{'id': 44, 'number': 'LC', 'settlementtype': '7'}],"
            + "'bos_appparam': [{'id': 991, 'app': 'lc', 'org': 1, 'key': 'recmethod', 'value': '0'}],"
            + "'lc_present': [{'id': 901, 'billno': 'LCP-901', 'currency': 11, 'arrivalstatus': 'present_confirm',"
            + "  'arrivalway': 'normal', 'arrivalamount': 800, 'flockamount': 0},"
            + " {'id': 902, 'billno': 'LCP-902', 'arrivalstatus': 'present_confirm', 'arrivalway': 'protest',"
            + "  'arrivalamount': 300, 'flockamount': 0},"
            + " {'id': 903, 'billno': 'LCP-903', 'arrivalstatus': 'present_confirm', 'arrivalway': 'normal',"
            + "  'arrivalamount': 500, 'flockamount': 500}]}");
        // Row 0 starts at 100 so the draw can be seen replacing it: after drawing there is still
        // one row, now holding 800.
        model.setValue("e_actamt", 100, 0);
        model.setValue("settletype", 44L);
        bill.getControl("settletnumber").click();
        kd.bos.mvc.list.ListView presentations = (kd.bos.mvc.list.ListView) bill.active();
        assertEquals("lc_present", presentations.getBillFormId());
        presentations.select(901L);
        presentations.returnDataToParent(presentations.getSelectedRows());
        presentations.close();
        assertEquals(1, model.getEntryRowCount("entry"));
        assertEquals(0, new BigDecimal("800").compareTo(amount("e_actamt", 0)));
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) model.getValue("actrecamt")));
        assertEquals("LCP-901", model.getValue("settletnumber"));
        assertEquals("lc_present", model.getValue("sourcebilltype"));
        // Leaving the credit settlement drops the link.
        model.setValue("settletype", 41L);
        assertNull(model.getValue("settletnumber"));
        assertNull(model.getValue("sourcebilltype"));
        assertEquals(0L, model.getValue("sourcebillid"));
    }

    @Test
    public void creditSettlementDrawsNothingWhenPresentationsAreNotDrawn() {
        // recmethod 1 is the case where no presentations are drawn, so clicking the settlement
        // number opens no form.
        data("{'bd_settlementtype': [{'id': 44, 'number': 'LC', 'settlementtype': '7'}],"
            + "'bos_appparam': [{'id': 991, 'app': 'lc', 'org': 1, 'key': 'recmethod', 'value': '1'}]}");
        model.setValue("settletype", 44L);
        bill.getControl("settletnumber").click();
        assertTrue(bill.getShownForms().isEmpty());
    }

    /** Imports one sales receipt of org O1 with the rows and header fee given. */
    private static DynamicObject importReceipt(String rows, int fee) {
        // The org is found by number O1 and the bank account by its account number. The rows text
        // is spliced into the JSON unchanged, and the fee goes in as an integer.
        JSONArray bills = JSON.parseArray("[{'billno': 'RI-1', 'org': {'number': 'O1'}, 'currency': {'number': 'CNY'},"
            + "'bizdate': '2024-05-06', 'biztype': 'SalesRec', 'receivingtype': {'number': 'SR'},"
            + "'payertype': 'bd_customer', 'payernumber': 'C1', 'accountbank': {'bankaccountnumber': '6222000001'},"
            + "'fee': " + fee + ", 'entry': " + rows + "}]");
        // importtype new creates bills. One bill is passed, so the first returned key is the one
        // to read back.
        List<Object> pks = DataImport.run("cas_recbill", bills, params("importtype", "new"));
        return DataStore.find("cas_recbill", pks.get(0));
    }

    @Test
    public void importedBillKeepsItsRowFeesAndTakesTheAccountsBankAndOrg() {
        // Only row 0 carries a fee and the header fee is 0. The row fee is kept (600 + 5 = 605
        // receivable), and the header fee becomes the row sum, 5.
        DynamicObject saved = importReceipt("[{'e_actamt': 600, 'e_fee': 5}, {'e_actamt': 400}]", 0);
        // Payee bank 52 and open org 1 are taken from bank account 6222000001, and the rows get
        // settle org 1 from the bill's org.
        assertEquals(52L, id(saved.get("payeebank")));
        assertEquals(1L, id(saved.get("openorg")));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entry");
        assertEquals(1L, id(rows.get(1).get("e_settleorg")));
        assertEquals(0, new BigDecimal("5").compareTo(rows.get(0).getBigDecimal("e_fee")));
        assertEquals(0, new BigDecimal("605").compareTo(rows.get(0).getBigDecimal("e_receivableamt")));
        assertEquals(0, new BigDecimal("600").compareTo(rows.get(0).getBigDecimal("e_localamt")));
        assertEquals(0, new BigDecimal("5").compareTo(saved.getBigDecimal("fee")));
        assertEquals(0, new BigDecimal("1000").compareTo(saved.getBigDecimal("actrecamt")));
        // An imported bill keeps its own dates: a new bill's defaults are left out.
        assertEquals("2024-05-06", new java.text.SimpleDateFormat("yyyy-MM-dd").format(saved.getDate("bizdate")));
    }

    @Test
    public void importedBillWithoutRowFeesSpreadsTheHeaderFee() {
        // With no row fees, a header fee of 10 is spread by share as on the form: 6 and 4, so row
        // 1's receivable is 404.
        DynamicObjectCollection rows = importReceipt("[{'e_actamt': 600}, {'e_actamt': 400}]", 10)
            .getDynamicObjectCollection("entry");
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("e_fee")));
        assertEquals(0, new BigDecimal("4").compareTo(rows.get(1).getBigDecimal("e_fee")));
        assertEquals(0, new BigDecimal("404").compareTo(rows.get(1).getBigDecimal("e_receivableamt")));
    }

    @Test
    public void turningMultiTypeOffAsksAndCancelKeepsIt() {
        // Turning the option on and then off is what triggers the confirm. Cancel restores the
        // value to true.
        model.setValue("multireceivingtype", true);
        model.setValue("multireceivingtype", false);
        assertTrue(bill.getNotifications().get(0).startsWith("confirm: 关闭多收款类型"));
        bill.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(Boolean.TRUE, model.getValue("multireceivingtype"));
    }

    @Test
    public void savedBillGoesThroughSubmitAndAuditWithItsToolbar() {
        // An amount on row 0 lets save pass. Submit and audit are then driven through the toolbar
        // up to status C.
        model.setValue("e_actamt", 100, 0);
        assertTrue(bill.invokeOperation("save").isSuccess());
        bill.clickItem("bar_submit");
        bill.clickItem("bar_audit");
        assertEquals("C", model.getValue("billstatus"));
        assertEquals(Boolean.TRUE, bill.isVisible("bar_rec"));
        assertEquals(Boolean.FALSE, bill.isVisible("changepayer"));
    }

    @Test
    public void copiedRowKeepsItsAmountAndTheTotalFollows() {
        model.setValue("e_actamt", 100, 0);
        ((EntryGrid) bill.getControl("entry")).selectRows(0);
        bill.invokeOperation("copyentryrow");
        // The copy keeps 100, and the header total is re-summed to 200.
        assertEquals(0, new BigDecimal("100").compareTo(amount("e_actamt", 1)));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) model.getValue("actrecamt")));
    }

    @Test
    public void submitOfAWarnedBillAsksThenSubmits() {
        // 6000 is enough to trigger the warning, so submit opens cas_recwarnmsg and the status
        // stays A.
        model.setValue("e_actamt", 6000, 0);
        bill.clickItem("bar_submit");
        FormView warning = bill.active();
        assertEquals("cas_recwarnmsg", warning.getFormShowParameter().getFormId());
        assertEquals("A", model.getValue("billstatus"));
        // Returning true from the warning form lets the submit finish, moving the bill to B.
        warning.returnDataToParent(true);
        warning.close();
        assertEquals("B", model.getValue("billstatus"));
    }

    @Test
    public void receiveRefusesABillThatIsNotAudited() {
        // Bill 111 is only submitted, so receive fails with the audited-only error.
        FormView submitted = Host.open("cas_recbill", 111L, params());
        assertFalse(submitted.invokeOperation("receivingrec").isSuccess());
        assertEquals(Arrays.asList("error: 只有已审核的收款单才能收款。"), submitted.getNotifications());
    }

    @Test
    public void receiveRefusesAClaimCentreBillWithSettlementRecords() {
        // 241 is audited and comes from the claim centre, and a settlement record points at it.
        // Receive fails and the stored status stays C.
        data("{'cas_recbill': [{'id': 241, 'billno': 'REC-241', 'billstatus': 'C', 'org': 1, 'currency': 11,"
            + " 'settletype': 41, 'payertype': 'bd_customer', 'sourcebilltype': 'cas_claimcenterbill', 'actrecamt': 40,"
            + " 'entry': [{'id': 242, 'e_actamt': 40}]}],"
            + "'ar_settlerecord': [{'id': 809, 'mainbillentity': 'cas_recbill', 'mainbillid': 241}]}");
        FormView settled = Host.open("cas_recbill", 241L, params());
        assertFalse(settled.invokeOperation("receivingrec").isSuccess());
        assertEquals("C", DataStore.find("cas_recbill", 241L).getString("billstatus"));
    }

    @Test
    public void receiveAsksForDraftsAndRunsAgainWithThem() {
        // Bill 101 needs drafts, so the first receive fails and opens the draft selection form
        // instead.
        FormView audited = Host.open("cas_recbill", 101L, params());
        assertFalse(audited.invokeOperation("receivingrec").isSuccess());
        FormView drafts = audited.active();
        assertEquals("cas_receiver_selectdraft", drafts.getFormShowParameter().getFormId());
        drafts.getModel().setValue("draftbill", Arrays.asList(301L, 302L));
        // Confirming drafts 301 and 302 fills two draft rows (the first with 600) and reruns the
        // receive, which moves the bill to D.
        drafts.invokeOperation("confirmop");
        assertEquals(2, audited.getModel().getEntryRowCount("cas_draftinfo"));
        assertEquals(0, new BigDecimal("600").compareTo(
            audited.getModel().getEntryRowEntity("cas_draftinfo", 0).getBigDecimal("transamount")));
        assertEquals("D", audited.getModel().getValue("billstatus"));
    }

    @Test
    public void deletingABillFromAPaymentBillAsksFirst() {
        // 121 was generated from a payment bill, so delete asks first, and the row is removed only
        // after Yes.
        FormView fromPay = Host.open("cas_recbill", 121L, params());
        fromPay.clickItem("bar_del");
        assertEquals("confirm: REC-121收款单由内部收付协同业务自动生成，是否确认删除？ YesNo", fromPay.getNotifications().get(0));
        fromPay.answerConfirm(MessageBoxResult.Yes);
        assertNull(DataStore.find("cas_recbill", 121L));
    }

    @Test
    public void cancelReceiveOfAVoucheredBillAsks() {
        // 211 already has a voucher, so cancel receive asks first. After Yes the bill returns from
        // paid to C.
        FormView paid = Host.open("cas_recbill", 211L, params());
        paid.clickItem("bar_cancelrec");
        assertEquals("confirm: (REC-211)单据已经生成凭证，是否继续取消收款？ YesNo", paid.getNotifications().get(0));
        paid.answerConfirm(MessageBoxResult.Yes);
        assertEquals("C", paid.getModel().getValue("billstatus"));
    }

    @Test
    public void draftLookupWithoutDraftsTips() {
        // A new bill has no linked drafts, so the lookup only tips.
        bill.clickItem("viewdrafbill");
        assertEquals(Arrays.asList("tip: 暂无关联的票据记录。"), bill.getNotifications());
    }
}
