/*
 * Runs payment and receipt bill imports through the host's DataImport stub with JSON bill lists,
 * then reads saved bills from the DataStore and refused ones from the log. The shared data gives
 * org A01 an init record with CNY as standard currency, rate table 21 and a USD-to-CNY rate of
 * 7.1, gives org B01 one without rate table or start period, and stores suppliers, customers, bill
 * types and payment bills OLD-A (status A) and OLD-C (status C). The import type "new" or
 * "override" is passed as a custom parameter, and run returns the keys of the bills saved.
 */
package kd.fi.cas.formplugin.importplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataImport;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/** Payment and receipt bills imported through the host's import and the bills' import services. */
public class BillImportTest extends FormTestBase {

    /**
     * The payee bank number 6222001 matches the bank row of supplier S30, which is how the bill
     * gets bank 60; both fragments end with a comma so tests can append their own fields.
     */
    private static final String PAYMENT = "'billno': 'PI-1', 'org': {'number': 'A01'}, 'currency': {'number': 'CNY'},"
        + "'billtype': {'number': 'cas_paybill_pur_BT_S'}, 'payeetype': 'bd_supplier', 'payeebanknum': '6222001',";

    /**
     * Receipt header with receiving type RT01; tests add currency, payer and entries.
     */
    private static final String RECEIPT = "'billno': 'RI-1', 'org': {'number': 'A01'}, 'biztype': 'SalesRec',"
        + "'receivingtype': {'number': 'RT01'},";

    @Before
    public void storeBaseData() {
        data("{'bos_org': [{'id': 1, 'number': 'A01', 'name': 'Alpha'}, {'id': 2, 'number': 'B01', 'name': 'Beta'}],"
            + "'bd_period': [{'id': 9}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'amtprecision': 2}, {'id': 12, 'number': 'USD', 'amtprecision': 2}],"
            + "'bd_exratetable': [{'id': 21}],"
            + "'bd_exrate': [{'id': 22, 'exratetable': 21, 'sourcecurrency': 12, 'targetcurrency': 11, 'rate': 7.1,"
            + "  'effectdate': '2024-01-01'}],"
            + "'cas_cashmgtinit': [{'id': 5, 'org': 1, 'standardcurrency': 11, 'exratetable': 21, 'startperiod': 9},"
            + "  {'id': 6, 'org': 2, 'standardcurrency': 11}],"
            + "'bd_bebank': [{'id': 60, 'number': 'BB', 'name': 'Bank of Beta', 'enable': '1', 'status': 'C'}],"
            + "'bd_supplier': [{'id': 30, 'number': 'S30', 'name': 'Supplier Thirty', 'enable': '1',"
            + "  'entry_bank': [{'bankaccount': '6222001', 'bank': 60}]},"
            + "  {'id': 32, 'number': 'S32', 'name': 'Twin', 'enable': '1'}, {'id': 33, 'number': 'S33', 'name': 'Twin', 'enable': '1'}],"
            + "'bd_customer': [{'id': 31, 'number': 'C31', 'name': 'Customer', 'enable': '1', 'status': 'C'},"
            + "  {'id': 34, 'number': 'C34', 'name': 'Draft customer', 'enable': '1', 'status': 'A'}],"
            + "'bos_billtype': [{'id': 101, 'number': 'cas_paybill_pur_BT_S'}],"
            + "'cas_receivingbilltype': [{'id': 7, 'number': 'RT01', 'ispartreceivable': false}],"
            + "'cas_paybill': [{'id': 300, 'billno': 'OLD-A', 'billstatus': 'A'}, {'id': 301, 'billno': 'OLD-C', 'billstatus': 'C'}]}");
    }

    private static List<Object> run(String entity, String importType, String bills) {
        // Bills are written with single quotes, swapped for double quotes before fastjson parses
        // them, so no value inside a bill may contain an apostrophe.
        return DataImport.run(entity, JSON.parseArray(bills.replace('\'', '"')), params("importtype", importType));
    }

