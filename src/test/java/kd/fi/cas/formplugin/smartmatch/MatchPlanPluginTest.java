/*
 * Tests the match-plan dialog, which builds rows pairing a bank-detail field, a relation and a
 * business-bill field. OK returns the rows as JSON together with a readable displayInfo. Each test
 * opens the dialog for a business bill type, decides whether entry fields count and passes an
 * optional condition field and saved plan. It then edits rows through the model and checks the
 * tips, the combo items and the text that OK returns through the host log.
 */
package kd.fi.cas.formplugin.smartmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class MatchPlanPluginTest extends FormTestBase {

    /**
     * Replaced with model on every open, so the helpers always act on the latest dialog.
     */
    private FormView view;

    private IDataModel model;

    private void open(String biztype, boolean matchByEntry, String clickFile, String plan) {
        // A null clickFile and plan let the plan start from its default rows, and a saved plan
        // string is replayed as rows instead.
        view = Host.open("cas_matchplan", null,
            params("biztype", biztype, "matchByEntry", matchByEntry, "clickFile", clickFile, "matchplanInfo", plan));
        model = view.getModel();
    }

    /**
     * Shorthand for the inherited last(view) on the current dialog.
     */
    private String last() {
        return last(view);
    }

    /** What OK returned to the opener, as the log shows it. */
    private String ok() {
        // Drains the log first so that only lines caused by this click are scanned.
        Host.takeLog();
        view.getControl("btnok").click();
        for (String line : Host.takeLog()) {
            if (line.contains("closed, returning")) {
                // Skips "returning " (10 characters) to keep just the returned map. The result is
                // null when the dialog stayed open, as after a refusal tip.
                return line.substring(line.indexOf("returning ") + 10);
            }
        }
        return null;
    }

    private List<String> items(String field) {
        List<String> values = new ArrayList<>();
        // Collects the values offered by a combo field, in order, so tests can check which fields
        // are available.
        for (ComboItem item : ((ComboEdit) view.getControl(field)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    /** Adds a row with these detail field, relation and business field. */
    private int row(String detail, String relation, String biz) {
        // The new row's index is returned so the following setValue calls target it.
        int row = model.createNewEntryRow("entryentity");
        model.setValue("transdetailfields", detail, row);
        model.setValue("relation", relation, row);
        model.setValue("bizfields", biz, row);
        return row;
    }

    @Test
    public void aPaymentPlanStartsWithItsFiveDefaultRows() {
        open("cas_paybill", false, null, null);
        // A payment plan opens with 5 rows. In displayInfo each row reads detail 等于 business, and
        // the rows are joined with " and ".
        assertEquals(5, model.getEntryRowCount("entryentity"));
        String returned = ok();
        assertTrue(returned, returned.contains("\"bizfields\":\"payeracctbank.bankaccountnumber\",\"num\":0,"
            + "\"transdetailfields\":\"accountbank.bankaccountnumber\",\"relation\":\"equals\""));
        assertTrue(returned, returned.contains("\"bizfields\":\"payeename\",\"num\":0,\"transdetailfields\":\"oppunit\""));
        assertTrue(returned, returned.contains("displayInfo='currency.number'等于'dpcurrency.number' and "
            + "'accountbank.bankaccountnumber'等于'payeracctbank.bankaccountnumber' and 'debitamount'等于'totalpayamt' and"));
    }

    @Test
    public void transferAndSettlementPlansStartWithRowsOfTheirBillsFields() {
        // Entry matching on a transfer bill offers entry fields such as entrys.transamt, and the
        // default rows use one of them.
        open("fca_transupbill", true, null, null);
        assertTrue(items("bizfields").contains("entrys.transamt"));
        assertTrue(ok().endsWith("'creditamount'等于'entrys.transamt' and 'bizdate'等于'transbilldate'}"));
        open("ifm_transhandlebill", false, null, null);
        assertTrue(ok().endsWith("'debitamount'等于'actpayamt' and 'accountbank.bankaccountnumber'等于"
            + "'agentpayeraccount.bankaccountnumber' and 'bizdate'等于'bizdate' and 'oppunit'等于'payeename'}"));
    }

    @Test
    public void aPlanFromAConditionFieldStartsEmptyAndASavedPlanIsReplayed() {
        // Opening from e_detailcondition gives no default rows, so OK returns a null plan and an
        // empty display.
        open("cas_recbill", false, "e_detailcondition", null);
        assertEquals(0, model.getEntryRowCount("entryentity"));
        assertEquals("{matchplanInfo=null, displayInfo=}", ok());
        // A saved diff row with num 2 is replayed into one row and rendered as 相差小于2天.
        open("cas_recbill", false, null, "[{\"transdetailfields\":\"bizdate\",\"relation\":\"diff\",\"bizfields\":\"bizdate\",\"num\":2}]");
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertTrue(ok().endsWith("displayInfo='bizdate'相差小于2天'bizdate'}"));
    }

    @Test
    public void entryFieldsAreOfferedOnlyWhenMatchingByEntry() {
        open("cas_agentpaybill", true, "e_bizcondition", null);
        assertTrue(items("bizfields").contains("entry.e_fundflowitem.number"));
        assertTrue(items("transdetailfields").contains("accountbank.bankaccountnumber"));
        // This row uses only header fields, so OK refuses it. Switching row 0's business field to
        // an entry field lets OK pass.
        row("debitamount", "equals", "payeracctbank.number");
        ok();
        assertEquals("tip: 按分录匹配的匹配方案业务单据字段至少需要选择一个分录字段。", last());
        model.setValue("bizfields", "entry.e_fundflowitem.number", 0);
        assertTrue(ok().contains("entry.e_fundflowitem.number"));

        // Without entry matching, entry fields are not offered and the agent-pay plan starts with
        // 3 rows.
        open("cas_agentpaybill", false, null, null);
        assertFalse(items("bizfields").contains("entry.e_fundflowitem.number"));
        assertEquals(3, model.getEntryRowCount("entryentity"));
    }

    @Test
    public void aRelationNeedsADetailFieldOfTheRightKind() {
        open("cas_recbill", false, "e_bizcondition", null);
        int row = model.createNewEntryRow("entryentity");
        // A relation chosen before any detail field is refused.
        model.setValue("relation", "equals", row);
        assertEquals("tip: 设置匹配关系前请先选择交易明细匹配字段", last());
        model.setValue("transdetailfields", "oppunit", row);
        // diff does not suit the text field oppunit and is refused.
        model.setValue("relation", "diff", row);
        assertEquals("tip: 当前匹配关系'相差小于'与您选择的交易明细匹配字段'oppunit'不匹配,请重新选择", last());
        model.setValue("relation", "likeboth", row);
        // Changing the detail field to creditamount clears the likeboth relation already set on
        // the row.
        model.setValue("transdetailfields", "creditamount", row);
        assertEquals("", model.getValue("relation", row));
        model.setValue("relation", "like", row);
        assertEquals("tip: 当前匹配关系'模糊匹配'与您选择的交易明细匹配字段'creditamount'不匹配,请重新选择", last());
        assertEquals("", model.getValue("relation", row));
    }

    @Test
    public void theDayCountCanBeFilledOnADiffRow() {
        open("cas_recbill", false, "e_bizcondition", null);
        int row = row("bizdate", "diff", "bizdate");
        // A row's cell is addressed as the field key followed by the row index in brackets.
        assertEquals(Boolean.TRUE, view.isEnabled("num[" + row + "]"));
    }

    @Test
    public void okNamesTheRowsWithMissingFieldsOrDays() {
        open("cas_recbill", false, "e_bizcondition", null);
        row("bizdate", "diff", "bizdate");
        row("creditamount", "equals", "");
        ok();
        // Missing-field rows are named before missing-day rows, and rows are counted from 1, so
        // index 1 shows as 第2行.
        assertEquals("tip: 第2行有未录入字段,请录入;第1行请选择相差小于的天数", last());
        model.setValue("bizfields", "actrecamt", 1);
        ok();
        assertEquals("tip: 第1行请选择相差小于的天数", last());
        // Setting the day count on row 0 clears the last tip, and both rows appear in the returned
        // display.
        model.setValue("num", 1, 0);
        assertTrue(ok().endsWith("displayInfo='bizdate'相差小于1天'bizdate' and 'creditamount'等于'actrecamt'}"));
    }
}
