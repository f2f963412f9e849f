/*
 * Tests the cas_paychgbill_payapply change form, which is opened from payment application 8 with a
 * payApplyData parameter naming which application rows to copy. The fixture provides company
 * account 33, supplier 81 with no bank rows, supplier 82 with bank row 821, and five application
 * rows whose payees are orgs, suppliers or a user. Tests cover the rows copied in, choosing a new
 * receiving account through the changerecacctbank picker for each payee type, how typed account
 * numbers are checked and resolved on save, and closing without a prompt.
 */
package kd.fi.cas.formplugin.payinfochg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.AgentPayData;
import kd.fi.cas.formplugin.FormTestBase;

public class PayInfoChgPayApplyPluginTest extends FormTestBase {

    private FormView view;

    private IDataModel model;

    @Before
    public void openChange() {
        data("{" + AgentPayData.BASE + ","
            + "'bd_accountbanks': [{'id': 33, 'number': '6200033', 'bankaccountnumber': '6200033', 'acctname': 'Sub pay',"
            + "  'company': 2, 'acctstatus': 'normal', 'bank': 42, 'currency': [11], 'issetbankinterface': true}],"
            + "'bd_supplier': [{'id': 81, 'name': 'Sup'}, {'id': 82, 'name': 'Sup2', 'entry_bank': [{'id': 821,"
            + "  'bankaccount': '6288', 'accountname': 'Sup2 Ltd', 'bank': 46, 'currency': 11}]}],"
            + "'cas_payapplybill': [{'id': 8, 'billno': 'PA-8', 'payorg': 1, 'payeecurrency': 11, 'cas_payapplyentry': ["
            + row(81, "bos_org", 2, "") + "," + row(82, "bd_supplier", 81, "") + ","
            + row(83, "bos_org", 2, ", 'e_chgpayeeaccbanknum': '6222999', 'e_chgpayeebank': 46") + ","
            + row(84, "bos_user", 61, "") + "," + row(85, "bd_supplier", 82, "") + "]}]}");
        // Rows are copied in selectRow order, so form rows 0 to 4 hold application rows 81, 83,
        // 84, 82 and 85. Row 1 is therefore 83, row 2 the user payee, row 3 supplier 81 and row 4
        // supplier 82.
        view = Host.open("cas_paychgbill_payapply", null, params("payApplyData",
            "{'sourceType': 'cas_payapplybill', 'sourceId': 8, 'selectRow': [0, 2, 3, 1, 4]}"));
        model = view.getModel();
    }

    /**
     * Every row settles with type 7 for 100 to bank 45. The name is "N" plus the id and the
     * account is "62" plus the id, so row 81 shows account "6281".
     */
    private static String row(long id, String payeeType, long payee, String extra) {
        return "{'id': " + id + ", 'e_settlementtype': 7, 'e_payeeamount': 100, 'e_payeetype': '" + payeeType + "',"
            + " 'e_payeename': 'N" + id + "', 'e_payeeaccbanknum': '62" + id + "', 'e_payeebank': 45, 'e_payeeid': "
            + payee + extra + "}";
    }

    /**
     * The account picker acts on the focused grid row, so focus must be set before the click.
     */
    private void focus(int row) {
        ((EntryGrid) view.getControl("entrys")).selectRows(row);
    }

