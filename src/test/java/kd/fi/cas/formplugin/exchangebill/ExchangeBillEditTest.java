/*
 * Exercises the currency-exchange bill's edit form against stored org, currency, rate-table and
 * account data. A new bill opened after org 1's cash-management init record takes its currencies
 * and rate table from that record; tests then set model values and check derived amounts, cleared
 * fields and the account pickers. Stored bills are written and opened through stored, and
 * botp_link rows tie some of them to transaction details to test the save refusal, the unlinking
 * confirmation and the toolbar by status.
 */
package kd.fi.cas.formplugin.exchangebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class ExchangeBillEditTest extends FormTestBase {

    /**
     * Two currencies with 2-place amounts, rate table 21, bank accounts 31 (currency 11), 32 and
     * 33 (currency 12, 33 closed) and cash account 35 holding both currencies; the picker test
     * relies on 33 being closed to leave only 32.
     */
    private static final String ORG = "'bos_org': [{'id': 1, 'name': 'HQ'}],"
        + "'bd_currency': [{'id': 11, 'amtprecision': 2}, {'id': 12, 'amtprecision': 2}], 'bd_exratetable': [{'id': 21}],"
        + "'bd_accountbanks': [{'id': 31, 'company': 1, 'acctstatus': 'normal', 'currency': [11]},"
        + "  {'id': 32, 'company': 1, 'acctstatus': 'normal', 'currency': [12]},"
        + "  {'id': 33, 'company': 1, 'acctstatus': 'closed', 'currency': [12]}],"
        + "'cas_accountcash': [{'id': 35, 'org': 1, 'currency': [11, 12]}]";

    private FormView view;

    private IDataModel model;

    @Before
    public void openNewBill() {
        // With isfinishinit true, org 1 counts as initialised and gives new bills standard
        // currency 11 and rate table 21.
        data("{" + ORG + ", 'cas_cashmgtinit': [{'id': 5, 'org': 1, 'standardcurrency': 11, 'exratetable': 21,"
            + " 'isfinishinit': true}]}");
        view = Host.open("cas_exchangebill", null, params());
        model = view.getModel();
    }

    /**
     * Reads the id of a base-data field; an empty field makes it throw a NullPointerException, so
     * it is used only where a value is expected.
     */
    private long id(String field) {
        return ((DynamicObject) model.getValue(field)).getLong("id");
    }

    /**
     * Stores one bill from its text and opens it; the id is cut from after the 7 characters
     * "{'id': " up to the first comma, so each bill string must start with its id, as "{'id': 11,
     * ..." gives "11".
     */
    private FormView stored(String bill) {
        data("{'cas_exchangebill': [" + bill + "]}");
        return Host.open("cas_exchangebill", DataStore.key(bill.substring(7, bill.indexOf(','))), params());
    }

    @Test
    public void anInitialisedOrgGivesEveryCurrencyAndTheRateTable() {
        // Base and commission currency are both 11, so the commission rate is 1 and locked.
        assertEquals(11L, id("basecurrency"));
        assertEquals(11L, id("commissioncurrency"));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("commissionexchangerate")));
        assertEquals(Boolean.FALSE, view.isEnabled("commissionexchangerate"));
        assertEquals(21L, id("exratetable"));

        // Reset drops all stored data, so the second open sees an org without init record and
        // leaves base currency and rate table empty.
        Host.reset();
        data("{" + ORG + "}");
        IDataModel bare = Host.open("cas_exchangebill", null, params()).getModel();
        assertNull(bare.getValue("basecurrency"));
        assertNull(bare.getValue("exratetable"));
    }

    @Test
    public void anotherOrgGivesItsOwnBaseCurrencyAndRateTable() {
        data("{'bos_org': [{'id': 2, 'name': 'Branch'}], 'bd_exratetable': [{'id': 22}],"
            + "'cas_cashmgtinit': [{'id': 6, 'org': 2, 'standardcurrency': 12, 'exratetable': 22, 'isfinishinit': true}]}");
        // Changing the org reads that org's init record again, and the selling currency follows
        // the new base currency.
        model.setValue("org", 2L);
        assertEquals(12L, id("basecurrency"));
        assertEquals(12L, id("sellingcurrency"));
        assertEquals(22L, id("exratetable"));
    }

    @Test
    public void theSoldAmountGivesTheBoughtAmountOnceAndTheLocalAmountsAlways() {
        // Rate 7.1 on 1000 sold gives 7100.00 bought and 7100.00 local; selling 2000 afterwards
        // leaves the bought amount at 7100.00 but makes the local amount 14200.00, and
        // salequotation "1" divides instead, 2000 / 7.1 = 281.69 at 2 places.
        model.setValue("sellingexchangerate", new BigDecimal("7.1"));
        model.setValue("sellamount", new BigDecimal("1000"));
        assertEquals(new BigDecimal("7100.00"), model.getValue("buyamount"));
        assertEquals(new BigDecimal("7100.00"), model.getValue("sellinglocalamount"));
        model.setValue("sellamount", new BigDecimal("2000"));
        assertEquals(new BigDecimal("7100.00"), model.getValue("buyamount"));
        assertEquals(new BigDecimal("14200.00"), model.getValue("sellinglocalamount"));
        model.setValue("salequotation", "1");
        assertEquals(new BigDecimal("281.69"), model.getValue("sellinglocalamount"));

        // Buying rate 1 on the bought 7100.00 keeps the local amount at 7100.00; commission 12.5
        // at the fixed rate 1 is scaled to 2 places, 12.50.
        model.setValue("buyingexchangerate", BigDecimal.ONE);
        assertEquals(new BigDecimal("7100.00"), model.getValue("buyinglocalamount"));
        model.setValue("commissionamount", new BigDecimal("12.5"));
        assertEquals(new BigDecimal("12.50"), model.getValue("commissionlocalamount"));
    }

    @Test
    public void aNewCurrencyClearsItsAccountAndTheExchangeDateBecomesTheRateDate() {
        model.setValue("accounttype", "bd_accountbanks");
        model.setValue("sellingaccount", 31L);
        // Account 31 holds only currency 11, so switching the selling currency to 12 drops it.
        model.setValue("sellingcurrency", 12L);
        assertNull(model.getValue("sellingaccount"));
        model.setValue("exchangedate", "2026-05-20");
        assertEquals(model.getValue("exchangedate"), model.getValue("exratedate"));
    }

    @Test
    public void thePickersOfferOpenRealAccountsOfTheCurrencyAndTheAccountsCurrencies() {
        model.setValue("accounttype", "bd_accountbanks");
        model.setValue("sellingcurrency", 12L);
        // The selling-account picker lists only open bank accounts of currency 12, leaving 32 of
        // 31, 32 and 33; closing it makes the next click's picker the active view.
        view.getControl("sellingaccount").click();
        assertEquals(Collections.singletonList(32L), ((ListView) view.active()).getRows());
        view.active().close();

        model.setValue("accounttype", "cas_accountcash");
        model.setValue("paycommissionaccount", 35L);
        // With cash account 35 as commission account, the commission-currency picker offers
        // exactly that account's currencies 11 and 12.
        view.getControl("commissioncurrency").click();
        assertEquals(Arrays.asList(11L, 12L), ((ListView) view.active()).getRows());
    }

    @Test
    public void aBillMadeFromATransactionDetailIsNotSaved() {
        // A link from bei_transdetail to bill 11 makes it a pushed bill, whose save is refused
        // even without changes.
        data("{'botp_link': [{'id': 73, 'sourceentity': 'bei_transdetail', 'sourceid': 74,"
            + " 'targetentity': 'cas_exchangebill', 'targetid': 11}]}");
        FormView pushed = stored("{'id': 11, 'billstatus': 'A', 'org': 1, 'basecurrency': 11, 'sellamount': 50}");
        assertFalse(pushed.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("error: 操作数据由上游交易明细下推生成,无法修改金额,与币别,请检查"),
            pushed.getNotifications());
    }

    @Test
    public void changingAHandLinkedSideAsksAndYesUnlinksAndSaves() {
        // Hand-linked detail 71 shares bank check flag BK1 with the bill's selling side; an
        // unchanged save goes through, but changing the sold amount asks first.
        data("{'bei_transdetail_cas': [{'id': 71, 'billno': 'TD-71', 'bankcheckflag': 'BK1', 'ishandlink': true}],"
            + "'botp_link': [{'id': 72, 'sourceentity': 'bei_transdetail_cas', 'sourceid': 71,"
            + " 'targetentity': 'cas_exchangebill', 'targetid': 10}]}");
        FormView linked = stored("{'id': 10, 'billstatus': 'A', 'org': 1, 'basecurrency': 11, 'sellamount': 100,"
            + " 'sellingbankcheckflag': 'BK1'}");
        assertTrue(linked.invokeOperation("save").isSuccess());
        linked.getModel().setValue("sellamount", new BigDecimal("120"));
        assertFalse(linked.invokeOperation("save").isSuccess());
        assertEquals("confirm: 当前业务单据已关联了交易明细（交易明细编号：TD-71），如需修改币别和金额，将自动取消与交易明细的关联关系，"
            + "确定要修改吗？ OKCancel", linked.getNotifications().get(0));
        // Yes deletes the link row, clears the detail's hand-link flag and saves the new amount of
        // 120.
        linked.answerConfirm(MessageBoxResult.Yes);
        assertTrue(DataStore.select("botp_link", new QFilter[] {new QFilter("targetid", "=", 10L)}).isEmpty());
        assertFalse(DataStore.find("bei_transdetail_cas", 71L).getBoolean("ishandlink"));
        assertEquals(0, new BigDecimal("120").compareTo(DataStore.find("cas_exchangebill", 10L).getBigDecimal("sellamount")));
    }

    @Test
    public void theToolbarFollowsTheStatusAndCancellingAnExchangeWithAVoucherAsks() {
        // Status C enables exchange but not cancel-exchange; status F with isvoucher hides audit,
        // enables cancel-exchange and makes it ask first.
        FormView audited = stored("{'id': 8, 'billno': 'EX-8', 'billstatus': 'C', 'org': 1}");
        assertEquals(Boolean.TRUE, audited.isEnabled("bar_exchange"));
        assertEquals(Boolean.FALSE, audited.isEnabled("bar_cancelexchange"));

        FormView exchanged = stored("{'id': 9, 'billno': 'EX-9', 'billstatus': 'F', 'org': 1, 'isvoucher': true}");
        assertEquals(Boolean.FALSE, exchanged.isVisible("bar_audit"));
        assertEquals(Boolean.TRUE, exchanged.isEnabled("bar_cancelexchange"));
        exchanged.clickItem("bar_cancelexchange");
        assertEquals(Collections.singletonList("confirm: (EX-9)单据已经生成凭证，是否继续取消兑换？ YesNo"),
            exchanged.getNotifications());
        // Drains the log before answering, so the check below sees only lines written by the
        // confirmed cancel.
        Host.takeLog();
        exchanged.answerConfirm(MessageBoxResult.Yes);
        assertTrue(String.join("\n", Host.takeLog()).contains("operation cancelexchange (cancelexchange) succeeded [9]"));
    }
}
