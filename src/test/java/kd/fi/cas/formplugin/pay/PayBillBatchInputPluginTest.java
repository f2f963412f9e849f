/*
 * Tests the batch payment entry grid, where each entryentity row is saved as its own payment bill.
 * The @Before method seeds org 1 with base currency 11, default settle type 70, bank accounts 40
 * (currency 11, default pay) and 42 (currency 12), cash account 45 and two payment types, then
 * opens a new batch form whose first row already holds defaults. payee fills a row through the
 * payee dialog, and row reads a row's stored entity. The other dialogs are driven the same way:
 * data is returned to the parent view and the dialog is closed.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class PayBillBatchInputPluginTest extends FormTestBase {

    private FormView view;

    private IDataModel model;

    @Before
    public void openBatch() {
        // Account 40 is the only normal, default-pay bank account, and tests expect every new row
        // to take it. Payment type 90 allows part payment and carries fund flow item 91; tests
        // expect the AP entrance to select it together with bill type 101.
        data("{'bos_org': [{'id': 1, 'number': 'A01', 'name': 'Alpha', 'fisaccounting': true}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'amtprecision': 2, 'enable': '1'}, {'id': 12, 'number': 'USD', 'amtprecision': 2, 'enable': '1'}],"
            + "'cas_cashmgtinit': [{'id': 5, 'org': 1, 'standardcurrency': 11}],"
            + "'bd_settlementtype': [{'id': 70, 'number': 'JS01', 'settlementtype': '0', 'isdefault': true},"
            + "  {'id': 71, 'number': 'JS04', 'settlementtype': '4'}, {'id': 72, 'number': 'JS07', 'settlementtype': '7'}],"
            + "'bd_finorginfo': [{'id': 50, 'number': 'F50', 'name': 'Alpha branch'}],"
            + "'bd_accountbanks': [{'id': 40, 'bankaccountnumber': '62220001', 'company': 1, 'openorg': 1, 'bank': 50,"
            + "  'acctstatus': 'normal', 'isdefaultpay': '1', 'currency': [11], 'defaultcurrency': 11},"
            + "  {'id': 42, 'bankaccountnumber': '62220002', 'company': 1, 'openorg': 1, 'bank': 50, 'currency': [12],"
            + "  'defaultcurrency': 12}],"
            + "'cas_fundflowitem': [{'id': 91, 'number': 'FF01'}],"
            + "'cas_paymentbilltype': [{'id': 90, 'ispartpayment': '1', 'biztype': '201', 'fundflowitem': 91, 'enable': '1'},"
            + "  {'id': 92, 'ispartpayment': '0', 'biztype': '999', 'enable': '1'}],"
            + "'bos_billtype': [{'id': 101, 'number': 'cas_paybill_pur_BT_S'}],"
            + "'cas_accountcash': [{'id': 45, 'number': 'XJ01', 'org': 1, 'openorg': 1, 'isdefaultpay': true, 'closestatus': '0',"
            + "  'currency': [11], 'defaultcurrency': 11}]}");
        view = Host.open("cas_batchpaybill", null, params());
        model = view.getModel();
    }

    private void payee(int row, long payee, String name) {
        // The current row is set first so that the dialog's returned data lands on that row. Every
        // payee gets the same bank number "955".
        model.setEntryCurrentRowIndex("entryentity", row);
        view.getControl("payeename").click();
        FormView dialog = view.active();
        dialog.returnDataToParent(params("payee", payee, "payeename", name, "payeebanknum", "955"));
        dialog.close();
    }

    private DynamicObject row(int row) {
        // Reads the row entity directly, so tests see stored values, including nulls, rather than
        // going through getValue.
        return model.getEntryRowEntity("entryentity", row);
    }

    @Test
    public void aNewRowTakesTheOrgBaseCurrencyDefaultSettleTypeAndPayAccount() {
        // Row 0 starts with org 1, currency and pay currency 11, supplier payee type, settle type
        // 70, account 40 with its bank 50, the counter channel and a locked exchange rate. A row
        // added by newentry also gets account 40.
        DynamicObject row = row(0);
        assertEquals(1L, row.getLong("org"));
        assertEquals(11L, row.getLong("currency"));
        assertEquals(11L, row.getLong("dpcurrency"));
        assertEquals("bd_supplier", row.get("payeetype"));
        assertEquals(70L, row.getLong("settletype"));
        assertEquals(40L, row.getLong("payeracctbank"));
        assertEquals(50L, row.getLong("payerbank"));
        assertEquals("counter", row.get("paymentchannel"));
        assertFalse(view.isEnabled("exchangerate[0]"));
        view.invokeOperation("newentry");
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals(40L, row(1).getLong("payeracctbank"));
    }

    @Test
    public void aNewRowKeepsTheEnteredRowsUnsaved() {
        // Adding a row after typing an amount must keep the model marked as changed.
        model.setValue("e_payableamt", 1000, 0);
        view.invokeOperation("newentry");
        assertTrue(model.getDataChanged());
    }

    @Test
    public void payableLessDiscountGivesTheActualAndLocalAmounts() {
        // The amounts are 1000 − 20 = 980. localamt is compared with equals, not compareTo, so its
        // two-decimal scale ("980.00") is part of what is checked.
        model.setValue("e_payableamt", 1000, 0);
        model.setValue("e_discountamt", 20, 0);
        assertEquals(0, new BigDecimal("980").compareTo(row(0).getBigDecimal("e_actamt")));
        assertEquals(0, new BigDecimal("980").compareTo(row(0).getBigDecimal("actpayamt")));
        assertEquals(new BigDecimal("980.00"), row(0).getBigDecimal("localamt"));
    }

    @Test
    public void aDiscountAbovePayableIsRefusedAndUndone() {
        // A discount of 150 above the payable 100 is refused with a tip and reset to 0.
        model.setValue("e_payableamt", 100, 0);
        model.setValue("e_discountamt", 150, 0);
        assertEquals("tip: 现金折扣绝对值不允许大于应付金额绝对值！", view.getNotifications().get(0));
        assertEquals(0, BigDecimal.ZERO.compareTo(row(0).getBigDecimal("e_discountamt")));
    }

    @Test
    public void thePayeeDialogAndTheEntranceDialogFillTheRow() {
        payee(0, 30, "Supplier Thirty");
        assertEquals("Supplier Thirty", row(0).get("payeename"));
        assertEquals("955", row(0).get("payeebanknum"));
        // The entrance dialog (cas_batchpayrectype) returning AP with supplier payees sets payment
        // type 90, bill type 101 and fund flow item 91 on the row.
        view.getControl("textentrance").click();
        FormView dialog = view.active();
        assertEquals("cas_batchpayrectype", dialog.getFormShowParameter().getFormId());
        dialog.returnDataToParent(params("entrance", "AP", "payeetype", "bd_supplier"));
        dialog.close();
        assertEquals(90L, row(0).getLong("paymenttype"));
        assertEquals(101L, row(0).getLong("billtype"));
        assertEquals(91L, row(0).getLong("e_fundflowitem"));
    }

    @Test
    public void aCashSettleTypeTakesTheCashAccountInsteadOfTheBankAccount() {
        // Settle type 71 drops the bank account and bank and takes cash account 45 with its number
        // in the text field. It also sets isdiffcur false and locks it.
        model.setValue("settletype", 71, 0);
        assertEquals(null, row(0).get("payeracctbank"));
        assertEquals(null, row(0).get("payerbank"));
        assertEquals(45L, row(0).getLong("payeracctcash"));
        assertEquals("XJ01", row(0).get("textpayeracctcash"));
        assertEquals(Boolean.FALSE, row(0).get("isdiffcur"));
        assertEquals(Boolean.FALSE, view.isEnabled("isdiffcur[0]"));
    }

    @Test
    public void anAccountWithoutTheCurrencyBringsItsOwnAndLeavingCreditClearsTheNumber() {
        // Account 42 holds only currency 12, so the row's currency follows it. A number typed
        // under settle type 72 is cleared to "" when the row returns to type 70.
        model.setValue("payeracctbank", 42, 0);
        assertEquals(12L, row(0).getLong("currency"));
        model.setValue("settletype", 72, 0);
        model.setValue("settletnumber", "LC-1", 0);
        model.setValue("settletype", 70, 0);
        assertEquals("", row(0).get("settletnumber"));
    }

    @Test
    public void aCreditRowDrawsTheArrivalPickedIntoItself() {
        // With lc paymethod "0", arrival 801 is confirmed with 900 arrived and nothing locked.
        data("{'bos_appparam': [{'app': 'lc', 'org': 1, 'key': 'paymethod', 'value': '0'}],"
            + "'lc_arrival': [{'id': 801, 'billno': 'LA-801', 'arrivalstatus': 'arrival_confirm', 'arrivalway': 'pay',"
            + "  'arrivalamount': 900, 'flockamount': 0, 'currency': 11}]}");
        model.setValue("settletype", 72, 0);
        view.getControl("settletnumber").click();
        // Picking 801 fills the same row rather than adding one: its number, source type
        // lc_arrival and an actual payment of 900.
        pick(view, 801L);
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals("LA-801", row(0).get("settletnumber"));
        assertEquals("lc_arrival", row(0).get("sourcebilltype"));
        assertEquals(0, new BigDecimal("900").compareTo(row(0).getBigDecimal("actpayamt")));
    }

    @Test
    public void thePayerDialogChangesTheRowsOrgAndAccount() {
        // The payer dialog (cas_changepayer) returns org 2 as a whole record plus cleared account
        // and bank. The row takes org 2, its name in textorg, no account and open org 2.
        data("{'bos_org': [{'id': 2, 'number': 'B01', 'name': 'Beta'}],"
            + "'cas_cashmgtinit': [{'id': 6, 'org': 2, 'standardcurrency': 11}]}");
        view.getControl("textorg").click();
        FormView dialog = view.active();
        assertEquals("cas_changepayer", dialog.getFormShowParameter().getFormId());
        dialog.returnDataToParent(params("org", DataStore.find("bos_org", 2), "payeracctbank", null,
            "payerbank", null, "openorg", 2));
        dialog.close();
        assertEquals(2L, row(0).getLong("org"));
        assertEquals("Beta", row(0).get("textorg"));
        assertEquals(null, row(0).get("payeracctbank"));
        assertEquals(2L, row(0).getLong("openorg"));
    }

    @Test
    public void pickersListWhatTheRowAllows() {
        // With entrance AP, the payment type picker offers only 90 and the currency picker only
        // 11. Both pickers stay open, in the order they were opened.
        model.setValue("entrance", "AP", 0);
        view.getControl("paymenttype").click();
        view.getControl("currency").click();
        assertEquals(Arrays.asList(90L), ((ListView) view.getShownForms().get(0)).getRows());
        assertEquals(Arrays.asList(11L), ((ListView) view.getShownForms().get(1)).getRows());
    }

    @Test
    public void theEntrustOrgAndFundFlowPickersAreToldTheOrgFunctionAndTheRowsOrg() {
        // The entrust-org picker is passed org function "08", and the fund-flow picker gets the
        // row's org as the string "1". The first picker is closed so that active() returns the
        // second.
        view.getControl("entrustorg").click();
        assertEquals("08", view.active().getFormShowParameter().getCustomParam("orgFuncId"));
        view.active().close();
        view.getControl("e_fundflowitem").click();
        assertEquals("1", view.active().getFormShowParameter().getCustomParam("org"));
    }

    @Test
    public void theExpenseItemPickerListsTheItemsLinkedToPaymentBills() {
        // Only items linked through er_expenseitembill to the bill type numbered cas_paybill are
        // offered: 95 through type 110. 96 is linked to receipts.
        data("{'er_expenseitem': [{'id': 95}, {'id': 96}],"
            + "'bos_entityobject': [{'id': 'cas_paybill', 'number': 'cas_paybill'}, {'id': 'cas_recbill', 'number': 'cas_recbill'}],"
            + "'bos_billtype': [{'id': 110, 'bill_number': 'cas_paybill'}, {'id': 111, 'bill_number': 'cas_recbill'}],"
            + "'er_expenseitembill': [{'id': 97, 'billtype': 110, 'expenseitem': 95}, {'id': 98, 'billtype': 111, 'expenseitem': 96}]}");
        view.getControl("e_expenseitem").click();
        assertEquals(Arrays.asList(95L), ((ListView) view.active()).getRows());
    }

    @Test
    public void aRowPaidInAnotherCurrencyLimitsThePayCurrencyToTheAccountsCurrencies() {
        // By default both currencies are offered. Once isdiffcur is set, only 11, the currency of
        // account 40, remains.
        view.getControl("dpcurrency").click();
        assertEquals(Arrays.asList(11L, 12L), ((ListView) view.active()).getRows());
        view.active().close();
        model.setValue("isdiffcur", true, 0);
        view.getControl("dpcurrency").click();
        assertEquals(Arrays.asList(11L), ((ListView) view.active()).getRows());
    }

    @Test
    public void theDraftPickerNeedsAPayeeThenListsOwnPooledAndPayableDraftsNotTakenByOtherRows() {
        // Template ending in "'company': ", so appending "1" gives a draft of company 1. replace
        // switches rptype to payable or the currency to 12.
        String draft = "'currency': 11, 'billstatus': 'C', 'draftbillstatus': 'registered', 'draftbilltranstatus': 'success',"
            + " 'isendorsepay': '0', 'draftbilltype': 601, 'rptype': 'receivebill', 'company': ";
        data("{'bos_org': [{'id': 2, 'name': 'Beta'}], 'bd_settlementtype': [{'id': 73, 'settlementtype': '6'}],"
            + "'cdm_billtype': [{'id': 601, 'enable': '1', 'settlementtype': '6'}],"
            + "'cdm_billpool': [{'id': 81, 'company': 1, 'enable': '1'}],"
            + "'cdm_receivablebill': [{'id': 501, " + draft + "1}, {'id': 502, " + draft + "2, 'billpool': 81, 'poollockstatus': '0'},"
            + "  {'id': 503, " + draft + "2, 'billpool': 81, 'poollockstatus': '0', 'drawername': 'Alpha'},"
            + "  {'id': 504, " + draft.replace("receivebill", "paybill") + "1, 'source': 'cdm', 'receivername': 'Supplier Thirty'},"
            + "  {'id': 505, " + draft.replace("receivebill", "paybill") + "1, 'source': 'cdm', 'receivername': 'Someone'},"
            + "  {'id': 506, " + draft + "1}, {'id': 507, " + draft.replace("'currency': 11", "'currency': 12") + "1}],"
            + "'bos_appparam': [{'app': 'cdm', 'org': 1, 'key': 'isdraft', 'value': true},"
            + "  {'app': 'cdm', 'org': 1, 'key': 'isShowUnLockBill', 'value': true},"
            + "  {'app': 'cdm', 'org': 1, 'key': 'isexcludedbills', 'value': true}]}");
        // Settle type 73 carries code 6. Until a payee is set, the picker only gives a tip.
        model.setValue("settletype", 73, 0);
        view.getControl("draftbill").click();
        assertEquals("tip: 请填写收款人！", view.getNotifications().get(0));
        payee(0, 30, "Supplier Thirty");
        view.invokeOperation("newentry");
        // Row 1 takes 506. Back on row 0, the list holds own draft 501, pooled 502 and payable 504
        // made out to the row's payee. 503 differs from 502 only by a drawer name equal to org 1's
        // name. 505 is made out to another name, 506 is held by row 1 and 507 is in currency 12.
        model.setValue("draftbill", Arrays.asList(506L), 1);
        model.setEntryCurrentRowIndex("entryentity", 0);
        view.getControl("draftbill").click();
        assertEquals(Arrays.asList(501L, 502L, 504L), ((ListView) view.active()).getRows());
    }

    @Test
    public void aCheckRowFollowsTheCheckParameter() {
        data("{'bd_settlementtype': [{'id': 74, 'settlementtype': '1'}],"
            + "'bos_appparam': [{'app': 'cdm', 'org': 1, 'key': 'ischeck', 'value': true},"
            + "  {'app': 'cdm', 'org': 1, 'key': 'ispromissorynote', 'value': false}]}");
        // Settle type 74 carries code 1 and ischeck is true, so the draft picker is enabled and
        // the settlement number is locked.
        model.setValue("settletype", 74, 0);
        assertEquals(Boolean.TRUE, view.isEnabled("draftbill[0]"));
        assertEquals(Boolean.FALSE, view.isEnabled("settletnumber[0]"));
    }

    @Test
    public void theDraftPickerNeedsACurrency() {
        // With the row's currency cleared, the draft picker stops at the currency tip.
        model.setValue("currency", null, 0);
        view.getControl("draftbill").click();
        assertEquals("tip: 请填写币别！", view.getNotifications().get(0));
    }

    @Test
    public void okSavesOnePaymentBillPerRowAndLocksTheGrid() {
        // Row 0 gets 1000 − 20 = 980 for payee 30, and row 1 gets 500 for payee 31. OK saves two
        // bills, and the first bill's entry carries the actual amount 980.
        model.setValue("e_payableamt", 1000, 0);
        model.setValue("e_discountamt", 20, 0);
        payee(0, 30, "Supplier Thirty");
        view.invokeOperation("newentry");
        model.setValue("e_payableamt", 500, 1);
        payee(1, 31, "Supplier Thirty-one");
        view.getControl("btnok").click();
        List<DynamicObject> bills = DataStore.select("cas_paybill", new QFilter[0]);
        assertEquals(2, bills.size());
        DynamicObject entry = bills.get(0).getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("980").compareTo(entry.getBigDecimal("e_actamt")));
        assertEquals("success: 已成功录入2条付款单", view.getNotifications().get(0));
        // After a full success, OK and newentry are disabled so the saved rows cannot be entered
        // again.
        assertEquals(Boolean.FALSE, view.isEnabled("btnok"));
        assertEquals(Boolean.FALSE, view.isEnabled("newentry"));
    }

    @Test
    public void aRowWithoutPayeeIsNotSavedAndTheGridStaysEditable() {
        // Row 1 has no payee, so only row 0 is saved and the required-field error is shown.
        payee(0, 30, "Supplier Thirty");
        view.invokeOperation("newentry");
        view.getControl("btnok").click();
        assertEquals(1, DataStore.select("cas_paybill", new QFilter[0]).size());
        assertEquals(Arrays.asList("error: The required field payeename is empty."), view.getNotifications());
        // assertFalse(FALSE.equals(...)) passes when OK is enabled or its state was never set; it
        // fails only when OK was disabled.
        assertFalse(Boolean.FALSE.equals(view.isEnabled("btnok")));
    }
}
