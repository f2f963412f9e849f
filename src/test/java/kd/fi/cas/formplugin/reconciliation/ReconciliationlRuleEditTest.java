/*
 * Tests the reconciliation rule form, which shows and saves the match rules of one or more orgs at
 * once. The @Before data stores a template rule and rules for three orgs. open() passes the chosen
 * orgs as orgList, and names and stored read rule names back from the form and from the store. The
 * tests check which rows the form shows for a set of orgs, how saving writes them for each org,
 * the confirm before differing rules are overwritten, and the hand-off to the condition dialog.
 */
package kd.fi.cas.formplugin.reconciliation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class ReconciliationlRuleEditTest extends FormTestBase {

    /**
     * The stored plan holds two conditions: journal credit equals statement debit, and the two
     * bizdate fields differ by less than 3 days. The dialog test expects it back unchanged.
     */
    static final String PLAN = "[{\"bankjournal\":\"creditamount\",\"condition\":\"equals\",\"bankstatement\":\"debitamount\"},"
        + "{\"bankjournal\":\"bizdate\",\"condition\":\"diff\",\"bankstatement\":\"bizdate\",\"num\":3}]";

    /** The template's rule "template"; orgs 1 and 3 have a rule "amount", org 2 a rule "other". */
    @Before
    public void loadRules() {
        data("{'bos_org': [{'id': 1}, {'id': 2}, {'id': 3}], 'cas_reconciliationrule': [" + rule(91, "100000000000000001", "template")
            + "," + rule(92, "1", "amount") + "," + rule(93, "2", "other") + "," + rule(94, "3", "amount") + "]}");
    }

    private static String rule(int id, String org, String name) {
        // PLAN's double quotes are escaped so it can sit inside a single-quoted string of the data
        // JSON.
        return "{'id': " + id + ", 'orgfield': " + org + ", 'entryentity': [{'e_rulesname': '" + name
            + "', 'e_datafilterdesc': 'desc " + name + "', 'e_datafilterdesc_real_tag': '" + PLAN.replace("\"", "\\\"") + "'}]}";
    }

    private static FormView open(String... orgs) {
        return Host.open("cas_reconciliationrule", null, params("orgList", new ArrayList<Object>(Arrays.asList((Object[]) orgs))));
    }

    /** The names of the rows that have one. */
    private static List<String> names(FormView view) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            // Blank names are skipped, so an empty new row does not show up in the result.
            if (!row.getString("e_rulesname").isEmpty()) {
                names.add(row.getString("e_rulesname"));
            }
        }
        return names;
    }

    /** The names of the stored rules of an org. */
    private static List<String> stored(long org) {
        List<String> names = new ArrayList<>();
        // Gathers the row names of every stored rule of the org, in store order.
        for (DynamicObject rule : DataStore.select("cas_reconciliationrule", new QFilter[] {new QFilter("orgfield", "=", org)})) {
            rule.getDynamicObjectCollection("entryentity").forEach(row -> names.add(row.getString("e_rulesname")));
        }
        return names;
    }

    @Test
    public void theRulesOfTheChosenOrgsAreShown() {
        FormView view = open("1");
        assertEquals(Arrays.asList("amount"), names(view));
        assertEquals("desc amount", view.getModel().getValue("e_datafilterdesc", 0));
        // Changing the org field reloads the rows, now for org 2.
        view.getModel().setValue("org", Arrays.asList(2L));
        assertEquals(Arrays.asList("other"), names(view));
        // Orgs 1 and 3 hold matching rules, so their shared rows are shown rather than the
        // template's.
        assertEquals(Arrays.asList("amount"), names(open("1", "3")));
        view.getControl("org").click();
        // The org picker is limited to orgs 1, 2 and 3.
        assertEquals(Arrays.asList(1L, 2L, 3L), view.getShownForms().get(0).getFormShowParameter().getCustomParam("range"));
    }

    @Test
    public void savingStoresTheRowsForEachOrgWithoutBlankRows() {
        FormView view = open("1");
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        model.setValue("e_rulesname", "date", row);
        model.createNewEntryRow("entryentity");
        view.clickItem("b_save");
        // The blank second new row is dropped before storing.
        assertEquals(Arrays.asList("amount", "date"), stored(1));
        // The blank row is also removed from the form, leaving amount and date.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        Object saveKey = DataStore.select("cas_reconciliationrule", new QFilter[] {new QFilter("orgfield", "=", 1L)}).get(0).getPkValue();
        Host.takeLog();
        view.clickItem("b_save");
        // The second save logs the key stored by the first, so it writes to that same rule.
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("save=" + saveKey)));
    }

    @Test
    public void orgsWithDifferentRulesStartFromTheTemplateAndAskBeforeOverwriting() {
        FormView view = open("1", "2");
        // Orgs 1 and 2 hold different rules, so the form starts from the template's rows.
        assertEquals(Arrays.asList("template"), names(view));
        view.clickItem("b_save");
        assertTrue(view.getNotifications().get(0).startsWith("confirm: 有警告消息需要您确认，是否继续？"));
        // Answering No leaves org 2's stored rule as it was.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(Arrays.asList("other"), stored(2));

        view = open("1", "2");
        view.clickItem("b_save");
        // Answering Yes writes the template rows for both orgs.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("template"), stored(1));
        assertEquals(Arrays.asList("template"), stored(2));
        view = open("1", "2");
        view.clickItem("b_save");
        // Both orgs now hold the same rules, so saving again raises no confirm.
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    public void theConditionDialogGetsTheRowsPlanAndWritesItsAnswerBack() {
        FormView view = open("1");
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        view.getControl("e_datafilterdesc").click();
        FormView dialog = view.getShownForms().get(0);
        // The row's stored plan is handed to the dialog as matchplanInfo, giving one dialog row
        // per condition.
        assertEquals(PLAN, dialog.getFormShowParameter().getCustomParam("matchplanInfo"));
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
        dialog.getControl("btnok").click();
        // OK rewrites the description from the plan. The diff part reads statement field, "within
        // 3 days", then journal field.
        assertEquals("'debitamount'等于'creditamount' and 'bizdate'相差小于3天 'bizdate'", view.getModel().getValue("e_datafilterdesc", 0));
        assertTrue(((String) view.getModel().getValue("e_datafilterdesc_real_tag", 0)).contains("\"num\":3"));
    }
}
