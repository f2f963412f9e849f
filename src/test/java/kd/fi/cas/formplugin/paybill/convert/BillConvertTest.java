/*
 * Checks the conversion rules that turn receipts into payments, payments into payable drafts and
 * receipts into receivable drafts. Each test runs Host.push over the source ids and gets back the
 * target bills, with fields resolved from the orgs, banks, accounts, rates and settlement types
 * seeded in storeBills. Most checks trace an id through that data, for example a payer account
 * number leading to its account, its branch and that branch's bank.
 */
package kd.fi.cas.formplugin.paybill.convert;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/** The payment and receipt bill conversions, pushed through the host's conversion. */
public class BillConvertTest extends FormTestBase {

    @Before
    public void storeBills() {
        // Links the checks depend on: customer 30 belongs to company 2. Account 40 of company 2 is
        // its default payer account at branch 50 (number 1234, bank 60). Account 41 of company 1
        // receives at branch 51 (number 5678, bank 61). Org 2's cash setup uses rate table 21,
        // which holds USD to CNY at 7.
        data("{'bos_org': [{'id': 1, 'number': 'A01', 'name': 'Alpha'}, {'id': 2, 'number': 'B01', 'name': 'Beta'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'amtprecision': 2}, {'id': 12, 'number': 'USD', 'amtprecision': 2}],"
            + "'bd_exratetable': [{'id': 21}],"
            + "'bd_exrate': [{'id': 22, 'exratetable': 21, 'sourcecurrency': 12, 'targetcurrency': 11, 'rate': 7,"
            + "  'effectdate': '2000-01-01'}],"
            + "'cas_cashmgtinit': [{'id': 5, 'org': 2, 'standardcurrency': 11, 'exratetable': 21}],"
            + "'bd_customer': [{'id': 30, 'internal_company': 2}],"
            + "'bd_bebank': [{'id': 60, 'name': 'Bank of Beta'}, {'id': 61, 'name': 'Bank of Alpha'}],"
            + "'bd_finorginfo': [{'id': 50, 'name': 'Beta branch', 'union_number': '1234', 'bebank': 60},"
            + "  {'id': 51, 'name': 'Alpha branch', 'union_number': '5678', 'bebank': 61}],"
            + "'bd_accountbanks': [{'id': 40, 'bankaccountnumber': '6222001', 'company': 2, 'openorg': 2, 'bank': 50,"
            + "  'acctstatus': 'normal', 'isdefaultpay': '1'},"
            + "  {'id': 41, 'bankaccountnumber': '6222999', 'company': 1, 'openorg': 1, 'bank': 51, 'acctstatus': 'normal',"
            + "  'isdefaultrec': true}],"
            + "'bd_settlementtype': [{'id': 70, 'settlementtype': '6'}, {'id': 72, 'settlementtype': '5'}],"
            + "'cdm_billtype': [{'id': 80, 'settlementtype': '6', 'billmedium': '1', 'enable': '1', 'settlementtypebd': [70]}],"
            + "'bos_billtype': [{'id': 201}, {'id': 202}],"
            + "'cas_recbill': [{'id': 100, 'org': 1, 'payertype': 'bd_customer', 'payer': 30, 'payername': 'Beta',"
            + "  'payeracctbanknum': '6222001', 'accountbank': 41, 'currency': 11, 'exchangerate': 1, 'actrecamt': 95,"
            + "  'settletype': 70, 'entry': [{'e_receivableamt': 100, 'e_discountamt': 5}]},"
            + " {'id': 101, 'org': 1, 'payertype': 'bos_org', 'payer': 2, 'payername': 'Beta', 'currency': 12, 'actrecamt': 10, 'settletype': 72,"
            + "  'entry': [{'e_receivableamt': 10, 'e_discountamt': 0}]}],"
            + "'cas_paybill': [{'id': 200, 'org': 2, 'currency': 11, 'actpayamt': 5000, 'usage': 'Goods', 'settletype': 70,"
            + "  'payeename': 'Alpha', 'payeebanknum': '6222999', 'recbanknumber': '5678'}]}");
    }

