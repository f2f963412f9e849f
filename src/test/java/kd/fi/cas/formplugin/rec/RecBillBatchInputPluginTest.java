/*
 * Tests the batch receipt entry form cas_batchrecbill. It covers the defaults of a new grid row,
 * how the amount fields derive from one another under application parameter cs117, and the dialogs
 * behind the business type, payee, payer, core bill and settlement number fields. It also covers
 * OK, which saves one cas_recbill per row, and the error shown for an org whose cash
 * initialization is unfinished. The fixture gives org 1 a finished cash init with currency 11,
 * exchange table 21 and default settlement type 70. Each test loads its extra rows before calling
 * open, because the form is built only then.
 */
package kd.fi.cas.formplugin.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecBillBatchInputPluginTest extends FormTestBase {

    private FormView view;

    private IDataModel model;

    @Before
    public void openBatch() {
        data("{'bos_org': [{'id': 1, 'number': 'A01', 'name': 'Alpha', 'fisaccounting': true}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'amtprecision': 2}],"
            + "'bd_exratetable': [{'id': 21}],"
            + "'cas_cashmgtinit': [{'id': 5, 'org': 1, 'standardcurrency': 11, 'exratetable': 21, 'isfinishinit': true}],"
            + "'bd_settlementtype': [{'id': 70, 'settlementtype': '0', 'isdefault': true}]}");
    }

    /**
     * Stores cs117 for org 1 before opening the form. Switching the value therefore needs another
     * open, as the amount test does with "2".
     */
    private void open(String cs117) {
        data("{'bos_appparam': [{'id': 6, 'app': 'cas', 'org': 1, 'key': 'cs117', 'value': '" + cs117 + "'}]}");
        view = Host.open("cas_batchrecbill", null, params());
        model = view.getModel();
    }

    /**
     * Returns a field of grid row 0 as BigDecimal; callers compare it with compareTo so that scale
     * differences such as 940 and 940.00 do not matter.
     */
    private BigDecimal amount(String field) {
        return model.getEntryRowEntity("entryentity", 0).getBigDecimal(field);
    }

    @Test
    public void aNewRowIsASalesReceiptFromACustomerInTheOrgsCurrency() {
        open("1");
        // Org, currency, exchange table and default settlement type all come from org 1's init
        // record and the default settlement type; payer type defaults to customer.
        DynamicObject row = model.getEntryRowEntity("entryentity", 0);
        assertEquals(1L, row.getLong("org"));
        assertEquals("SalesRec", row.get("biztype"));
        assertEquals("bd_customer", row.get("payertype"));
        assertEquals(11L, row.getLong("currency"));
        assertEquals(21L, row.getLong("exratetable"));
        assertEquals(70L, row.getLong("settletype"));
        assertEquals(1L, row.getLong("e_settleorg"));
    }

    @Test
    public void aNewRowKeepsTheEnteredRowsUnsaved() {
        open("1");
        model.setValue("e_receivableamt", 1000, 0);
        // Adding a row after typing an amount must leave the form marked as changed.
        view.invokeOperation("newentry");
        assertTrue(model.getDataChanged());
    }

    @Test
    public void aCreditRowDrawsThePresentationPickedIntoItself() {
        // Settlement type 77 is of kind '7'. The lc recmethod is 0, and presentation 851 has 1250
        // arrived and nothing locked.
        data("{'bd_settlementtype': [{'id': 77, 'settlementtype': '7'}],"
            + "'bos_appparam': [{'app': 'lc', 'org': 1, 'key': 'recmethod', 'value': '0'}],"
            + "'lc_present': [{'id': 851, 'billno': 'LP-851', 'arrivalstatus': 'present_confirm', 'arrivalway': 'normal',"
            + "  'arrivalamount': 1250, 'flockamount': 0, 'currency': 11}]}");
        open("1");
        model.setValue("settletype", 77, 0);
        view.getControl("settletnumber").click();
        pick(view, 851L);
        // Picking the presentation fills the current row instead of adding one, and the arrived
        // 1250 becomes the received amount.
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals("LP-851", model.getValue("settletnumber", 0));
        assertEquals(0, new BigDecimal("1250").compareTo(amount("actrecamt")));
    }

    @Test
    public void amountsFollowTheReceivableOrTheReceivedAmountByCs117() {
        open("1");
        model.setValue("e_receivableamt", 1000, 0);
        model.setValue("e_discountamt", 50, 0);
        model.setValue("e_fee", 10, 0);
        // With cs117 = 1, e_actamt is receivable minus discount minus fee, 1000 - 50 - 10 = 940.
        // The unsettled amount stays at the receivable 1000, actrecamt follows 940 and fee follows
        // 10.
        assertEquals(0, new BigDecimal("940").compareTo(amount("e_actamt")));
        assertEquals(0, new BigDecimal("1000").compareTo(amount("e_unsettledamt")));
        assertEquals(0, new BigDecimal("940").compareTo(amount("actrecamt")));
        assertEquals(0, new BigDecimal("10").compareTo(amount("fee")));
        // With cs117 = 2 the derivation runs the other way: receivable = received + discount = 100
        // + 5 = 105.
        open("2");
        model.setValue("e_actamt", 100, 0);
        model.setValue("e_discountamt", 5, 0);
        assertEquals(0, new BigDecimal("105").compareTo(amount("e_receivableamt")));
    }

    @Test
    public void theBusinessTypeDialogSwitchesToOtherReceipts() {
        open("1");
        // The dialog returns biztype OtherRec with payertype other; row 0 then disables material
        // and enables expense item.
        view.getControl("biztypetext").click();
        FormView dialog = view.active();
        dialog.returnDataToParent(params("biztype", "OtherRec", "payertype", "other"));
        dialog.close();
        assertEquals("other", model.getValue("payertype", 0));
        assertEquals(Boolean.FALSE, view.isEnabled("e_material[0]"));
        assertEquals(Boolean.TRUE, view.isEnabled("e_expenseitem[0]"));
    }

    @Test
    public void thePayeeAndPayerDialogsFillTheRow() {
        data("{'bd_finorginfo': [{'id': 50, 'name': 'Alpha branch'}], 'bd_bebank': [{'id': 60, 'name': 'Bank of Beta'}],"
            + "'bd_accountbanks': [{'id': 41, 'bankaccountnumber': '62229999', 'company': 1, 'bank': 50}]}");
        open("1");
        // The payee dialog is cas_changepayee and returns org, account bank and payee bank. The
        // row keeps account 41 and shows its number in groups of four, "6222 9999".
        view.getControl("payeebanknum").click();
        FormView dialog = view.active();
        assertEquals("cas_changepayee", dialog.getFormShowParameter().getFormId());
        dialog.returnDataToParent(params("org", DataStore.find("bos_org", 1),
            "accountbank", DataStore.find("bd_accountbanks", 41), "payeebank", DataStore.find("bd_finorginfo", 50)));
        dialog.close();
        assertEquals(41L, model.getEntryRowEntity("entryentity", 0).getLong("accountbank"));
        assertEquals("6222 9999", model.getValue("payeebanknum", 0));
        // The payer dialog is cas_recaddpayer; its returned id, name, account and bank fill the
        // row, and the bank goes into f7_payerbank.
        view.getControl("payername").click();
        dialog = view.active();
        assertEquals("cas_recaddpayer", dialog.getFormShowParameter().getFormId());
        dialog.returnDataToParent(params("payer", 31L, "payername", "Customer", "payeracctbanknum", "955",
            "payerbank", 60L, "payerbankname", "Bank of Beta"));
        dialog.close();
        assertEquals("Customer", model.getValue("payername", 0));
        assertEquals("955", model.getValue("payeracctbanknum", 0));
        assertEquals(60L, model.getEntryRowEntity("entryentity", 0).getLong("f7_payerbank"));
    }

    @Test
    public void aPayerDialogWithoutAPayerRecordKeepsTheName() {
        // A return with only a name still sets payername.
        open("1");
        view.getControl("payername").click();
        FormView dialog = view.active();
        dialog.returnDataToParent(params("payername", "Walk-in"));
        dialog.close();
        assertEquals("Walk-in", model.getValue("payername", 0));
    }

    @Test
    public void theCoreBillNumberNeedsACoreBillType() {
        open("1");
        // Without a core bill type, the core bill number click posts only a tip.
        view.getControl("e_corebillno").click();
        assertEquals("tip: 请先指定核心单据类型", view.getNotifications().get(0));
    }

    @Test
    public void aRepaymentCoreBillNeedsThePayerThenPicksARepaymentLine() {
        data("{'er_repaymentbill': [{'id': 951, 'billno': 'RP-951', 'repaymententry': [{'id': 9511,"
            + " 'orirepayamount': 1000, 'orirecamount': 400, 'remarks': 'Loan back'}]}]}");
        open("1");
        // The first click, before a payer is set, posts the tip read below; the second click opens
        // cas_repaymentbill with payer 31 passed as payername.
        model.setValue("e_corebilltype", "er_repaymentbill", 0);
        view.getControl("e_corebillno").click();
        model.setValue("payer", 31L, 0);
        view.getControl("e_corebillno").click();
        assertEquals("tip: 核心单据类型为还款单，请先指定付款方", view.getNotifications().get(0));
        FormView repayments = view.getShownForms().get(0);
        assertEquals("cas_repaymentbill", repayments.getFormShowParameter().getFormId());
        assertEquals(31L, repayments.getFormShowParameter().getCustomParam("payername"));
        pick(view, 9511L);
        assertEquals("RP-951", model.getValue("e_corebillno", 0));
        // e_actamt is the line's repay amount minus what was already received: 1000 - 400 = 600.
        // The line's remarks go to e_remark.
        assertEquals(0, new BigDecimal("600").compareTo(amount("e_actamt")));
        assertEquals("Loan back", model.getValue("e_remark", 0));
    }

    @Test
    public void aSavedReceiptKeepsTheRepaymentLineOfItsRow() {
        data("{'er_repaymentbill': [{'id': 951, 'billno': 'RP-951', 'repaymententry': [{'id': 9511,"
            + " 'orirepayamount': 1000, 'orirecamount': 400}]}]}");
        open("1");
        model.setValue("e_corebilltype", "er_repaymentbill", 0);
        model.setValue("payer", 31L, 0);
        view.getControl("e_corebillno").click();
        pick(view, 9511L);
        // OK saves the row, which keeps the repayment line id 9511 in e_corebillid and the bill id
        // 951 in e_sourcebillid.
        view.getControl("btnok").click();
        DynamicObject row = DataStore.select("cas_recbill", new QFilter[0]).get(0).getDynamicObjectCollection("entry").get(0);
        assertEquals("9511", row.getString("e_corebillid"));
        assertEquals("951", row.getString("e_sourcebillid"));
    }

    @Test
    public void theSettlementNumberPicksTheUnusedDraftsOfThePayerAndStaysInStepWithThem() {
        // Field values shared by every draft; each variant below changes one of them.
        String draft = "'company': 1, 'currency': 11, 'billstatus': 'C', 'rptype': 'receivebill', 'isendorsepay': '0',"
            + " 'source': 'cdm', 'draftbilltype': 601, 'delivername': 'Customer', 'draftbillstatus': 'registered'";
        data("{'bd_settlementtype': [{'id': 73, 'settlementtype': '6'}],"
            + "'cdm_billtype': [{'id': 601, 'enable': '1', 'settlementtype': '6'}],"
            + "'bos_appparam': [{'app': 'cdm', 'org': 1, 'key': 'noticeclaimallowstatus', 'value': 'registered,collected'}],"
            + "'cdm_receivablebill': [{'id': 301, 'draftbillno': 'AC001', " + draft + "},"
            + "  {'id': 302, 'draftbillno': 'AC002', " + draft.replace("'registered'", "'collected'") + "},"
            + "  {'id': 303, " + draft.replace("'Customer'", "'Other'") + "}, {'id': 304, " + draft.replace("'cdm'", "'cas'") + "},"
            + "  {'id': 305, 'claimnoticebillno': 'CN-1', " + draft + "}, {'id': 306, " + draft + "}],"
            + "'cas_recbill': [{'id': 901, 'billstatus': 'C', 'draftbill': [306]}]}");
        open("1");
        view.getControl("settletnumber").click();
        // With no payer and no draft settlement type, the click opens nothing.
        assertTrue(view.getShownForms().isEmpty());
        model.setValue("payername", "Customer", 0);
        model.setValue("settletype", 73L, 0);
        view.getControl("settletnumber").click();
        ListView drafts = (ListView) view.active();
        // Only 301 and 302 are offered. Status collected is allowed by the cdm
        // noticeclaimallowstatus parameter, while 303 has another deliverer, 304 another source,
        // 305 a claim notice number, and 306 is already on saved receipt 901.
        assertEquals(Arrays.asList(301L, 302L), drafts.getRows());
        drafts.select(301L, 302L);
        drafts.returnDataToParent(drafts.getSelectedRows());
        drafts.close();
        // Picked draft numbers are joined with ';'.
        assertEquals("AC001;AC002", model.getValue("settletnumber", 0));
        model.setValue("settletnumber", "AC001", 0);
        // Typing a number that differs from the picked list drops the linked draft rows.
        assertTrue(model.getEntryRowEntity("entryentity", 0).getDynamicObjectCollection("draftbill").isEmpty());
    }

    @Test
    public void okSavesOneReceiptPerRowAndLocksTheGrid() {
        open("1");
        model.setValue("e_receivableamt", 1000, 0);
        // Two rows give two saved bills; the second bill's actrecamt is its row's 200, and the
        // success message counts 2.
        view.invokeOperation("newentry");
        model.setValue("e_receivableamt", 200, 1);
        view.getControl("btnok").click();
        List<DynamicObject> bills = DataStore.select("cas_recbill", new QFilter[0]);
        assertEquals(2, bills.size());
        assertEquals(0, new BigDecimal("200").compareTo(bills.get(1).getBigDecimal("actrecamt")));
        assertEquals("success: 已成功录入2条收款处理单", view.getNotifications().get(0));
        // After saving, OK is disabled so the same rows cannot be saved twice.
        assertEquals(Boolean.FALSE, view.isEnabled("btnok"));
    }

    @Test
    public void anOrgThatHasNotFinishedItsInitIsReported() {
        // Replaces the init record with one where isfinishinit is false; opening then reports the
        // org by its name, Alpha.
        data("{'cas_cashmgtinit': [{'id': 5, 'org': 1, 'standardcurrency': 11, 'isfinishinit': false}]}");
        open("1");
        assertEquals("error: 组织“Alpha”未结束出纳初始化，请先结束初始化。", view.getNotifications().get(0));
    }
}
