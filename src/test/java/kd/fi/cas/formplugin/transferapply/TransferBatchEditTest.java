/*
 * Tests the batch fill dialog of the transfer entry on a type A bill with three rows: two rows
 * paying org 2 (300 and 200) and a blank third row. A test selects rows, opens the dialog, chooses
 * a field and a value in the dialog's model, and confirms with btnok. The value then lands on the
 * chosen rows along with the same dependent fills that editing the row directly would trigger.
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.FormView;

public class TransferBatchEditTest extends TransferData {

    /**
     * Every test starts from these three rows. newentry adds the third row, which is empty.
     */
    @Before
    public void threeRows() {
        open("A");
        twoRows();
        view.clickItem("newentry");
    }

    /** Opens the batch fill on the selected rows; the dialog. */
    private FormView batchFill(int... rows) {
        select(rows);
        view.clickItem("batchfillentry");
        // The dialog is the most recently shown form.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    public void batchFillNeedsASelectedRow() {
        // Without a selected row, the dialog is refused with an error and never shown.
        view.clickItem("batchfillentry");
        assertEquals(Collections.singletonList("error: 请至少选择一条数据进行批量操作。"), view.getNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void aRemarkFillsOnlyTheSelectedRows() {
        FormView dialog = batchFill(0, 2);
        // The selection reaches the dialog as the custom parameter "selected". Row 1 is not in it
        // and keeps its empty remark.
        assertEquals("[0,2]", dialog.getFormShowParameter().getCustomParam("selected").toString());
        dialog.getModel().setValue("batchfield", "e_remark");
        dialog.getModel().setValue("e_remark", "Q1");
        dialog.invokeOperation("btnok");
        assertEquals("Q1", model.getValue("e_remark", 0));
        assertEquals("", model.getValue("e_remark", 1));
        assertEquals("Q1", model.getValue("e_remark", 2));
    }

    @Test
    public void aPayerAccountFillsItsNumberBankBalanceAndChannel() {
        FormView dialog = batchFill(0);
        // allrows widens the fill from the selected row 0 to all three rows. Each row then gets
        // account 61's number, the 8000 from balance record 81, bank 71 and the online bank
        // channel.
        dialog.getModel().setValue("whichchoose", "allrows");
        dialog.getModel().setValue("batchfield", "e_payeraccbank");
        dialog.getModel().setValue("e_payeraccbank", 61);
        dialog.invokeOperation("btnok");
        for (int row = 0; row < 3; row++) {
            assertEquals("9001", model.getValue("e_payeraccbanknum", row));
            assertEquals(0, compare(model.getValue("e_balance", row), 8000));
            assertEquals(71L, id(model.getValue("e_payerbank", row)));
            assertEquals("onlinebank", model.getValue("e_paymentchannel", row));
        }
    }

    @Test
    public void aPayOrgInASameTransferAlsoPaysItsDefaultAccount() {
        model.setValue("transfertype", "B");
        FormView dialog = batchFill(1);
        // Only the pay org is set in the dialog. In type B it also makes org 2 the payee of row 1,
        // with its default account 62 and a locked payee, while row 0 keeps pay org 1.
        dialog.getModel().setValue("e_payorg", 2);
        dialog.invokeOperation("btnok");
        assertEquals(2L, id(model.getValue("e_payorg", 1)));
        assertEquals(2L, id(model.getValue("e_payee", 1)));
        assertEquals(62L, id(model.getValue("e_payeeaccbank", 1)));
        assertEquals(Boolean.FALSE, view.isEnabled("e_payee[1]"));
        assertEquals(1L, id(model.getValue("e_payorg", 0)));
    }

    @Test
    public void aPayeeBringsItsDefaultAccountAndAPayeeAccountItsBank() {
        // Row 2 first gets payee 1, so filling payee 2 changes the value and brings account 62 and
        // bank 72.
        model.setValue("e_payee", 1, 2);
        FormView dialog = batchFill(2);
        dialog.getModel().setValue("batchfield", "e_payee");
        dialog.getModel().setValue("e_payee", 2);
        dialog.invokeOperation("btnok");
        assertEquals(62L, id(model.getValue("e_payeeaccbank", 2)));
        assertEquals(72L, id(model.getValue("e_payeebank", 2)));
        dialog = batchFill(0);
        dialog.getModel().setValue("batchfield", "e_payeeaccbank");
        dialog.getModel().setValue("e_payeeaccbank", 62);
        dialog.invokeOperation("btnok");
        assertEquals("9002", model.getValue("e_payeeaccbanknum", 0));
        // Filling the payee account fills its number but leaves e_useraccbank empty.
        assertNull(model.getValue("e_useraccbank", 0));
    }
}
