package kd.fi.cas.formplugin.recbill.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        List<DynamicObject> made = Host.push("cas_recbill", "cas_recbill", true, 801L);
        assertEquals(1, made.size());
        DynamicObject virtual = made.get(0);
        assertEquals(1, virtual.getDynamicObjectCollection("entry").size());
        assertEquals(803L, virtual.getDynamicObjectCollection("entry").get(0).getLong("e_sourcebillentryid"));
        assertEquals(45L, virtual.getDynamicObject("settletype").getLong("id"));
        assertTrue(Host.push("cas_recbill", "cas_recbill", false, 801L).isEmpty());
    }
}
