/*
 * Tests the receipt and payment rule edit form on rule 801. The rule lists org 1 and has two rows:
 * one uses the rule scheme with a receiving type, a customer payer and a fund flow item, and one
 * uses the recv scheme with an empty notice tag. Cells that open dialogs are driven by choosing
 * the current row, clicking and then returning a field map through answer, whose values are
 * written back into that row. Other tests set values on the model directly and check which fields
 * become required, cleared or mirrored.
 */
package kd.fi.cas.formplugin.recclaim.recpayrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RevPayRuleEditPluginTest extends FormTestBase {

    /**
     * Form id of the rule, used both to open it and to read it back after a save.
     */
    private static final String RULE = "cas_recpayrule";

    /** The stored rule, opened. */
    private FormView view;

    /**
     * Model of view; reassigned together with view when a test opens a new rule.
     */
    private IDataModel model;

    @Before
    public void loadRule() {
        // Each reference record carries the name that the rule rows show in their text fields.
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Org One'}],"
            + "'cas_receivingbilltype': [{'id': 31, 'number': 'RT1', 'name': 'Sales receipt'}],"
            + "'cas_paymentbilltype': [{'id': 35, 'number': 'PT1', 'name': 'Purchase payment'}],"
            + "'cas_fundflowitem': [{'id': 41, 'number': 'FF1', 'name': 'Sales receipts'}],"
            + "'bd_customer': [{'id': 51, 'number': 'C1', 'name': 'Cust A'}],"
            + "'cas_recpayrule': [{'id': 801, 'number': 'R-1', 'name': 'Receipts', 'biztype': 'rec', 'org_entry': [{'u_org': 1}],"
            + "  'entryentity': [{'e_rulesname': 'By rule', 'e_handlescheme': 'rule', 'e_receivingtype': 31,"
            + "   'e_payertype': 'bd_customer', 'e_payerbasetype': 'bd_customer', 'e_payerid': 51, 'e_payer': '51', 'e_fundflowitem': 41},"
            + "  {'e_rulesname': 'Notify', 'e_handlescheme': 'recv', 'e_savenotifi_TAG': '{}'}]}]}");
        view = Host.open(RULE, 801L, params());
        model = view.getModel();
    }

    /**
     * Collects a combo's item values in order, so a test can check which schemes or bills are
     * offered.
     */
    private List<String> items(String combo) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl(combo)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    private boolean mustInput(String field) {
        return ((FieldEdit) view.getControl(field)).isMustInput();
    }

    /** Clicks a cell of the rule's second row; the dialog it shows. */
    private FormView dialogOfSecondRow(String cell) {
        // A dialog belongs to the current row, so row 1 is selected before the click.
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.getControl(cell).click();
        return view.active();
    }

    /** Closes the dialog the rule shows last with these fields (dialog field, value pairs). */
    private void answer(Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        // Arguments are read as key, value, key, value, so the count must be even.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        // The active form is taken as the dialog, so it must be the form just shown.
        FormView dialog = view.active();
        dialog.returnDataToParent(data);
        dialog.close();
    }

    @Test
    public void withRightsTheEntryToolbarStaysAndWithoutItIsHidden() {
        // While org 1 exists the toolbar is left alone, so no visibility was ever set on it and
        // isVisible gives null.
        assertNull(view.isVisible("bar_save"));
        // Without org 1 the reopened rule hides all five entry buttons.
        DataStore.delete("bos_org", Arrays.asList((Object) 1L));
        view = Host.open(RULE, 801L, params());
        for (String item : Arrays.asList("addrow", "deleterow", "moveentryup", "moveentrydown", "bar_save")) {
            assertFalse(view.isVisible(item));
        }
    }

    @Test
    public void openingShowsTheRowsTextsAndTheReceiptSchemesAndBills() {
        // Text fields are filled from the stored ids on load; for example, receiving type 31 shows
        // as its name.
        assertEquals("Sales receipt", model.getValue("e_receivingtypestr", 0));
        assertEquals("客户", model.getValue("e_payertypestr", 0));
        assertEquals("Cust A", model.getValue("e_payerstr", 0));
        assertEquals("Sales receipts", model.getValue("e_fundflowitemstr", 0));
        // Filling those texts must not mark the model as changed.
        assertFalse(model.getDataChanged());
        assertTrue(mustInput("e_handlescheme"));
        assertEquals(Arrays.asList("rule", "recv"), items("e_handlescheme"));
        // A receipt rule offers the rule and recv schemes and the recbill and upbill bills.
        assertEquals(Arrays.asList("recbill", "upbill"), items("e_handlebill"));
    }

    @Test
    public void theRuleSchemeMakesTypesRequiredClearsTheNoticeAndPicksTheReceivingBill() {
        // A notice name is set first so the switch to rule can be seen clearing it and its tag.
        model.setValue("e_notifische", "Ann", 1);
        model.setEntryCurrentRowIndex("entryentity", 1);
        model.setValue("e_handlescheme", "rule", 1);
        assertTrue(mustInput("e_receivingtype") && mustInput("e_payertype"));
        assertEquals("", model.getValue("e_notifische", 1));
        assertEquals("", model.getValue("e_savenotifi_TAG", 1));
        // The rule scheme also sets the bill to handle to recbill.
        assertEquals("recbill", model.getValue("e_handlebill", 1));
        // Back on recv, the two type fields stop being required.
        model.setValue("e_handlescheme", "recv", 1);
        assertFalse(mustInput("e_receivingtype") || mustInput("e_payertype"));
    }

    @Test
    public void theReceiptDialogWritesBackToItsRowAndClosingItEmptyLeavesTheRow() {
        // The dialog opened for a recv row receives that scheme as a parameter.
        FormView dialog = dialogOfSecondRow("e_payerstr");
        assertEquals("cas_recinfo", dialog.getFormShowParameter().getFormId());
        assertEquals("recv", dialog.getFormShowParameter().getCustomParam("e_handlescheme"));
        // Closing without data leaves the row's payer type empty as it was.
        dialog.close();
        assertEquals("", model.getValue("e_payertype", 1));
        // The remark cell opens the same dialog; its answer fills the ids, their texts, the payer
        // base type and the remark.
        view.getControl("e_remark").click();
        answer("e_receivingtype", DataStore.find("cas_receivingbilltype", 31), "e_payertype", "bd_customer",
            "e_payer", DataStore.find("bd_customer", 51), "e_fundflowitem", DataStore.find("cas_fundflowitem", 41),
            "e_remark", "key accounts");
        assertEquals("Sales receipt", model.getValue("e_receivingtypestr", 1));
        assertEquals("客户", model.getValue("e_payertypestr", 1));
        assertEquals("Cust A", model.getValue("e_payerstr", 1));
        assertEquals(51L, ((DynamicObject) model.getValue("e_payerid", 1)).getPkValue());
        assertEquals("bd_customer", model.getValue("e_payerbasetype", 1));
        assertEquals("key accounts", model.getValue("e_remark", 1));
        view.getControl("e_payertypestr").click();
        // With payer type other the payer is kept as plain text, and the fund flow text is emptied
        // because no item came back.
        answer("e_payertype", "other", "e_payer", "Walk-in");
        assertEquals("Walk-in", model.getValue("e_payerstr", 1));
        assertEquals("", model.getValue("e_fundflowitemstr", 1));
    }

    @Test
    public void theNoticeSchemeTakesTheRuleOrgsAndShowsTheNamesChosen() {
        // The notice dialog receives the rule's org ids and the row's saved tag.
        FormView dialog = dialogOfSecondRow("e_notifische");
        assertEquals("cas_notifischemes", dialog.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(1L), dialog.getFormShowParameter().getCustomParam("orgId"));
        assertEquals("{}", dialog.getFormShowParameter().getCustomParam("e_savenotifi"));
        answer("orgnames", Arrays.asList("Org One"), "rolenames", Arrays.asList("Cashier"),
            "usernames", Arrays.asList("Ann"));
        // Org and role names are joined with a comma to form the text, user names are left out of
        // it, and the whole choice goes into the tag.
        assertEquals("Org One,Cashier", model.getValue("e_notifische", 1));
        assertTrue(((String) model.getValue("e_savenotifi_TAG", 1)).contains("Cashier"));
        view.getControl("e_notifische").click();
        answer("usergroupnames", Arrays.asList("Sales"), "usernames", Arrays.asList("Ann"));
        assertEquals("Sales", model.getValue("e_notifische", 1));
        // Row 0 uses the rule scheme, and clicking its notice cell shows no dialog, so the rule
        // stays active.
        model.setEntryCurrentRowIndex("entryentity", 0);
        view.getControl("e_notifische").click();
        assertEquals(view, view.active());
    }

    @Test
    public void aNewBusinessTypeStartsOneRowWithItsSchemesAndThePaymentDialog() {
        // A new rule, opened without a primary key.
        view = Host.open(RULE, null, params());
        model = view.getModel();
        // Choosing pay starts one entry row, limits the schemes to rule and sets the bill to
        // paybill.
        model.setValue("biztype", "pay");
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals(Arrays.asList("rule"), items("e_handlescheme"));
        assertEquals("paybill", model.getValue("e_handlebill", 0));
        // On a payment rule the type cell opens a dialog whose answer fills the payee fields.
        view.getControl("e_paymenttypestr").click();
        answer("e_paymenttype", DataStore.find("cas_paymentbilltype", 35), "e_payeetype", "bd_customer",
            "e_recer", DataStore.find("bd_customer", 51), "e_remark", "refunds");
        assertEquals("Purchase payment", model.getValue("e_paymenttypestr", 0));
        assertEquals("客户", model.getValue("e_payeetypestr", 0));
        assertEquals("Cust A", model.getValue("e_recerstr", 0));
        assertEquals("bd_customer", model.getValue("e_recerbasetype", 0));
        // Switching to recticket offers only ticket, and both the existing row and a newly created
        // one get it.
        model.setValue("biztype", "recticket");
        model.createNewEntryRow("entryentity");
        assertEquals(Arrays.asList("ticket"), items("e_handlescheme"));
        assertEquals("ticket", model.getValue("e_handlescheme", 0));
        assertEquals("ticket", model.getValue("e_handlescheme", 1));
    }

    @Test
    public void thePayerTypeResetsThePayerAndAChosenPayerIsMirrored() {
        // A new payer type is copied into the base type and clears the payer.
        model.setValue("e_payertype", "bos_user", 0);
        assertEquals("bos_user", model.getValue("e_payerbasetype", 0));
        assertEquals("", model.getValue("e_payer", 0));
        model.setValue("e_payertype", "bd_customer", 0);
        // Setting the payer id copies its key as text into e_payer, here 51.
        model.setValue("e_payerid", 51L, 0);
        assertEquals("51", String.valueOf(model.getValue("e_payer", 0)));
        // Type other has no base entity, so the base type is emptied; the save then stores other.
        model.setValue("e_payertype", "other", 0);
        assertEquals("", model.getValue("e_payerbasetype", 0));
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("other", DataStore.find(RULE, 801L).getDynamicObjectCollection("entryentity").get(0).get("e_payertype"));
    }
}