    /** The messages the import refused its bills with. */
    private static String refusals() {
        // Joins every log line containing "refused" since the last take; taking the log also
        // drains it, so each call sees only refusals of imports run since the previous one.
        StringBuilder text = new StringBuilder();
        Host.takeLog().stream().filter(line -> line.contains("refused")).forEach(text::append);
        return text.toString();
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares by value, so 145.5 and 145.50 count as equal, which BigDecimal.equals would not
        // allow.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
    }

    @Test
    public void aPaymentBillIsSavedWithItsPayeeBankAndAmounts() {
        List<Object> pks = run("cas_paybill", "new", "[{" + PAYMENT + "'payeenumber': 'S30',"
            + "'entry': [{'e_payableamt': 100, 'e_discountamt': 5}, {'e_payableamt': 50.5}]}]");
        DynamicObject bill = DataStore.find("cas_paybill", pks.get(0));
        assertEquals(30L, bill.getLong("payee"));
        assertEquals("Supplier Thirty", bill.get("payeename"));
        assertEquals(60L, bill.getLong("payeebank"));
        assertEquals(11L, bill.getLong("basecurrency"));
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        // Payable 100 less discount 5 gives actual 95, while unlocked and unsettled amounts keep
        // the payable 100; the bill total 145.5 is 95 + 50.5, and the local amount equals it
        // because CNY is the standard currency.
        assertAmount("95", row.get("e_actamt"));
        assertAmount("100", row.get("e_unlockamt"));
        assertAmount("100", row.get("e_unsettledamt"));
        assertAmount("145.5", bill.get("actpayamt"));
        assertAmount("145.5", bill.get("localamt"));
    }

    @Test
    public void aSecondBillOfAPayeeTakesThePayeeLookedUpFirst() {
        // Both bills name S30, and the second must get payee 30 as well, from the lookup made for
        // the first.
        List<Object> pks = run("cas_paybill", "new", "[{" + PAYMENT + "'payeenumber': 'S30', 'entry': [{'e_payableamt': 1}]},"
            + "{" + PAYMENT.replace("PI-1", "PI-2") + "'payeenumber': 'S30', 'entry': [{'e_payableamt': 2}]}]");
        assertEquals(2, pks.size());
        assertEquals(30L, DataStore.find("cas_paybill", pks.get(1)).getLong("payee"));
    }

    @Test
    public void aPaymentWhosePayeeIsUnknownOrAmbiguousIsRefused() {
        // S999 matches no supplier and the name Twin matches suppliers 32 and 33, so both bills
        // are refused and no keys come back.
        List<Object> pks = run("cas_paybill", "new", "[{" + PAYMENT + "'payeenumber': 'S999', 'entry': [{'e_payableamt': 1}]},"
            + "{" + PAYMENT + "'payeename': 'Twin', 'entry': [{'e_payableamt': 1}]}]");
        assertTrue(pks.isEmpty());
        String refusals = refusals();
        assertTrue(refusals, refusals.contains("导入失败，收款人类型【bd_supplier】和编码/名称【S999】不匹配"));
        assertTrue(refusals, refusals.contains("导入失败，收款人类型【bd_supplier】和编码/名称【Twin】匹配到多条数据"));
    }

    @Test
    public void aPaymentOfNothingIsRefused() {
        // Payable 5 less discount 5 leaves zero to pay, which is refused.
        run("cas_paybill", "new", "[{" + PAYMENT + "'payeenumber': 'S30', 'entry': [{'e_payableamt': 5, 'e_discountamt': 5}]}]");
        assertTrue(refusals().contains("应付金额、现金折扣合计即实付金额为零，无效导入！"));
    }

    @Test
    public void theOrgMustBeSetUpAndTheCurrencyKnown() {
        // The first bill names org B01, whose init record lacks rate table and start period; the
        // second names currency XXX, which isn't stored.
        run("cas_paybill", "new", "[{'org': {'number': 'B01'}}, {'org': {'number': 'A01'}, 'currency': {'number': 'XXX'}}]");
        String refusals = refusals();
        assertTrue(refusals, refusals.contains("Beta(组织)尚未进行初始设置，不能导入数据！"));
        assertTrue(refusals, refusals.contains("系统不存在编码为【XXX】的bd_currency"));
    }

