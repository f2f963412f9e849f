/*
 * Drives the batch payment-application form cas_batchpayapply through the stub host and checks how
 * it fills, mirrors and saves entry rows. Each test gets a fresh form from openBatch, fills rows
 * through payee, and then reads fields back from the shared model or from forms the view has
 * shown. A picker is answered by taking the last shown form and returning rows or a map to the
 * parent before closing it, so a click that opens a picker must come before pick. Saving goes
 * through the btnok button, and the tests read the outcome from the view's notifications and from
 * DataStore.
 */
package kd.fi.cas.formplugin.payapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class PayApplyBatchInputPluginTest extends FormTestBase {

    private FormView view;

    private IDataModel model;

    /**
     * Runs before each test, so view and model never carry rows or notifications from another
     * test. PayApplyData.load comes first so the form opens against that data; a test that needs
     * other data calls data and opens a second form itself.
     */
    @Before
    public void openBatch() {
        PayApplyData.load();
        view = Host.open("cas_batchpayapply", null, params());
        model = view.getModel();
    }

    /**
     * Reads the id of a reference value. The value must be a DynamicObject, so a null value throws
     * here rather than giving 0.
     */
    private static long id(Object value) {
        return ((DynamicObject) value).getLong("id");
    }

    /**
     * Returns 0 when the two amounts are equal regardless of scale, e.g. 100.00 against 100; a
     * positive result means the amount is below expected. The assertions compare this result with
     * 0 because BigDecimal equals would fail on a differing scale.
     */
    private static int compare(Object amount, int expected) {
        return new BigDecimal(expected).compareTo((BigDecimal) amount);
    }

    /**
     * Fills one row in a user's order: payment type 41 and the supplier payee type before the
     * payee and amount. An amount of 0 leaves the amount for a later step to fill, as in the draft
     * test.
     */
    private void payee(int row, long payee, int amount) {
        model.setValue("paymenttype", 41, row);
        model.setValue("e_payeetype", "bd_supplier", row);
        model.setValue("e_payee", payee, row);
        model.setValue("e_payeeamount", amount, row);
    }

    /** Closes the form shown last, returning these rows as a picker does. */
    private void pick(Object... pks) {
        // The picker is the newest shown form. With none shown the index is -1 and the call
        // throws, so call pick only after a click that opens a picker.
        FormView picker = view.getShownForms().get(view.getShownForms().size() - 1);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Each primary key becomes one selected row, in the order given.
        Arrays.stream(pks).forEach(pk -> rows.add(new ListSelectedRow(pk)));
        picker.returnDataToParent(rows);
        picker.close();
    }

    @Test
    public void eachNewRowTakesTheDefaults() {
        // Row 0 already exists when the form opens, so after one new row the loop checks rows 0
        // and 1.
        model.createNewEntryRow("entryentity");
        for (int row = 0; row < 2; row++) {
            assertEquals(1L, id(model.getValue("applyorg", row)));
            assertEquals(1L, id(model.getValue("payorg", row)));
            assertEquals(11L, id(model.getValue("payeecurrency", row)));
            assertEquals(31L, id(model.getValue("e_settlementtype", row)));
            assertEquals(31L, id(model.getValue("entry_settlementtype", row)));
            assertEquals("counter", model.getValue("entry_paymentchannel", row));
        }
    }

    @Test
    public void aLoginOrgThatIsNoFundsOrgIsNotThePayOrg() {
        // Marks org 1 as not a funds org. The form from openBatch was opened before this change,
        // so a second form is opened to see its effect.
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Head office', 'fisbankroll': false}]}");
        FormView batch = Host.open("cas_batchpayapply", null, params());
        assertNull(batch.getModel().getValue("payorg", 0));
        // No notification is expected: the pay org is left empty without any message.
        assertTrue(batch.getNotifications().isEmpty());
    }

    @Test
    public void aNewRowKeepsTheEnteredRowsUnsaved() {
        // A freshly opened form starts unchanged; adding a row after a filled one must set the
        // changed flag.
        assertFalse(model.getDataChanged());
        payee(0, 51, 100);
        model.createNewEntryRow("entryentity");
        assertTrue(model.getDataChanged());
    }

    @Test
    public void theTypePickerSetsThePaymentAndPayeeTypes() {
        view.getControl("paymenttypetext").click();
        // Index 0 works because this click opens the first form shown in this test.
        FormView picker = view.getShownForms().get(0);
        assertEquals("cas_batchpayapply", picker.getFormShowParameter().getCustomParam("batchbillname"));
        picker.getModel().setValue("paymenttype", 41L);
        picker.getModel().setValue("e_payeetype", "bd_supplier");
        // The parent receives a map keyed by the same field names it fills, holding the picker's
        // values.
        Map<String, Object> types = new HashMap<>();
        types.put("paymenttype", picker.getModel().getValue("paymenttype"));
        types.put("e_payeetype", picker.getModel().getValue("e_payeetype"));
        picker.returnDataToParent(types);
        picker.close();
        // The returned type 41 should fill both the reference and its text, and the payee type
        // both its code and its display text.
        assertEquals(41L, id(model.getValue("paymenttype", 0)));
        assertEquals("Purchase", model.getValue("paymenttypetext", 0));
        assertEquals("bd_supplier", model.getValue("e_payeetype", 0));
        assertEquals("供应商", model.getValue("e_payeetypetext", 0));
    }

    @Test
    public void payeeFieldsAreMirroredIntoThePayRowAndThePayOrgStays() {
        // Payee 51 with amount 100 should copy the name, account number and amount into the
        // pay-info fields of the same row, and the planned pay date into the expected date.
        payee(0, 51, 100);
        model.setValue("planpaydate", "2024-05-01", 0);
        assertEquals("Supplier one", model.getValue("entry_payeename", 0));
        assertEquals("6222001", model.getValue("entry_payeeaccbanknum", 0));
        assertEquals(0, compare(model.getValue("entry_payeeamount", 0), 100));
        assertEquals("2024-05-01", Host.display(model.getValue("entry_expectdate", 0)));
        // Clearing the pay org should be refused: the value stays org 1 and exactly one tip is
        // shown.
        model.setValue("payorg", null, 0);
        assertEquals(1L, id(model.getValue("payorg", 0)));
        assertEquals(Collections.singletonList("tip: 付款组织不允许清空！"), view.getNotifications());
    }

    @Test
    public void pickedDraftsMakeTheSettlementNumberTotalAndAmount() {
        // Both cdm parameters are switched off for org 0, and two drafts of 300 and 200 are
        // available to pick.
        data("{'bos_appparam': [{'app': 'cdm', 'org': 0, 'key': 'isShowUnLockBill', 'value': false},"
            + "  {'app': 'cdm', 'org': 0, 'key': 'isexcludedbills', 'value': false}],"
            + "'cdm_receivablebill': [{'id': 91, 'draftbillno': 'D91', 'amount': 300}, {'id': 92, 'draftbillno': 'D92', 'amount': 200}]}");
        // Amount 0 lets the test see the row amount replaced by the draft total.
        payee(0, 51, 0);
        model.setValue("entry_settlementtype", 33, 0);
        // With settlement type 33 the click should open the receivable-bill list.
        view.getControl("entry_settletnumber").click();
        assertEquals("cdm_receivablebill", ((ListShowParameter) view.getShownForms().get(0)
            .getFormShowParameter()).getBillFormId());
        pick(91L, 92L);
        // Draft numbers are joined with a full-width semicolon, and 300 + 200 = 500 becomes both
        // the draft total and the payee amount.
        assertEquals("D91；D92", model.getValue("entry_settletnumber", 0));
        assertEquals(0, compare(model.getValue("entry_draftamttotal", 0), 500));
        assertEquals(0, compare(model.getValue("e_payeeamount", 0), 500));
    }

    @Test
    public void aPickedArrivalGivesTheSettlementNumberAndItsUnlockedAmount() {
        // Settlement type 37 carries code 7; arrival 81 matches org 1, supplier 51 and currency 11
        // of the row filled below.
        data("{'bd_settlementtype': [{'id': 37, 'settlementtype': '7'}],"
            + "'lc_arrival': [{'id': 81, 'arrivalno': 'LC-81', 'todoamount': 1000, 'lockamount': 300, 'billstatus': 'C',"
            + " 'arrivalstatus': 'arrival_confirm', 'arrivalway': 'normal', 'org': 1, 'benefitertype': 'bd_supplier',"
            + " 'benefiter': 51, 'arrivalcurrency': 11}]}");
        payee(0, 51, 100);
        model.setValue("entry_settlementtype", 37, 0);
        view.getControl("entry_settletnumber").click();
        // The log line shows the lc_arrival list opened and limited to id 81.
        assertTrue(Host.takeLog().contains("[bos_listf7:lc_arrival] rows [81] where [id in [81]]"));
        pick(81L);
        assertEquals("LC-81", model.getValue("entry_settletnumber", 0));
        assertEquals(0, compare(model.getValue("entry_arrivalunlockamt", 0), 700));
    }

    @Test
    public void thePayerAccountBringsChannelCurrencyAndRateFields() {
        payee(0, 51, 100);
        // Account 62 should set channel bei and pay currency 12; since 12 differs from payee
        // currency 11, the different-currency flag is on and rate table 81 is filled.
        model.setValue("entry_payeraccbank", 62, 0);
        assertEquals("bei", model.getValue("entry_paymentchannel", 0));
        assertEquals(12L, id(model.getValue("entry_paycurrency", 0)));
        assertEquals(Boolean.TRUE, model.getValue("entry_isdiffcur", 0));
        assertEquals(81L, id(model.getValue("entry_exratetable", 0)));
        // At rate 0.5 the pay amount is 100 × 0.5 = 50.
        model.setValue("entry_exchangerate", new BigDecimal("0.5"), 0);
        assertEquals(0, compare(model.getValue("entry_payamount", 0), 50));
        // Switching to online bank should be refused for this account: the channel stays bei and a
        // single error is shown.
        model.setValue("entry_paymentchannel", "onlinebank", 0);
        assertEquals("bei", model.getValue("entry_paymentchannel", 0));
        assertEquals(Collections.singletonList("error: 付款账户未开通网上银行"), view.getNotifications());
    }

    @Test
    public void thePayerAccountPickerNeedsASettlementType() {
        // Without a settlement type the account picker must not open; only a tip is shown.
        model.setValue("entry_settlementtype", null, 0);
        view.getControl("entry_payeraccbank").click();
        assertEquals(Collections.singletonList("tip: 请先填写付款组织、结算方式"), view.getNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }

    /** Row 0 pays S1 100, row 1 pays the internal S3 250 to the account number given; then OK. */
    private void saveTwoRows(String account) {
        payee(0, 51, 100);
        model.createNewEntryRow("entryentity");
        payee(1, 53, 250);
        // Row 1's account is typed as a number rather than picked, so the save has to resolve it;
        // 8001 resolves and 8009 does not.
        model.setValue("e_payeeaccbanknum", account, 1);
        view.getControl("btnok").click();
    }

    @Test
    public void okSavesOneApplicationPerRow() {
        saveTwoRows("8001");
        // Two rows give two saved bills, and the OK button is then disabled.
        assertEquals(Collections.singletonList("success: 已成功录入2条付款申请单"), view.getNotifications());
        assertEquals(Boolean.FALSE, view.isEnabled("btnok"));
        List<DynamicObject> bills = DataStore.select("cas_payapplybill", null);
        assertEquals(2, bills.size());
        // The second bill comes from row 1: its typed number 8001 is stored as account 63, its pay
        // info carries 250, and its entry and business entry each hold one row.
        DynamicObject second = bills.get(1);
        assertEquals(1, second.getDynamicObjectCollection("cas_payapplyentry").size());
        assertEquals(63L, second.getDynamicObjectCollection("cas_payapplyentry").get(0).getLong("e_payeeaccbank"));
        assertEquals(0, compare(second.getDynamicObjectCollection("cas_payinfo").get(0).get("entry_payeeamount"), 250));
        assertEquals(1, second.getDynamicObjectCollection("cas_businessentry").size());
    }

    @Test
    public void okNamesTheAccountOfAnEarlierRowFromThatRowsOwnAccount() {
        // The internal payee with a typed account is row 0 here, ahead of the picked payee, so the
        // check is that the first bill's name comes from that row's own account.
        payee(0, 53, 250);
        model.setValue("e_payeeaccbanknum", "8001", 0);
        model.createNewEntryRow("entryentity");
        payee(1, 51, 100);
        view.getControl("btnok").click();
        DynamicObject first = DataStore.select("cas_payapplybill", null).get(0);
        assertEquals("Branch", first.getDynamicObjectCollection("cas_payapplyentry").get(0).getString("e_accountname"));
        assertEquals("Branch", first.getDynamicObjectCollection("cas_payinfo").get(0).getString("entry_accountname"));
    }

    @Test
    public void okWithAWrongAccountOfAnInternalPayeeNamesTheRowAndSavesNothing() {
        saveTwoRows("8009");
        // The tip counts rows from 1, so row index 1 shows as row 2, and no bill is written.
        assertEquals(Collections.singletonList("tip: 申请明细第2行录入收款账号有误，建议通过选择方式填写。"), view.getNotifications());
        assertTrue(DataStore.select("cas_payapplybill", null).isEmpty());
        // The enabled state is null here rather than FALSE as after a good save, so a failed save
        // leaves the button as it was.
        assertNull(view.isEnabled("btnok"));
    }
}
