/*
 * Checks that the reset-initial-balance list refreshes after discard but not after other
 * operations. The helper opens the list while only bill 1 is stored and then stores bill 2 behind
 * it. A refreshed list therefore shows both bills, and a stale list shows only the first.
 */
package kd.fi.cas.formplugin.init;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class CasResetInitBalanceListTest extends FormTestBase {

    private ListView openThenAddBill() {
        data("{'cas_resetinitbalance': [{'id': 1}]}");
        ListView list = Host.openList("cas_resetinitbalance", params());
        data("{'cas_resetinitbalance': [{'id': 2}]}");
        list.select(1);
        return list;
    }

    @Test
    public void discardRefreshesTheList() {
        ListView list = openThenAddBill();
        list.invokeOperation("discard");
        assertEquals(Arrays.asList(1L, 2L), list.getRows());
    }

    @Test
    public void otherOperationsLeaveTheListAsItWas() {
        ListView list = openThenAddBill();
        list.invokeOperation("audit");
        assertEquals(Collections.singletonList(1L), list.getRows());
    }
}
