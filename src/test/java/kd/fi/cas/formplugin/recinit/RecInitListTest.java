/*
 * Checks that the cas_rec_init list refreshes after the finishinit and antiinit operations and
 * after no other. Records stored after the list opens show up in getRows only once the list has
 * been refreshed.
 */
package kd.fi.cas.formplugin.recinit;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecInitListTest extends FormTestBase {

    private ListView openThenAddRecord() {
        data("{'cas_rec_init': [{'id': 1}]}");
        ListView list = Host.openList("cas_rec_init", params());
        data("{'cas_rec_init': [{'id': 2}]}");
        list.select(1);
        return list;
    }

    @Test
    public void finishingOrUndoingInitRefreshesTheList() {
        ListView list = openThenAddRecord();
        list.invokeOperation("finishinit");
        // Record 2 now being listed shows that finishinit refreshed the list.
        assertEquals(Arrays.asList(1L, 2L), list.getRows());
        data("{'cas_rec_init': [{'id': 3}]}");
        list.invokeOperation("antiinit");
        // Record 3, stored after finishinit, appears only because antiinit refreshed the list
        // again.
        assertEquals(Arrays.asList(1L, 2L, 3L), list.getRows());
    }

    @Test
    public void otherOperationsDoNotRefresh() {
        ListView list = openThenAddRecord();
        list.invokeOperation("audit");
        // Record 2 was stored before the audit yet stays unlisted, so the audit did not refresh.
        assertEquals(Collections.singletonList(1L), list.getRows());
    }
}
