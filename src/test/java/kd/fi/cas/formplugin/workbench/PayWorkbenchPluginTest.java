/*
 * Tests the payment workbench list. Setup loads five payment bills, one agent payment bill and two
 * bank details for org 1, opens the workbench and searches org 1 and March; the header cards are
 * then read from the list model. The tests check card counts and totals, the lists a card opens,
 * refresh, and a currency switch that needs a rate from the org's standard currency.
 */
package kd.fi.cas.formplugin.workbench;

import static kd.fi.cas.formplugin.workbench.WorkbenchData.data;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class PayWorkbenchPluginTest extends FormTestBase {

    private ListView bench;

    @Before
    public void openBench() {
        WorkbenchData.load();
        // Bills 301 to 305 have statuses A, C, C, D and E; 304 is the only one with a source bill
        // type and 305 the only one with a bank pay status. The only rate runs from currency 11 to
        // 12, so EUR (13) has none. Detail 502 is marked received, 501 is not.
        data("{'bd_currency': [{'id': 12, 'number': 'USD', 'name': 'Dollar', 'amtprecision': 3},"
            + " {'id': 13, 'number': 'EUR', 'name': 'Euro', 'amtprecision': 2}],"
            + " 'bd_exratetable': [{'id': 81, 'name': 'Base rates'}],"
            + " 'bd_exrate': [{'exratetable': 81, 'sourcecurrency': 11, 'targetcurrency': 12, 'rate': 0.14}],"
            + " 'cas_cashmgtinit': [{'id': 41, 'org': 1, 'standardcurrency': 11, 'exratetable': 81}],"
            + " 'cas_paybill': [" + bill(301, 5, "A", 200000, "") + ", " + bill(302, 6, "C", 1000000, "")
            + ", " + bill(303, 7, "C", 34500, "") + ", " + bill(304, 8, "D", 50000, ", 'sourcebilltype': 'bei_transdetail_cas'")
            + ", " + bill(305, 9, "E", 7000, ", 'iscommitbe': true, 'bankpaystatus': 'TF'") + "],"
            + " 'cas_agentpaybill': [{'id': 401, 'payeracctbank': 21, 'bizdate': '2024-03-09', 'billstatus': 'A',"
            + " 'payamount': 1000}],"
            + " 'bei_transdetail_cas': [" + WorkbenchData.detail(501, 5, 20000, "") + ", "
            + WorkbenchData.detail(502, 6, 30000, "'isreced': true") + "]}");
        bench = Host.openList("cas_payworkbench", params());
        bench.search("org.id", Collections.singletonList(1));
        bench.search("bizdate", Arrays.asList("2024-03-01", "2024-03-31"));
    }

    /**
     * Builds the JSON of one org-1 payment bill on account 21. The day is appended after "0", so
     * it must be a single digit from 1 to 9.
     */
    private static String bill(long id, int day, String status, int amount, String more) {
        return "{'id': " + id + ", 'billno': 'PB" + id + "', 'org': 1, 'payeracctbank': 21, 'bizdate': '2024-03-0" + day
            + "', 'billstatus': '" + status + "', 'actpayamt': " + amount + more + "}";
    }

    private Object card(String field) {
        return bench.getModel().getValue(field);
    }

    @Test
    public void cardsGroupTheBillsToPayByStatusWithCountsAndTotals() {
        // Six bills are counted: the five payment bills plus agent bill 401, totalling 200,000 +
        // 1,000,000 + 34,500 + 50,000 + 7,000 + 1,000 = 1,292,500. The status C bills 302 and 303
        // give 2 and 1,034,500.
        assertEquals(6, card("allcount"));
        assertEquals("1,292,500.00", card("allamount"));
        assertEquals(2, card("daifukuancount"));
        assertEquals("1,034,500.00", card("daifukuanamount"));
        assertEquals(1, card("submitnum"));
        assertEquals(1, card("agsubmitnum"));
        assertEquals("7,000.00", card("shibaiamount"));
        assertEquals(1, card("beyifucount"));
        assertEquals(2, card("beallcount"));
        assertEquals("20,000.00", card("bedairuamount"));
        // With no currency chosen, the cards use org 1's standard currency 11 from
        // cas_cashmgtinit.
        assertEquals(11L, ((kd.bos.dataentity.entity.DynamicObject) card("currency")).getPkValue());

        // A unit of 10000 divides the shown amounts: 1,292,500 / 10000 = 129.25 and 1,034,500 /
        // 10000 = 103.45.
        bench.getModel().setValue("comunit", "10000");
        assertEquals("129.25", card("allamount"));
        assertEquals("103.45", card("daifukuanamount"));
    }

    @Test
    public void aCardOpensTheListOfItsBillsForTheAccountsDatesAndStatus() {
        bench.getControl("paypanel_topay").click();
        FormView list = shown(bench);
        // Only the status C bills come back, and the card passes its status and the searched date
        // range to the list.
        assertEquals(Arrays.asList(302L, 303L), ((ListView) list).getRows());
        assertEquals(Collections.singletonList("C"), list.getFormShowParameter().getCustomParam("billstatus"));
        assertEquals(Arrays.asList("2024-03-01", "2024-03-31"), list.getFormShowParameter().getCustomParam("bizdate"));

        data("{'bei_transdetail_cas': [{'id': 503, 'company': 2, 'accountbank': 21, 'bizdate': '2024-03-07',"
            + " 'debitamount': 10}]}");
        // Besides 503 of company 2, detail 502, the one marked isreced, is not listed either.
        bench.getControl("transdetailpanel_toacct").click();
        // The details' own list plugin keeps those of the chosen companies.
        assertEquals(Collections.singletonList(501L), ((ListView) shown(bench)).getRows());
    }

    @Test
    public void refreshReadsTheBillsAgain() {
        // Bill 306 is written straight into the store, so the count rises from 2 to 3 only if
        // refresh reads the bills again.
        data("{'cas_paybill': [" + bill(306, 9, "C", 500, "") + "]}");
        bench.clickItem("refresh");
        assertEquals(3, card("daifukuancount"));
    }

    @Test
    public void aCurrencyWithoutARateFromTheOrgsCurrencyIsRefusedAndTheCardsKept() {
        // No bd_exrate row runs from the org's currency 11 to EUR 13, so the switch is refused
        // with an error naming the rate table and both currencies.
        bench.getModel().setValue("currency", 13L);
        assertEquals("error: Org One使用的汇率表（Base rates）中缺少Yuan（CNY）到Euro（EUR）的汇率", last(bench));

        // Bill 306 adds 500, so the total 1,292,500 + 500 = 1,293,000 shows that the cards were
        // filled anew after the switch to USD. The single notification is the earlier refusal, so
        // the USD switch raised none.
        data("{'cas_paybill': [" + bill(306, 9, "C", 500, "") + "]}");
        bench.getModel().setValue("currency", 12L);
        // A currency with a rate keeps its own precision and fills the cards.
        assertEquals("1,293,000.000", card("allamount"));
        assertTrue(bench.getNotifications().size() == 1);
    }
}
