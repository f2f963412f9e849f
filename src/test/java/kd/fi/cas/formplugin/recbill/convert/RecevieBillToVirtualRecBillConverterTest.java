/*
 * Tests pushing receipts into virtual receipts through the host's push, with cas_recbill as both
 * source and target. The setup loads receipt 801 at org 1 with rows settled at orgs 1, 2 and 2,
 * plus virtual bill 811 that already links row 804. Only rows settled by another org and not yet
 * pushed are expected to turn into virtual rows.
 */
package kd.fi.cas.formplugin.recbill.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecevieBillToVirtualRecBillConverterTest extends FormTestBase {

    @Before
    public void loadReceiptSettledByTwoOrgs() {
        data("{'bos_org': [{'id': 1, 'number': 'O1'}, {'id': 2, 'number': 'O2'}],"
            + "'bd_settlementtype': [{'id': 45, 'number': 'VT', 'settlementtype': '14'}],"
            + "'cas_recbill': [{'id': 801, 'billno': 'REC-801', 'org': 1, 'openorg': 1, 'entry': ["
            + "  {'id': 802, 'e_actamt': 100, 'e_settleorg': 1}, {'id': 803, 'e_actamt': 200, 'e_settleorg': 2},"
            + "  {'id': 804, 'e_actamt': 300, 'e_settleorg': 2}]},"
            + " {'id': 811, 'billno': 'VREC-811', 'isvirtual': true, 'sourcebilltype': 'cas_recbill', 'sourcebillid': 801,"
            + "  'entry': [{'id': 812, 'e_sourcebillentryid': 804}]}]}");
    }

    @Test
    public void onlyRowsOfAnotherSettleOrgNotPushedYetBecomeAVirtualBill() {
        // The two push calls in this test pass different boolean flags. With true, the single
        // virtual bill holds only row 803: row 802 settles at the bill's own org 1, and row 804 is
        // already linked from 811.
        List<DynamicObject> made = Host.push("cas_recbill", "cas_recbill", true, 801L);
        assertEquals(1, made.size());
        DynamicObject virtual = made.get(0);
        assertEquals(1, virtual.getDynamicObjectCollection("entry").size());
        assertEquals(803L, virtual.getDynamicObjectCollection("entry").get(0).getLong("e_sourcebillentryid"));
        // Settlement type 45 is the only one loaded, so the virtual bill must have picked it.
        assertEquals(45L, virtual.getDynamicObject("settletype").getLong("id"));
        // Once 803 has been pushed, a second push of 801 finds nothing left and returns an empty
        // list.
        assertTrue(Host.push("cas_recbill", "cas_recbill", false, 801L).isEmpty());
    }

    @Test
    public void aBatchOfReceiptsPushesNoRowOfAnyOfThemTwice() {
        data("{'cas_recbill': [{'id': 831, 'org': 1, 'openorg': 1, 'entry': [{'id': 832, 'e_actamt': 50, 'e_settleorg': 2}]},"
            + " {'id': 841, 'isvirtual': true, 'sourcebilltype': 'cas_recbill', 'sourcebillid': 831,"
            + "  'entry': [{'id': 842, 'e_sourcebillentryid': 832}]}]}");
        // Receipt 831's only row, 832, is already linked from virtual 841, and 801 leaves only
        // 803. The batch therefore yields one bill with one row.
        List<DynamicObject> made = Host.push("cas_recbill", "cas_recbill", false, 801L, 831L);
        assertEquals(1, made.size());
        assertEquals(1, made.get(0).getDynamicObjectCollection("entry").size());
        assertEquals(803L, made.get(0).getDynamicObjectCollection("entry").get(0).getLong("e_sourcebillentryid"));
    }

    @Test
    public void rowsOfTwoSettleOrgsMakeOneVirtualBillEachWithItsRowsSum() {
        data("{'bos_org': [{'id': 3, 'number': 'O3'}],"
            + "'cas_recbill': [{'id': 821, 'org': 1, 'openorg': 1, 'actrecamt': 650, 'entry': ["
            + "  {'id': 822, 'e_actamt': 200, 'e_settleorg': 2}, {'id': 823, 'e_actamt': 300, 'e_settleorg': 3},"
            + "  {'id': 824, 'e_actamt': 150, 'e_settleorg': 2}]}]}");
        // Rows of org 2 (200 + 150) and org 3 (300) give two bills. Each header actrecamt is the
        // sum of its own rows, not the source's 650.
        List<DynamicObject> made = Host.push("cas_recbill", "cas_recbill", false, 821L);
        assertEquals(2, made.size());
        assertEquals(2L, made.get(0).getDynamicObject("org").getLong("id"));
        assertEquals(0, new BigDecimal("350").compareTo(made.get(0).getBigDecimal("actrecamt")));
        assertEquals(3L, made.get(1).getDynamicObject("org").getLong("id"));
        assertEquals(0, new BigDecimal("300").compareTo(made.get(1).getBigDecimal("actrecamt")));
    }
}
