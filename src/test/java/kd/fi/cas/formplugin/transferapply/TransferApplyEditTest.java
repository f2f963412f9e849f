/*
 * Exercises the transfer application edit form on the shared rows of TransferData, driving its
 * model and controls as a user would and checking field values, enablement, visibility and
 * notifications. Most tests call open, which reloads the store and opens a new bill, optionally
 * with a transfer type. Tests that need other stored records call load first, change the store,
 * and then open the form through Host. References are read through id, which maps null to 0, and
 * amounts through compare, which ignores scale.
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class TransferApplyEditTest extends TransferData {

    @Test
    public void aNewBillTakesTheApplyOrgsCurrencyRateTableAndSettlementType() {
        // With no transfer type, the defaults come from org 1's cash init record 21 (standard
        // currency 11, rate table 15) and from settlement type 31, the only one marked as default.
        open(null);
        assertEquals(11L, id(model.getValue("paycurrency")));
        assertEquals(11L, id(model.getValue("payeecurrency")));
        assertEquals(15L, id(model.getValue("exratetable")));
        assertEquals(31L, id(model.getValue("e_settlementtype", 0)));
        assertEquals(11L, id(model.getValue("entrypaycurrency", 0)));
        assertEquals(11L, id(model.getValue("standardmoney", 0)));
        assertEquals("0", model.getValue("entryquotation", 0));
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    public void anApplyOrgWithoutCashInitGetsATipAndNoCurrency() {
        load();
        // load must run before the delete, because open would reload record 21. Without an init
        // record, org 1 gets the tip and the pay currency stays empty.
        DataStore.delete("cas_cashmgtinit", Collections.singletonList(21L));
        FormView bill = Host.open("cas_transferapply", null, params());
        assertEquals(Collections.singletonList("tip: 付款组织未结束初始化。"), bill.getNotifications());
        assertNull(bill.getModel().getValue("paycurrency"));
    }

    @Test
    public void clickingThePayeeBeforeChoosingATransferTypeIsRefused() {
        open(null);
        // The transfer type is still null, so the click is refused and no picker form is shown.
        view.getControl("e_payee").click();
        assertEquals(Collections.singletonList("tip: 请先选择调拨类型。"), view.getNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void aSameEntityTransferPaysItsOwnOrgAndLocksThePayee() {
        // Type A fills the payee type with the org entity. Switching to B then overwrites the
        // chosen payee 2 with the row's pay org 1 and disables that row's payee.
        open("A");
        assertEquals("bos_org", model.getValue("e_payeetype", 0));
        model.setValue("e_payee", 2, 0);
        model.setValue("transfertype", "B");
        assertEquals(1L, id(model.getValue("e_payorg", 0)));
        assertEquals(1L, id(model.getValue("e_payee", 0)));
        assertEquals(Boolean.FALSE, view.isEnabled("e_payee[0]"));
    }

    @Test
    public void twoRowsSumTheirAmountsAndCopyingOrDeletingARowSumsAgain() {
        open("A");
        // The rows carry 300 and 200, so the header totals 500 and each row's payment money equals
        // its payee amount while the rate stays at its default.
        twoRows();
        assertEquals(0, compare(model.getValue("payeeamount"), 500));
        assertEquals(0, compare(model.getValue("paymentmoney", 0), 300));
        assertEquals(0, compare(model.getValue("paymentmoney", 1), 200));
        assertEquals(0, compare(model.getValue("payamount"), 500));
        // At rate 2, row 1's 200 becomes 400 and the total 500 becomes 1000.
        model.setValue("exchangerate", 2);
        assertEquals(0, compare(model.getValue("paymentmoney", 1), 400));
        assertEquals(0, compare(model.getValue("payamount"), 1000));
        select(1);
        // Copying row 1 adds another 200, so the payee total goes from 500 to 700.
        view.clickItem("copyentryrow");
        assertEquals(0, compare(model.getValue("payeeamount"), 700));
        select(0);
        // Deleting row 0 removes 300, so the payee total drops from 700 to 400 and the payment
        // total becomes 400 × 2 = 800.
        view.clickItem("deleteentry");
        assertEquals(0, compare(model.getValue("payeeamount"), 400));
        assertEquals(0, compare(model.getValue("payamount"), 800));
    }

    @Test
    public void currenciesMirrorUntilTheTransferIsInTwoCurrencies() {
        open("A");
        // While the transfer is in one currency, the payee currency follows the pay currency.
        model.setValue("paycurrency", 12);
        assertEquals(12L, id(model.getValue("payeecurrency")));
        model.setValue("exchangerate", 7);
        // Turning on two currencies resets the rate 7 back to 1 and keeps rate table 15. After
        // that, the pay currency no longer drags the payee currency along, so the payee currency
        // stays 12.
        model.setValue("isdiffcur", true);
        assertEquals(0, compare(model.getValue("exchangerate"), 1));
        assertEquals(15L, id(model.getValue("exratetable")));
        model.setValue("paycurrency", 11);
        assertEquals(12L, id(model.getValue("payeecurrency")));
    }

    @Test
    public void aPayeeBringsItsDefaultAccountButNotThePayOrgAcrossEntities() {
        open("A");
        // In type A, payee 1 is the same org as pay org 1, so it is cleared with a tip.
        model.setValue("e_payee", 1, 0);
        assertNull(model.getValue("e_payee", 0));
        assertEquals(Collections.singletonList("tip: 调拨类型为“跨主体调拨”时，收款人不可选择与付款组织同一组织"),
            view.getNotifications());
        // Payee 2 brings account 62, org 2's default receiving account, along with its number, its
        // name and a locked account name.
        model.setValue("e_payee", 2, 0);
        assertEquals(62L, id(model.getValue("e_payeeaccbank", 0)));
        assertEquals("9002", model.getValue("e_payeeaccbanknum", 0));
        assertEquals("Branch", model.getValue("e_accountname", 0));
        assertEquals(Boolean.FALSE, view.isEnabled("e_accountname[0]"));
    }

    @Test
    public void typedAccountNumbersFindTheAccountsOfThePayeeAndThePayOrg() {
        open("A");
        // A number typed before any payee is rejected with a tip and reset to an empty string.
        model.setValue("e_payeeaccbanknum", "9002", 0);
        assertEquals(Collections.singletonList("tip: 请先选择收款人。"), view.getNotifications());
        assertEquals("", model.getValue("e_payeeaccbanknum", 0));
        model.setValue("e_payee", 2, 0);
        // Account 9003 belongs to org 1 and not to payee org 2, so nothing is found.
        model.setValue("e_payeeaccbanknum", "9003", 0);
        assertNull(model.getValue("e_payeeaccbank", 0));
        // Org 1's account is not the payee org 2's.
        model.setValue("e_payeeaccbanknum", "9001", 0);
        assertNull(model.getValue("e_payeeaccbank", 0));
        model.setValue("e_payeeaccbanknum", "9002", 0);
        assertEquals(62L, id(model.getValue("e_payeeaccbank", 0)));
        // On the payer side, only pay org 1's accounts are looked up. Account 61 matches. Account
        // 63 is org 1's but holds only currency 12 while the bill is in 11, and it is not found.
        // Account 62 belongs to org 2.
        model.setValue("e_payeraccbanknum", "9001", 0);
        assertEquals(61L, id(model.getValue("e_payeraccbank", 0)));
        model.setValue("e_payeraccbanknum", "9003", 0);
        assertNull(model.getValue("e_payeraccbank", 0));
        model.setValue("e_payeraccbanknum", "9002", 0);
        assertNull(model.getValue("e_payeraccbank", 0));
    }

    @Test
    public void aTypedNumberWithNoAccountStopsSaveAndSubmit() {
        open("A");
        model.setValue("e_payee", 2, 0);
        model.setValue("e_payeeaccbanknum", "7777", 0);
        model.setValue("e_payeraccbanknum", "9999", 0);
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals(Arrays.asList("tip: 申请明细第1行录入收款账号有误，建议通过选择方式填写。",
            "tip: 申请明细第1行录入付款账号有误，建议通过选择方式填写。"), view.getNotifications());
        model.setValue("e_payeeaccbanknum", "9002", 0);
        model.setValue("e_payeraccbanknum", "9001", 0);
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    public void aVoidedBillHidesSubmitAndShowsItsPayerAccountNumber() {
        load();
        // Bill 801 is stored voided with payer account 61 but no payer account number.
        data("{'cas_transferapply': [{'id': 801, 'applyorg': 1, 'paycurrency': 11, 'transfertype': 'A', 'invalidflag': true,"
            + "'cas_transferapply_entry': [{'id': 8011, 'e_payorg': 1, 'e_payeraccbank': 61, 'e_settlementtype': 31}]}]}");
        FormView bill = Host.open("cas_transferapply", 801L, params());
        assertEquals(Boolean.FALSE, bill.isVisible("bar_submit"));
        assertEquals(Boolean.TRUE, bill.isVisible("bar_save"));
        // The payer account number is derived from account 61 when the bill opens, which also
        // leaves the model marked as changed.
        assertEquals("9001", bill.getModel().getValue("e_payeraccbanknum", 0));
        assertTrue(bill.getModel().getDataChanged());
    }
}