    /**
     * compareTo ignores scale, so "95" matches 95.00.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void aReceiptFromAnInternalCustomerBecomesThatCompanysPayment() {
        // Customer 30 belongs to company 2, so org 1's receipt becomes org 2's payment to org 1.
        // The payee number 6222999 is the receipt's account 41, and the payer side is org 2's
        // default account 40 at branch 50.
        DynamicObject bill = Host.push("cas_recbill", "cas_paybill", false, 100).get(0);
        assertEquals(2L, bill.getLong("org"));
        assertEquals(1L, bill.getLong("payee"));
        assertEquals("6222999", bill.get("payeebanknum"));
        assertEquals(40L, bill.getLong("payeracctbank"));
        assertEquals(50L, bill.getLong("payerbank"));
        assertEquals(11L, bill.getLong("basecurrency"));
        assertEquals("0", bill.get("payquotation"));
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        // 100 receivable minus 5 discount gives 95, and at rate 1 the local amount stays 95.
        assertAmount("95", row.getBigDecimal("e_actamt"));
        assertEquals(2L, row.getLong("settleorg"));
        assertAmount("95", bill.getBigDecimal("localamt"));
    }

    @Test
    public void aReceiptFromAnOrgInAForeignCurrencyTakesTheRateOfTheOrgsTable() {
        // A USD receipt from org 2 takes rate 7 from table 21 of org 2's setup, so 10 becomes 70
        // in local currency.
        DynamicObject bill = Host.push("cas_recbill", "cas_paybill", false, 101).get(0);
        assertEquals(2L, bill.getLong("org"));
        assertEquals(21L, bill.getLong("exratetable"));
        assertAmount("7", bill.getBigDecimal("exchangerate"));
        assertAmount("70", bill.getBigDecimal("localamt"));
    }

    @Test
    public void aReceiptFromACustomerWithoutCompanyLeavesTheOtherPaymentsOfTheBatchTheirOrg() {
        data("{'bd_customer': [{'id': 31}], 'cas_recbill': [{'id': 102, 'org': 1, 'payertype': 'bd_customer', 'payer': 31,"
            + " 'currency': 11, 'actrecamt': 10, 'entry': [{'e_receivableamt': 10}]}]}");
        // The two bills may come back in either order, so the one built from receipt 100 is picked
        // by its source id. Customer 31's lack of a company must not change that bill's org.
        List<DynamicObject> bills = Host.push("cas_recbill", "cas_paybill", false, 102, 100);
        DynamicObject bill = bills.get(0).getLong("sourcebillid") == 100L ? bills.get(0) : bills.get(1);
        assertEquals(2L, bill.getLong("org"));
        assertAmount("95", bill.getBigDecimal("localamt"));
    }

    @Test
    public void aPaymentBecomesAPayableDraftDrawnOnTheOrgsDefaultAccount() {
        // The draft type 80 is the one whose settlement types include 70, the payment's type. The
        // drawer data comes from org 2's default account 40 at branch 50. Receiver bank 61 belongs
        // to the branch numbered 5678, the payment's receiving bank number.
        List<DynamicObject> drafts = Host.push("cas_paybill", "cdm_payablebill", true, 200);
        DynamicObject draft = drafts.get(0);
        assertAmount("5000", draft.getBigDecimal("casamount"));
        assertAmount("5000", draft.getBigDecimal("supperbillamount"));
        assertEquals("Goods", draft.get("description"));
        assertEquals(80L, draft.getLong("draftbilltype"));
        assertEquals(201L, draft.getLong("billtype"));
        assertEquals("1234", draft.get("drawerbankno"));
        assertEquals(40L, draft.getLong("draweraccount"));
        assertEquals("Beta branch", draft.get("acceptername"));
        assertEquals(61L, draft.getLong("receiverbank"));
    }

    @Test
    public void aReceiptBecomesAReceivableDraftReceivedOnTheOrgsDefaultAccount() {
        // Payer number 6222001 leads to account 40, branch 50 and bank 60 for the drawer and
        // accepter. Receiving account 41 gives number 6222999 at branch 51, so bank 61 and number
        // 5678.
        DynamicObject draft = Host.push("cas_recbill", "cdm_receivablebill", false, 100).get(0);
        assertAmount("95", draft.getBigDecimal("casamount"));
        assertEquals("1234", draft.get("drawerbankno"));
        assertEquals(60L, draft.getLong("drawerbank"));
        assertEquals("1234", draft.get("accepterbankno"));
        assertEquals("Bank of Beta", draft.get("accepterbankname"));
        assertEquals("6222999", draft.get("receiveraccount"));
        assertEquals(61L, draft.getLong("receiverbank"));
        assertEquals("5678", draft.get("receiverbankno"));
    }

    @Test
    public void aBusinessAcceptanceReceiptNamesTheDrawerAsAccepter() {
        // For receipt 101, with settlement type 72, the accepter name comes from the payer name,
        // 'Beta'.
        DynamicObject draft = Host.push("cas_recbill", "cdm_receivablebill", false, 101).get(0);
        assertEquals("Beta", draft.get("acceptername"));
    }
}
