/*
 * Tests the confirm operation of the cas_paychgbill list, opened fresh in setup over a fixture of
 * agent pay bills 4 and 5, pay bill 6, cash account 91 and change bills 201 to 204 that point at
 * those sources. Each test selects change rows, invokes "confirm" and then checks three things:
 * the notifications, the billstatus of each change bill read back from DataStore, and the fields
 * copied onto the source bill. Some tests add rows with data and reopen the list so that the added
 * rows are shown. Signing and the single-bill form take the same confirm path.
 */
package kd.fi.cas.formplugin.payinfochg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.AgentPayData;
import kd.fi.cas.formplugin.FormTestBase;
import kd.fi.cas.helper.MutexServiceHelper;

public class PayInfoChgCrossBillSignPluginTest extends FormTestBase {

    /**
     * Reassigned in setup and by tests that load extra rows, so every test works on a list built
     * from the current fixture.
     */
    private ListView list;

    @Before
    public void loadChanges() {
        // Agent bills 4 and 5 differ only in status (C and D). The change bills pair up as 201 to
        // 4, 202 to 5 and 203 to pay bill 6, while 204 is a receipt change sourced from a payment
        // application.
        data("{" + AgentPayData.BASE + ", 'cas_agentpaybill': [" + AgentPayData.agentBill(4, "C", "", 61) + ","
            + AgentPayData.agentBill(5, "D", "", 61) + "],"
            + "'cas_paybill': [{'id': 6, 'billno': 'PB-6', 'billstatus': 'C', 'paymentchannel': 'counter', 'usage': 'rent'}],"
            + "'cas_accountcash': [{'id': 91, 'org': 1}],"
            + "'cas_paychgbill': [" + change(201, "paychg", "cas_agentpaybill", 4) + ","
            + change(202, "paychg", "cas_agentpaybill", 5) + "," + change(203, "paychg", "cas_paybill", 6) + ","
            + change(204, "recchg", "cas_payapplybill", 8) + "]}");
        list = Host.openList("cas_paychgbill", params());
    }

    /**
     * Builds one change bill in status A with a single entry proposing channel 'bei', usage
     * 'bonus' and cash account 91. Its billno is "CH-" plus the id, so id 202 gives CH-202, the
     * number the error messages quote.
     */
    private static String change(long id, String type, String source, long sourceId) {
        return "{'id': " + id + ", 'billno': 'CH-" + id + "', 'chgtype': '" + type + "', 'billstatus': 'A',"
            + " 'applyuser': 1, 'sourcetype': '" + source + "', 'sourcebillid': " + sourceId + ","
            + " 'entrys': [{'afterpaychannel': 'bei', 'afterusage': 'bonus', 'afterpayeracctcash': 91}]}";
    }

    /**
     * Builds a receipt change whose entry row JSON comes from the caller; a row carrying
     * sourceentryid targets one row of an agent bill, and a row without it targets the bill
     * itself.
     */
    private static String recChange(long id, String source, long sourceId, String row) {
        return "{'id': " + id + ", 'billno': 'CH-" + id + "', 'chgtype': 'recchg', 'billstatus': 'A', 'applyuser': 1,"
            + " 'sourcetype': '" + source + "', 'sourcebillid': " + sourceId + ", 'entrys': [" + row + "]}";
    }

    /**
     * Reads the stored record rather than the list, so the assertions see what confirm persisted.
     */
    private static String status(String entity, long id) {
        return DataStore.find(entity, id).getString("billstatus");
    }

    @Test
    public void confirmWritesTheChangesToTheSourceBillAndFreesTheLocks() {
        // 201 comes from an agent bill and 203 from a pay bill; mixing source types is refused as
        // a whole with a single error.
        list.select(201L, 203L);
        list.invokeOperation("confirm");
        assertEquals(Collections.singletonList("error: 请选择同一源单类型的数据进行变更确认。"), list.getNotifications());
        // Cleared so that the next assertion sees only the messages of the second confirm.
        list.getNotifications().clear();

        list.select(201L);
        list.invokeOperation("confirm");
        assertEquals(Collections.singletonList("success: 确认成功"), list.getNotifications());
        // The entry's afterpaychannel lands in paymentchannel, and afterpayeracctcash 91 becomes
        // the accountcash reference.
        assertEquals("bei", DataStore.find("cas_agentpaybill", 4L).getString("paymentchannel"));
        assertEquals(91L, DataStore.find("cas_agentpaybill", 4L).getDynamicObject("accountcash").getLong("id"));
        // A confirmed change moves from A to C.
        assertEquals("C", status("cas_paychgbill", 201L));
        // The request for 201 only succeeds because confirm released its mutex; the test then
        // releases both keys itself so that no lock carries into later tests.
        assertTrue(MutexServiceHelper.batchRequest(Arrays.asList("201", "203"), "cas_paychgbill", "confirm").get("201"));
        MutexServiceHelper.batchRelease(Arrays.asList("201", "203"), "cas_paychgbill", "confirm");
    }

