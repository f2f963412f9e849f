/*
 * Exercises the duplicate-setting list against the same loaded data: rows show captions in place
 * of stored keys, and deleting or opening through the bill-number link is allowed only for a
 * setting no receipt was checked with. Setting 901 counts as used because receipt 501 carries
 * KEY#1, its key and version; 902 is unused. Each test opens a new list after loading.
 */
package kd.fi.cas.formplugin.duplicatecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class DuplicateSetListPluginTest extends DuplicateSetData {

    private ListView list;

    @Before
    public void openList() {
        load();
        list = Host.openList("cas_duplicateset", params());
    }

    @Test
    public void theListShowsCaptionsForTheStoredKeys() {
        // Entity and field keys are shown as "key(key)" here, while a head position is shown as a
        // caption text.
        DynamicObject row = list.getGrid().getListModel().getData().get(0);
        assertEquals("cas_payapplyentry(cas_payapplyentry)", row.get("spushentity"));
        assertEquals("e_actamt(e_actamt)", row.get("tpusedfield"));
        assertEquals("表头", row.get("tsidpos"));
        assertEquals("sourcebilltype(sourcebilltype)", row.get("tstypefield"));
    }

    @Test
    public void aSettingABillWasCheckedWithCannotBeDeletedOrChanged() {
        list.select(901L);
        assertFalse(list.invokeOperation("delete").isSuccess());
        // Clicking the bill-number link of row 0 tries to open 901 for change and is refused with
        // the same message as the delete, hence two identical errors and no shown form.
        list.getGrid().clickHyperLink("billno", 0);
        assertEquals(Arrays.asList("error: 当前记录已经被下推过，不能修改或者删除。", "error: 当前记录已经被下推过，不能修改或者删除。"),
            list.getNotifications());
        assertNotNull(DataStore.find("cas_duplicateset", 901L));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void anUnusedSettingIsDeleted() {
        list.select(902L);
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertNull(DataStore.find("cas_duplicateset", 902L));
        assertTrue(list.getNotifications().isEmpty());
    }

    @Test
    public void deletingNeedsExactlyOneSetting() {
        // First a delete with nothing selected, then one with two rows; each is refused with its
        // own message and neither removes a setting.
        list.invokeOperation("delete");
        list.select(901L, 902L);
        list.invokeOperation("delete");
        assertEquals(Arrays.asList("error: 请选择需要处理的数据。", "error: 每次只能处理一条数据。"), list.getNotifications());
        assertNotNull(DataStore.find("cas_duplicateset", 902L));
    }
}
