/*
 * Tests the cas_recpayrule list in two areas. The first is the business type filter default when
 * the list is opened from claim settings. The second is the enable operation, which needs exactly
 * one selected rule. openRules stores two disabled rules and opens the list, and enable reads a
 * rule's stored flag back from the store.
 */
package kd.fi.cas.formplugin.recpayrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecPayRuleListTest extends FormTestBase {

    private ListView openRules() {
        data("{'cas_recpayrule': [{'id': 1, 'enable': '0'}, {'id': 2, 'enable': '0'}]}");
        return Host.openList("cas_recpayrule", params());
    }

    private static String enable(long id) {
        return DataStore.find("cas_recpayrule", id).getString("enable");
    }

    @Test
    public void openedFromClaimSettingsTheBizTypeFilterStartsAtRec() {
        ListView list = Host.openList("cas_recpayrule", params("flag", "claimNoticeBill"));
        for (FilterColumn column : list.getFilterColumns()) {
            // With flag claimNoticeBill only the biztype column defaults to rec; every other
            // column defaults to an empty string.
            assertEquals("biztype".equals(column.getFieldName()) ? "rec" : "", column.getDefaultValue());
        }
        // Without the flag the first column has no default at all.
        assertNull(Host.openList("cas_recpayrule", params()).getFilterColumns().get(0).getDefaultValue());
    }

    @Test
    public void enablingOneRuleEnablesIt() {
        ListView list = openRules();
        // This selection counts as one rule, so enable runs, sets the flag to "1" and raises no
        // tip.
        list.select(1, 1);
        assertTrue(list.invokeOperation("enable").isSuccess());
        assertEquals("1", enable(1));
        assertTrue(list.getNotifications().isEmpty());
    }

    @Test
    public void enablingTwoRulesIsCancelledWithATip() {
        ListView list = openRules();
        list.select(1, 2);
        // With two rules selected, enable is cancelled, reports failure, and leaves rule 1 at "0".
        assertFalse(list.invokeOperation("enable").isSuccess());
        assertEquals(Collections.singletonList("tip: 请选择单条数据进行处理。"), list.getNotifications());
        assertEquals("0", enable(1));
    }

    @Test
    public void enablingWithNoRuleOnlyTips() {
        ListView list = openRules();
        // With nothing selected the operation still reports success, but only the tip is raised.
        assertTrue(list.invokeOperation("enable").isSuccess());
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据。"), list.getNotifications());
    }
}
