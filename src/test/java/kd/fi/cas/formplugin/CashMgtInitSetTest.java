/*
 * Tests the init setting form, which takes the org list as a custom param and prefills the main
 * currency and rate table for it. The values come from the org's primary account book (book type
 * with accounttype '1') or else from its accounting base data, and positive values passed by the
 * opener override them. The syndata button repeats that lookup, and changing the period type
 * clears the start period, whose picker is limited to that type's non-adjustment periods.
 * saveinitset checks the required fields one at a time, stores a setting row and writes the setup
 * into the init record of each chosen org; it closes with a return value only when isopeninitform
 * is set.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class CashMgtInitSetTest extends FormTestBase {

    @Before
    public void loadOrgs() {
        // Org 1's book 41 is of the primary type 31 (11, 21); org 2's only book 42 is of type 32,
        // so its base data 51 (12, 22) is the fallback; org 3 has neither. Period 71 is regular
        // and 72 an adjustment period of type 61, 73 belongs to type 62 and 74 has no type.
        data("{'bos_org': [{'id': 1}, {'id': 2}, {'id': 3}],"
            + "'bd_currency': [{'id': 11}, {'id': 12}], 'bd_exratetable': [{'id': 21}, {'id': 22}],"
            + "'bd_accountbookstype': [{'id': 31, 'accounttype': '1'}, {'id': 32, 'accounttype': '2'}],"
            + "'gl_accountbook': [{'id': 41, 'org': 1, 'bookstype': 31, 'basecurrency': 11, 'exratetable': 21},"
            + "  {'id': 42, 'org': 2, 'bookstype': 32, 'basecurrency': 11, 'exratetable': 21}],"
            + "'bd_accountingbase': [{'id': 51, 'org': 2, 'basecurrency': 12, 'exratetable': 22}],"
            + "'bd_periodtype': [{'id': 61}, {'id': 62}],"
            + "'bd_period': [{'id': 71, 'periodtype': 61, 'isadjustperiod': false},"
            + "  {'id': 72, 'periodtype': 61, 'isadjustperiod': true},"
            + "  {'id': 73, 'periodtype': 62, 'isadjustperiod': false}, {'id': 74}]}");
    }

    private static FormView open(Map<String, Object> params) {
        // Opens a new form (no primary key) with the given custom params.
        return Host.open("cas_cashmgtinitset", null, params);
    }

    private static FormView openFor(long org) {
        // The form reads org as a list, so a single org is wrapped in one.
        return open(params("org", Collections.singletonList(org)));
    }

    private static long id(FormView view, String field) {
        // The reference field must be filled: an empty one makes the cast yield null and getLong
        // throw NullPointerException.
        return ((DynamicObject) view.getModel().getValue(field)).getLong("id");
    }

    @Test
    public void prefillsFromThePrimaryBookAndLocksTheOrg() {
        FormView view = openFor(1);
        // Both values come from org 1's primary book 41, and the org field is disabled.
        assertEquals(11L, id(view, "standardcurrency"));
        assertEquals(21L, id(view, "exratetable"));
        assertEquals(Boolean.FALSE, view.isEnabled("org"));
    }

    @Test
    public void prefillFallsBackToBaseDataWhenTheOrgHasNoPrimaryBook() {
        FormView view = openFor(2);
        // Book 42 is not of the primary type, so base data 51 supplies 12 and 22.
        assertEquals(12L, id(view, "standardcurrency"));
        assertEquals(22L, id(view, "exratetable"));
    }

    @Test
    public void positiveValuesFromTheOpenerWinAndOthersAreIgnored() {
        FormView view = open(params("org", Collections.singletonList(1), "standardcurrency", 12,
            "exratetable", 0, "periodtype", 62, "startperiod", 73));
        // The opener's currency 12 beats the book's 11, while exratetable 0 is not positive and
        // leaves the book's 21 in place.
        assertEquals(12L, id(view, "standardcurrency"));
        assertEquals(21L, id(view, "exratetable"));
        assertEquals(73L, id(view, "startperiod"));
    }

    @Test
    public void withoutAnOrgListNothingIsPrefilled() {
        FormView view = open(params());
        assertNull(view.getModel().getValue("standardcurrency"));
        // Without an org list the org field's enabled state is never set, so it reads null rather
        // than true or false.
        assertNull(view.isEnabled("org"));
    }

    @Test
    public void syncWithoutAnOrgListLeavesTheFields() {
        FormView view = open(params());
        view.getControl("syndata").click();
        assertNull(view.getModel().getValue("standardcurrency"));
    }

    @Test
    public void syncRefillsCurrencyAndRateTable() {
        FormView view = openFor(2);
        // A manual change to 11 is overwritten by the sync with the base-data value 12, and no tip
        // is shown.
        view.getModel().setValue("standardcurrency", 11);
        view.getControl("syndata").click();
        assertEquals(12L, id(view, "standardcurrency"));
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    public void syncTipsWhenNeitherBookNorBaseDataHasThem() {
        FormView view = openFor(3);
        view.getControl("syndata").click();
        // Org 3 has neither source, so the sync only tips and the field stays empty.
        assertEquals(Collections.singletonList("tip: 会计账簿、核算组织本位币未设置业务主币别和汇率表，无法自动同步，请手工填写"),
            view.getNotifications());
        assertNull(view.getModel().getValue("standardcurrency"));
    }

    @Test
    public void changingThePeriodTypeClearsTheStartPeriod() {
        FormView view = openFor(1);
        view.getModel().setValue("periodtype", 61);
        view.getModel().setValue("startperiod", 71);
        // Moving from type 61 to 62 empties start period 71, which belongs to the old type.
        view.getModel().setValue("periodtype", 62);
        assertNull(view.getModel().getValue("startperiod"));
    }

    @Test
    public void startPeriodPickerListsPeriodsOfTheTypeWithoutAdjustmentPeriods() {
        FormView view = openFor(1);
        view.getModel().setValue("periodtype", 61);
        view.getControl("startperiod").click();
        ListView picker = (ListView) view.getShownForms().get(0);
        // Of type 61's periods only 71 appears: 72 is an adjustment period and 73 belongs to type
        // 62.
        assertEquals(Collections.singletonList(71L), picker.getRows());
        picker.select(71);
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        assertEquals(71L, id(view, "startperiod"));
    }

    @Test
    public void startPeriodPickerWithoutAPeriodTypeListsUntypedPeriods() {
        FormView view = openFor(1);
        view.getControl("startperiod").click();
        // With no period type chosen the filter still applies, matching the period whose type is
        // empty (74) rather than listing all periods.
        assertEquals(Collections.singletonList(74L), ((ListView) view.getShownForms().get(0)).getRows());
    }

    @Test
    public void saveStopsAtTheFirstEmptyRequiredField() {
        FormView view = openFor(1);
        // Currency and rate table are prefilled for org 1, so the first save stops at the period
        // type and the second, after it is set, at the start period.
        view.invokeOperation("saveinitset");
        view.getModel().setValue("periodtype", 61);
        view.invokeOperation("saveinitset");
        assertEquals(Arrays.asList("error: 期间类型不能为空!", "error: 启用期间不能为空!"), view.getNotifications());
        // Neither failed save stored a setting row.
        assertTrue(DataStore.select("cas_cashmgtinitset", null).isEmpty());

        FormView empty = openFor(3);
        empty.invokeOperation("saveinitset");
        // Org 3 has no currency, and a single message shows the checks stop at the first empty
        // field.
        assertEquals(Collections.singletonList("error: 主业务币别不能为空!"), empty.getNotifications());
    }

    @Test
    public void saveWithEveryFieldShowsSuccess() {
        FormView view = openFor(1);
        view.getModel().setValue("periodtype", 61);
        view.getModel().setValue("startperiod", 71);
        assertTrue(view.invokeOperation("saveinitset").isSuccess());
        assertEquals(Collections.singletonList("success: 初始化设置成功。"), view.getNotifications());
        assertEquals(71L, DataStore.select("cas_cashmgtinitset", null).get(0).getLong("startperiod.id"));
        // Without isopeninitform the form stays open after a successful save.
        assertFalse(Host.takeLog().stream().anyMatch(line -> line.contains("closed")));
    }

    @Test
    public void saveWritesTheSetupIntoEachChosenOrgsInitRecord() {
        // Org 1 already has init row 81 with currency 12, which the save must overwrite; org 2 has
        // no row yet.
        data("{'cas_cashmgtinit': [{'id': 81, 'org': 1, 'isfinishinit': false, 'standardcurrency': 12}]}");
        FormView view = open(params("org", Arrays.asList(1, 2)));
        view.getModel().setValue("periodtype", 61);
        view.getModel().setValue("startperiod", 71);
        view.invokeOperation("saveinitset");
        assertEquals(Arrays.asList(1L, 2L), DataStore.select("cas_cashmgtinit", null).stream()
            .map(init -> init.getLong("org")).collect(Collectors.toList()));
        for (DynamicObject init : DataStore.select("cas_cashmgtinit", null)) {
            // Both orgs get the form's own values, 11 and 21 from org 1's book even for org 2,
            // whose base data would give 12 and 22, and the current period equals the start period
            // 71.
            assertEquals("11 21 61 71 71", init.getLong("standardcurrency") + " " + init.getLong("exratetable") + " "
                + init.getLong("periodtype") + " " + init.getLong("startperiod") + " " + init.getLong("currentperiod"));
        }
    }

    @Test
    public void saveFromTheInitFlowReturnsTheOrgAndCloses() {
        FormView view = openFor(1);
        view.getModel().setValue("periodtype", 61);
        view.getModel().setValue("startperiod", 71);
        view.getModel().setValue("isopeninitform", true);
        view.invokeOperation("saveinitset");
        // With isopeninitform true the save closes the form, handing back the org list and the
        // flag.
        assertTrue(Host.takeLog().contains("[cas_cashmgtinitset] closed, returning {org=[1], isopeninitform=true}"));
    }
}
