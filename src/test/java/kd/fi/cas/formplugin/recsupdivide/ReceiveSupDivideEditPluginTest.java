/*
 * Tests the receipt form in its two modes: dividing a row's amounts to another settlement org, and
 * moving part of a row onto a supplementary contract. Each test opens the stored receipt 501 in
 * one mode and drives the grid and dialogs. It then reads the saved rows back from the data store
 * and checks the amounts, the statuses and the notifications. The fee and discount shares scale
 * with the moved actual amount, and the receivable amount is actual plus fee plus discount, so
 * 1000 + 10 + 20 gives 1030.
 */
package kd.fi.cas.formplugin.recsupdivide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class ReceiveSupDivideEditPluginTest extends FormTestBase {

    /**
     * The view from the most recent open; each open replaces it, so click and divide always act on
     * the last bill opened.
     */
    private FormView bill;

    /**
     * Receipt 501 of org 1 in CNY with one row settled by org 1: actual 1000, fee 10, discount 20,
     * receivable and unlocked 1030; orgs 2 (cash init done) and 3 (none).
     */
    @Before
    public void storeReceipt() {
        // Org 1 is both org and open org of the receipt, and only org 2 has a finished
        // cash-management init. This makes org 2 the divide target, while org 1's own row is the
        // one that may be divided.
        data("{'bos_org': [{'id': 1, 'name': 'Head office'}, {'id': 2, 'name': 'Branch'}, {'id': 3, 'name': 'New'}],"
            + "'bd_currency': [{'id': 11, 'amtprecision': 2}],"
            + "'cas_cashmgtinit': [{'id': 22, 'org': 2, 'standardcurrency': 11, 'isfinishinit': true}],"
            + "'cas_recbill': [{'id': 501, 'org': 1, 'openorg': 1, 'currency': 11, 'exchangerate': 1.00,"
            + "  'entry': [{'id': 5011, 'e_settleorg': 1, 'e_actamt': 1000.00, 'e_fee': 10.00, 'e_discountamt': 20.00,"
            + "    'e_receivableamt': 1030.00, 'e_unlockamt': 1030.00, 'e_unsettledamt': 1030.00}]}]}");
    }

    private IDataModel open(String mode) {
        // The mode travels as the supcontractOrOrgsdivide parameter; the first test shows that it
        // sets either isorgsdivide or issupplecontract on the model.
        bill = Host.open("cas_recbill_supdevide", 501L, params("supcontractOrOrgsdivide", mode));
        return bill.getModel();
    }

    private void click(String item, int... rows) {
        // Rows are zero-based grid indexes and must be selected before the item is clicked,
        // because the plugin checks the selection when the click arrives.
        bill.<EntryGrid>getControl("entry").selectRows(rows);
        bill.clickItem(item);
    }

    private static DynamicObjectCollection storedRows() {
        // Reads the store, not the form model, so the assertions see only what the plugin actually
        // saved.
        return DataStore.find("cas_recbill", 501L).getDynamicObjectCollection("entry");
    }

    private static int compare(Object amount, double expected) {
        // compareTo ignores scale where equals does not: a saved 700.00 against an expected 700
        // gives 0 here but would fail with equals.
        return new BigDecimal(amount.toString()).compareTo(BigDecimal.valueOf(expected));
    }

    /** Divides 300 (fee 3, discount 6) of the row to org 2 through the dialog. */
    private void divide() {
        click("orgsdivide", 0);
        // bill.active() is the dialog opened by the click. Only the target org and the actual
        // amount are set, so the shares 3 and 6 come from 300/1000 of the fee 10 and the discount
        // 20.
        IDataModel dialog = bill.active().getModel();
        dialog.setValue("settleorg", 2);
        dialog.setValue("actamt", new BigDecimal("300.00"));
        bill.active().invokeOperation("btnok");
    }

    @Test
    public void theModeShowsOnlyItsOwnButtons() {
        assertEquals(Boolean.TRUE, open("orgsdivide").getValue("isorgsdivide"));
        assertEquals(Boolean.FALSE, bill.isVisible("supplecontract"));
        assertEquals(Boolean.TRUE, bill.isVisible("canceldivide"));
        // Reopening in the other mode replaces bill, so the visibility check that follows applies
        // to the contract view.
        assertEquals(Boolean.TRUE, open("supplecontract").getValue("issupplecontract"));
        assertEquals(Boolean.FALSE, bill.isVisible("orgsdivide"));
    }

    @Test
    public void aRowDividedToAnotherOrgIsSavedAsANewWaitingRow() {
        open("orgsdivide");
        divide();
        DynamicObjectCollection rows = storedRows();
        // The row keeps actual 1000 - 300 = 700, fee 10 - 3 = 7 and discount 20 - 6 = 14, so
        // receivable is 700 + 7 + 14 = 721. The new row gets 300 + 3 + 6 = 309, all of it
        // unlocked.
        assertEquals(2, rows.size());
        assertEquals(0, compare(rows.get(0).get("e_actamt"), 700));
        assertEquals(0, compare(rows.get(0).get("e_fee"), 7));
        assertEquals(0, compare(rows.get(0).get("e_receivableamt"), 721));
        assertEquals(2L, rows.get(1).getDynamicObject("e_settleorg").getLong("id"));
        assertEquals(0, compare(rows.get(1).get("e_receivableamt"), 309));
        assertEquals(0, compare(rows.get(1).get("e_unlockamt"), 309));
        assertEquals("1", rows.get(1).getString("e_dividestatus"));
        // The two rows are linked by batch: the source row's batch is the new row's batch prefixed
        // with "src".
        assertEquals(rows.get(0).getString("e_orgsdividebatch"), "src" + rows.get(1).getString("e_orgsdividebatch"));
        assertTrue(bill.getNotifications().contains("success: 组织间清分操作成功!"));
    }

    @Test
    public void withCs118TheDividedRowIsLocked() {
        // With the cas parameter cs118 on for org 1, the new row's 309 goes to the locked amount
        // and nothing is left unlocked.
        data("{'bos_appparam': [{'app': 'cas', 'org': 1, 'key': 'cs118', 'value': true}]}");
        open("orgsdivide");
        divide();
        assertEquals(0, compare(storedRows().get(1).get("e_lockamt"), 309));
        assertEquals(0, compare(storedRows().get(1).get("e_unlockamt"), 0));
    }

    @Test
    public void dividingNeedsOneRowOfTheOpenOrgWithAnUnlockedAmount() {
        open("orgsdivide");
        divide();
        // The divide already left its success message at index 0, so the three refusals land at
        // indexes 1, 2 and 3. Here two rows are selected.
        click("orgsdivide", 0, 1);
        // Row 1 now settles to org 2, not the open org 1, so it cannot be divided again.
        click("orgsdivide", 1);
        assertEquals("error: 请选中一行再进行操作", bill.getNotifications().get(1));
        assertEquals("error: 所选分录行结算组织与收款单的核算组织一致才能进行此操作,请检查。", bill.getNotifications().get(2));
        // Row 0 still settles to the open org, and only rows of another org can be undone.
        click("canceldivide", 0);
        assertEquals("error: 只有分录行结算组织不等于收款单的核算组织才可以撤销清分", bill.getNotifications().get(3));
    }

    @Test
    public void undoingADivideMergesTheRowBack() {
        open("orgsdivide");
        divide();
        click("canceldivide", 1);
        // Undo waits for a confirmation, and answering Yes carries it out.
        bill.answerConfirm(MessageBoxResult.Yes);
        DynamicObjectCollection rows = storedRows();
        // Merging back restores the original 1000 and 1030 on a single row and resets the divide
        // status to "0".
        assertEquals(1, rows.size());
        assertEquals(0, compare(rows.get(0).get("e_actamt"), 1000));
        assertEquals(0, compare(rows.get(0).get("e_receivableamt"), 1030));
        assertEquals("0", rows.get(0).getString("e_dividestatus"));
        assertTrue(bill.getNotifications().contains("success: 取消清分操作成功!"));
    }

    @Test
    public void undoingADivideIsRefusedOnceADownstreamReceiptExists() {
        open("orgsdivide");
        divide();
        // The link is added after the divide and before the undo; it records a receipt 601 made
        // from receipt 501.
        data("{'botp_link': [{'sourceentity': 'cas_recbill', 'sourceid': 501, 'targetentity': 'cas_recbill', 'targetid': 601}]}");
        click("canceldivide", 1);
        bill.answerConfirm(MessageBoxResult.Yes);
        // The refusal leaves both rows saved as they were, and the error is the last notification.
        assertEquals(2, storedRows().size());
        assertTrue(bill.getNotifications().get(bill.getNotifications().size() - 1).startsWith("error: 单据已生成下游单据"));
    }

    /** Adds contract HT-1 for 400 (fee 4, discount 8) of the row; the row keeps fee 6, discount 12. */
    private void addContract() {
        click("supplecontract", 0);
        Map<String, Object> contract = new HashMap<>();
        contract.put("contractnumber", "HT-1");
        contract.put("actamt", new BigDecimal("400"));
        contract.put("fee", new BigDecimal("4"));
        contract.put("discountamt", new BigDecimal("8"));
        // The receivable 412 is 400 + 4 + 8. e_fee and e_discountamt are what stays on the source
        // row: 10 - 4 = 6 and 20 - 8 = 12.
        contract.put("receivableamt", new BigDecimal("412"));
        contract.put("e_fee", new BigDecimal("6"));
        contract.put("e_discountamt", new BigDecimal("12"));
        contract.put("isWriteActAmt", true);
        contract.put("uuid", "K1");
        // Returning the map and closing the dialog hands the contract data to the bill's close
        // handling.
        bill.active().returnDataToParent(contract);
        bill.active().close();
    }

    @Test
    public void aContractTakesItsShareIntoANewRowAndUndoingItMergesItBack() {
        open("supplecontract");
        addContract();
        DynamicObjectCollection rows = storedRows();
        assertEquals("HT-1", rows.get(1).getString("contractnumber"));
        // The contract batch joins the returned uuid K1 and the source entry id 5011 with an
        // underscore.
        assertEquals("K1_5011", rows.get(1).getString("e_contractbatch"));
        assertEquals(0, compare(rows.get(1).get("e_receivableamt"), 412));
        // The source row keeps 1000 - 400 = 600, and its receivable is 600 + 6 + 12 = 618.
        assertEquals(0, compare(rows.get(0).get("e_actamt"), 600));
        assertEquals(0, compare(rows.get(0).get("e_receivableamt"), 618));
        click("cancelcontract", 1);
        bill.answerConfirm(MessageBoxResult.Yes);
        rows = storedRows();
        assertEquals(1, rows.size());
        assertEquals(0, compare(rows.get(0).get("e_actamt"), 1000));
        assertEquals(0, compare(rows.get(0).get("e_receivableamt"), 1030));
        assertTrue(bill.getNotifications().contains("success: 撤销合同号操作成功!"));
    }

    @Test
    public void undoingAContractGivesBackItsFeeDiscountAndOpenAmounts() {
        open("supplecontract");
        addContract();
        click("cancelcontract", 1);
        bill.answerConfirm(MessageBoxResult.Yes);
        DynamicObject row = storedRows().get(0);
        // Undoing gives the full fee 10 and discount 20 back to the row and returns both the
        // unlocked and the unsettled amounts to 1030, with nothing locked.
        assertEquals(0, compare(row.get("e_fee"), 10));
        assertEquals(0, compare(row.get("e_discountamt"), 20));
        assertEquals(0, compare(row.get("e_unlockamt"), 1030));
        assertEquals(0, compare(row.get("e_unsettledamt"), 1030));
        assertEquals(0, compare(row.get("e_lockamt"), 0));
    }

    @Test
    public void contractsNeedAnOpenRowWithoutContractAndAnUnsettledAmountToUndo() {
        open("supplecontract");
        addContract();
        // Row 1 already carries contract HT-1, so adding another contract to it is refused.
        click("supplecontract", 1);
        assertEquals("error: 分录行未结算金额>0且未锁定金额>0，且合同号、核心单据号、核心单据行号都为空,才能操作补充合同号",
            bill.getNotifications().get(1));
        // Row 0 has no contract batch, and this refusal appears only after the confirmation is
        // answered.
        click("cancelcontract", 0);
        bill.answerConfirm(MessageBoxResult.Yes);
        assertEquals("error: 数据错误,此数据不是挂合同产生,无法进行撤合同操作", bill.getNotifications().get(3));
        DynamicObject row = DataStore.find("cas_recbill", 501L);
        // The contract row's unsettled amount is zeroed in the store directly, and the bill is
        // reopened so that it reloads this state.
        row.getDynamicObjectCollection("entry").get(1).set("e_unsettledamt", BigDecimal.ZERO);
        DataStore.save(row);
        open("supplecontract");
        click("cancelcontract", 1);
        // The reopened view starts a fresh notification list. A single error and no shown forms
        // mean the zero-amount check refuses before any confirmation is asked.
        assertEquals(Collections.singletonList("error: 未结算金额为零,不能进行撤合同"), bill.getNotifications());
        assertTrue(bill.getShownForms().isEmpty());
    }
}
