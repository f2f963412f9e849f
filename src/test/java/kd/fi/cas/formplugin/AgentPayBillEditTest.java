/*
 * Drives the agent pay bill form through a test host, as a user would. Each test starts from the
 * base records, opens a new or stored bill, sets fields, clicks items or answers dialogs, and then
 * checks the model, the notifications, the host log or the stored bill. Tests that need more
 * records pass them to data() before opening the bill. To check what one step logged, a test calls
 * log() and drops its text before the step, then reads log() after it.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.helper.AgentPayBillHelper;

public class AgentPayBillEditTest extends FormTestBase {

    /**
     * Runs before each test, so every bill opens over the same base records.
     */
    @Before
    public void loadBase() {
        data("{" + AgentPayData.BASE + "}");
    }

    /**
     * A null type opens the bill without the billtype parameter, which leaves the choice of type
     * to the form.
     */
    private static FormView newBill(String billType) {
        return Host.open("cas_agentpaybill", null, billType == null ? params() : params("billtype", billType));
    }

    /**
     * The key is cut from the bill text. For "{'id': 9, ..." the seven characters before 9 are
     * skipped and the text ends at the first comma, giving 9. Every bill passed in must therefore
     * start with its id. The log is taken after storing and before the open.
     */
    private static FormView stored(String bill) {
        data("{'cas_agentpaybill': [" + bill + "]}");
        Host.takeLog();
        return Host.open("cas_agentpaybill", DataStore.key(bill.substring(7, bill.indexOf(','))), params());
    }

    /**
     * Throws a NullPointerException when the reference field is empty, because getLong is then
     * called on null.
     */
    private static long id(FormView view, String field) {
        return ((DynamicObject) view.getModel().getValue(field)).getLong("id");
    }

    /**
     * Joins the entries with line breaks, so a check can look for one entry with contains.
     */
    private static String log() {
        return String.join("\n", Host.takeLog());
    }

    /** Employee rows with these amounts (each a row of its own). */
    private static FormView billWithRows(long[] payees, String... amounts) {
        return billWithRows("salary", payees, amounts);
    }

    /**
     * The payee type is set before any row exists. Row i gets its values right after it is
     * created, so this relies on the new bill having no rows of its own. Payees fill the first
     * rows in order, and any later rows keep no payee.
     */
    private static FormView billWithRows(String billType, long[] payees, String... amounts) {
        FormView view = newBill(billType);
        IDataModel model = view.getModel();
        model.setValue("payeetypelist", "bos_user");
        for (int i = 0; i < amounts.length; i++) {
            model.createNewEntryRow("entry");
            if (i < payees.length) {
                model.setValue("payee", payees[i], i);
            }
            model.setValue("e_amount", new BigDecimal(amounts[i]), i);
        }
        return view;
    }

    /**
     * Checks the reference values a fee bill opened from the opener gets by default. Without a
     * type parameter, the bill gets a different type and payment type.
     */
    @Test
    public void aNewBillTakesItsTypeFromTheOpenerAndTheOrgsDefaults() {
        FormView fee = newBill("fee");
        assertEquals(343122285806233600L, id(fee, "billtype"));
        assertEquals(52L, id(fee, "paymenttype"));
        assertEquals(7L, id(fee, "settletype"));
        assertEquals(31L, id(fee, "payeracctbank"));
        assertEquals(11L, id(fee, "basecurrency"));
        assertEquals("counter", fee.getModel().getValue("paymentchannel"));
        assertEquals(Boolean.FALSE, fee.getModel().getValue("isencryption"));

        FormView salary = newBill(null);
        assertEquals(343121063871251456L, id(salary, "billtype"));
        assertEquals(51L, id(salary, "paymenttype"));
    }

    /**
     * Pay account 32 brings bank 42 and offers counter, then online bank, as channels. Settlement
     * type 8 then clears the account, shows the cash account field and hides the
     * different-currency switch.
     */
    @Test
    public void thePayerAccountSetsBankAndChannelsAndCashSettlementSwitchesToACashAccount() {
        FormView view = newBill("salary");
        view.getModel().setValue("payeracctbank", 32L);
        assertEquals(42L, id(view, "payerbank"));
        List<ComboItem> channels = ((ComboEdit) view.getControl("paymentchannel")).getComboItems();
        assertEquals("counter", channels.get(0).getValue());
        assertEquals("onlinebank", channels.get(1).getValue());

        view.getModel().setValue("settletype", 8L);
        assertNull(view.getModel().getValue("payeracctbank"));
        assertEquals(Boolean.TRUE, view.isVisible("accountcash"));
        assertEquals(Boolean.FALSE, view.isVisible("isdiffcur"));
    }

    /**
     * The added pay account 33 is linked to online bank account 95 only, so its picker lists 95
     * and leaves 96 out. The list is read from the view the click made active.
     */
    @Test
    public void anOnlineBankChannelOffersThePayAccountsOnlineBankAccounts() {
        data("{'am_netbankacct': [{'id': 95}, {'id': 96}],"
            + "'bd_accountbanks': [{'id': 33, 'company': 1, 'bank': 41, 'currency': [11], 'netbank': [95]}]}");
        FormView view = newBill("salary");
        view.getModel().setValue("payeracctbank", 33L);
        view.getModel().setValue("paymentchannel", "onlinebank");
        assertEquals(Boolean.TRUE, view.isVisible("netbankacct"));
        view.getControl("netbankacct").click();
        assertEquals(Collections.singletonList(95L), ((kd.bos.mvc.list.ListView) view.active()).getRows());
    }

    /**
     * 1000 + 500.50 + 250 gives 1750.50 for both payamount and localamt, and each row's local
     * amount follows its own amount. Deleting row index 2 takes its 250 out, leaving 1500.50.
     */
    @Test
    public void rowsSumToThePayAmountAndADeletedRowIsTakenOut() {
        FormView view = billWithRows(new long[0], "1000", "500.50", "250");
        IDataModel model = view.getModel();
        assertEquals(new BigDecimal("1750.50"), model.getValue("payamount"));
        assertEquals(new BigDecimal("1750.50"), model.getValue("localamt"));
        assertEquals(new BigDecimal("500.50"), model.getValue("e_localamt", 1));

        model.deleteEntryRow("entry", 2);
        assertEquals(new BigDecimal("1500.50"), model.getValue("payamount"));
    }

    /**
     * The bill type's field control defaults isencryption to true on this fee bill. The typed
     * amounts still sum to 640 + 360.25 = 1000.25. After submit (status B), the stored second
     * row's encoded amount decodes back to 360.25.
     */
    @Test
    public void amountsTypedOnAnEncryptedBillAreCountedEncodedAndKeptBySubmit() {
        data("{'bos_billtype': [{'id': 343122285806233600, 'fieldcontrolentry': [{'fieldkey': 'isencryption',"
            + " 'defaultvalue': 'true'}]}]}");
        FormView view = billWithRows("fee", new long[] {61L, 62L}, "640", "360.25");
        IDataModel model = view.getModel();
        assertEquals(Boolean.TRUE, model.getValue("isencryption"));
        assertEquals(new BigDecimal("1000.25"), model.getValue("payamount"));
        assertEquals(new BigDecimal("360.25"), model.getValue("e_localamt", 1));

        view.clickItem("bar_submit");
        DynamicObject bill = DataStore.find("cas_agentpaybill", model.getDataEntity().getPkValue());
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(2, bill.getDynamicObjectCollection("entry").size());
        assertEquals(new BigDecimal("360.25"),
            AgentPayBillHelper.decodeAmount(bill.getDynamicObjectCollection("entry").get(1).getString("e_encryptamount")));
    }

    /**
     * String.replace swaps every "'e_amount': 1000" for an encoded 250. The two rows then sum to
     * 500, and rate 2 gives 1000.00 local. Submit keeps both rows.
     */
    @Test
    public void aStoredBillHoldingOnlyEncodedAmountsCountsThemDecoded() {
        FormView view = stored(AgentPayData.agentBill(9, "A", "'isencryption': true, ", 61, 62)
            .replace("'e_amount': 1000", "'e_encryptamount': '" + AgentPayBillHelper.encodeAmount(new BigDecimal("250")) + "'"));
        IDataModel model = view.getModel();
        model.setValue("exchangerate", new BigDecimal("2"));
        assertEquals(new BigDecimal("500"), model.getValue("payamount"));
        assertEquals(new BigDecimal("1000.00"), model.getValue("localamt"));
        view.clickItem("bar_submit");
        assertEquals(2, DataStore.find("cas_agentpaybill", 9L).getDynamicObjectCollection("entry").size());
    }

    /**
     * Three rows of 10 give 30, and 30 × 0.3333 = 9.999 rounds to 10.00. At rate 7 that is 70.00,
     * and the loss of -40.00 matches 30 − 70. Rows 0 and 1 each get 10 × 0.3333 = 3.33, and the
     * last row takes the rest: 10.00 − 6.66 = 3.34.
     */
    @Test
    public void anAgreedRateSharesTheConvertedAmountOutAndTheLastRowTakesTheRest() {
        FormView view = newBill("salary");
        IDataModel model = view.getModel();
        model.setValue("isdiffcur", true);
        model.setValue("dpcurrency", 12L);
        model.setValue("dpexchangerate", new BigDecimal("7"));
        model.setValue("agreedrate", new BigDecimal("0.3333"));
        for (int i = 0; i < 3; i++) {
            model.createNewEntryRow("entry");
            model.setValue("e_amount", BigDecimal.TEN, i);
        }
        assertEquals(new BigDecimal("10.00"), model.getValue("dpamt"));
        assertEquals(new BigDecimal("70.00"), model.getValue("dplocalamt"));
        assertEquals(new BigDecimal("-40.00"), model.getValue("lossamt"));
        assertEquals(new BigDecimal("3.33"), model.getValue("e_dpamt", 0));
        assertEquals(new BigDecimal("3.34"), model.getValue("e_dpamt", 2));
    }

    /**
     * Payee 61 from the base records fills the row's name, account, bank number, province and
     * email from that payee's record.
     */
    @Test
    public void anEmployeePayeeBringsTheAccountOfTheirPayeeRecord() {
        FormView view = billWithRows(new long[] {61L}, "100");
        IDataModel model = view.getModel();
        assertEquals("Ann", model.getValue("payeename", 0));
        assertEquals("6222001", model.getValue("payeeacctbank", 0));
        assertEquals("301", model.getValue("payeebanknumber", 0));
        assertEquals("GD", model.getValue("recprovince", 0));
        assertEquals("ann@x", model.getValue("recemail", 0));
    }

    /**
     * The row takes the record's account name "Zed O" rather than its name "Zed". The bank number
     * 302 is not in the added record, so it comes through the record's bank 46.
     */
    @Test
    public void aPayeeChosenByNameBringsTheAccountOfThePayeeRecordOfThatName() {
        data("{'er_payeer': [{'id': 76, 'number': 'E96', 'name': 'Zed', 'status': 'C', 'payeraccount': '6228096',"
            + " 'payerbank': 46, 'payeraccountname': 'Zed O'}]}");
        FormView view = newBill("salary");
        IDataModel model = view.getModel();
        model.setValue("payeetypelist", "bos_user");
        model.createNewEntryRow("entry");
        model.setValue("payeenamef7", 76L, 0);
        assertEquals("Zed O", model.getValue("payeename", 0));
        assertEquals("6228096", model.getValue("payeeacctbank", 0));
        assertEquals("302", model.getValue("payeebanknumber", 0));
    }

    /**
     * Clearing the name picker leaves in place the name the earlier pick brought.
     */
    @Test
    public void clearingThePayeeNameKeepsTheRowsName() {
        data("{'er_payeer': [{'id': 76, 'name': 'Zed', 'status': 'C', 'payeraccountname': 'Zed O'}]}");
        FormView view = newBill("salary");
        IDataModel model = view.getModel();
        model.setValue("payeetypelist", "bos_user");
        model.createNewEntryRow("entry");
        model.setValue("payeenamef7", 76L, 0);
        model.setValue("payeenamef7", null, 0);
        assertEquals("Zed O", model.getValue("payeename", 0));
    }

    /**
     * The first click, with no payee yet, gives the first tip. Supplier 81 has no bank info, so
     * the second click gives the second tip, although picking the supplier still filled the row's
     * name.
     */
    @Test
    public void theAccountPickerNeedsAPayeeAndAnExternalSupplierNeedsBankInfo() {
        data("{'bd_supplier': [{'id': 81, 'name': 'Sup'}]}");
        FormView view = newBill("fee");
        view.getModel().setValue("payeetypelist", "bd_supplier");
        view.getModel().createNewEntryRow("entry");
        view.getControl("payeeacctbank").click();
        view.getModel().setValue("payee", 81L, 0);
        assertEquals("Sup", view.getModel().getValue("payeename", 0));
        view.getControl("payeeacctbank").click();
        assertEquals(Arrays.asList("tip: 请先选择收款人！", "tip: 请维护对应客商的银行信息。"), view.getNotifications());
    }

    /**
     * Both changes raise the same confirm, which is checked on the first notification. No restores
     * bos_user and keeps the row. Yes clears the rows and sets payeetype.
     */
    @Test
    public void switchingThePayeeTypeOverFilledRowsAsksFirst() {
        FormView view = billWithRows(new long[] {61L}, "100");
        view.getModel().setValue("payeetypelist", "bd_supplier");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("bos_user", view.getModel().getValue("payeetypelist"));
        assertEquals(1, view.getModel().getEntryRowCount("entry"));

        view.getModel().setValue("payeetypelist", "bd_supplier");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("entry"));
        assertEquals("bd_supplier", view.getModel().getValue("payeetype"));
        assertEquals("confirm: 切换收款人类型将清空应维护的分录数据，是否继续？ OKCancel", view.getNotifications().get(0));
    }

    /**
     * Both imported rows name payee U62. Row 3's amount of -5 is reported as a bad format, so only
     * row 2 is added, with 300. The error comes back in a single message.
     */
    @Test
    public void anEntryImportKeepsGoodRowsAndReportsTheBadOnesOnce() {
        FormView view = newBill("salary");
        view.getModel().setValue("payeetypelist", "bos_user");
        view.invokeOperation("entryimport");
        FormView dialog = view.active();
        assertEquals("cas_entryimport", dialog.getFormShowParameter().getFormId());
        dialog.returnDataToParent(params("rowDatas", Arrays.asList(params("excelrow", "2", "payee.number", "U62",
            "e_amount", "300"), params("excelrow", "3", "payee.number", "U62", "e_amount", "-5"))));
        dialog.close();

        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("entry"));
        assertEquals("Bob", model.getValue("payeename", 0));
        assertEquals(new BigDecimal("300"), model.getValue("payamount"));
        assertEquals("message: 部分数据导入异常, 请点击\"展示详情\"查看! (第 3 行: e_amount 字段, 输入数据格式有误!\n)",
            view.getNotifications().get(0));
    }

    /**
     * With the payee type "other", the imported name goes straight into the row's payee name.
     */
    @Test
    public void anEntryImportOfOtherPayeesTakesTheirNames() {
        FormView view = newBill("salary");
        view.getModel().setValue("payeetypelist", "other");
        view.invokeOperation("entryimport");
        FormView dialog = view.active();
        dialog.returnDataToParent(params("rowDatas", Arrays.asList(params("excelrow", "2", "payee.name", "Carl",
            "e_amount", "300"))));
        dialog.close();

        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        assertEquals("Carl", view.getModel().getValue("payeename", 0));
    }

    /**
     * Row 1 has no remark, so submitting on the bei channel asks first. Answering Yes submits with
     * status B and drops the third, blank row, leaving 2 rows.
     */
    @Test
    public void submitOnTheBankInterfaceAsksAboutMissingRowInfoAndDropsEmptyRows() {
        FormView view = billWithRows(new long[] {61L, 62L}, "100", "200");
        view.getModel().setValue("e_remark", "salary", 0);
        view.getModel().createNewEntryRow("entry");
        view.getModel().setValue("paymentchannel", "bei");
        view.clickItem("bar_submit");
        assertEquals("confirm: 转账附言、收款行行号或者收款省市为空将不能正常提交银企，是否继续提交？ OKCancel",
            view.getNotifications().get(0));
        view.answerConfirm(MessageBoxResult.Yes);
        DynamicObject bill = DataStore.find("cas_agentpaybill", view.getModel().getDataEntity().getPkValue());
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(2, bill.getDynamicObjectCollection("entry").size());
    }

    /**
     * Pay on a bei channel bill is refused even though it is audited (C). A submitted bill (B) is
     * refused as not audited.
     */
    @Test
    public void payIsRefusedOnTheBankInterfaceAndBeforeAudit() {
        FormView bei = stored(AgentPayData.agentBill(1, "C", "", 61).replace("'counter'", "'bei'"));
        KDBizException channel = assertThrows(() -> bei.clickItem("bar_pay"));
        assertEquals("支付渠道为银企互联，请提交银企进行付款。", channel.getMessage());
        FormView submitted = stored(AgentPayData.agentBill(2, "B", "", 61));
        assertEquals("只有已审核的代发单才能付款。", assertThrows(() -> submitted.clickItem("bar_pay")).getMessage());
    }

    /**
     * Returns the business exception the action throws. Any other exception passes through, and
     * finishing without an exception fails the test.
     */
    private static KDBizException assertThrows(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            return e;
        }
        throw new AssertionError("no business error");
    }

    /**
     * With cs1046 set for org 1, pay on a different-currency bill opens the diffpay dialog with
     * currency 12. The values the dialog returns reach the pay operation's options, as the log
     * entry shows.
     */
    @Test
    public void aDifferentCurrencyBillConfirmsThePayInADialogFirst() {
        data("{'bos_appparam': [{'id': 92, 'app': 'cas', 'org': 1, 'key': 'cs1046', 'value': 'diff'}]}");
        FormView view = stored(AgentPayData.agentBill(3, "C", "'isdiffcur': true, 'dpcurrency': 12, 'agreedrate': 0.14, ", 61));
        view.clickItem("bar_pay");
        FormView dialog = view.active();
        assertEquals("cas_agentpaybill_diffpay", dialog.getFormShowParameter().getFormId());
        assertEquals(12L, dialog.getFormShowParameter().getCustomParam("dpcurrency"));
        log();
        dialog.returnDataToParent(params("agreedrate", "0.14", "dpamt", "140", "fee", "2", "agreedquotation", "0"));
        dialog.close();
        assertTrue(log().contains("operation pay (pay) succeeded [3] {agreedrate=0.14, dpamt=140, fee=2, agreedquotation=0}"));
    }

    /**
     * Cancelling pay on a paid bill (D) that has a voucher asks Yes/No with the bill number first.
     * Yes then runs cancelpay.
     */
    @Test
    public void cancelPayOfAPaidBillWithAVoucherAsksFirst() {
        FormView view = stored(AgentPayData.agentBill(4, "D", "'isvoucher': true, ", 61));
        view.clickItem("bar_cancelpay");
        assertEquals("confirm: (AP-4)单据已经生成凭证，是否继续取消付款？ YesNo", view.getNotifications().get(0));
        log();
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(log().contains("operation cancelpay (cancelpay) succeeded [4]"));
    }

    /**
     * With beforecommitbe among the signature operations for org 0, commit first asks the client
     * for a signature. It then runs beforecommitbe with signCallbackFlag, and after that commitbe.
     */
    @Test
    public void commitToBankWaitsForTheSignatureAndThenCommits() {
        data("{'bos_appparam': [{'id': 91, 'app': 'bos', 'org': 0, 'key': 'signoperations', 'value': 'beforecommitbe'}]}");
        FormView view = stored(AgentPayData.agentBill(5, "C", "", 61).replace("'counter'", "'bei'"));
        view.clickItem("bar_commitbe");
        String log = log();
        assertTrue(log.contains("client sign signbeforecommitbe"));
        assertTrue(log.contains("operation beforecommitbe (beforecommitbe) succeeded [5] {ishasright=true, signCallbackFlag=true"));
        assertTrue(log.contains("operation commitbe (commitbe) succeeded [5]"));
    }

    /**
     * Void reports failure while it waits on the confirm. Answering Yes runs invalid with
     * cancellation=yes.
     */
    @Test
    public void voidAsksFirstAndGoesOnWithTheCancellationFlag() {
        FormView view = stored(AgentPayData.agentBill(6, "C", "", 61));
        assertFalse(view.invokeOperation("invalid").isSuccess());
        assertEquals("confirm: 作废选中记录后,将无法恢复,确认要作废该记录吗？ OKCancel", view.getNotifications().get(0));
        log();
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(log().contains("operation invalid (invalid) succeeded [6] {cancellation=yes}"));
    }

    /**
     * Only the row of payee 61 gets the bank check flag, so deleting row 0 is refused with a tip.
     * Row 1 deletes, and payamount drops to the remaining 1000.
     */
    @Test
    public void aRowMatchedToABankTransactionIsNotDeleted() {
        FormView view = stored(AgentPayData.agentBill(7, "A", "", 61, 62).replace("'payee': 61,", "'payee': 61, 'e_bankcheckflag': 'F1',"));
        IDataModel model = view.getModel();
        model.setEntryCurrentRowIndex("entry", 0);
        view.invokeOperation("deleteentry");
        assertEquals(2, model.getEntryRowCount("entry"));
        assertEquals(Collections.singletonList("tip: 该分录匹配了交易明细，不能删除"), view.getNotifications());
        model.setEntryCurrentRowIndex("entry", 1);
        view.invokeOperation("deleteentry");
        assertEquals(1, model.getEntryRowCount("entry"));
        assertEquals(new BigDecimal("1000"), model.getValue("payamount"));
    }

    /**
     * An unsaved bill has no receipt record and only gets a tip. A stored paid bill opens the
     * cas_multitag form.
     */
    @Test
    public void aReceiptIsShownOnlyForASavedBill() {
        FormView unsaved = newBill("salary");
        unsaved.clickItem("viewreceipt");
        assertEquals(Collections.singletonList("tip: 暂无对应的电子回单记录！"), unsaved.getNotifications());
        FormView saved = stored(AgentPayData.agentBill(8, "D", "", 61));
        saved.clickItem("viewreceipt");
        assertEquals("cas_multitag", saved.active().getFormShowParameter().getFormId());
    }
}