    @Test
    public void confirmedReceiptChangesWriteThePayeeOfTheAgentBillRowTheyNameOrOfThePaymentBill() {
        // Agent bill 4 is reloaded with two payee rows (61 and 62) and isagencypersonpay set.
        // Change 205 targets entry id 42, the second row, and 206 targets 41, the first.
        data("{'cas_agentpaybill': [" + AgentPayData.agentBill(4, "C", "'isagencypersonpay': true, ", 61, 62) + "],"
            + "'cas_paychgbill': [" + recChange(205, "cas_agentpaybill", 4, "{'sourceentryid': '42', 'afterrecername': 'Bo B',"
            + " 'changerecacctbank': '6229042'}") + ", " + recChange(206, "cas_agentpaybill", 4, "{'sourceentryid': '41',"
            + " 'afterrecerbank': 46, 'afterrecerbankname': 'NewBank', 'afterrecprovince': 'ZJ', 'afterreccity': 'HZ',"
            + " 'afterrecbanknumber': '302'}") + ", " + recChange(207, "cas_paybill", 6, "{'afterrecername': 'Cy C',"
            + " 'changerecacctbank': '6229006', 'afterreccity': 'HZ'}") + "]}");
        list = Host.openList("cas_paychgbill", params());
        list.select(205L, 206L);
        list.invokeOperation("confirm");
        DynamicObject agentBill = DataStore.find("cas_agentpaybill", 4L);
        DynamicObjectCollection rows = agentBill.getDynamicObjectCollection("entry");
        // Row 0 keeps its payee name and row 1 takes "Bo B", so each change writes only the row
        // whose id equals its sourceentryid; afterrecername maps to payeename and
        // changerecacctbank to payeeacctbank.
        assertEquals(Arrays.asList("P61", "Bo B"), Arrays.asList(rows.get(0).getString("payeename"), rows.get(1).getString("payeename")));
        assertEquals("6229042", rows.get(1).getString("payeeacctbank"));
        // The bank fields of 206 map onto row 0 as afterrecerbank to payeebank, afterrecerbankname
        // to payeebankname, the province and city to recprovince and reccity, and
        // afterrecbanknumber to payeebanknumber.
        assertEquals(Arrays.asList(46L, "NewBank", "ZJ", "HZ", "302"), Arrays.asList(rows.get(0).getDynamicObject("payeebank").getLong("id"),
            rows.get(0).getString("payeebankname"), rows.get(0).getString("recprovince"), rows.get(0).getString("reccity"),
            rows.get(0).getString("payeebanknumber")));
        // Writing payee data leaves the bill's agency flag as it was.
        assertTrue(agentBill.getBoolean("isagencypersonpay"));

        // A pay-bill change has no source row, so its values go onto header fields: afterrecername
        // to recaccbankname, changerecacctbank to payeebanknum and afterreccity to reccity.
        list.select(207L);
        list.invokeOperation("confirm");
        DynamicObject payBill = DataStore.find("cas_paybill", 6L);
        assertEquals(Arrays.asList("Cy C", "6229006", "HZ"), Arrays.asList(payBill.getString("recaccbankname"),
            payBill.getString("payeebanknum"), payBill.getString("reccity")));
    }

    @Test
    public void aPaidSourceBillIsReportedAloneOrAmongOthers() {
        // Agent bill 5 is in status D. Confirming 202 alone yields only the error, and confirming
        // it together with 201 yields one combined message that quotes the same failure.
        list.select(202L);
        list.invokeOperation("confirm");
        list.select(201L, 202L);
        list.invokeOperation("confirm");
        assertEquals(Arrays.asList("error: CH-202：源单不存在或已付款，不能变更。",
            "message: 确认成功, 但有部分错误消息需要确认 (CH-202：源单不存在或已付款，不能变更。)"), list.getNotifications());
        // The failed change stays in A while its neighbour in the same batch is still confirmed.
        assertEquals("A", status("cas_paychgbill", 202L));
        assertEquals("C", status("cas_paychgbill", 201L));
    }

    @Test
    public void changesOfPaymentApplicationsAreConfirmedElsewhereAndNothingSelectedIsRefused() {
        // A change sourced from a payment application is answered with success here but keeps
        // status A.
        list.select(204L);
        list.invokeOperation("confirm");
        assertEquals(Collections.singletonList("success: 确认成功"), list.getNotifications());
        assertEquals("A", status("cas_paychgbill", 204L));
        // With no rows selected, confirm throws a KDBizException instead of posting a
        // notification.
        list.select();
        try {
            list.invokeOperation("confirm");
            // Reached only if confirm returned normally.
            throw new AssertionError("confirmed nothing");
        } catch (KDBizException e) {
            assertEquals("请选择要确认的数据", e.getMessage());
        }
    }

    @Test
    public void withSigningOnTheChangesWaitForTheSignatureAndTheListReadsAgain() {
        // Turns on the paychgsign application parameter for org 0.
        data("{'bos_appparam': [{'id': 94, 'app': 'cas', 'org': 0, 'key': 'paychgsign', 'value': 'true'}]}");
        list.select(201L);
        // Drains the earlier log so that the log taken afterwards holds only what confirm
        // produced.
        Host.takeLog();
        list.invokeOperation("confirm");
        String log = String.join("\n", Host.takeLog());
        assertTrue(log.contains("client sign paychgsign"));
        // Required order: the client signature request, then the success notice, then a list
        // refresh that includes row 201.
        assertTrue(log.indexOf("success: 确认成功") > log.indexOf("client sign"));
        assertTrue(log.lastIndexOf("rows [201") > log.indexOf("success: 确认成功"));
        assertEquals("C", status("cas_paychgbill", 201L));
    }

    @Test
    public void aChangeBillFormConfirmsItself() {
        // Opens the single-bill form for change 203, whose source is pay bill 6; confirming from
        // the form writes both channel and usage onto that bill.
        FormView bill = Host.open("cas_paychgbill_paychg", 203L, params());
        bill.invokeOperation("confirm");
        assertEquals("bei", DataStore.find("cas_paybill", 6L).getString("paymentchannel"));
        assertEquals("bonus", DataStore.find("cas_paybill", 6L).getString("usage"));
        assertEquals(Collections.singletonList("success: 确认成功"), bill.getNotifications());
    }
}
