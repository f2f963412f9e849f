/*
 * Covers the payment change form opened from a source bill: the values it copies in, how a new
 * account or settlement type updates related fields, the account picker's filter, and the checks
 * on save and submit. Setup stores the shared agent pay data plus a virtual bank setup and opens a
 * change of agent pay bill 1. Tests then set and read row 0 of the model. The save helper keeps
 * earlier values, so its calls within one test build on each other.
 */
package kd.fi.cas.formplugin.changebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.AgentPayData;
import kd.fi.cas.formplugin.FormTestBase;

public class PayInfoChgEditTest extends FormTestBase {

    /** Virtual settlement type 9, virtual bank 43 and its account 34, cash account 35. */
    static final String VIRTUAL = "'bd_finorgtype': [{'id': 49, 'number': 'BC-9999'}],"
        + "'bd_settlementtype': [{'id': 9, 'settlementtype': '14'}],"
        + "'bd_finorginfo': [{'id': 43, 'name': 'Virtual', 'bank_cate': 49}],"
        + "'bd_accountbanks': [{'id': 34, 'company': 1, 'acctstatus': 'normal', 'bank': 43, 'currency': [11]}],"
        + "'cas_accountcash': [{'id': 35, 'org': 1, 'currency': [11]}]";

    private FormView view;

    private IDataModel model;

    @Before
    public void openChange() {
        data("{" + AgentPayData.BASE + "}");
        data("{" + VIRTUAL + ", 'cas_agentpaybill': [" + AgentPayData.agentBill(1, "C", "", 61) + "]}");
        // Opened as a new change; sourceType and sourceId choose the bill it copies.
        view = Host.open("cas_paychgbill_paychg", null, params("sourceType", "cas_agentpaybill", "sourceId", 1L));
        model = view.getModel();
    }

    private long id(String field) {
        // Reads the id of row 0's base data value; it fails if the field is empty.
        return ((DynamicObject) model.getValue(field, 0)).getLong("id");
    }

