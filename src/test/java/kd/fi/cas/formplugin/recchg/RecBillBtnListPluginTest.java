/*
 * Drives the receipt list's information-change and track-down operations on five loaded receipts,
 * checking which pass and which notifications each refusal leaves. Bill 1 is paid, comes from a
 * transaction detail and uses a bank settlement type. Bill 2 is in status B, bill 3 comes from a
 * pay bill, bill 4 has hotaccount 1, and bill 9 uses receiving type 6, whose biztype is
 * FUNDS_DOWN.
 */
package kd.fi.cas.formplugin.recchg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.FormTestBase;

public class RecBillBtnListPluginTest extends FormTestBase {

    /**
     * Shared refusal text for any bill whose status or source type is not allowed; it appears
     * twice because bills 2 and 3 each fail that way.
     */
    private static final String MISMATCH =
        "tip: 所选单据不满足变更条件，只有单据状态=“已收款/已审核”且源单类型=“交易明细/认领通知单/空”的收款单才允许变更。";

    private ListView list;

    @Before
    public void openReceipts() {
        data("{'cas_receivingbilltype': [{'id': 5, 'biztype': '101'}, {'id': 6, 'biztype': '"
            + PayAndRecBizTypeEnum.FUNDS_DOWN.getValue() + "'}],"
            + "'bd_settlementtype': [{'id': 7, 'settlementtype': '" + SettleMentTypeEnum.BANK.getValue() + "'},"
            + "  {'id': 8, 'settlementtype': '0'}],"
            + "'cas_recbill': ["
            + "  {'id': 1, 'billno': 'R1', 'billstatus': 'D', 'sourcebilltype': 'bei_transdetail', 'hotaccount': '0',"
            + "   'receivingtype': 5, 'settletype': 7},"
            + "  {'id': 2, 'billno': 'R2', 'billstatus': 'B', 'receivingtype': 5, 'settletype': 8},"
            + "  {'id': 3, 'billno': 'R3', 'billstatus': 'C', 'sourcebilltype': 'cas_paybill'},"
            + "  {'id': 4, 'billno': 'R4', 'billstatus': 'C', 'hotaccount': '1'},"
            + "  {'id': 9, 'billno': 'R9', 'billstatus': 'C', 'receivingtype': 6}]}");
        list = Host.openList("cas_recbill", params());
    }

    /**
     * Selects the given keys, possibly none, and runs recinfochg. Only the operation's success
     * flag comes back, so the messages are read from the list.
     */
    private boolean change(Object... pks) {
        list.select(pks);
        return list.invokeOperation("recinfochg").isSuccess();
    }

    @Test
    public void infoChangeGoesOnForAPaidBillFromATransactionDetail() {
        assertTrue(change(1));
        assertTrue(list.getNotifications().isEmpty());
    }

    @Test
    public void infoChangeNeedsExactlyOneBill() {
        assertFalse(change(1, 2));
        assertFalse(change());
        // Neither call gets past the count check, and an empty selection gets its own tip,
        // distinct from the one for two bills.
        assertEquals(Arrays.asList("tip: 请选择单条数据进行变更", "tip: 请选择要执行的数据"), list.getNotifications());
    }

    @Test
    public void infoChangeRejectsRedReversedAndSettlementCentreReceipts() {
        assertFalse(change(4));
        assertFalse(change(9));
        assertEquals(Arrays.asList("tip: R4：收款单已发生红冲业务，不允许进行业务变更。",
            "tip: R9：结算中心收款，不允许进行业务变更。"), list.getNotifications());
    }

    @Test
    public void infoChangeNeedsAPaidStatusAndAnAllowedSource() {
        assertFalse(change(2));
        assertFalse(change(3));
        assertEquals(Arrays.asList(MISMATCH, MISMATCH), list.getNotifications());
    }

    @Test
    public void trackDownIsEditableOnlyForDraftLikeSettlement() {
        OperateOption bank = OperateOption.create();
        list.select(1);
        // The option object is passed in so the test can read what the operation wrote into it.
        list.invokeOperation("trackdown", bank);
        assertEquals("true", bank.getVariableValue("botp_track_edit_status"));

        OperateOption cash = OperateOption.create();
        list.select(2);
        list.invokeOperation("trackdown", cash);
        // Bill 2's settlement type 8 is not the bank type, so the edit-status variable stays unset
        // and no notification is added.
        assertNull(cash.getVariableValue("botp_track_edit_status"));
        assertEquals(Collections.emptyList(), list.getNotifications());
    }
}
