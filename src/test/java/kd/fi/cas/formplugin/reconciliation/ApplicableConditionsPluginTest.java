/*
 * Tests the condition dialog opened from a reconciliation rule row, which pairs bank journal
 * fields with bank statement fields under a match condition. Each test starts from rule 92 of org
 * 1, whose only row has no plan yet. It opens the rule form and clicks that row's description to
 * open the dialog. The tests check the default rows, the rules applied while a row is edited, the
 * checks run on OK, and what OK and cancel write back to the rule row.
 */
package kd.fi.cas.formplugin.reconciliation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class ApplicableConditionsPluginTest extends FormTestBase {

    private FormView rule;

    private FormView dialog;

    private IDataModel model;

    /** A rule of org 1 without a plan yet; its condition dialog is open. */
    @Before
    public void openDialog() {
        data("{'bos_org': [{'id': 1}], 'cas_reconciliationrule': [{'id': 92, 'orgfield': 1, 'entryentity': [{'e_rulesname': 'new'}]}]}");
        rule = Host.open("cas_reconciliationrule", null, params("orgList", new ArrayList<Object>(Arrays.asList("1"))));
        // The dialog edits the current row, so row 0 must be current before the click.
        rule.getModel().setEntryCurrentRowIndex("entryentity", 0);
        rule.getControl("e_datafilterdesc").click();
        dialog = rule.getShownForms().get(0);
        model = dialog.getModel();
    }

    /**
     * Delegates to the base class for this dialog; the tests compare its result with the dialog's
     * tip text.
     */
    private String last() {
        return last(dialog);
    }

    @Test
    public void withoutAPlanTwoOppositeAmountRowsAreOfferedAndReturned() {
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("creditamount", model.getValue("bankjournal", 0));
        assertEquals("debitamount", model.getValue("bankstatement", 0));
        assertEquals("equals", model.getValue("condition", 1));
        assertTrue(dialog.getNotifications().isEmpty());
        dialog.getControl("btnok").click();
        // Each part reads statement field, condition, then journal field, and the parts are joined
        // by "and". Row 0 is debitamount against creditamount and row 1 is the reverse.
        assertEquals("'debitamount'等于'creditamount' and 'creditamount'等于'debitamount'", rule.getModel().getValue("e_datafilterdesc", 0));
        List<?> plan = JSON.parseArray((String) rule.getModel().getValue("e_datafilterdesc_real_tag", 0));
        // The plan kept in the hidden tag field is a JSON array with one entry per row.
        assertEquals(2, plan.size());
    }

    @Test
    public void aConditionNeedsAStatementFieldOfTheRightKind() {
        int row = model.createNewEntryRow("entryentity");
        model.setValue("condition", "equals", row);
        // Choosing a condition before a statement field tips and resets the condition to an empty
        // string.
        assertEquals("tip: 设置匹配关系前请先选择银行对账单字段", last());
        assertEquals("", model.getValue("condition", row));
        model.setValue("bankstatement", "debitamount", row);
        model.setValue("condition", "diff", row);
        // diff is refused for the amount field debitamount and the condition is reset.
        assertEquals("tip: 匹配关系'相差小于'与您选择的银行对账单字段'debitamount'不匹配,请重新选择", last());
        assertEquals("", model.getValue("condition", row));
        model.setValue("condition", "like", row);
        // like is refused for the same amount field.
        assertEquals("tip: '模糊匹配'与您选择的银行对账单字段'debitamount'不匹配,请重新选择", last());
        model.setValue("bankstatement", "bizdate", row);
        model.setValue("condition", "diff", row);
        model.setValue("num", 2, row);
        model.setValue("condition", "equals", row);
        // Moving a diff row to equals clears its day count to null.
        assertNull(model.getValue("num", row));
    }

    @Test
    public void theDayCountCanBeEnteredOnlyOnADiffRow() {
        model.setValue("bankstatement", "bizdate", 1);
        model.setValue("condition", "diff", 1);
        // The [n] suffix addresses one row's num cell; only the diff row allows a day count.
        assertEquals(Boolean.TRUE, dialog.isEnabled("num[1]"));
        assertEquals(Boolean.FALSE, dialog.isEnabled("num[0]"));
    }

    @Test
    public void okNamesTheRowsWithMissingFieldsOrDays() {
        int row = model.createNewEntryRow("entryentity");
        dialog.getControl("btnok").click();
        // The blank new row is the third row, and the tip numbers rows from 1.
        assertEquals("tip: 3行有未录入字段,请录入", last());
        model.setValue("bankjournal", "bizdate", 1);
        model.setValue("bankstatement", "bizdate", 1);
        model.setValue("condition", "diff", 1);
        dialog.getControl("btnok").click();
        // Row 2 is a complete diff row without a day count, so its message follows the blank
        // row's, joined by a semicolon.
        assertEquals("tip: 3行有未录入字段,请录入;第2行请选择相差小于的天数", last());
        model.deleteEntryRow("entryentity", row);
        dialog.getControl("btnok").click();
        // With the blank row deleted, only the missing-days message remains.
        assertEquals("tip: 2行请选择相差小于的天数", last());
        dialog.getControl("btncancel").click();
        // Cancel returns nothing, so the rule row keeps its empty description.
        assertEquals("", rule.getModel().getValue("e_datafilterdesc", 0));
    }
}