    @Test
    public void anAgentPayBillFillsTheBeforeValues() {
        // A new change starts in status A with type paychg. It copies bill AP-1's channel,
        // settlement type 7, bank account 31, bank 41 and amount 1000.
        assertEquals("A", model.getValue("billstatus"));
        assertEquals("paychg", model.getValue("chgtype"));
        assertEquals("AP-1", model.getValue("sourcebillno"));
        assertEquals(1L, ((DynamicObject) model.getValue("applyuser")).getLong("id"));
        assertEquals("counter", model.getValue("paychannel", 0));
        assertEquals(7L, id("settletype"));
        assertEquals(31L, id("payeracctbank"));
        assertEquals(41L, id("payerbank"));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("actpayamt", 0)));
        // For this bill the cash account field is hidden, as is afterusage.
        assertEquals(Boolean.FALSE, view.isVisible("payeracctcash"));
        assertEquals(Boolean.FALSE, view.isVisible("afterusage"));
    }

    @Test
    public void aCashPayBillFillsItsCashAccountAndUsage() {
        data("{'cas_paybill': [{'id': 2, 'billno': 'PB-2', 'org': 1, 'currency': 11, 'settletype': 8,"
            + " 'payeracctcash': 35, 'usage': 'rent', 'actpayamt': 80}]}");
        FormView cash = Host.open("cas_paychgbill_paychg", null, params("sourceType", "cas_paybill", "sourceId", 2L));
        assertEquals(35L, ((DynamicObject) cash.getModel().getValue("payeracctcash", 0)).getLong("id"));
        assertEquals("rent", cash.getModel().getValue("usage", 0));
        // For this bill the bank account and isaftercombinerecord fields are hidden instead.
        assertEquals(Boolean.FALSE, cash.isVisible("payeracctbank"));
        assertEquals(Boolean.FALSE, cash.isVisible("isaftercombinerecord"));
    }

    @Test
    public void theNewAccountBringsItsBankAndTheNewSettlementTypeItsChannel() {
        // Account 32 brings its bank 42 and type 7 sets channel bei. Type 8 then clears the new
        // account and bank and shows the new cash account field.
        model.setValue("afterpayeracctbank", 32L, 0);
        assertEquals(42L, id("afterpayerbank"));
        model.setValue("aftersettletype", 7L, 0);
        assertEquals("bei", model.getValue("afterpaychannel", 0));
        model.setValue("aftersettletype", 8L, 0);
        assertNull(model.getValue("afterpayeracctbank", 0));
        assertNull(model.getValue("afterpayerbank", 0));
        assertEquals(Boolean.TRUE, view.isVisible("afterpayeracctcash"));
    }

    @Test
    public void theAccountPickerAsksForTheBillCurrencyAndARealAccount() {
        // Empties the log, so that only the picker's query is searched below.
        Host.takeLog();
        // The click is a request of its own: its listeners see the bill's org.
        view.request();
        view.getControl("afterpayeracctbank").click();
        // The query keeps org 1, the bill currency 11 and banks outside category BC-9999.
        assertTrue(String.join("\n", Host.takeLog()).contains("where [company in [1] and currency.fbasedataid.id = 11"
            + " and bank.bank_cate.number != BC-9999]"));
        // The virtual account 34 is left out.
        assertEquals(Arrays.asList(31L, 32L), ((ListView) view.active()).getRows());
    }

    private String save(Object... rowValues) {
        // Values come as field/value pairs set on row 0, so an odd count of arguments throws.
        for (int i = 0; i < rowValues.length; i += 2) {
            model.setValue((String) rowValues[i], rowValues[i + 1], 0);
        }
        // Cleared so that the first notification belongs to this save.
        view.getNotifications().clear();
        assertFalse(view.invokeOperation("save").isSuccess());
        return view.getNotifications().get(0);
    }

    @Test
    public void saveNeedsAChangeAndAChannelTheAccountSupports() {
        // No change gives a tip. Channel bei is refused with account 32, and online banking is
        // refused with account 31; counter then passes.
        assertEquals("tip: 支付信息无变更，请重新填写。", save());
        assertEquals("error: 变更后的支付渠道为银企互联，相应的付款银行账号必须是开通银企接口。",
            save("afterpaychannel", "bei", "afterpayeracctbank", 32L));
        assertEquals("error: 变更后的支付渠道为网上银行,相应的付款银行账号必须是开通网上银行",
            save("afterpaychannel", "onlinebank", "afterpayeracctbank", 31L));
        model.setValue("afterpaychannel", "counter", 0);
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    public void virtualSettlementNeedsTheCounterAndVirtualBanksAndAccounts() {
        // Each call keeps the earlier values. Type 9 with bei is refused, then counter with a
        // non-virtual bank, then virtual bank 43 with non-virtual account 31 (a tip). Back on type
        // 7, bank 43 is refused, and then virtual account 34 with bank 41 (a tip).
        assertEquals("error: 虚拟结算方式只能选择柜台支付渠道", save("aftersettletype", 9L, "afterpaychannel", "bei"));
        assertEquals("error: 虚拟结算方式只能选择虚拟银行", save("afterpaychannel", "counter"));
        assertEquals("tip: 虚拟结算方式只能选择虚拟银行账户", save("afterpayerbank", 43L));
        assertEquals("error: 非虚拟结算方式不能选择虚拟银行", save("aftersettletype", 7L, "afterpaychannel", "counter"));
        assertEquals("tip: 非虚拟结算方式不能选择虚拟银行账户", save("afterpayeracctbank", 34L, "afterpayerbank", 41L));
    }

    @Test
    public void submitRefusesANewDateBeforeTheCurrentPeriodUnlessTheParameterAllowsIt() {
        // The current period starts after the new business date, new Date(0), so submit fails
        // until parameter cs103 is set to true for org 1.
        data("{'bd_period': [{'id': 66, 'begindate': '2026-05-01'}]}");
        data("{'cas_cashmgtinit': [{'id': 5, 'org': 1, 'standardcurrency': 11, 'isfinishinit': true, 'currentperiod': 66}]}");
        model.setValue("afterbizdate", new Date(0), 0);
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("error: 业务日期早于当前期间的开始日期，不能提交。",
            view.getNotifications().get(view.getNotifications().size() - 1));
        data("{'bos_appparam': [{'id': 93, 'app': 'cas', 'org': 1, 'key': 'cs103', 'value': 'true'}]}");
        assertTrue(view.invokeOperation("submit").isSuccess());
    }
}
