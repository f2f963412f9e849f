/*
 * Tests the dialog for paying a pay bill in a different currency, which opens with the amounts,
 * rates and currencies its opener passes. The setup stores org 1 with three app parameters, two
 * settlement types and a USD bank account. It also stores pay bill 200, with a fee of 10 and a
 * total of 710, and pay bill 201, which has the other settlement type. Each test opens the dialog
 * for one bill and drives its fields and OK button, then reads the notifications and the host log.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class PayBillDiffPayPluginTest extends FormTestBase {

    private FormView view;

    private IDataModel model;

    @Before
    public void storeBillAndParams() {
        data("{'bos_org': [{'id': 1, 'number': 'A01'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'amtprecision': 2}, {'id': 12, 'number': 'USD', 'amtprecision': 2}],"
            + "'bos_appparam': [{'id': 6, 'app': 'cas', 'org': 1, 'key': 'cs1046', 'value': 'diff,fee'},"
            + "  {'id': 7, 'app': 'cas', 'org': 1, 'key': 'cs1045', 'value': '1'},"
            + "  {'id': 8, 'app': 'cas', 'org': 1, 'key': 'cs1047', 'value': '5'}],"
            + "'bd_settlementtype': [{'id': 70, 'settlementtype': '0'}, {'id': 71, 'settlementtype': '4'}],"
            + "'bd_accountbanks': [{'id': 40, 'bankaccountnumber': '6222', 'company': 1, 'acctstatus': 'normal',"
            + "  'currency': [12], 'defaultcurrency': 12, 'ismulcurrency': true}],"
            + "'cas_paybill': [{'id': 200, 'org': 1, 'settletype': 70, 'fee': 10, 'totalpayamt': 710, 'expectdate': '2024-05-06'},"
            + "  {'id': 201, 'org': 1, 'settletype': 71}]}");
    }

    private void open(String payBillId) {
        // The payBillId chooses which stored pay bill the dialog reads, and the amounts, rates and
        // currencies come from these params.
        view = Host.open("cas_paybill_diffpay", null, params("org", 1, "isdiffcur", true, "payamount", 100,
            "payamt", 700, "agreedrate", 7, "dpcurrency", 11, "basecurrency", 11, "dpexchangerate", 2,
            "expectdate", "2024-05-06", "payBillId", payBillId, "matchFlag", "0"));
        model = view.getModel();
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares by value, so 700 and 700.00 count as equal.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void theDialogStartsFromTheOpenersParamsAndTheParameters() {
        open("200");
        assertAmount("100", model.getValue("payamount"));
        assertAmount("7", model.getValue("agreedrate"));
        // The pay date is taken from the expect date passed on opening.
        assertEquals("2024-05-06", Host.display(model.getValue("paydate")));
        assertEquals(Boolean.FALSE, view.isVisible("flex_payinfo"));
        assertEquals(Boolean.FALSE, view.isVisible("paydate"));
        assertEquals(Boolean.FALSE, view.isEnabled("fee"));
        // With bill 201, whose settlement type differs from bill 200's, the single-stream field is
        // disabled.
        open("201");
        assertEquals(Boolean.FALSE, view.isEnabled("singlestream"));
    }

    @Test
    public void modeOneDerivesTheFeeFromThePayAmount() {
        open("200");
        // A pay amount of 710 against the 700 passed keeps dpamt at 700 and makes the fee the
        // difference, 10. The local amount is 700 × the passed rate 2 = 1400.
        model.setValue("payamt", 710);
        assertAmount("700", model.getValue("dpamt"));
        assertAmount("10", model.getValue("fee"));
        assertAmount("1400", model.getValue("dplocalamt"));
    }

    @Test
    public void theFeeAccountGivesItsCurrencyAndTheCurrencyNeedsAnAccount() {
        open("200");
        // Clicking the fee currency before a fee account is picked is refused. Picking account 40
        // then fills in its default currency 12 and enables the field.
        view.getControl("feecurrency").click();
        assertEquals("tip: 请先选择手续费账户", view.getNotifications().get(0));
        model.setValue("feeactbank", 40);
        assertEquals(12L, ((DynamicObject) model.getValue("feecurrency")).getLong("id"));
        assertEquals(Boolean.TRUE, view.isEnabled("feecurrency"));
    }

    @Test
    public void okReturnsTheFieldsOnceTheChecksPass() {
        open("200");
        // There are three OK clicks. At 690 the fee is 690 − 700 = −10, which is refused. At 710
        // there is a fee but no fee account or currency, which is refused. With account 40 and its
        // currency filled in, the third click closes the dialog, which returns its fields.
        model.setValue("payamt", 690);
        view.getControl("btnok").click();
        model.setValue("payamt", 710);
        view.getControl("btnok").click();
        model.setValue("feeactbank", 40);
        view.getControl("btnok").click();
        assertEquals("tip: 手续费不能为负数", view.getNotifications().get(0));
        assertEquals("tip: 汇兑支付涉及手续费，手续费账户、手续费币别字段必录", view.getNotifications().get(1));
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("closed, returning")));
    }

    @Test
    public void aFeeChangeBeyondTheTuningRateIsRefused() {
        open("200");
        // A pay amount of 712 makes the fee 12 against the bill's stored fee of 10. OK refuses
        // this as beyond the tuning limit, and the dialog stays open.
        model.setValue("payamt", 712);
        model.setValue("feeactbank", 40);
        view.getControl("btnok").click();
        assertEquals("tip: 最大可调整5%，超出系统设定的微调比例限制，请重新调整", view.getNotifications().get(0));
        assertFalse(Host.takeLog().stream().anyMatch(line -> line.contains("closed")));
    }

    @Test
    public void aFutureDateIsRefused() {
        open("200");
        // A pay date later than today is refused when OK is clicked.
        model.setValue("paydate", "2999-01-01");
        view.getControl("btnok").click();
        assertEquals("tip: 付款日期不能大于当前日期", view.getNotifications().get(0));
    }
}
