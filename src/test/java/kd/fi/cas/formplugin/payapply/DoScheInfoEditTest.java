/*
 * Tests the scheduling-info dialog that fills payment details for a batch of payment application
 * bills, passed as successPkIds. The setup loads the shared payment-application rows and adds a
 * 5000 balance for account 61. It also adds bill 1001 with pay rows of 100 and 50 (the 50 row in
 * status 2) and bill 1002 with a row of 200. Tests open the dialog for some bills, read its
 * summary labels and defaulted fields, change the payer account and confirm. They then check
 * notifications, picker filters and the schedule returned through the host log.
 */
package kd.fi.cas.formplugin.payapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class DoScheInfoEditTest extends FormTestBase {

    /** Bill 1 has a not-paying 100 and a paying 50, bill 2 a not-paying 200; both by wire in CNY. */
    @Before
    public void loadBills() {
        PayApplyData.load();
        // This stored balance of account 61 in CNY is what the balance label shows as 5,000.00.
        data("{'bei_bankbalance': [{'id': 95, 'accountbank': 61, 'currency': 11, 'amount': 5000, 'bizdate': '2024-01-02'}],"
            + "'cas_payapplybill': ["
            + "{'id': 1001, 'applyorg': 1, 'payorg': 1, 'payeecurrency': 11, 'cas_payapplyentry': [{'e_settlementtype': 31}],"
            + " 'cas_payinfo': [{'entry_payeeamount': 100}, {'entry_payeeamount': 50, 'entry_paystatus': '2'}]},"
            + "{'id': 1002, 'applyorg': 1, 'payorg': 1, 'payeecurrency': 11, 'cas_payapplyentry': [{'e_settlementtype': 31}],"
            + " 'cas_payinfo': [{'entry_payeeamount': 200}]}]}");
    }

    private static FormView open(Object... ids) {
        // The ids are passed as a list, so a call with no ids passes an empty list.
        return Host.open("cas_doscheinfo", null, params("successPkIds", Arrays.asList(ids)));
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    private static long id(IDataModel model, String field) {
        return ((DynamicObject) model.getValue(field)).getLong("id");
    }

    @Test
    public void openingSummarisesTheNotPayingRowsAndDefaultsTheAccount() {
        FormView view = open(1001L, 1002L);
        assertEquals("Head office", label(view, "companylb"));
        assertEquals("2", label(view, "applybillcountlb"));
        // Two rows are counted and 300 is totalled, made of 100 from bill 1001 and 200 from bill
        // 1002; the row of 50 in status 2 is left out.
        assertEquals("2", label(view, "amountlb"));
        assertEquals("¥300.00", label(view, "totalamountlb"));
        assertEquals("¥5,000.00", label(view, "balancelb"));
        IDataModel model = view.getModel();
        assertEquals(31L, id(model, "settlementtype"));
        // Account 61, org 1's default pay account, brings its CNY currency and the online-bank
        // channel, and the currency-difference flag stays false.
        assertEquals(61L, id(model, "payeracctbank"));
        assertEquals(11L, id(model, "payeecurrency"));
        assertEquals("onlinebank", model.getValue("paychannel"));
        assertEquals(Boolean.FALSE, model.getValue("isdiffcur"));
    }

    @Test
    public void withoutBillsTheDialogDoesNotOpen() {
        FormView view = open();
        assertEquals(Collections.singletonList(
            "error: 打开排款信息页面失败：暂时没有对应的付款申请单数据，无法进行排款信息的批量填充。"), view.getNotifications());
    }

    @Test
    public void billsWithDifferentSettlementTypesLeaveItEmpty() {
        // Bill 1003 uses draft settlement type 33 while bill 1001 uses wire type 31, so the dialog
        // warns and leaves the settlement type empty.
        data("{'cas_payapplybill': [{'id': 1003, 'payorg': 1, 'cas_payapplyentry': [{'e_settlementtype': 33}]}]}");
        FormView view = open(1001L, 1003L);
        assertEquals(Collections.singletonList("tip: 所选单据申请结算方式不一致"), view.getNotifications());
        assertNull(view.getModel().getValue("settlementtype"));
    }

    @Test
    public void anAccountInAnotherCurrencyTakesItsChannelAndTheRate() {
        // A CNY-to-USD rate in table 81, which is the table of org 1's init.
        data("{'bd_exrate': [{'id': 91, 'exratetable': 81, 'sourcecurrency': 11, 'targetcurrency': 12, 'rate': 0.14,"
            + " 'effectdate': '2020-01-01'}]}");
        FormView view = open(1001L);
        IDataModel model = view.getModel();
        // Switching to USD account 62 takes its bei channel and its currency, sets the
        // currency-difference flag, and fetches the 0.14 rate from the init's table.
        model.setValue("payeracctbank", 62);
        assertEquals("bei", model.getValue("paychannel"));
        assertEquals(12L, id(model, "payeecurrency"));
        assertEquals(Boolean.TRUE, model.getValue("isdiffcur"));
        assertEquals(81L, id(model, "exratetable"));
        assertEquals(0, new BigDecimal("0.14").compareTo((BigDecimal) model.getValue("exchangerate")));
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    public void aMissingRateIsOneAndAMissingTableIsTold() {
        FormView view = open(1001L);
        view.getModel().setValue("payeracctbank", 62);
        // With no stored rate, the exchange rate falls back to one and a tip is shown.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) view.getModel().getValue("exchangerate")));
        // Clearing the init's table makes a second dialog report the missing table instead. The
        // first dialog keeps only its own rate tip.
        DataStoreEdit.set("cas_cashmgtinit", 21, "exratetable", null);
        FormView other = open(1001L);
        other.getModel().setValue("payeracctbank", 62);
        assertEquals(Collections.singletonList("tip: 当前付款币别汇率为空，请先维护汇率表中汇率值后再操作"), view.getNotifications());
        assertEquals(Collections.singletonList("tip: 未获取到付款组织对应的汇率表，请先维护汇率表后再进行排款"), other.getNotifications());
    }

    @Test
    public void confirmingNeedsEachRequiredFieldAndAnOfferedChannel() {
        FormView view = open(1001L);
        view.getModel().setValue("payeracctbank", null);
        // Confirm fails with the payer account cleared. It fails again with the bei channel on
        // account 61, and each failure names its field.
        assertFalse(view.invokeOperation("comfirmsche").isSuccess());
        view.getModel().setValue("payeracctbank", 61);
        view.getModel().setValue("paychannel", "bei");
        assertFalse(view.invokeOperation("comfirmsche").isSuccess());
        assertEquals(Arrays.asList("error: 请按要求填写“payeracctbank”。", "error: 请按要求填写“paychannel”。"),
            view.getNotifications());
    }

    @Test
    public void confirmingReturnsTheScheduleToTheList() {
        FormView view = open(1001L, 1002L);
        // Confirm closes the dialog, and the host logs the values it returns: the ids, the
        // operation, and a JSON schedule after "doScheInfo=".
        assertTrue(view.invokeOperation("comfirmsche").isSuccess());
        String closed = Host.takeLog().stream().filter(line -> line.contains("closed, returning")).findFirst().get();
        assertTrue(closed.contains("successPkIds=[1001,1002], op=comfirmsche"));
        // Takes the JSON between "doScheInfo=", which is 11 characters long, and the log line's
        // last character.
        JSONObject schedule = JSON.parseObject(closed.substring(closed.indexOf("doScheInfo=") + 11, closed.length() - 1));
        assertEquals(61L, schedule.getLongValue("payerAcctBankId"));
        assertEquals(31L, schedule.getLongValue("settlementTypeId"));
        assertEquals("onlinebank", schedule.getString("payChannel"));
        assertEquals(0, new BigDecimal(5000).compareTo(schedule.getBigDecimal("balance")));
    }

    @Test
    public void pickersFollowTheAccountAndLeaveOutCash() {
        FormView view = open(1001L);
        // The first two clicks open pickers. The third, made after the account is cleared, is
        // refused, so only two forms are shown.
        view.getControl("payeecurrency").click();
        view.getControl("settlementtype").click();
        view.getModel().setValue("payeracctbank", null);
        view.getControl("payeecurrency").click();
        assertEquals(Collections.singletonList("tip: 请先选择付款账号"), view.getNotifications());
        // The currency picker is limited to account 61's currency, and the settlement-type picker
        // leaves out type 4.
        assertEquals("[id in [11]]", filters(view, 0));
        assertEquals("[settlementtype <> 4]", filters(view, 1));
    }

    private static String filters(FormView view, int shown) {
        // Renders the filters of the list form shown at this index as a string.
        return ((ListShowParameter) view.getShownForms().get(shown).getFormShowParameter()).getListFilterParameter()
            .allFilters().toString();
    }
}