    /**
     * Simulates choosing primary key pk in the dialog opened by the account field for the given
     * row, then returns the choice and closes the dialog.
     */
    private void pick(int row, Object pk) {
        focus(row);
        view.getControl("changerecacctbank").click();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk));
        view.active().returnDataToParent(rows);
        view.active().close();
    }

    /**
     * Reads a base-data field of one row and returns its id.
     */
    private long id(String field, int row) {
        return ((DynamicObject) model.getValue(field, row)).getLong("id");
    }

    @Test
    public void theSelectedApplicationRowsAreCopiedWithTheirChangedAccount() {
        // All five selected rows are copied, and the header org comes from the application's
        // payorg 1.
        assertEquals(5, model.getEntryRowCount("entrys"));
        assertEquals(1L, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals("6281", model.getValue("recacctbank", 0));
        // Application row 83 already carried a changed account (e_chgpayeeaccbanknum) and bank 46,
        // and these take precedence over its original account.
        assertEquals("6222999", model.getValue("recacctbank", 1));
        assertEquals("NewBank", model.getValue("payeebankname", 1));
        assertEquals("83", model.getValue("sourceentryid", 1));
    }

    @Test
    public void aCompanyPayeePicksAnAccountOfTheCompany() {
        // Row 0 has an org payee, so its picker lists company accounts. Picking 33 fills the
        // account number and name, and afterrecerbank is set to 46.
        pick(0, 33L);
        assertEquals("6200033", model.getValue("changerecacctbank", 0));
        assertEquals(46L, id("afterrecerbank", 0));
        assertEquals("Sub pay", model.getValue("chgaccountname", 0));
    }

    @Test
    public void anEmployeePicksAPayeeRecordAndASupplierItsBankRows() {
        // For a user payee the pick is a payee record (71), stored in chguseraccbank along with
        // its account and name.
        pick(2, 71L);
        assertEquals(71L, id("chguseraccbank", 2));
        assertEquals("6222001", model.getValue("changerecacctbank", 2));
        assertEquals("Ann", model.getValue("chgaccountname", 2));

        // Supplier 81 has no bank rows, so the click only posts a tip and opens nothing.
        focus(3);
        view.getControl("changerecacctbank").click();
        assertEquals(Collections.singletonList("tip: 请维护对应客商的银行信息。"), view.getNotifications());
        focus(4);
        view.getControl("changerecacctbank").click();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow bankRow = new ListSelectedRow(82L);
        // For a supplier, the entry primary key 821 selects the bank row, and the number and name
        // come from that row.
        bankRow.setEntryPrimaryKeyValue(821L);
        rows.add(bankRow);
        view.active().returnDataToParent(rows);
        view.active().close();
        assertEquals("6288", model.getValue("changerecacctbank", 4));
        assertEquals("Sup2 Ltd", model.getValue("chgaccountname", 4));
    }

    @Test
    public void aTypedAccountOtherThanThePickedOneDropsThePick() {
        // Typing a number other than the one picked clears both the picked account and its bank.
        pick(0, 33L);
        model.setValue("changerecacctbank", "6200099", 0);
        assertNull(model.getValue("chgpayeeaccbank", 0));
        assertNull(model.getValue("afterrecerbank", 0));
    }

    @Test
    public void saveChecksATypedAccountAgainstTheCompanysAccounts() {
        // "6200000" matches no company account, so save fails. "6200033" matches account 33, so
        // save succeeds and resolves the account and its bank.
        model.setValue("changerecacctbank", "6200000", 0);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("error: 录入银行账号有误，建议通过选择方式填写。"), view.getNotifications());
        model.setValue("changerecacctbank", "6200033", 0);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(33L, id("chgpayeeaccbank", 0));
        assertEquals(46L, id("afterrecerbank", 0));
    }

    @Test
    public void saveFillsTheCheckedRowAndLeavesTheCurrentRow() {
        // The typed row is 0 but focus is on row 2. Save still resolves row 0 and leaves row 2
        // untouched.
        model.setValue("changerecacctbank", "6200033", 0);
        focus(2);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(33L, id("chgpayeeaccbank", 0));
        assertEquals("6200033", model.getValue("changerecacctbank", 0));
        assertEquals("Sub pay", model.getValue("chgaccountname", 0));
        assertNull(model.getValue("afterrecerbank", 2));
    }

    @Test
    public void closingAsksNothingAboutUnsavedChanges() {
        // The model is dirty before closing, yet the log must show no unsaved-changes prompt.
        model.setValue("changerecacctbank", "6200033", 0);
        Host.takeLog();
        view.close();
        assertFalse(String.join("\n", Host.takeLog()).contains("unsaved changes"));
    }
}
