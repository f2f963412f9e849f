/*
 * Opens claim bills on the loaded notices and checks how the edit form derives amounts, fills
 * payer and type fields, picks and validates core bills, imports rows and refuses operations.
 * Notice 601 (RCN-1) is wholly unclaimed and sourced from detail 501, while notice 602 (RCN-2) is
 * partly claimed and has isaddfee set. Claim 701 is saved on RCN-1, 702 is audited on RCN-2, and
 * 703 is saved on RCN-2 with a reject reason. Receiving types 31 and 33 are flagged partial, while
 * 32 and 34 are not. Helpers read values back from the model and from combo controls.
 */
package kd.fi.cas.formplugin.recclaim.claimhandle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/** The claim bill: a claim of a bank receipt's notice by payer, core bills and amounts. */
public class ClaimHandleEditPluginTest extends FormTestBase {

    private static final String CLAIM = "cas_claimbill";

    @Before
    public void loadNoticeAndClaims() {
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'fisaccounting': true}],"
            + "'bos_user': [{'id': 1, 'number': 'U1', 'name': 'Ann'}],"
            + "'bd_currency': [{'id': 1, 'number': 'CNY', 'amtprecision': 2}],"
            + "'bd_accountbanks': [{'id': 11, 'number': '6222001', 'openorg': 1}],"
            + "'cas_fundflowitem': [{'id': 41, 'number': 'FF1', 'enable': '1'}],"
            + "'cas_receivingbilltype': [{'id': 31, 'number': 'RT1', 'biztype': '100', 'ispartreceivable': true, 'fundflowitem': 41},"
            + " {'id': 32, 'number': 'RT2', 'biztype': '101'}, {'id': 34, 'number': 'RT4', 'biztype': '109'},"
            + " {'id': 33, 'number': 'RT3', 'biztype': '110', 'default': '1', 'enable': '1', 'ispartreceivable': true}],"
            + "'bd_customer': [{'id': 51, 'number': 'C1', 'name': 'Cust A', 'enable': '1', 'status': 'C'},"
            + " {'id': 52, 'number': 'C2', 'name': 'Cust B', 'enable': '1', 'status': 'C'}],"
            + "'ar_finarbill': [{'id': 61, 'billno': 'AR-61', 'org': 1, 'currency': 1, 'settlestatus': 'unsettle', 'billstatus': 'C',"
            + "  'entry': [{'id': 611, 'seq': 1}]},"
            + " {'id': 62, 'billno': 'AR-62', 'org': 1, 'currency': 1, 'settlestatus': 'partsettle', 'billstatus': 'C',"
            + "  'entry': [{'id': 621, 'seq': 2}]}],"
            + "'bos_appparam': [{'app': 'cas', 'org': 0, 'key': 'cs117', 'value': '1'}],"
            + "'bei_transdetail_cas': [{'id': 501, 'billno': 'TD-501'}],"
            + "'cas_claimcenterbill': [{'id': 601, 'billno': 'RCN-1', 'org': 1, 'currency': 1, 'sourceid': 501,"
            + "  'reamount': 1500, 'unclaimamount': 1500, 'claimstatus': '1', 'creator': 1},"
            + " {'id': 602, 'billno': 'RCN-2', 'org': 1, 'currency': 1, 'reamount': 800, 'unclaimamount': 300,"
            + "  'claimedamount': 500, 'claimstatus': '2', 'isaddfee': true}],"
            + "'cas_claimbill': [" + claim(701, "RCN-1", "'oppunit': 'Cust A', 'tradedetailno': 'TD-501'")
            + "," + claim(702, "RCN-2", "'billstatus': 'C', 'handlestatus': '0', 'paymenttype': 'bd_customer',"
                + " 'recpayer': '52', 'bizdate': '2024-03-01', 'auditdate': '2024-03-02'")
            + "," + claim(703, "RCN-2", "'rejectreason': 'wrong customer', 'isnoticemerge': true") + "]}");
    }

    /**
     * Builds one claim-bill JSON object. Id 701 points to notice 601 and any other id to 602, and
     * each has one row of receiving type 31 settled by org 1. The extra fields are appended after
     * the common ones.
     */
    private static String claim(long id, String notice, String fields) {
        return "{'id': " + id + ", 'claimno': '" + notice + "', 'sourceid': '" + (id == 701 ? 601 : 602)
            + "', 'claimtype': '1', 'billstatus': 'A', 'org': 1, 'currency': 1, 'accountbank': 11, 'businesstype': 'rec',"
            + " 'recpaytype': 31, 'creator': 1, 'entryentity': [{'e_receivingtype': 31, 'e_settleorg': 1}], " + fields + "}";
    }

    private static FormView open(long pk) {
        return Host.open(CLAIM, pk, new HashMap<>());
    }

    /**
     * Lists combo item values in the control's order, so tests can compare the options offered.
     */
    private static List<String> items(FormView view, String combo) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl(combo)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    private static String amount(IDataModel model, String field, int row) {
        // Stripping trailing zeros lets a value held as 940.00 compare as the string 940. Row -1
        // is passed for header fields.
        return ((BigDecimal) model.getValue(field, row)).stripTrailingZeros().toPlainString();
    }

    /**
     * Acts on the form now active over the given view, as a picker or dialog would, returning the
     * data before closing it.
     */
    private static void returnAndClose(FormView view, Object data) {
        FormView shown = view.active();
        shown.returnDataToParent(data);
        shown.close();
    }

    @Test
    public void amountsSplitOverTwoRowsAddUpToTheClaimAmount() {
        IDataModel model = open(701).getModel();
        model.setValue("e_receivableamt", 1000, 0);
        model.setValue("e_discountamt", 50, 0);
        model.setValue("e_fee", 10, 0);
        model.createNewEntryRow("entryentity");
        model.setValue("e_receivableamt", 500, 1);
        // Row 0: 1000 receivable minus 50 discount minus 10 fee gives 940 actual. Row 1 has no
        // deductions.
        assertEquals("940", amount(model, "e_actamt", 0));
        assertEquals("500", amount(model, "e_actamt", 1));
        // The claim amount is 1000 + 500 = 1500, the receivable total, not the 1440 actual total.
        assertEquals("1500", amount(model, "claimamount", -1));
    }

    @Test
    public void deletingARowTakesItsAmountOffTheClaimAmount() {
        IDataModel model = open(701).getModel();
        model.setValue("e_receivableamt", 1000, 0);
        model.createNewEntryRow("entryentity");
        model.setValue("e_receivableamt", 500, 1);
        model.deleteEntryRow("entryentity", 1);
        // Removing row 1 leaves only row 0's 1000.
        assertEquals("1000", amount(model, "claimamount", -1));
    }

    @Test
    public void withActualAmountsEnteredTheReceivableIsDerived() {
        // The cs117 value 2 at org 1 sits beside the value 1 at org 0, and with it the actual
        // column becomes editable.
        data("{'bos_appparam': [{'app': 'cas', 'org': 1, 'key': 'cs117', 'value': '2'}]}");
        FormView view = open(701);
        assertEquals(Boolean.TRUE, view.isEnabled("e_actamt[0]"));
        view.getModel().setValue("e_discountamt", 5, 0);
        view.getModel().setValue("e_actamt", 93, 0);
        // Working back: 93 actual plus 5 discount gives 98 receivable.
        assertEquals("98", amount(view.getModel(), "e_receivableamt", 0));
    }

    @Test
    public void openingCopiesTheNoticeAndFindsThePayeeByTheCounterpartyName() {
        FormView view = open(701);
        IDataModel model = view.getModel();
        assertEquals("1", model.getValue("claimstatus"));
        assertEquals("1500", amount(model, "unclaimamount", -1));
        // Customer 51 is found by matching its name to the claim's counterparty, Cust A.
        assertEquals(51L, ((DynamicObject) model.getValue("recbasepayee")).getPkValue());
        assertEquals("bd_customer", model.getValue("paymenttype"));
        // With the partial type 31, three payer types and these four core bill types are offered.
        assertEquals(Arrays.asList("bd_customer", "bd_supplier", "bos_user"), items(view, "paymenttype"));
        assertEquals(Arrays.asList("ar_finarbill", "sm_salorder", "conm_salcontract", "cas_paybill"), items(view, "e_corebilltype"));
        assertEquals(Boolean.FALSE, view.isVisible("inneraccount"));
        // Until multiple receiving types are switched on, the row's type column is locked.
        assertEquals(Boolean.FALSE, view.isEnabled("e_receivingtype[0]"));
    }

    @Test
    public void aClaimOfANoticeWithAnAuditedClaimTakesItsPayerAndIsLocked() {
        FormView view = open(703);
        IDataModel model = view.getModel();
        // Claim 703's notice RCN-2 already has audited claim 702, whose payer 52 and business date
        // are copied and locked.
        assertEquals("52", String.valueOf(model.getValue("recpayer")));
        assertEquals("2024-03-01", Host.display(model.getValue("bizdate")));
        assertEquals(Boolean.FALSE, view.isEnabled("recbasepayer"));
        assertEquals(Boolean.FALSE, view.isEnabled("e_fee[0]"));
        // Three notifications, in order: the copy from the audited claim, the reject reason, and
        // the merge tip naming the notice.
        assertEquals(Arrays.asList("tip: 通知单下已存在审核的认领信息，将使用已审核认领单的付款人类型、付款人信息、业务日期",
            "message: 认领单驳回原因:wrong customer", "tip: 该认领单所属的通知单已被合并人合并成编号RCN-2的认领通知单。"),
            view.getNotifications());
    }

    @Test
    public void aSettlementCentreTypeAtAFinanceOrgShowsTheInnerAccount() {
        // Org 1 gets a finance-org record whose type has type 1, which is needed before the inner
        // account can show.
        data("{'bd_finorginfo': [{'id': 21, 'org': 1, 'finorgtype': 22}], 'bd_finorgtype': [{'id': 22, 'type': '1'}]}");
        FormView view = open(701);
        view.getModel().setValue("recpaytype", 34L);
        // Type 34 has biztype 109 and shows the inner account; switching back to 31 hides it
        // again.
        assertEquals(Boolean.TRUE, view.isVisible("inneraccount"));
        view.getModel().setValue("recpaytype", 31L);
        assertEquals(Boolean.FALSE, view.isVisible("inneraccount"));
    }

    @Test
    public void aTypeThatIsNotPartialHidesSettlementColumnsAndClearsCoreBills() {
        FormView view = open(701);
        IDataModel model = view.getModel();
        model.setValue("e_corebilltype", "ar_finarbill", 0);
        // Type 32 is not flagged partial. The settle-org column hides, the typed core number
        // shows, the row takes the header type, and its ar_finarbill core type is cleared.
        model.setValue("recpaytype", 32L);
        assertEquals(Boolean.FALSE, view.isVisible("e_settleorg"));
        assertEquals(Boolean.TRUE, view.isVisible("e_corebillnoinput"));
        assertEquals(32L, ((DynamicObject) model.getValue("e_receivingtype", 0)).getPkValue());
        assertEquals("", model.getValue("e_corebilltype", 0));
        assertEquals("bd_customer", model.getValue("paymenttype"));
        // A non-partial type offers five payer types and a different list of core bill types.
        assertEquals(5, items(view, "paymenttype").size());
        assertEquals(Arrays.asList("sm_salorder", "conm_salcontract", "cas_paybill", "er_repaymentbill", "fr_glreim_recbill"),
            items(view, "e_corebilltype"));
    }

    @Test
    public void pickedReceivablesFillThisRowAndAppendTheNext() {
        FormView view = open(701);
        IDataModel model = view.getModel();
        model.setValue("e_corebilltype", "ar_finarbill", 0);
        view.getControl("e_corebillno").click();
        ListView picker = (ListView) view.active();
        // The picker lists at entry level, so the keys selected below are the receivable rows 611
        // and 621.
        assertEquals("entry", ((ListShowParameter) picker.getFormShowParameter()).getListFilterParameter().getSelectEntity());
        // Both receivables of org 1 appear, the unsettled one and the partly settled one.
        assertEquals(Arrays.asList(61L, 62L), picker.getRows());
        picker.select(611L, 621L);
        // Picking two rows fills row 0 from the first and appends row 1 from the second.
        returnAndClose(view, picker.getSelectedRows());
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("AR-62", model.getValue("e_corebillno", 1));
        assertEquals(62L, model.getValue("e_corebillid", 1));
        assertEquals(621L, model.getValue("e_corebillentryid", 1));
        // The entry sequence is held as a string.
        assertEquals("2", model.getValue("e_corebillentryseq", 1));
        assertEquals("ar_finarbill", model.getValue("e_corebilltype", 1));
        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("e_corebillno", 1);
        // The index is 1 because the picker was the first form shown.
        assertEquals(62L, ((BillShowParameter) view.getShownForms().get(1).getFormShowParameter()).getPkId());
    }

    @Test
    public void pickingCoreBillsNeedsAType() {
        FormView view = open(701);
        // The first click, with no core type set, gives a tip. Then the settle org is cleared and
        // a type is set, so the second click fails on the settle org.
        view.getControl("e_corebillno").click();
        view.getModel().setValue("e_settleorg", null, 0);
        view.getModel().setValue("e_corebilltype", "sm_salorder", 0);
        view.getControl("e_corebillno").click();
        assertEquals(Arrays.asList("tip: 请先指定核心单据类型", "tip: 请先指定结算组织"), view.getNotifications());
        // Neither refused click opens a picker.
        assertEquals(view, view.active());
    }

    @Test
    public void aTypedCoreNumberNeedsATypeASettleOrgAndAnExistingBill() {
        FormView view = open(701);
        IDataModel model = view.getModel();
        // Each typed value is checked in turn: first with no type set, then AR-99, which is not
        // found, then AR-61, accepted silently, and finally AR-62 with no settle org.
        model.setValue("e_corebillno", "AR-61", 0);
        model.setValue("e_corebilltype", "ar_finarbill", 0);
        model.setValue("e_corebillno", "AR-99", 0);
        model.setValue("e_corebillno", "AR-61", 0);
        model.setValue("e_settleorg", null, 0);
        model.setValue("e_corebillno", "AR-62", 0);
        assertEquals(Arrays.asList("tip: 请先指定核心单据类型", "tip: 对应核心单据类型不存在此核心单据编号", "tip: 请先指定结算组织"),
            view.getNotifications());
        // The refused number is still kept in the field.
        assertEquals("AR-62", model.getValue("e_corebillno", 0));
    }

    @Test
    public void aCoreNumberTypedByHandLinksItsBill() {
        IDataModel model = open(701).getModel();
        model.setValue("e_corebilltype", "ar_finarbill", 0);
        model.setValue("e_corebillno", "AR-62", 0);
        // The typed number is resolved to its bill id, 62.
        assertEquals(62L, model.getValue("e_corebillid", 0));
    }

    @Test
    public void aNewCoreTypeClearsTheLinksAndAReceivableTakesTheClaimControl() {
        data("{'cas_claimcontrol': [{'id': 95, 'entry': [{'claimdimension': 'ar_finarbill_detaillayout', 'claimcomtrol': true}]}]}");
        IDataModel model = open(701).getModel();
        // A core bill id is set first so that the type change can be seen clearing it to 0.
        model.setValue("e_corebillid", 61L, 0);
        model.setValue("e_corebilltype", "ar_finarbill", 0);
        assertEquals(0L, ((Number) model.getValue("e_corebillid", 0)).longValue());
        // Claim control 95 has a row for the receivable layout with control on, and the claim row
        // copies it.
        assertEquals("ar_finarbill_detaillayout", model.getValue("claimdimension", 0));
        assertEquals(Boolean.TRUE, model.getValue("claimcomtrol", 0));
        model.setValue("e_corebilltype", "sm_salorder", 0);
        // A sales order has no control row, so the flag goes false.
        assertEquals(Boolean.FALSE, model.getValue("claimcomtrol", 0));
    }

    @Test
    public void importedRowsCoverTheEntryAndTheFaultyOnesAreReported() {
        FormView view = open(701);
        // The import operation opens cas_entryimport, whose returned map gives the method and the
        // rows.
        view.invokeOperation("entryimport");
        assertEquals("cas_entryimport", view.active().getFormShowParameter().getFormId());
        Map<String, Object> data = new HashMap<>();
        data.put("imptmethod", "cover");
        // Excel row 2 is valid and names its core type by display name. Row 3 has a non-numeric
        // amount, and row 4 has an unknown fund flow number.
        data.put("rowDatas", Arrays.asList(row("2", "e_receivableamt", "300", "e_fee", "5", "e_corebilltype", "财务应收单",
            "e_corebillno", "AR-61"), row("3", "e_receivableamt", "abc"), row("4", "e_fundflowitem.number", "FF9")));
        returnAndClose(view, data);
        IDataModel model = view.getModel();
        // Cover mode replaces the existing row, and only Excel row 2 is imported.
        assertEquals(1, model.getEntryRowCount("entryentity"));
        // 300 receivable minus 5 fee gives 295.
        assertEquals("295", amount(model, "e_actamt", 0));
        assertEquals(61L, model.getValue("e_corebillid", 0));
        assertEquals("ar_finarbill", model.getValue("e_corebilltype", 0));
        // The faulty rows are listed in one message by their Excel row and field.
        assertEquals("message: 部分数据导入异常, 请点击\"展示详情\"查看! (第 3 行: e_receivableamt 字段, 输入数据格式有误!\n"
            + "第 4 行: e_fundflowitem.number 字段,未找到对应的数据,请检查。\n)", view.getNotifications().get(0));
    }

    /**
     * Builds one imported row from the Excel row number plus field/value pairs. The pairs must
     * come in an even count, or pairs[i + 1] throws.
     */
    private static Map<String, String> row(String excelRow, String... pairs) {
        Map<String, String> row = new HashMap<>();
        row.put("excelrow", excelRow);
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    @Test
    public void adjustAndChangeOpenTheSavedBillOrAreRefused() {
        data("{'cas_claimbill': [{'id': 704, 'claimno': 'RCN-2', 'sourceid': '602', 'claimtype': '4', 'billstatus': 'A',"
            + " 'org': 1, 'currency': 1, 'businesstype': 'rec', 'recpaytype': 31, 'creator': 1}]}");
        FormView view = open(702);
        // Adjust on audited claim 702 is refused because saved claim 704, of claim type 4, already
        // exists on the same notice, and that claim is opened instead with a tip.
        assertFalse(view.invokeOperation("adjust").isSuccess());
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0).getFormShowParameter();
        assertEquals(704L, shown.getPkId());
        assertEquals("存在暂存的认领单，已帮您打开，无需新增新认领单。", shown.getCustomParam("showTips"));
        // Change on the audited claim goes on.
        assertTrue(view.invokeOperation("change").isSuccess());
        FormView unaudited = open(701);
        // Claim 701 is only saved, so change is refused.
        assertFalse(unaudited.invokeOperation("change").isSuccess());
        assertEquals("tip: 只有已审核的认领单才能调整或变更。", unaudited.getNotifications().get(0));
    }

    @Test
    public void multipleTypesUnlockRowsAndSwitchingOffAsksBeforeClearingThem() {
        FormView view = open(701);
        IDataModel model = view.getModel();
        // Turning on multiple types unlocks the row types and sets the header type to 33, the
        // enabled default type.
        model.setValue("multireceivingtype", true);
        assertEquals(Boolean.TRUE, view.isEnabled("e_receivingtype[0]"));
        assertEquals(33L, ((DynamicObject) model.getValue("recpaytype")).getPkValue());
        assertEquals(5, items(view, "paymenttype").size());
        model.setValue("multireceivingtype", false);
        assertEquals("confirm: 关闭多收款类型将自动清空认领明细收款类型，请确认是否继续？ YesNo", view.getNotifications().get(0));
        // Answering No turns the switch back on.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(Boolean.TRUE, model.getValue("multireceivingtype"));
        model.setValue("multireceivingtype", false);
        // Answering Yes clears the header type and the row's type.
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(model.getValue("recpaytype"));
        assertNull(model.getValue("e_receivingtype", 0));
    }

    @Test
    public void aNewRowTakesTheTypeTheSettleOrgAboveAndTheFundFlow() {
        IDataModel model = open(701).getModel();
        model.createNewEntryRow("entryentity");
        // The new row copies type 31 and settle org 1 from the row above, and fund flow 41 comes
        // from type 31.
        assertEquals(31L, ((DynamicObject) model.getValue("e_receivingtype", 1)).getPkValue());
        assertEquals(1L, ((DynamicObject) model.getValue("e_settleorg", 1)).getPkValue());
        assertEquals(41L, ((DynamicObject) model.getValue("e_fundflowitem", 1)).getPkValue());
    }

    @Test
    public void aNewHeaderTypeGivesEveryRowItsFundFlow() {
        data("{'cas_fundflowitem': [{'id': 42, 'number': 'FF2', 'enable': '1'}],"
            + "'cas_receivingbilltype': [{'id': 35, 'number': 'RT5', 'biztype': '100', 'ispartreceivable': true, 'fundflowitem': 42}]}");
        IDataModel model = open(701).getModel();
        model.createNewEntryRow("entryentity");
        // Type 35 carries fund flow 42, which is written to both rows, the new one included.
        model.setValue("recpaytype", 35L);
        assertEquals(42L, ((DynamicObject) model.getValue("e_fundflowitem", 0)).getPkValue());
        assertEquals(42L, ((DynamicObject) model.getValue("e_fundflowitem", 1)).getPkValue());
    }

    @Test
    public void theTradeNumberOpensTheBankDetailOfTheNotice() {
        FormView view = open(701);
        // The trade number opens detail 501, the source of the claim's notice 601.
        view.getControl("tradedetailno").click();
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0).getFormShowParameter();
        assertEquals("bei_transdetail_cas", shown.getFormId());
        assertEquals(501L, shown.getPkId());
        // A typed trade number is not kept; the field goes back to TD-501.
        view.getModel().setValue("tradedetailno", "TD-999");
        assertEquals("TD-501", view.getModel().getValue("tradedetailno"));
    }

    @Test
    public void aMergedNoticeListsItsNoticesAfterSavingAndCopyingNoRowTips() {
        // Notice 601 is reloaded as merged, and notice 611 points to it through mergeid.
        data("{'cas_claimcenterbill': [{'id': 601, 'billno': 'RCN-1', 'org': 1, 'currency': 1, 'sourceid': 501,"
            + " 'mergestatus': '1', 'claimstatus': '1'}, {'id': 611, 'billno': 'RCN-11', 'mergeid': 601, 'mergestatus': '2',"
            + " 'tradedetailno': 'TD-501', 'reamount': 900, 'oppunit': 'Cust A'}]}");
        FormView view = open(701);
        assertTrue(view.invokeOperation("save").isSuccess());
        // After the save, the detail grid holds notice 611's trade number and its 900 amount.
        DynamicObject detail = view.getModel().getEntryRowEntity("detailentryentity", 0);
        assertEquals("TD-501", detail.getString("e_billno"));
        assertEquals(0, new BigDecimal("900").compareTo(detail.getBigDecimal("e_reamount")));
        ((EntryGrid) view.getControl("detailentryentity")).hyperLinkClick("e_billno", 0);
        assertEquals(501L, ((BillShowParameter) view.getShownForms().get(0).getFormShowParameter()).getPkId());
        // Copy without a selected row is refused with a tip.
        view.invokeOperation("copyentryrow");
        assertEquals("tip: 请选中一行再进行操作", view.getNotifications().get(0));
    }

    @Test
    public void choosingAPayerBeforeItsTypeIsRefused() {
        FormView view = open(701);
        view.getModel().setValue("paymenttype", "");
        // With the payer type emptied, clicking the payer field opens nothing and gives a tip.
        view.getControl("recbasepayer").click();
        assertEquals(Arrays.asList("tip: 请先选择付款人类型"), view.getNotifications());
        assertEquals(view, view.active());
        view.getModel().setValue("paymenttype", "bd_customer");
        view.getModel().setValue("recbasepayer", 51L);
        // Choosing customer 51 stores its id as text in recpayer and its name in recviewpayer.
        assertEquals("51", String.valueOf(view.getModel().getValue("recpayer")));
        assertEquals("Cust A", view.getModel().getValue("recviewpayer"));
    }

    @Test
    public void aChangeClaimOfAFeeNoticeSharesTheSourceFeeByReceivable() {
        // Change claim 705, of claim type 3, on notice RCN-2, points to source claim 702 and has
        // two rows of 100.
        data("{'cas_claimbill': [{'id': 705, 'claimno': 'RCN-2', 'sourceid': '602', 'claimtype': '3', 'billstatus': 'A',"
            + " 'org': 1, 'currency': 1, 'businesstype': 'rec', 'recpaytype': 31, 'sourceclaimid': 702,"
            + " 'entryentity': [{'e_receivingtype': 31, 'e_receivableamt': 100}, {'e_receivingtype': 31, 'e_receivableamt': 100}]}]}");
        // Claim 702 is reloaded with row fees of 6 and 4, a source fee of 10 to share out.
        data("{'cas_claimbill': [" + claim(702, "RCN-2", "'billstatus': 'C', 'handlestatus': '0', 'paymenttype': 'bd_customer',"
            + " 'recpayer': '52', 'bizdate': '2024-03-01', 'entryentity': [{'e_fee': 6}, {'e_fee': 4}]") + "]}");
        IDataModel model = open(705).getModel();
        model.setValue("e_receivableamt", 200, 1);
        // Setting row 1 to 200 makes the receivables 100 and 200 out of 300, so the fee of 10 is
        // shared as 3.33 and 6.67.
        assertEquals("3.33", amount(model, "e_fee", 0));
        assertEquals("6.67", amount(model, "e_fee", 1));
        // Row 1's actual amount is 200 minus its 6.67 fee.
        assertEquals("193.33", amount(model, "e_actamt", 1));
    }
}
