/*
 * Exercises the payer dialog opened from a new receipt. addPayer sets the payer type on the bill,
 * clicks the add-payer button and returns the dialog the host made active. Tests fill the dialog's
 * customer, employee or free-text fields and check what it derives (account number, bank, default
 * payee record). They then press OK and read the values copied back onto the bill. Customer 71,
 * user 81 and bank 51 are used without being seeded here, so they rely on RecBillData.load.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

public class ReceivPayerInfoEditTest extends FormTestBase {

    /**
     * The receipt reopened before every test. Values confirmed by OK are read back from it.
     */
    private FormView bill;

    @Before
    public void openReceipt() {
        RecBillData.load();
        bill = Host.open("cas_recbill", null, params("recmentType", "SalesRec"));
    }

    private FormView addPayer(String payerType) {
        bill.getModel().setValue("payertype", payerType);
        bill.getControl("addpayerlb1").click();
        // After the click, the active view is the dialog. Callers must use the returned view for
        // dialog fields and use bill only for values copied back after OK.
        return bill.active();
    }

    @Test
    public void customerBringsItsBankAndOkReturnsThePayer() {
        FormView dialog = addPayer("bd_customer");
        // The customer payer type shows only the customer picker.
        assertEquals(Boolean.TRUE, dialog.isVisible("customerf7"));
        assertEquals(Boolean.FALSE, dialog.isVisible("supplierf7"));
        dialog.getModel().setValue("customerf7", 71L);
        assertEquals("6222000099", dialog.getModel().getValue("payeracctbanknum"));
        assertEquals("Bank of Bees", dialog.getModel().getValue("payerbank"));
        // OK copies the payer onto the bill. payeraccformid ends up "other" even though the
        // account came from the customer's bank data.
        dialog.getControl("btnok").click();
        IDataModel model = bill.getModel();
        assertEquals("bd_customer", model.getValue("payerformid"));
        assertEquals("C1", model.getValue("payernumber"));
        assertEquals("other", model.getValue("payeraccformid"));
        assertEquals("Bank of Bees", model.getValue("payerbankname"));
    }

    @Test
    public void clearingAnInternalCustomerDropsItsOrgsAccount() {
        // Customer 73 is internal to company 2, and account 63 is company 2's default pay account.
        // Picking 73 therefore fills payeracctbankf7 with 63.
        data("{'bd_accountbanks': [{'id': 63, 'bankaccountnumber': '6222000063', 'company': 2, 'openorg': 2, 'currency': [11],"
            + " 'defaultcurrency': 11, 'isdefaultpay': true, 'acctstatus': 'normal'}],"
            + "'bd_customer': [{'id': 73, 'number': 'C3', 'name': 'Org Two Sales', 'internal_company': 2, 'enable': '1', 'status': 'C'}]}");
        FormView dialog = addPayer("bd_customer");
        dialog.getModel().setValue("customerf7", 73L);
        assertEquals(63L, ((DynamicObject) dialog.getModel().getValue("payeracctbankf7")).getLong("id"));
        // Clearing the customer before OK must leave the bill with an empty account number (not
        // null) and account type "other".
        dialog.getModel().setValue("customerf7", null);
        dialog.getControl("btnok").click();
        assertEquals("other", bill.getModel().getValue("payeraccformid"));
        assertEquals("", bill.getModel().getValue("payeracctbanknum"));
    }

    @Test
    public void changePayerShowsTheBillsPayerAndAccount() {
        FormView dialog = addPayer("bd_customer");
        dialog.getModel().setValue("customerf7", 71L);
        dialog.getControl("btnok").click();
        // changepayer reopens the dialog prefilled from the bill: customer, number, account and
        // bank.
        bill.getControl("changepayer").click();
        IDataModel change = bill.active().getModel();
        assertEquals(71L, ((DynamicObject) change.getValue("customerf7")).getLong("id"));
        assertEquals("C1", change.getValue("payernumber"));
        assertEquals("6222000099", change.getValue("payeracctbanknum"));
        assertEquals("Bank of Bees", change.getValue("payerbank"));
    }

    @Test
    public void accountButtonNeedsThePayerFirst() {
        FormView dialog = addPayer("bd_customer");
        // Clicking the account field with no payer chosen gives only this tip and nothing else.
        dialog.getControl("payeracctbanknum").click();
        assertEquals(Arrays.asList("tip: 请先选择付款人！"), dialog.getNotifications());
    }

    @Test
    public void theAccountButtonPicksABankRowOfTheCustomer() {
        FormView dialog = addPayer("bd_customer");
        dialog.getModel().setValue("customerf7", 71L);
        // The partial number typed here is replaced by the full number of the row picked from the
        // list that the click opens.
        dialog.getModel().setValue("payeracctbanknum", "1");
        dialog.getControl("payeracctbanknum").click();
        pick(dialog, 71L);
        assertEquals("6222000099", dialog.getModel().getValue("payeracctbanknum"));
    }

    @Test
    public void employeeTakesTheDefaultPayeeRecord() {
        FormView dialog = addPayer("bos_user");
        // User 81 brings its default payee record 85 and that record's account. Clearing the user
        // empties the number to "" rather than null.
        dialog.getModel().setValue("userf7", 81L);
        assertEquals(85L, ((DynamicObject) dialog.getModel().getValue("erpayeef7")).getLong("id"));
        assertEquals("6222777", dialog.getModel().getValue("payeracctbanknum"));
        dialog.getModel().setValue("userf7", null);
        assertEquals("", dialog.getModel().getValue("payeracctbanknum"));
    }

    @Test
    public void typedBankNameFindsTheBank() {
        FormView dialog = addPayer("other");
        // An unmatched bank name leaves bebankf7 null. The exact name then finds bank 51.
        dialog.getModel().setValue("payerbank", "No Such Bank");
        assertNull(dialog.getModel().getValue("bebankf7"));
        dialog.getModel().setValue("payerbank", "Bank of Bees");
        assertEquals(51L, ((DynamicObject) dialog.getModel().getValue("bebankf7")).getLong("id"));
        dialog.getModel().setValue("payername", "Walk-in");
        dialog.getControl("btnok").click();
        assertEquals("Walk-in", bill.getModel().getValue("payername"));
        assertEquals("other", bill.getModel().getValue("payerformid"));
    }

}