    @Test
    public void anOverrideReplacesOnlyASavedBill() {
        // Override matches bills by billno: OLD-A (id 300, status A) is replaced and keeps its key
        // 300, while OLD-C (status C) is refused.
        List<Object> pks = run("cas_paybill", "override", "[{" + PAYMENT.replace("PI-1", "OLD-A")
            + "'payeenumber': 'S30', 'entry': [{'e_payableamt': 7}]}, {'billno': 'OLD-C'}]");
        assertEquals(300L, pks.get(0));
        assertAmount("7", DataStore.find("cas_paybill", 300L).get("actpayamt"));
        assertTrue(refusals().contains("非暂存状态下的单据不允许修改"));
    }

    @Test
    public void aReceiptIsSavedWithItsPayerAndAmountsByCs117() {
        // With cs117 set to 2 for org 1, receivable is actual plus discount plus fee, 100 + 5 + 2
        // = 107, and the local amount is 100 × 7.1 = 710, the rate coming from the USD-to-CNY row
        // of table 21.
        data("{'bos_appparam': [{'id': 8, 'app': 'cas', 'org': 1, 'key': 'cs117', 'value': '2'}]}");
        List<Object> pks = run("cas_recbill", "new", "[{" + RECEIPT + "'currency': {'number': 'USD'},"
            + "'bizdate': '2024-05-06', 'payertype': 'bd_customer', 'payernumber': 'C31',"
            + "'entry': [{'e_actamt': 100, 'e_discountamt': 5, 'e_fee': 2}]}]");
        DynamicObject bill = DataStore.find("cas_recbill", pks.get(0));
        assertEquals(31L, bill.getLong("payer"));
        assertAmount("7.1", bill.get("exchangerate"));
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        assertAmount("107", row.get("e_receivableamt"));
        assertAmount("107", row.get("e_unsettledamt"));
        assertAmount("710", row.get("e_localamt"));
        assertAmount("100", bill.get("actrecamt"));
    }

    @Test
    public void aReceiptNeedsAPayerTypeAndAnAuditedCustomer() {
        // Four receipts, each refused for its own reason: no payer type, customer C34 in status A
        // rather than audited, a zero receivable amount, and unknown customer C99.
        run("cas_recbill", "new", "[{" + RECEIPT + "'payernumber': 'C31', 'entry': [{'e_receivableamt': 1}]},"
            + "{" + RECEIPT + "'payertype': 'bd_customer', 'payernumber': 'C34', 'entry': [{'e_receivableamt': 1}]},"
            + "{" + RECEIPT + "'currency': {'number': 'CNY'}, 'payertype': 'bd_customer', 'payernumber': 'C31',"
            + "'entry': [{'e_receivableamt': 0}]},"
            + "{" + RECEIPT + "'payertype': 'bd_customer', 'payernumber': 'C99', 'entry': [{'e_receivableamt': 1}]}]");
        String refusals = refusals();
        assertTrue(refusals, refusals.contains("导入失败，付款人类型为空"));
        assertTrue(refusals, refusals.contains("导入失败，付款人类型【bd_customer】和付款人编码【C99】不匹配"));
        assertTrue(refusals, refusals.contains("客商主数据不满足：数据状态为“已审核”且使用状态为“可用“"));
        assertTrue(refusals, refusals.contains("应收金额、现金折扣合计即收款金额为零，无效导入！"));
    }

    @Test
    public void aReceiptWithoutAKnownReceivingTypeStops() {
        // Built without RECEIPT, so no receiving type is given; the import stops outright with the
        // receiving-type message instead of refusing a single bill.
        JSONArray bills = JSON.parseArray("[{\"org\": {\"number\": \"A01\"}, \"payertype\": \"other\", \"entry\": [{}]}]");
        DataImport.run("cas_recbill", bills, params("importtype", "new"));
        assertTrue(refusals().contains("导入终止！原因：获取收款类型失败！对应编码的收款类型不存在或为空！"));
    }
}
