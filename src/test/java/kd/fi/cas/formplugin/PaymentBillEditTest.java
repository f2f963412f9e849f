/*
 * Drives the payment bill form and its list through the host stub by opening new or stored bills,
 * setting fields, clicking toolbar items and answering confirmations and dialogs. It then checks
 * field values, visibility, notifications, the stored bill and the log. Helpers store and open
 * bill 1001 from fixture JSON, reduce referenced objects to their ids and read the stored status
 * back. In these tests the status is A after save, B after submit, C when audited and D when paid.
 * A dialog opened by a click is answered through the form shown last, so each answer must follow
 * the click that opened it.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataImport;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.bos.stub.Print;

public class PaymentBillEditTest extends FormTestBase {

    /** Org 1 set up in CNY with a default payment type, settle type and an internal pay account. */
    @Before
    public void loadBasics() {
        // Account 81 is org 1's default pay account, in CNY and USD, with a balance of 2500;
        // account 82 holds only USD. Payment type 51 carries fund flow item 41, while type 52 is
        // flagged default. Settlement type 61 is the default one.
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Org One', 'fisaccounting': true}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'name': 'Yuan', 'sign': '¥', 'amtprecision': 2},"
            + "  {'id': 12, 'number': 'USD', 'sign': '$', 'amtprecision': 2}],"
            + "'bd_exratetable': [{'id': 21}],"
            + "'cas_cashmgtinit': [{'id': 31, 'org': 1, 'standardcurrency': 11, 'exratetable': 21, 'isfinishinit': true}],"
            + "'bos_billtype': [{'id': 103}, {'id': 104}, {'id': 105}],"
            + "'cas_fundflowitem': [{'id': 41}],"
            + "'cas_paymentbilltype': [{'id': 51, 'enable': '1', 'biztype': '999', 'fundflowitem': 41},"
            + "  {'id': 52, 'enable': '1', 'biztype': '110', 'default': '1'}],"
            + "'bd_settlementtype': [{'id': 61, 'settlementtype': '9', 'isdefault': true},"
            + "  {'id': 62, 'settlementtype': '4'}, {'id': 63, 'settlementtype': '6'}],"
            + "'bd_finorginfo': [{'id': 71, 'name': 'Bank One'}],"
            + "'bd_accountbanks': [{'id': 81, 'company': 1, 'openorg': 1, 'bank': 71, 'currency': [11, 12],"
            + "  'defaultcurrency': 11, 'isdefaultpay': true, 'acctclassify': 'I', 'issetbankinterface': true,"
            + "  'bankaccountnumber': '62220000'},"
            + "  {'id': 82, 'company': 1, 'bank': 71, 'currency': [12], 'defaultcurrency': 12, 'acctclassify': 'I'}],"
            + "'ifm_accountbalance': [{'id': 85, 'accountbank': 81, 'amount': 2500, 'bizdate': '2026-01-31'}],"
            + "'cas_accountcash': [{'id': 88, 'org': 1, 'openorg': 1, 'currency': [11], 'defaultcurrency': 11}],"
            + "'bd_bebank': [{'id': 93, 'name': 'ACME Bank', 'union_number': '102100'}],"
            + "'bd_supplier': [{'id': 91, 'number': 'SUP1', 'name': 'ACME'}]}");
    }

    private static FormView newBill() {
        // A new bill has no pk, and the payment type parameter OTR becomes the bill's entrance.
        return Host.open("cas_paybill", null, params("paymentType", "OTR"));
    }

    private static Object value(FormView view, String field) {
        Object value = view.getModel().getValue(field);
        // Referenced objects are reduced to their pk so that tests compare ids such as 11L rather
        // than whole objects; plain values pass through unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Object value(FormView view, String field, int row) {
        Object value = view.getModel().getValue(field, row);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "980.00" matches 980. The actual value must be a BigDecimal,
        // or the cast throws.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }


    private static void set(FormView view, String field, Object value) {
        view.getModel().setValue(field, value);
    }

    private static void set(FormView view, String field, Object value, int row) {
        view.getModel().setValue(field, value, row);
    }

    private static DynamicObject stored(Object pk) {
        // Returns the bill as the data store holds it, which tests use to check what operations
        // saved or deleted.
        return DataStore.find("cas_paybill", pk);
    }

    private static String status(Object pk) {
        return stored(pk).getString("billstatus");
    }

    /** Sets an app parameter of org 1. */
    private static void appParam(String app, String key, Object value) {
        // String values are quoted into the JSON, while booleans and numbers go in raw, so
        // appParam("cas", "cs116", 3) yields 'value': 3.
        data("{'bos_appparam': [{'app': '" + app + "', 'org': 1, 'key': '" + key + "', 'value': "
            + (value instanceof String ? "'" + value + "'" : value) + "}]}");
    }

    /** Closes the form shown last, returning this data to the bill. */
    private static void closeWith(FormView view, Object data) {
        // active() is the form shown last, so this answers the dialog that the previous click
        // opened.
        view.active().returnDataToParent(data);
        view.active().close();
    }

    /** Stores an audited bill of org 1 with these extra fields (JSON). */
    private static void storeBill(long id, String fields) {
        // Bills are numbered FK- followed by their id, and the expected messages for bill 1001
        // rely on that number.
        data("{'cas_paybill': [{'id': " + id + ", 'billno': 'FK-" + id + "', 'org': 1, 'billstatus': 'C',"
            + " 'billtype': 103, 'currency': 11, 'basecurrency': 11, 'dpcurrency': 11, " + fields + "}]}");
    }

    /** Stores bill 1001 as {@link #storeBill} does and opens it. */
    private static FormView openStored(String fields) {
        // Opens the bill with pk 1001L, and each call stores the bill again before opening it.
        storeBill(1001, fields);
        return Host.open("cas_paybill", 1001L, params());
    }

    @Test
    public void savedBillsOpenInTheLayoutOfTheirBillType() {
        // Bill type 104 opens the synonym layout with its caption, and a new bill of the cash
        // entrance uses the cash layout's caption.
        FormView view = openStored("'billtype': 104");
        assertEquals("cas_paybill_synonym", view.getFormShowParameter().getFormId());
        assertEquals("同名转账", view.getFormShowParameter().getCaption());
        FormView cash = Host.open("cas_paybill_cash", null, params("paymentType", "CASH"));
        assertEquals("现金存取", cash.getFormShowParameter().getCaption());
    }

    @Test
    public void newBillFillsTheDefaultsOfTheFirstAuthorizedOrg() {
        FormView view = newBill();
        // The first authorized org is 1. So the four currencies are its standard currency 11, the
        // payment type is 51 with its fund flow item 41, the bill type is 103 and the settlement
        // type is the default 61. The pay account is the default account 81, with its bank 71. The
        // balance label formats 2500 with the CNY sign and two decimals.
        assertEquals(1L, value(view, "org"));
        assertEquals("OTR", value(view, "entrance"));
        assertEquals(51L, value(view, "paymenttype"));
        assertEquals(51L, value(view, "e_paymenttype", 0));
        assertEquals(41L, value(view, "e_fundflowitem", 0));
        assertEquals(103L, value(view, "billtype"));
        assertEquals("bd_supplier", value(view, "payeetype"));
        List<String> payeeTypes = ((ComboEdit) view.getControl("payeetype")).getComboItems().stream()
            .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(Arrays.asList("bd_supplier", "bd_customer", "bos_user", "bos_org", "other"), payeeTypes);
        for (String currency : new String[] {"basecurrency", "currency", "dpcurrency", "feecurrency"}) {
            assertEquals(11L, value(view, currency));
        }
        assertEquals(61L, value(view, "settletype"));
        assertEquals(81L, value(view, "payeracctbank"));
        assertEquals(71L, value(view, "payerbank"));
        assertEquals("O1", value(view, "payernumber"));
        assertEquals(1L, value(view, "openorg"));
        assertEquals("counter", value(view, "paymentchannel"));
        assertEquals("¥2,500.00", ((Label) view.getControl("balancev")).getText());
    }

    @Test
    public void withoutAnAuthorizedOrgTheBillAsksForThePayer() {
        // With no org, the bill reports that a payer must be chosen and fills in no currency.
        DataStore.delete("bos_org", Arrays.asList((Object) 1L));
        FormView view = newBill();
        assertTrue(view.getNotifications().contains("error: 请先选择付款人"));
        assertNull(value(view, "currency"));
    }

    @Test
    public void lookupsAreLimitedByTheBill() {
        FormView view = newBill();
        // The currency picker is limited to the currencies of pay account 81, which are 11 and 12.
        // Account 81 lists no online bank accounts, so that picker's filter holds only id 0.
        view.getControl("currency").click();
        assertTrue(view.active().getModel() != null);
        String filter = String.valueOf(((kd.bos.list.ListShowParameter) view.active().getFormShowParameter())
            .getListFilterParameter().getFilter());
        assertTrue(filter, filter.contains("id in [11, 12]"));
        view.active().close();
        view.getControl("netbankacct").click();
        String netbank = String.valueOf(((kd.bos.list.ListShowParameter) view.active().getFormShowParameter())
            .getListFilterParameter().getQFilters());
        assertTrue(netbank, netbank.contains("id in [0]"));
    }

    @Test
    public void payerAccountAndSettleTypeCascade() {
        FormView view = newBill();
        set(view, "payeracctbank", 82L);
        // Account 82 holds only USD, so the currency becomes 12 and the fee account follows the
        // pay account. Settlement type 62 then clears the pay account and bank, and turns off and
        // hides the different-currency flag. Choosing cash account 88 through the change-payer
        // dialog brings in its default currency 11 and relabels the balance.
        assertEquals(12L, value(view, "currency"));
        assertEquals(82L, value(view, "feeactbank"));
        set(view, "settletype", 62L);
        assertNull(value(view, "payeracctbank"));
        assertNull(value(view, "payerbank"));
        assertEquals(Boolean.FALSE, value(view, "isdiffcur"));
        assertEquals(Boolean.FALSE, view.isVisible("isdiffcur"));
        view.getControl("changepayer").click();
        closeWith(view, params("org", DataStore.find("bos_org", 1L),
            "payeracctcash", DataStore.find("cas_accountcash", 88L)));
        assertEquals(88L, value(view, "payeracctcash"));
        assertEquals(11L, value(view, "currency"));
        assertEquals("账面余额：", ((Label) view.getControl("balancelb")).getText());
    }

    @Test
    public void choosingThePayeeFillsItsNameAccountAndBank() {
        FormView view = newBill();
        // The payee dialog returns name, account, bank and bank number. The account label groups
        // the digits by four, so 60001111 shows as "6000 1111". Changing the payee type clears the
        // name to an empty string and the bank to null.
        view.getControl("addpayeelb1").click();
        assertEquals("cas_addpayee", view.active().getFormShowParameter().getFormId());
        closeWith(view, params("payee", 91L, "payeename", "ACME",
            "payeebanknum", "60001111", "payeebank", 93L, "recbanknumber", "102100"));
        assertEquals("ACME", value(view, "payeename"));
        assertEquals("60001111", value(view, "payeebanknum"));
        assertEquals(93L, value(view, "payeebank"));
        assertEquals("6000 1111", ((Label) view.getControl("payeebanknumv")).getText());
        assertEquals(Boolean.TRUE, view.isVisible("flex_payeeinfo"));
        set(view, "payeetype", "bd_customer");
        assertEquals("", value(view, "payeename"));
        assertNull(value(view, "payeebank"));
    }

    @Test
    public void entryAmountsSumIntoTheHeaderInTheBaseCurrency() {
        // At rate 7, row 0 pays 100 − 10 = 90, with a local amount of 90 × 7 = 630, a payable
        // local amount of 100 × 7 = 700 and an unlock amount equal to the payable 100. Row 1 adds
        // 50, so the header pays 140, or 140 × 7 = 980.00 locally.
        FormView view = newBill();
        set(view, "currency", 12L);
        set(view, "exchangerate", 7);
        set(view, "e_payableamt", 100, 0);
        set(view, "e_discountamt", 10, 0);
        view.getModel().createNewEntryRow("entry");
        set(view, "e_payableamt", 50, 1);
        assertAmount("90", value(view, "e_actamt", 0));
        assertAmount("630", value(view, "e_localamt", 0));
        assertAmount("700", value(view, "e_payablelocamt", 0));
        assertAmount("100", value(view, "e_unlockamt", 0));
        assertAmount("140", value(view, "actpayamt"));
        assertAmount("980.00", value(view, "localamt"));
        set(view, "dpexchangerate", 6.9);
        set(view, "agreedrate", 1);
        set(view, "exchangerate", 7.0);
        // With a dp rate of 6.9 and the rate at 7.0, dpamt stays 140.00, dplocal is 140 × 6.9 =
        // 966.00 and the loss is 980 − 966 = 14.00.
        assertAmount("140.00", value(view, "dpamt"));
        assertAmount("966.00", value(view, "dplocalamt"));
        assertAmount("14.00", value(view, "lossamt"));
        // Deleting row 1 leaves only row 0's 90 in the header.
        view.getModel().deleteEntryRow("entry", 1);
        assertAmount("90", value(view, "actpayamt"));
    }

    @Test
    public void theRateFollowsTheCurrencyFromTheBillsRateTable() {
        // Table 21 holds USD to CNY at 6.9. In CNY the local amount equals the 100 entered; after
        // switching to USD the rate becomes 6.9 and the local amount 100 × 6.9 = 690.
        data("{'bd_exrate': [{'id': 15, 'exratetable': 21, 'sourcecurrency': 12, 'targetcurrency': 11, 'rate': 6.9}]}");
        FormView view = newBill();
        set(view, "e_payableamt", 100, 0);
        assertAmount("100", value(view, "localamt"));
        set(view, "currency", 12L);
        assertAmount("6.9", value(view, "exchangerate"));
        assertAmount("690", value(view, "localamt"));
    }

    @Test
    public void aDiscountAboveThePayableAmountIsRefused() {
        FormView view = newBill();
        set(view, "e_payableamt", 100, 0);
        set(view, "e_discountamt", 10, 0);
        set(view, "e_discountamt", -120, 0);
        // A discount of −120 exceeds the payable 100 in absolute value, so it is refused with a
        // tip and the previous 10 is restored.
        assertEquals("tip: 现金折扣绝对值不允许大于应付金额绝对值！", last(view));
        assertAmount("10", value(view, "e_discountamt", 0));
        set(view, "e_payableamt", 5, 0);
        // Lowering the payable to 5, below the discount of 10, is likewise reverted to 100.
        assertAmount("100", value(view, "e_payableamt", 0));
    }

    @Test
    public void multiplePaymentTypesTakeTheDefaultAndAskBeforeClearingRows() {
        FormView view = newBill();
        set(view, "multipaymenttype", true);
        // Turning on multiple payment types switches the header to type 52, the one flagged
        // default. Turning it off while a row has a type asks first: Cancel keeps the flag on, and
        // Yes clears both the header type and the row type.
        assertEquals(52L, value(view, "paymenttype"));
        set(view, "e_paymenttype", 51L, 0);
        set(view, "multipaymenttype", false);
        assertTrue(last(view).startsWith("confirm: 关闭多付款类型"));
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(Boolean.TRUE, value(view, "multipaymenttype"));
        set(view, "multipaymenttype", false);
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(value(view, "paymenttype"));
        assertNull(value(view, "e_paymenttype", 0));
    }

    @Test
    public void saveSubmitAuditAndPayMoveTheBillThroughItsStatuses() {
        FormView view = newBill();
        set(view, "billno", "FK-9");
        set(view, "payeename", "Payee one");
        set(view, "e_payableamt", 100, 0);
        view.getModel().createNewEntryRow("entry");
        // Two rows exist at save, but the stored bill checked after submit holds one, so the empty
        // second row is not kept.
        view.clickItem("bar_save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals("A", status(pk));
        view.clickItem("bar_beforesubmit");
        assertEquals("B", status(pk));
        assertEquals(1, stored(pk).getDynamicObjectCollection("entry").size());
        view.clickItem("bar_audit");
        // Audit followed by pay takes the bill to D; the cancel-pay item then shows and returns
        // the bill to C.
        view.clickItem("bar_pay");
        assertEquals("D", status(pk));
        assertEquals(Boolean.TRUE, view.isVisible("bar_cancelpay"));
        view.clickItem("bar_cancelpay");
        assertEquals("C", status(pk));
    }

    @Test
    public void aStoredBillOfAWholePaymentTypeIsSubmittedWithItsCoreBillsCleared() {
        // The stored row has payable 100, discount 10 and act 90, and cites a payable core bill.
        // After submit, the core bill number is emptied and the act amount reads 100, the payable
        // amount.
        FormView view = openStored("'billstatus': 'A', 'entrance': 'OTR', 'paymenttype': 51, 'payeename': 'P',"
            + " 'entry': [{'id': 10011, 'e_payableamt': 100, 'e_discountamt': 10, 'e_actamt': 90,"
            + " 'e_corebilltype': 'ap_finapbill', 'e_corebillno': 'AP-1', 'e_corebillentryseq': '1'}]");
        view.clickItem("bar_submit");
        assertEquals("B", status(1001L));
        DynamicObject row = stored(1001L).getDynamicObjectCollection("entry").get(0);
        assertEquals("", row.getString("e_corebillno"));
        assertAmount("100", row.get("e_actamt"));
    }

    @Test
    public void theOnlineBankAccountPickerOffersThePayAccountsOwn() {
        // Account 83 lists online bank account 96 only, so selecting it shows the picker field and
        // the picker offers 96 and not 95.
        data("{'am_netbankacct': [{'id': 95}, {'id': 96}],"
            + "'bd_accountbanks': [{'id': 83, 'company': 1, 'bank': 71, 'currency': [11], 'netbank': [96]}]}");
        FormView view = newBill();
        set(view, "payeracctbank", 83L);
        assertEquals(Boolean.TRUE, view.isVisible("netbankacct"));
        view.getControl("netbankacct").click();
        assertEquals(Arrays.asList((Object) 96L), ((kd.bos.mvc.list.ListView) view.active()).getRows());
    }

    @Test
    public void bankEnterprisePaymentNeedsTheReceivingBankNumberBeforeSubmit() {
        // With the bei channel and no receiving bank number, the first submit leaves a tip and the
        // bill saved at A. Once 102100 is filled in, the submit reaches B.
        data("{'bd_paymentidentify': [{'id': 97, 'type': '0'}]}");
        FormView view = newBill();
        set(view, "billno", "FK-9");
        set(view, "payeename", "Payee one");
        set(view, "paymentidentify", 97L);
        set(view, "paymentchannel", "bei");
        view.clickItem("bar_beforesubmit");
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals("tip: 单号FK-9的付款单支付渠道为银企互联，收款行行号不能为空，请补充。", last(view));
        assertEquals("A", status(pk));
        set(view, "recbanknumber", "102100");
        view.clickItem("bar_beforesubmit");
        assertEquals("B", status(pk));
    }

    @Test
    public void payingADraftBillNeedsItsDrafts() {
        // With the cdm draft parameter on, paying a bill of settlement type 63 is refused and the
        // bill stays at C. Once the cas parameter cs122 is also on, pay opens the draft picker,
        // and returning two draft ids completes the payment.
        appParam("cdm", "isdraft", true);
        FormView view = openStored("'settletype': 63");
        view.clickItem("bar_pay");
        assertEquals("tip: FK-1001 :结算方式类别为汇票的付款单不支持确认付款", last(view));
        assertEquals("C", status(1001L));
        appParam("cas", "cs122", true);
        view.clickItem("bar_pay");
        assertEquals("cas_payment_selectdraft", view.active().getFormShowParameter().getFormId());
        closeWith(view, Arrays.asList(11L, 12L));
        assertEquals("D", status(1001L));
    }

    @Test
    public void payWithTheDifferencePromptGoesOnFromItsDialog() {
        // With cs1046 set to paydate, pay opens a dialog whose amount is the bill's paid amount of
        // 100 and whose pay date defaults to the expected date. Returning a pay date completes the
        // payment.
        appParam("cas", "cs1046", "paydate");
        FormView view = openStored("'actpayamt': 100, 'expectdate': '2026-01-20'");
        view.clickItem("bar_pay");
        FormView dialog = view.active();
        assertEquals("cas_paybill_diffpay", dialog.getFormShowParameter().getFormId());
        assertAmount("100", dialog.getFormShowParameter().getCustomParam("payamount"));
        assertEquals("2026-01-20", Host.display(dialog.getModel().getValue("paydate")));
        closeWith(view, params("paydate", "2026-02-01"));
        assertEquals("D", status(1001L));
    }

    @Test
    public void cancelPayAsksAboutVouchersAndSettlements() {
        // With cs116 at 3, a bill with a voucher and a settlement record asks two confirmations in
        // turn, the voucher one first. Answering Yes to both cancels the payment back to C.
        appParam("cas", "cs116", 3);
        data("{'ap_settlerecord': [{'id': 5, 'mainbillentity': 'cas_paybill', 'mainbillid': 1001}]}");
        FormView view = openStored("'billstatus': 'D', 'isvoucher': true");
        view.clickItem("bar_cancelpay");
        assertEquals("confirm: (FK-1001)单据已经生成凭证，是否继续取消付款？ YesNo", last(view));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(last(view).startsWith("confirm: (FK-1001)单据已经完成结算，如果继续操作"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("C", status(1001L));
    }

    @Test
    public void billsWithSettlementRecordsRefuseUnauditAndShowTheirRecords() {
        // A settlement record naming bill 1001 as its main bill makes unaudit fail and keeps the
        // bill audited. View settle then lists the records; on a new bill with none it gives a
        // tip.
        data("{'ap_settlerecord': [{'id': 5, 'mainbillentity': 'cas_paybill', 'mainbillid': 1001}]}");
        FormView view = openStored("'actpayamt': 1");
        view.invokeOperation("unaudit");
        assertEquals("error: 已存在结算记录，导致操作失败。如需继续执行操作，请先反结算。", last(view));
        assertEquals("C", status(1001L));
        view.clickItem("viewsettle");
        assertEquals("ap_settlerecord", ((kd.bos.mvc.list.ListView) view.active()).getBillFormId());
        FormView fresh = newBill();
        fresh.clickItem("viewsettle");
        assertEquals("tip: 暂无结算记录。", last(fresh));
    }

    @Test
    public void aBillSettledAsTheAssistantBillIsNotVoidedAndShowsItsRecord() {
        // Here bill 1001 appears only as the assistant bill in a record's entry, which still
        // blocks voiding and still lets view settle list record 6.
        data("{'ap_settlerecord': [{'id': 6, 'mainbillentity': 'ap_finapbill', 'mainbillid': 9,"
            + " 'entry': [{'id': 61, 'asstbillentity': 'cas_paybill', 'asstbillid': 1001}]}]}");
        FormView view = openStored("'actpayamt': 1");
        view.invokeOperation("invalid");
        assertEquals("error: 已存在结算记录，导致操作失败。如需继续执行操作，请先反结算。", last(view));
        view.clickItem("viewsettle");
        assertEquals(Arrays.asList((Object) 6L), ((kd.bos.mvc.list.ListView) view.active()).getRows());
    }

    @Test
    public void deletingABillMadeFromAReceiptAsksFirst() {
        // A bill whose source is a receipt asks before delete. The stored bill survives until Yes,
        // and the log then shows that the form closed.
        FormView view = openStored("'billstatus': 'A', 'sourcebilltype': 'cas_recbill'");
        view.clickItem("bar_del");
        assertEquals("confirm: FK-1001付款单由内部收付协同业务自动生成，是否确认删除？ YesNo", last(view));
        assertTrue(stored(1001L) != null);
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(stored(1001L));
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("closed")));
    }

    @Test
    public void bankSubmitOfASignedOperationWaitsForTheSecondSignature() {
        // Without signed operations, commitbe runs directly. Once the bos parameter signoperations
        // names beforecommitbe for org 0, the click first asks the client to sign and cancels the
        // item. It then runs beforecommitbe with the sign flags, and only after that does commitbe
        // succeed.
        FormView view = openStored("'paymentchannel': 'bei'");
        view.clickItem("bar_commitbe");
        assertTrue(Host.takeLog().contains("[cas_paybill] operation commitbe (commitbe) succeeded [1001] {}"));
        data("{'bos_appparam': [{'app': 'bos', 'org': 0, 'key': 'signoperations', 'value': 'beforecommitbe'}]}");
        view.clickItem("bar_commitbe");
        List<String> log = Host.takeLog();
        int signed = log.indexOf("[cas_paybill] client sign signbeforecommitbe");
        assertEquals("[cas_paybill] item bar_commitbe cancelled", log.get(signed + 1));
        assertTrue(log.get(signed + 2).startsWith("[cas_paybill] operation beforecommitbe (beforecommitbe) succeeded [1001]"
            + " {ishasright=true, signCallbackFlag=true, signFirstSave=false, signResult="));
        assertTrue(log.subList(signed + 3, log.size()).contains("[cas_paybill] operation commitbe (commitbe) succeeded [1001] {}"));
    }

    @Test
    public void creditSettlementDrawsFromArrivals() {
        // Settlement type 64, together with the lc paymethod parameter 0, makes the settlement
        // number picker list arrivals. Picking arrival 804 fills in its bill number, keeps one
        // entry row and replaces the 77 entered with the arrival amount 2500.
        data("{'bd_settlementtype': [{'id': 64, 'settlementtype': '7'}],"
            + "'bos_appparam': [{'id': 3, 'app': 'lc', 'org': 1, 'key': 'paymethod', 'value': '0'}],"
            + "'lc_arrival': [{'id': 804, 'billno': 'AR-804', 'arrivalstatus': 'arrival_confirm', 'arrivalway': 'normal',"
            + "  'arrivalamount': 2500, 'flockamount': 0, 'isinit': '0', 'eassrcid': '', 'currency': 11}]}");
        FormView view = newBill();
        set(view, "e_payableamt", 77, 0);
        set(view, "settletype", 64L);
        view.getControl("settletnumber").click();
        assertEquals("lc_arrival", ((kd.bos.mvc.list.ListView) view.active()).getBillFormId());
        pick(view, 804L);
        assertEquals("AR-804", value(view, "settletnumber"));
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        assertAmount("2500", value(view, "actpayamt"));
    }

    @Test
    public void refundsMustBePositiveAndWithinThePaidAmount() {
        FormView view = newBill();
        set(view, "e_payableamt", 100, 0);
        set(view, "e_refundamt", -1, 0);
        // A refund of −1 is refused and reset to 0; 101 exceeds the payable 100 and is refused; 60
        // is kept.
        assertEquals("tip: 退款金额不能为零或者小于零", last(view));
        assertAmount("0", value(view, "e_refundamt", 0));
        set(view, "e_refundamt", 101, 0);
        assertEquals("tip: 退款金额不能大于付款金额", last(view));
        set(view, "e_refundamt", 60, 0);
        assertAmount("60", value(view, "e_refundamt", 0));
    }

    @Test
    public void crossBorderTypeAndApplicantFillTheirFields() {
        // Cross-border type 7 lists one field by caption, with default SWIFT, and that default
        // fills settlementmethod. recswiftcode is enabled but not listed in the type, so it stays
        // hidden. Choosing applicant user 8 copies the user's name and phone.
        data("{'bei_crosstrantype': [{'id': 7, 'entry': [{'id': 71, 'fieldname': '清算方式', 'defaultvalue': 'SWIFT'}]}],"
            + "'bei_crosstranfield': [{'id': 71, 'number': 'settlementmethod', 'enable': '1'},"
            + "  {'id': 72, 'number': 'recswiftcode', 'enable': '1'}],"
            + "'bos_user': [{'id': 8, 'name': 'Li', 'phone': '138'}]}");
        FormView view = newBill();
        set(view, "crosstrantype", 7L);
        assertEquals("SWIFT", value(view, "settlementmethod"));
        assertEquals(Boolean.FALSE, view.isVisible("recswiftcode"));
        set(view, "applyid", 8L);
        assertEquals("Li", value(view, "applyname"));
        assertEquals("138", value(view, "applyphone"));
    }

    @Test
    public void aCopyRestartsItsOpenAmountsAndDropsItsDrafts() {
        data("{'cas_paymentbilltype': [{'id': 53, 'enable': '1', 'biztype': '201', 'ispartpayment': true}],"
            + "'bos_billtype': [{'id': 101}]}");
        // The source bill has 40 left both to unlock and to settle, plus one draft row. Its copy
        // from the list restarts both amounts at the payable 100 and drops the draft and the apply
        // org. The copy also takes entrance AP and source type CAS, and starts at status A.
        storeBill(1001, "'billtype': 101, 'paymenttype': 53, 'applyorg': 1, 'payeetype': 'bd_supplier',"
            + " 'entry': [{'id': 1, 'e_payableamt': 100, 'e_unlockamt': 40, 'e_unsettledamt': 40}],"
            + " 'cas_draftinfo': [{'id': 2, 'transamount': 5}]");
        kd.bos.mvc.list.ListView list = Host.openList("cas_paybill", params());
        list.select(1001L);
        list.clickItem("tblcopy");
        FormView copy = list.active();
        assertEquals("AP", value(copy, "entrance"));
        assertAmount("100", value(copy, "e_unlockamt", 0));
        assertAmount("100", value(copy, "e_unsettledamt", 0));
        assertEquals("CAS", String.valueOf(value(copy, "sourcetype")));
        assertTrue(copy.getModel().getEntryEntity("cas_draftinfo").isEmpty());
        assertNull(value(copy, "applyorg"));
        assertEquals("A", value(copy, "billstatus"));
    }

    /**
     * Pushes receipt 401 of org 2, from a customer of the internal company given, to a payment
     * bill from the receipt list; the pushed bill opens new.
     */
    private static FormView pushedFromReceipt(long internalCompany) {
        // Receipt 401 belongs to org 2 and comes from customer 96, whose internal company decides
        // the org of the pushed bill. Org 2's default receiving account 83, at bank 72 with bebank
        // 93, supplies the payee's account details. The pushed bill is the form the receipt list
        // shows last.
        data("{'bos_org': [{'id': 2, 'number': 'O2', 'name': 'Org Two'}, {'id': 3, 'number': 'O3', 'name': 'Org Three'}],"
            + "'bd_customer': [{'id': 96, 'internal_company': " + internalCompany + "}],"
            + "'bd_finorginfo': [{'id': 72, 'name': 'Bank Two', 'bebank': 93}],"
            + "'bd_accountbanks': [{'id': 83, 'company': 2, 'bank': 72, 'bankaccountnumber': '62229999',"
            + "  'acctname': 'Org Two', 'isdefaultrec': true}],"
            + "'cas_recbill': [{'id': 401, 'billno': 'SK-1', 'org': 2, 'billstatus': 'C', 'payertype': 'bd_customer',"
            + "  'payer': 96, 'payeracctbank': 81, 'currency': 11, 'actrecamt': 95,"
            + "  'entry': [{'e_receivableamt': 100, 'e_discountamt': 5}]}]}");
        kd.bos.mvc.list.ListView receipts = Host.openList("cas_recbill", params());
        receipts.select(401L);
        receipts.invokeOperation("push");
        return receipts.active();
    }

    @Test
    public void aBillPushedFromAReceiptIsCompletedWithThePayeesAccountAndBank() {
        // With internal company 1, the pushed bill belongs to org 1 and pays org 2. Account 83
        // gives number 62229999 and name Org Two, and bank 72 gives payee bank 93 with its union
        // number 102100. The payer bank 71 comes from the receipt's account 81. The saved row pays
        // 95, the receipt's received amount after the discount of 5.
        FormView view = pushedFromReceipt(1);
        assertEquals("cas_paybill", view.getFormShowParameter().getFormId());
        assertEquals(1L, value(view, "org"));
        assertEquals(2L, value(view, "payee"));
        assertEquals("62229999", value(view, "payeebanknum"));
        assertEquals("Org Two", value(view, "recaccbankname"));
        assertEquals(93L, value(view, "payeebank"));
        assertEquals("102100", value(view, "recbanknumber"));
        assertEquals(11L, value(view, "basecurrency"));
        assertEquals(71L, value(view, "payerbank"));
        assertEquals(Boolean.FALSE, view.isEnabled("currency"));
        set(view, "billno", "FK-P1");
        view.clickItem("bar_save");
        DynamicObject saved = stored(view.getModel().getDataEntity().getPkValue());
        assertEquals("cas_recbill", saved.getString("sourcebilltype"));
        assertAmount("95", saved.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_actamt"));
    }

    @Test
    public void aBillPushedToAnOrgWithoutItsCashierSetupOpensReadOnly() {
        // Org 3 has no cashier setup, so the pushed bill opens for view only, with save disabled,
        // audit hidden and an error notification.
        FormView view = pushedFromReceipt(3);
        assertEquals(3L, value(view, "org"));
        assertEquals(kd.bos.bill.OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(Boolean.FALSE, view.isEnabled("bar_save"));
        assertEquals(Boolean.FALSE, view.isVisible("bar_audit"));
        assertEquals("error: 组织“Org Three”未进行出纳初始设置，请先进行初始设置。", last(view));
    }

    @Test
    public void anImportedBillIsCompletedByTheBillAndPrintedWithNamesForItsCodes() {
        // Bill type 101 gets number PUR and org 1's setup gains start period 9, so the import can
        // resolve the row's bill type by number.
        data("{'bos_billtype': [{'id': 101, 'number': 'PUR'}], 'bd_supplier': [{'id': 91, 'number': 'SUP1', 'name': 'ACME', 'enable': '1'}],"
            + "'bd_period': [{'id': 9}], 'cas_cashmgtinit': [{'id': 31, 'org': 1, 'standardcurrency': 11, 'exratetable': 21,"
            + "  'isfinishinit': true, 'startperiod': 9}]}");
        // The import fills in entrance AP, the payer number from org O1 and the dp currency 11,
        // none of which the row gives. Printing shows the base currency by name and the payee type
        // by its combo caption.
        List<Object> pks = DataImport.run("cas_paybill", JSON.parseArray("[{'billno': 'PI-1', 'org': {'number': 'O1'},"
            + " 'currency': {'number': 'CNY'}, 'billtype': {'number': 'PUR'}, 'payeetype': 'bd_supplier', 'payeenumber': 'SUP1',"
            + " 'entry': [{'e_payableamt': 100}]}]"), params("importtype", "new"));
        DynamicObject bill = stored(pks.get(0));
        assertEquals("AP", bill.getString("entrance"));
        assertEquals("O1", bill.getString("payernumber"));
        assertEquals(11L, bill.getDynamicObject("dpcurrency").getPkValue());
        FormView view = Host.open("cas_paybill", pks.get(0), params());
        DynamicObject printed = Print.run(view, "cas_paybill", pks.get(0)).get("cas_paybill").get(0);
        assertEquals("Yuan", printed.values().get("basecurrency"));
        assertEquals("供应商", printed.get("payeetype"));
    }

    @Test
    public void onlyASavedBillWarnsOfUnsavedChangesOnClose() {
        // Changing a stored bill and closing it logs one unsaved-changes line; the same change on
        // a new bill logs none, so exactly one such line is found.
        FormView view = openStored("'billstatus': 'C'");
        set(view, "billno", "FK-X");
        view.close();
        FormView fresh = newBill();
        set(fresh, "billno", "FK-Y");
        fresh.close();
        List<String> unsaved = Host.takeLog().stream().filter(line -> line.contains("unsaved changes"))
            .collect(Collectors.toList());
        assertEquals(1, unsaved.size());
    }
}
