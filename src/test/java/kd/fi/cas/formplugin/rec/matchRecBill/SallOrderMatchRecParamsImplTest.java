/*
 * Tests the SallOrderMatchRecParams business service, called by method name through
 * DispatchServiceHelper. It covers match validation, a match that splits a receipt entry, and
 * cancel validation and cancel. The fixture is receipt 1 in status D, whose type 5 allows partial
 * receipt, with one entry 2 holding 1000 in every amount field. Every call matches entry 2 against
 * sales order SO-1.
 */
package kd.fi.cas.formplugin.rec.matchRecBill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.DataStore;
import kd.fi.cas.formplugin.FormTestBase;
import kd.fi.cas.param.SallDetailParams;
import kd.fi.cas.param.SallOrderMatchResult;
import kd.fi.cas.param.SallOrderParams;

/** The sales product calls the matching service through the host's service dispatch. */
public class SallOrderMatchRecParamsImplTest extends FormTestBase {

    @Before
    public void loadPaidReceipt() {
        data("{'cas_receivingbilltype': [{'id': 5, 'ispartreceivable': true}],"
            + "'cas_recbill': [{'id': 1, 'billno': 'R1', 'billstatus': 'D', 'receivingtype': 5, 'entry': ["
            + "  {'id': 2, 'seq': 1, 'e_receivableamt': 1000, 'e_actamt': 1000, 'e_unlockamt': 1000,"
            + "   'e_unsettledamt': 1000, 'e_discountamt': 0, 'e_fee': 0}]}]}");
    }

    /**
     * The method argument selects the service method, while the operate value inside the params is
     * set separately by each caller.
     */
    private static SallOrderMatchResult call(String method, SallOrderParams params) {
        return (SallOrderMatchResult) DispatchServiceHelper.invokeBizService("fi", "cas", "SallOrderMatchRecParams",
            method, params);
    }

    private static SallOrderParams params(String operate, String amount) {
        SallDetailParams detail = new SallDetailParams();
        detail.setBillId(1L);
        detail.setBillEntryId(2L);
        detail.setMatchAmt(new BigDecimal(amount));
        detail.setSourceBillType("sm_salorder");
        detail.setSourceBillId(91L);
        detail.setSourceBillNo("SO-1");
        detail.setSourceBillEntryId(92L);
        detail.setSourceBillEntrySeq(1L);
        SallOrderParams params = new SallOrderParams();
        params.setOperate(operate);
        params.setBatchNumber("B1");
        params.setDetails(Arrays.asList(detail));
        return params;
    }

    private static DynamicObject entry(int row) {
        return DataStore.find("cas_recbill", 1L).getDynamicObjectCollection("entry").get(row);
    }

    @Test
    public void matchAmountMustBePositive() {
        // A zero amount fails. The result carries an overall error, and the detail's first
        // message, split on the full-width semicolon, says the amount must be above zero.
        SallOrderMatchResult result = call("matchValidate", params("matchValidate", "0"));
        assertEquals("ERROR", result.getStatus());
        assertEquals("存在匹配失败数据", result.getErrMsg());
        assertEquals("匹配金额不能小于等于0", result.getDetails().get(0).getErrMsg().split("；")[0]);
    }

    @Test
    public void matchSplitsTheEntry() {
        // Matching 400 of 1000 splits the entry: row 0 keeps 600 unlocked, and a new row 1 holds
        // the 400 receivable tied to sm_salorder.
        assertEquals("SUCCESS", call("matchValidate", params("matchValidate", "400")).getStatus());
        SallOrderMatchResult result = call("match", params("match", "400"));
        assertEquals(result.getErrMsg(), "SUCCESS", result.getStatus());
        DynamicObjectCollection entry = DataStore.find("cas_recbill", 1L).getDynamicObjectCollection("entry");
        assertEquals(2, entry.size());
        assertEquals(0, new BigDecimal("600").compareTo(entry.get(0).getBigDecimal("e_unlockamt")));
        assertEquals(0, new BigDecimal("400").compareTo(entry.get(1).getBigDecimal("e_receivableamt")));
        assertEquals("sm_salorder", entry.get(1).getString("e_corebilltype"));
    }

    @Test
    public void cancelReleasesTheWholeMatchAndClearsTheOrder() {
        // Matching the full 1000 keeps a single entry and stamps SO-1 as its core bill number.
        call("match", params("match", "1000"));
        assertEquals("SO-1", entry(0).getString("e_corebillno"));
        // A cancel of 400 fails because it differs from the entry's unlocked amount; 1000 passes.
        SallOrderMatchResult part = call("canceMatchValidate", params("cancelMatchValidate", "400"));
        assertEquals("ERROR", part.getStatus());
        assertEquals("第1行分录的未锁定金额与取消匹配金额不一致", part.getDetails().get(0).getErrMsg());
        assertEquals("SUCCESS", call("canceMatchValidate", params("cancelMatchValidate", "1000")).getStatus());
        assertEquals("SUCCESS", call("canceMatch", params("canceMatch", "1000")).getStatus());
        // Cancel clears the match tag, resets the core bill number to an empty string and unlocks
        // the full 1000 again.
        assertFalse(entry(0).getBoolean("e_matchselltag"));
        assertEquals("", entry(0).getString("e_corebillno"));
        assertEquals(0, new BigDecimal("1000").compareTo(entry(0).getBigDecimal("e_unlockamt")));
    }

    @Test
    public void cancelNeedsAnEntryMatchedToAnOrder() {
        // For an entry never matched, the detail lists all three reasons: empty core bill number,
        // wrong core bill type, and no order matched.
        SallOrderMatchResult result = call("canceMatchValidate", params("cancelMatchValidate", "1000"));
        assertEquals("ERROR", result.getStatus());
        assertEquals("第1行分录的核心单据号为空；第1行分录的核心单据类型不为销售订单或者销售合同；第1行分录未匹配销售订单或者销售合同",
            result.getDetails().get(0).getErrMsg());
    }
}
