/*
 * Pushes claim notice 601 into a receipt bill and checks what the pushed cas_recbill holds.
 * loadNotice sets up org 1 with CNY as its standard currency, rate table 71 giving 7 from USD to
 * CNY, a default settlement type, customer 51 with bank row 5101, bank transaction 501, and notice
 * 601 with four entry rows and a fee of 10. A test may overwrite part of that data before calling
 * push, which converts notice 601 and returns the first bill. amounts turns entry values into
 * plain strings so their scale shows in the assertions.
 */
package kd.fi.cas.formplugin.recclaim.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/** The receipt bill pushed from a claim notice. */
public class Claim2RecBillConvertPluginTest extends FormTestBase {

    @Before
    public void loadNotice() {
        // Entry 6014 is flagged with e_billstatus; the other three receive 100 each, which matches
        // the notice's reamount of 300.
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'fisaccounting': true}],"
            + "'bd_currency': [{'id': 1, 'number': 'CNY', 'amtprecision': 2}, {'id': 2, 'number': 'USD', 'amtprecision': 2}],"
            + "'bd_exratetable': [{'id': 71, 'number': 'ER'}],"
            + "'bd_exrate': [{'exratetable': 71, 'sourcecurrency': 2, 'targetcurrency': 1, 'rate': 7, 'effectdate': '2020-01-01'}],"
            + "'cas_cashmgtinit': [{'id': 91, 'org': 1, 'standardcurrency': 1, 'exratetable': 71, 'isfinishinit': true}],"
            + "'bd_finorginfo': [{'id': 21, 'number': 'BK'}],"
            + "'bd_accountbanks': [{'id': 11, 'bankaccountnumber': '6222001', 'openorg': 1, 'bank': 21}],"
            + "'bd_settlementtype': [{'id': 81, 'number': 'JS01', 'settlementtype': '2', 'isdefault': true}],"
            + "'cas_receivingbilltype': [{'id': 31, 'number': 'RT1', 'ispartreceivable': true}],"
            + "'bd_customer': [{'id': 51, 'number': 'C1', 'name': 'Cust A', 'entry_bank': [{'id': 5101, 'bankaccount': '9558001'}]}],"
            + "'bei_transdetail_cas': [{'id': 501, 'billno': 'TD-501', 'oppunit': 'Cust A', 'creditamount': 300}],"
            + "'cas_claimcenterbill': [{'id': 601, 'billno': 'CN-1', 'org': 1, 'currency': 1, 'accountbank': 11,"
            + "  'businesstype': 'rec', 'sourceid': 501, 'reamount': 300, 'recpaytype': 31, 'paymenttype': 'bd_customer',"
            + "  'recpayer': '51', 'oppbanknumber': '9558001', 'isaddfee': true, 'fee': 10, 'bankcheckflag': 'F1',"
            + "  'bankcheckentity': [{'ebankcheckflag': 'F1'}], 'entryentity': ["
            + "   {'id': 6011, 'e_receivableamt': 100, 'e_actamt': 100}, {'id': 6012, 'e_receivableamt': 100, 'e_actamt': 100},"
            + "   {'id': 6013, 'e_receivableamt': 100, 'e_actamt': 100},"
            + "   {'id': 6014, 'e_receivableamt': 50, 'e_actamt': 50, 'e_billstatus': true}]}]}");
    }

    private static DynamicObject push() {
        // Throws if the push yields no bill, so each test is sure a receipt was made.
        return Host.push("cas_claimcenterbill", "cas_recbill", false, 601L).get(0);
    }

    private static List<String> amounts(DynamicObject bill, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            // toPlainString keeps the scale, so 100.00 is told apart from 100; a null field would
            // throw here.
            values.add(row.getBigDecimal(field).toPlainString());
        }
        return values;
    }

    @Test
    public void theReceiptTakesThePayerItsBankAccountTheSettleTypeAndTheReceiptFlags() {
        DynamicObject bill = push();
        // Recpayer '51' with payment type bd_customer resolves to customer 51, and opposite
        // account 9558001 matches that customer's bank row 5101.
        assertEquals("Cust A", bill.getString("payername"));
        assertEquals(51L, bill.getLong("payer"));
        assertEquals("C1", bill.getString("payernumber"));
        assertEquals("bd_accountbanks", bill.getString("payeraccformid"));
        assertEquals(5101L, bill.getLong("payeracctbank"));
        // Settle type 81 is the default, payee bank 21 is the bank of receiving account 11, and
        // the check flag and number TD-501 come from the notice and its source 501.
        assertEquals(81L, bill.getDynamicObject("settletype").getLong("id"));
        assertEquals(21L, bill.getDynamicObject("payeebank").getLong("id"));
        assertEquals("F1", bill.getString("bankcheckflag"));
        assertEquals("F1", bill.getDynamicObjectCollection("bankcheckentity").get(0).getString("ebankcheckflag"));
        assertEquals("TD-501", bill.getDynamicObjectCollection("infoentry").get(0).getString("bei_billno"));
        assertEquals(1L, bill.getDynamicObjectCollection("entry").get(0).getDynamicObject("e_settleorg").getLong("id"));
    }

    @Test
    public void theFeeIsSharedByReceivableRoundedDownWithTheRestOnTheLastRowLessRowsAlreadyHandled() {
        DynamicObject bill = push();
        // Entry 6014 is not carried over, leaving three rows with a receivable of 100 each.
        assertEquals(3, bill.getDynamicObjectCollection("entry").size());
        // Each share is 10 × 100 / 300 = 3.333, rounded down to 3.33; the last row takes 10 - 3.33
        // - 3.33 = 3.34. The actual amount is the receivable less the fee: 96.67, 96.67 and 96.66.
        assertEquals("[3.33, 3.33, 3.34]", amounts(bill, "e_fee").toString());
        assertEquals("[96.67, 96.67, 96.66]", amounts(bill, "e_actamt").toString());
    }

    @Test
    public void anAuditedChangeClaimSetsThePayerAndDateAndKeepsTheActualAmounts() {
        // An audited claim of type 3 on notice 601 supplies payer Walk-in of type other and the
        // business date.
        data("{'cas_claimbill': [{'id': 702, 'sourceid': '601', 'sourcetype': 'cas_claimcenterbill', 'claimtype': '3',"
            + " 'billstatus': 'C', 'handlestatus': '0', 'auditdate': '2024-03-09', 'bizdate': '2024-03-09',"
            + " 'recpaytype': 31, 'paymenttype': 'other', 'recpayer': 'Walk-in'}]}");
        DynamicObject bill = push();
        assertEquals("Walk-in", bill.getString("payername"));
        assertEquals("other", bill.getString("payertype"));
        assertEquals("2024-03-09", Host.display(bill.getDate("bizdate")));
        // The actual amounts stay at 100.00 each, so the fee of 10 is not taken off in this case.
        assertEquals("[100.00, 100.00, 100.00]", amounts(bill, "e_actamt").toString());
    }

    @Test
    public void aForeignNoticeTakesTheRateAndAZeroCodedDefaultSettleTypeIsLeftOut() {
        // Type 81 is rewritten to code 0, and the notice to currency 2 with a single entry and no
        // account.
        data("{'bd_settlementtype': [{'id': 81, 'number': 'JS00', 'settlementtype': '0', 'isdefault': true}],"
            + "'cas_claimcenterbill': [{'id': 601, 'billno': 'CN-1', 'org': 1, 'currency': 2, 'businesstype': 'rec',"
            + "  'paymenttype': 'other', 'recpayer': 'Walk-in', 'entryentity': [{'id': 6011, 'e_receivableamt': 10}]}]}");
        DynamicObject bill = push();
        // Rate 7 comes from table 71 for USD to CNY, and CNY, id 1, is the base currency from the
        // cash init of org 1.
        assertEquals(0, new BigDecimal("7").compareTo(bill.getBigDecimal("exchangerate")));
        assertEquals(1L, bill.getDynamicObject("basecurrency").getLong("id"));
        // A default settle type coded 0 is not used, and a payer of type other also gives other as
        // the payer account form.
        assertNull(bill.getDynamicObject("settletype"));
        assertEquals("Walk-in", bill.getString("payername"));
        assertEquals("other", bill.getString("payeraccformid"));
    }
}
