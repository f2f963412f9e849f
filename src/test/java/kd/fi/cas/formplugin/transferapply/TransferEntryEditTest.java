/*
 * Tests the field rules of a single row of the transfer entry on a new type A bill opened before
 * each test. Choosing a payer account drives the channel list, the balance, the bank and the short
 * name. The settlement type, the pay org and the pay currency can each void that account. Other
 * tests cover the expected date, the payee bank codes, the balance refresh operation, the payment
 * bill link and the filters of the pickers. channels reads the payment channel combo as the view
 * currently offers it.
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.fi.cas.util.DateUtils;

public class TransferEntryEditTest extends TransferData {

    @Before
    public void openCrossEntityTransfer() {
        open("A");
    }

    private List<Object> channels() {
        // Collects the offered values in the combo's own order, so assertions check both the
        // content and the order.
        List<Object> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("e_paymentchannel")).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    public void aPayerAccountOffersItsChannelsAndShowsItsBalance() {
        // Account 61 offers counter and online bank and picks online bank. It shows the 8000 from
        // balance record 81, bank 71, and its name as the short name.
        model.setValue("e_payeraccbank", 61, 0);
        assertEquals(Arrays.asList("counter", "onlinebank"), channels());
        assertEquals("onlinebank", model.getValue("e_paymentchannel", 0));
        assertEquals(0, compare(model.getValue("e_balance", 0), 8000));
        assertEquals(71L, id(model.getValue("e_payerbank", 0)));
        assertEquals("Head pay", model.getValue("e_acctshort", 0));
        assertEquals(Boolean.TRUE, view.isEnabled("e_paymentchannel[0]"));
        // Settlement type 32 allows only the counter channel, which narrows the list and switches
        // the row to counter.
        model.setValue("e_settlementtype", 32, 0);
        assertEquals(Collections.singletonList("counter"), channels());
        assertEquals("counter", model.getValue("e_paymentchannel", 0));
    }

    @Test
    public void aPayerAccountWithoutSettlementTypeIsCleared() {
        // With the settlement type cleared first, choosing account 61 is refused, so the account
        // and the channel stay empty.
        model.setValue("e_settlementtype", null, 0);
        model.setValue("e_payeraccbank", 61, 0);
        assertNull(model.getValue("e_payeraccbank", 0));
        assertNull(model.getValue("e_paymentchannel", 0));
    }

    @Test
    public void anotherPayOrgClearsThePayerAccountAndInASameTransferBecomesThePayee() {
        model.setValue("e_payeraccbank", 61, 0);
        // A different pay org drops org 1's account 61 together with its balance, which becomes 0,
        // and its bank.
        model.setValue("e_payorg", 2, 0);
        assertNull(model.getValue("e_payeraccbank", 0));
        assertEquals(0, compare(model.getValue("e_balance", 0), 0));
        assertNull(model.getValue("e_payerbank", 0));
        model.setValue("transfertype", "B");
        // In type B, setting pay org 2 also makes org 2 the payee.
        model.setValue("e_payorg", 2, 0);
        assertEquals(2L, id(model.getValue("e_payee", 0)));
    }

    @Test
    public void aChannelTheAccountCannotUseIsTurnedBack() {
        model.setValue("e_payeraccbank", 61, 0);
        // Account 61 has no bank interface flag, so the bei channel is refused and online bank is
        // restored with an error.
        model.setValue("e_paymentchannel", "bei", 0);
        assertEquals("onlinebank", model.getValue("e_paymentchannel", 0));
        assertEquals(Collections.singletonList("error: 付款账户未开通银企接口"), view.getNotifications());
        // The pay currency moves to 12 first so that account 63, which holds only currency 12, can
        // be chosen. It has the bank interface but not online banking, so online bank is turned
        // back to bei. contains is used because the earlier error is still listed.
        model.setValue("paycurrency", 12);
        model.setValue("e_payeraccbank", 63, 0);
        model.setValue("e_paymentchannel", "onlinebank", 0);
        assertEquals("bei", model.getValue("e_paymentchannel", 0));
        assertTrue(view.getNotifications().contains("error: 付款账户未开通网上银行"));
    }

    @Test
    public void aPastExpectedDateIsRefused() {
        Date today = DateUtils.truncateDate(new Date());
        // Today's date is accepted first, so the refused later value has a valid value to fall
        // back to. The refusal produces exactly one error.
        model.setValue("e_expectdate", today, 0);
        model.setValue("e_expectdate", DateUtils.getLastDay(today, 1), 0);
        assertEquals(today, model.getValue("e_expectdate", 0));
        assertEquals(Collections.singletonList("error: 期望付款日期不能小于当前系统日期，请重新填写"), view.getNotifications());
    }

    @Test
    public void aPayeeBankFillsItsCodes() {
        // Bank 72 fills its union number 1022 and its SWIFT code. Clearing the bank leaves an
        // empty string, not null.
        model.setValue("e_payeebank", 72, 0);
        assertEquals("1022", model.getValue("e_recbanknumber", 0));
        assertEquals("BKTWO", model.getValue("e_recswiftcode", 0));
        model.setValue("e_payeebank", null, 0);
        assertEquals("", model.getValue("e_recbanknumber", 0));
    }

    @Test
    public void anotherPayCurrencyDropsPayerAccountsWithoutIt() {
        model.setValue("e_payeraccbank", 61, 0);
        // Account 61 holds only currency 11, so switching to 12 clears the account and the
        // channel.
        model.setValue("paycurrency", 12);
        assertNull(model.getValue("e_payeraccbank", 0));
        assertNull(model.getValue("e_paymentchannel", 0));
    }

    @Test
    public void anotherPayCurrencyKeepsPayerAccountsWithIt() {
        // Account 64 holds both 11 and 12, so it survives the currency change.
        data("{'bd_accountbanks': [{'id': 64, 'number': '9004', 'name': 'Head both', 'company': 1, 'createorg': 1,"
            + " 'acctstatus': 'normal', 'currency': [11, 12], 'defaultcurrency': 11, 'bank': 71}]}");
        model.setValue("e_payeraccbank", 64, 0);
        model.setValue("paycurrency", 12);
        assertEquals(64L, id(model.getValue("e_payeraccbank", 0)));
    }

    @Test
    public void refreshingBalancesNeedsRowsAndReadsTheLatestBalance() {
        // With no row selected, the refresh fails with a tip.
        assertFalse(view.invokeOperation("refreshbalance").isSuccess());
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据"), view.getNotifications());
        model.setValue("e_payeraccbank", 61, 0);
        // Record 83 has a later business date than record 81 for account 61, and the refresh reads
        // its 7500 in place of 8000.
        data("{'bei_bankbalance': [{'id': 83, 'accountbank': 61, 'currency': 11, 'amount': 7500.00, 'bizdate': '2026-01-06'}]}");
        select(0);
        assertTrue(view.invokeOperation("refreshbalance").isSuccess());
        assertEquals(0, compare(model.getValue("e_balance", 0), 7500));
    }

    @Test
    public void thePaymentBillNumberLinkOpensThatBill() {
        // Bill number FK-001 belongs to payment bill 701, and clicking the link opens that bill by
        // its key.
        model.setValue("e_paybillno", "FK-001", 0);
        view.<EntryGrid>getControl("cas_transferapply_entry").hyperLinkClick("e_paybillno", 0);
        FormView bill = view.getShownForms().get(0);
        assertEquals("cas_paybill", bill.getFormShowParameter().getFormId());
        assertEquals(701L, DataStore.key(((BillShowParameter) bill.getFormShowParameter()).getPkId()));
    }

    @Test
    public void thePayerAccountPickerNeedsTheRowsOrgCurrencyAndSettlementType() {
        // Without a settlement type, the payer account picker shows a tip and no form.
        model.setValue("e_settlementtype", null, 0);
        view.getControl("e_payeraccbank").click();
        assertEquals(Collections.singletonList("tip: 请先填写付款组织、付款币别、结算方式。"), view.getNotifications());
        model.setValue("e_settlementtype", 31, 0);
        view.getControl("e_payeraccbank").click();
        FormView picker = view.getShownForms().get(0);
        // Only account 61 qualifies: 62 belongs to org 2, and 63 lacks currency 11.
        assertEquals(Collections.singletonList(61L), rows(picker));
        view.getControl("e_settlementtype").click();
        // The settlement type picker is the second shown form. It lists 31 and 32, whose
        // settlement type is '8', and leaves out 33, whose type is '4'.
        assertEquals(Arrays.asList(31L, 32L), rows(view.getShownForms().get(1)));
    }

    private static List<Object> rows(FormView picker) {
        return ((ListView) picker).getRows();
    }
}
