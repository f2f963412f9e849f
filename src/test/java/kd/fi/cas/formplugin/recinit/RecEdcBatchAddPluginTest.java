/*
 * Tests the batch form that enables reconciliation per org. The setup stores three orgs whose cash
 * init records are in different states, plus an existing reconciliation for org 3, and opens a new
 * batch form. row fills or appends an entry row with an org, and save clicks save and returns the
 * last notification, so each test can see which rule the rows broke.
 */
package kd.fi.cas.formplugin.recinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecEdcBatchAddPluginTest extends FormTestBase {

    private FormView view;

    @Before
    public void openBatch() {
        // Org 1 finished init with current period 72, org 2 has not finished, and org 3 finished
        // and already has a cas_rec_edc record.
        data("{'bos_org': [{'id': 1, 'name': 'O1'}, {'id': 2, 'name': 'O2'}, {'id': 3, 'name': 'O3'}],"
            + "'bd_period': [{'id': 71}, {'id': 72}],"
            + "'cas_cashmgtinit': [{'id': 201, 'org': 1, 'isfinishinit': true, 'startperiod': 71, 'currentperiod': 72},"
            + " {'id': 202, 'org': 2, 'isfinishinit': false, 'startperiod': 71},"
            + " {'id': 203, 'org': 3, 'isfinishinit': true, 'startperiod': 71, 'currentperiod': 71}],"
            + "'cas_rec_edc': [{'id': 801, 'org': 3, 'recperiod': 71}]}");
        view = Host.open("cas_rec_edcadd", null, params());
    }

    /**
     * A row is appended only when the index reaches the row count, so rows must be filled in order
     * from 0.
     */
    private void row(int row, Object org) {
        if (row >= view.getModel().getEntryRowCount("entryentity")) {
            view.getModel().createNewEntryRow("entryentity");
        }
        view.getModel().setValue("org", org, row);
    }

    private String save() {
        view.clickItem("bar_save");
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    @Test
    public void orgPickerOffersOrgsWithAFinishedInit() {
        // Org 2 is missing from the picker because its init is unfinished, leaving orgs 1 and 3.
        row(0, null);
        view.getControl("org").click();
        assertEquals(Arrays.asList(1L, 3L), ((ListView) view.getShownForms().get(0)).getRows());
    }

    @Test
    public void anOrgBringsItsPeriodsAndClearingItClearsThem() {
        // Start period 71 comes from the init record, and recperiod takes the current period 72.
        row(0, 1);
        assertEquals(71L, DataStore.key(view.getModel().getValue("startperiod", 0)));
        assertEquals(72L, DataStore.key(view.getModel().getValue("recperiod", 0)));
        view.getModel().setValue("org", null, 0);
        assertNull(view.getModel().getValue("currentperiod", 0));
    }

    @Test
    public void saveChecksEveryRowAndStopsAtTheFirstFault() {
        // Each save reports the first row that breaks a rule, by its number.
        assertEquals("tip: 保存失败，分录信息为空！", save());
        row(0, 2);
        assertEquals("tip: 保存失败，第1行： 组织【O2】未结束出纳初始化，不允许启用对账。", save());
        row(0, 3);
        assertEquals("tip: 保存失败，第1行： 组织【O3】已启用对账，不允许重复启用。", save());
        row(0, 1);
        row(1, 1);
        // A duplicate org is reported with both row numbers.
        assertEquals("tip: 保存失败，第2行与第1行： 组织【O1】重复录入。", save());
        view.getModel().deleteEntryRow("entryentity", 1);
        // A recperiod of 71 no longer matches org 1's current period 72.
        view.getModel().setValue("recperiod", 71, 0);
        assertTrue(save().startsWith("tip: 保存失败，第1行： 组织【O1】当前期间已变化"));
        // None of the failed saves added a record; only org 3's remains.
        assertEquals(1, DataStore.select("cas_rec_edc", null).size());
    }

    @Test
    public void saveEnablesEachOrgAndCloses() {
        // Org 4 has finished init, so the two new rows plus org 3's record make three.
        data("{'bos_org': [{'id': 4}], 'cas_cashmgtinit': [{'id': 204, 'org': 4, 'isfinishinit': true, 'currentperiod': 71}]}");
        row(0, 1);
        row(1, 4);
        assertEquals("success: 保存成功!", save());
        // The record read back is org 1's, with 72 as both its current and its reconciliation
        // period.
        DynamicObject enabled = DataStore.select("cas_rec_edc", null, "org", -1).get(0);
        assertEquals(Arrays.asList(1L, 72L, 72L), Arrays.asList(enabled.getLong("org"), enabled.getLong("currentperiod"),
            enabled.getLong("recperiod")));
        assertEquals(3, DataStore.select("cas_rec_edc", null).size());
        // After saving, the form closes and returns null to its caller.
        assertTrue(Host.takeLog().contains("[cas_rec_edcadd] closed, returning null"));
    }

    @Test
    public void aRowWithoutAnOrgStopsTheSaveSilently() {
        // An empty org stops the save without any notification.
        row(0, null);
        view.clickItem("bar_save");
        assertEquals(Collections.emptyList(), view.getNotifications());
    }
}
