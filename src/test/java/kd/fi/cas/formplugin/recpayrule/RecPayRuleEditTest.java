/*
 * Tests the receipt and payment rule form cas_recpayrule: its org picker and the hand-off to the
 * condition editor. It also covers the fields shown per business type, the payer and payee type
 * choices driven by the bill type, and the checks run on save. The @Before data stores two orgs,
 * two receipt types of which only 41 is partial, and a partial payment type 45. It then opens a
 * new rule numbered R-1, which every test edits.
 */
package kd.fi.cas.formplugin.recpayrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecPayRuleEditTest extends FormTestBase {

    private FormView rule;

    private IDataModel model;

    /** A new rule; orgs 1 and 2, a partial receipt type 41, a plain one 42 and a payment type 45. */
    @Before
    public void openRule() {
        data("{'bos_org': [{'id': 1, 'fisbankroll': true}, {'id': 2, 'fisbankroll': true}],"
            + "'cas_receivingbilltype': [{'id': 41, 'ispartreceivable': true}, {'id': 42}],"
            + "'cas_paymentbilltype': [{'id': 45, 'ispartpayment': true}]}");
        rule = Host.open("cas_recpayrule", null, params());
        model = rule.getModel();
        model.setValue("number", "R-1");
    }

    /**
     * Collects the values of the combo's current items, in their shown order.
     */
    private List<Object> items(String combo) {
        List<Object> values = new ArrayList<>();
        for (ComboItem item : rule.<ComboEdit>getControl(combo).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    public void theOrgPickerOffersAuthorisedOrgsNotOnOtherRows() {
        model.setValue("u_org", 1, 0);
        model.createNewEntryRow("org_entry");
        rule.getControl("u_org").click();
        // Org 1 is already used on row 0, so the picker for the new row lists only org 2.
        assertEquals(Collections.singletonList(2L), ((ListView) rule.getShownForms().get(0)).getRows());
    }

    @Test
    public void theConditionEditorOpensOnTheTransactionFieldsAndItsAnswerIsKept() {
        rule.getControl("e_datafilterdesc").click();
        FormShowParameter editor = rule.getShownForms().get(0).getFormShowParameter();
        assertEquals("cas_condition", editor.getFormId());
        assertEquals("bei_transdetail_cas", editor.getCustomParam("entitynumber"));
        // The editor works on the transaction entity bei_transdetail_cas, and its field tree
        // includes accountbank.
        assertTrue(((String) editor.getCustomParam("treenodes")).contains("accountbank"));
        // The returned JSON's exprTran becomes the description, and the whole JSON is kept in the
        // tag field.
        rule.active().returnDataToParent("{\"exprTran\": \"Amount > 100\"}");
        rule.active().close();
        assertEquals("Amount > 100", model.getValue("e_datafilterdesc", 0));
        assertEquals("{\"exprTran\": \"Amount > 100\"}", model.getValue("e_datafilter_TAG", 0));
        model.setValue("e_datafilter", "x", 0);
        model.setValue("e_datafilterdesc", "", 0);
        // Clearing the description also clears the filter field.
        assertEquals("", model.getValue("e_datafilter", 0));
    }

    @Test
    public void thePaymentSideShowsItsOwnTypesAndAStoredRuleKeepsItsNumberAndType() {
        model.setValue("biztype", "pay");
        assertEquals(Boolean.TRUE, rule.isVisible("e_paymenttype"));
        assertEquals(Boolean.FALSE, rule.isVisible("e_receivingtype"));
        model.setValue("biztype", "rec");
        assertEquals(Boolean.TRUE, rule.isVisible("e_receivingtype"));
        model.setValue("e_rulesname", "Sales", 0);
        model.setValue("e_handlescheme", "rule", 0);
        // A name and a handling scheme on row 0 are enough for save to pass.
        assertTrue(rule.invokeOperation("save").isSuccess());
        FormView stored = Host.open("cas_recpayrule", model.getDataEntity().getPkValue(), params());
        assertEquals(Boolean.FALSE, stored.isEnabled("number"));
        // Once the rule is stored, its number and business type are locked.
        assertEquals(Boolean.FALSE, stored.isEnabled("biztype"));
    }

    @Test
    public void aPartialTypeOffersCustomerOrSupplierAndAnyOtherAllFive() {
        model.setValue("e_receivingtype", 41, 0);
        // A partial receipt type narrows the payer types to customer or supplier and picks
        // customer.
        assertEquals(Arrays.asList("bd_customer", "bd_supplier"), items("e_payertype"));
        assertEquals("bd_customer", model.getValue("e_payertype", 0));
        model.setValue("e_receivingtype", 42, 0);
        assertEquals(5, items("e_payertype").size());
        // A plain receipt type offers all five payer types and falls back to other.
        assertEquals("other", model.getValue("e_payertype", 0));
        model.setValue("biztype", "pay");
        model.setValue("e_paymenttype", 45, 0);
        // On the payment side the partial type 45 sets the payee type to supplier.
        assertEquals("bd_supplier", model.getValue("e_payeetype", 0));
    }

    @Test
    public void saveNeedsUniqueNamesAndASchemeOnEveryReceiptRow() {
        model.setValue("e_rulesname", "Sales", 0);
        model.setValue("e_handlescheme", "rule", 0);
        model.createNewEntryRow("entryentity");
        model.setValue("e_rulesname", "Sales", 1);
        // Both rows are named Sales, so save fails on the duplicate name.
        assertFalse(rule.invokeOperation("save").isSuccess());
        model.setValue("e_rulesname", "Other", 1);
        // The names now differ, but row 2 still has no handling scheme, so save fails again.
        assertFalse(rule.invokeOperation("save").isSuccess());
        // The notifications keep both failures in order: the name error from the first save, then
        // the scheme tip naming row 2.
        assertEquals(Arrays.asList("error: R-1:规则项名称未录入或命名重复，请正确录入或检查修改",
            "tip: 入账规则，第2行处理方案不能为空"), rule.getNotifications());
        model.setValue("e_handlescheme", "recv", 1);
        assertTrue(rule.invokeOperation("save").isSuccess());
    }

    @Test
    public void otherBusinessTypesNeedThePaymentTypesUnlessTheyHandleUpOrDownstreamBills() {
        model.setValue("biztype", "payticket");
        model.setValue("e_rulesname", "Tickets", 0);
        assertFalse(rule.invokeOperation("save").isSuccess());
        // The two missing fields may be named in either order, so the regex accepts both.
        assertTrue(rule.getNotifications().get(0).matches("tip: 入账规则，第1行(付款类型、收款人类型|收款人类型、付款类型)不能为空"));
        model.setValue("e_handlebill", "upbill", 0);
        // Handling upstream bills lifts the need for payment and payee types on the row.
        assertTrue(rule.invokeOperation("save").isSuccess());
    }
}
