/*
 * Drives the reset-initial-balance form through a stubbed host over seeded rows, then checks what
 * it shows and what it stores. Every test starts from the same data: org 1 has a finished init
 * with start period 71 and current period 72, plus one cash account in two currencies and two bank
 * accounts. Each test opens a new bill for org 1 and reads its entry rows as type, account and
 * currency strings. It then drives save, submit or the org picker.
 */
package kd.fi.cas.formplugin.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class CasResetInitBalanceEditTest extends FormTestBase {

    @Before
    public void loadOrgAndAccounts() {
        // Org 2's init is unfinished and org 3 has none. The parameter row with org 0 set to false
        // is what leaves bank account 402 out, so the default bill has three rows rather than
        // four.
        data("{'bos_org': [{'id': 1}, {'id': 2}, {'id': 3}], 'bd_currency': [{'id': 11}, {'id': 12}],"
            + "'bd_period': [{'id': 71}, {'id': 72}],"
            + "'bos_appparam': [{'app': 'am', 'org': 0, 'key': 'isshowinternalaccount', 'value': false}],"
            + "'cas_cashmgtinit': [{'id': 201, 'org': 1, 'isfinishinit': true, 'startperiod': 71, 'currentperiod': 72},"
            + " {'id': 202, 'org': 2, 'isfinishinit': false}],"
            + "'cas_accountcash': [{'id': 301, 'number': 'C1', 'name': 'Till', 'org': 1, 'currency': [11, 12]}],"
            + "'bd_accountbanks': [{'id': 401, 'bankaccountnumber': '6222', 'name': 'Main', 'company': 1, 'openorg': 1,"
            + " 'currency': [11]}, {'id': 402, 'company': 1, 'openorg': 1, 'currency': [11], 'finorgtype': '1'}]}");
    }

    private static FormView open() {
        // Passes the org under two keys, once as a long and once as an int. The null pk means a
        // new bill, which the form fills by itself.
        return Host.open("cas_resetinitbalance", null, params("org", 1L, "orgId", 1));
    }

    /**
     * Flattens each entry row to "type account currency", reading the cash or bank account field
     * according to the row's type, so the whole entry can be compared as one list. For example,
     * cash account 301 in currency 12 becomes "cash 301 12".
     */
    private static List<String> rows(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            DynamicObject account = row.getDynamicObject("cash".equals(row.get("type")) ? "cash_accountcash" : "bank_accountbank");
            rows.add(row.get("type") + " " + account.getPkValue() + " " + row.getDynamicObject("currency").getPkValue());
        }
        return rows;
    }

    @Test
    public void fillsARowPerAccountAndCurrencyWithThePeriodsOfTheOrgsInit() {
        FormView view = open();
        // There is one row per account and currency: the cash account gives two rows, bank account
        // 401 gives one and account 402 gives none.
        assertEquals(Arrays.asList("cash 301 11", "cash 301 12", "bank 401 11"), rows(view));
        // Row 2 is the bank row, and its account-number cell shows the number and the name joined
        // by a newline.
        assertEquals("6222\nMain", view.getModel().getValue("bank_bankaccountnumber", 2));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("initbalance", 2)));
        assertEquals(71L, ((DynamicObject) view.getModel().getValue("startperiod")).getPkValue());
        assertEquals(72L, ((DynamicObject) view.getModel().getValue("resetinitbalperiod")).getPkValue());
    }

    @Test
    public void innerAccountsComeInWhenTheParameterShowsThem() {
        // A parameter row for org 1 that shows internal accounts brings in account 402, which
        // makes four rows.
        data("{'bos_appparam': [{'id': 5, 'app': 'am', 'org': 1, 'key': 'isshowinternalaccount', 'value': true}]}");
        assertEquals(4, open().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void savingWritesTheNewBalanceAndAnEmptyBillIsFilledAgain() {
        FormView view = open();
        // The balance 1600 is typed as an int, and the stored value is compared with compareTo so
        // that its scale does not matter.
        view.getModel().setValue("initbalance", 1600, 2);
        view.invokeOperation("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals(0, DataStore.find("cas_resetinitbalance", pk).getDynamicObjectCollection("entryentity").get(2)
            .getBigDecimal("initbalance").compareTo(new BigDecimal(1600)));
        // Once the rows are cleared, save fills the bill again with the three default rows, while
        // submit leaves it empty.
        view.getModel().deleteEntryData("entryentity");
        view.invokeOperation("save");
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        view.getModel().deleteEntryData("entryentity");
        view.invokeOperation("submit");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        // A stored bill in status A with no rows is also refilled when it is opened by its pk.
        data("{'cas_resetinitbalance': [{'id': 91, 'org': 1, 'billstatus': 'A'}]}");
        assertEquals(3, Host.open("cas_resetinitbalance", 91, params()).getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void orgPickerOffersInitialisedOrgsOnly() {
        FormView view = open();
        // Clicking the org field shows a list of orgs that holds only org 1, the one with a
        // finished init, and the page cache under ORG_LIST holds its id.
        view.getControl("org").click();
        assertEquals(Arrays.asList(1L), ((ListView) view.getShownForms().get(0)).getRows());
        assertTrue(view.getPageCache().get(CasResetInitBalanceEdit.ORG_LIST).contains("1"));
    }
}
