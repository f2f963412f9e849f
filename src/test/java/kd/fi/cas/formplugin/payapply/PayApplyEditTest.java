/*
 * Tests the payment application bill edit form on a new bill over the shared payment-application
 * rows. Each test opens a fresh bill, which takes its orgs, currency, payer account and settlement
 * type from org 1. It then sets the payment type, payee rows and pay rows through the model and
 * invokes operations and toolbar items. Finally it checks values, field states, shown pickers and
 * notifications. Helpers build two supplier rows of 300 and 200 with matching pay rows, and can
 * optionally tie a draft to the second pay row.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class PayApplyEditTest extends FormTestBase {

    private FormView view;

    private IDataModel model;

    @Before
    public void openNewBill() {
        PayApplyData.load();
        view = Host.open("cas_payapplybill", null, params());
        model = view.getModel();
    }

    private static long id(Object value) {
        return ((DynamicObject) value).getLong("id");
    }

    /** Two supplier rows of 300 (S1) and 200 (S2, no bank), with pay rows of the same amounts. */
    private void twoRows() {
        model.setValue("billno", "P1");
        model.setValue("paymenttype", 41);
        // A new bill already holds one row in each entry, so one more each gives rows 0 and 1.
        model.createNewEntryRow("cas_payapplyentry");
        model.createNewEntryRow("cas_payinfo");
        for (int row = 0; row < 2; row++) {
            model.setValue("e_payeetype", "bd_supplier", row);
            // Row 0 gets supplier 51 and 300, and row 1 gets supplier 52 and 200, so the totals
            // come to 500.
            model.setValue("e_payee", 51 + row, row);
            model.setValue("e_payeeamount", 300 - 100 * row, row);
            model.setValue("entry_payeeamount", 300 - 100 * row, row);
        }
    }

    @Test
    public void aNewBillTakesTheUsersFundOrgItsCurrencyAccountAndSettlementType() {
        assertEquals(1L, id(model.getValue("applyorg")));
        assertEquals(1L, id(model.getValue("payorg")));
        assertEquals(11L, id(model.getValue("payeecurrency")));
        assertEquals(61L, id(model.getValue("payeracctbank")));
        // Default settlement type 31 is set on both the first apply row and the first pay row.
        assertEquals(31L, id(model.getValue("e_settlementtype", 0)));
        assertEquals(31L, id(model.getValue("entry_settlementtype", 0)));
        assertEquals("counter", model.getValue("entry_paymentchannel", 0));
        // The refresh button is hidden on a new bill, and the push test shows it becoming visible
        // later.
        assertEquals(Boolean.FALSE, view.isVisible("bar_refresh"));
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    public void aPayOrgThatIsNoFundOrgIsClearedAndAnUnfinishedInitIsTold() {
        // Clearing org 1's fund flag makes a new bill leave the pay org empty. Restoring the flag
        // and marking the init unfinished gives a tip instead.
        DynamicObject org = DataStore.find("bos_org", 1);
        org.set("fisbankroll", false);
        DataStore.save(org);
        assertNull(Host.open("cas_payapplybill", null, params()).getModel().getValue("payorg"));
        org.set("fisbankroll", true);
        DataStore.save(org);
        DynamicObject init = DataStore.find("cas_cashmgtinit", 21);
        init.set("isfinishinit", false);
        DataStore.save(init);
        assertEquals(Collections.singletonList("tip: 付款组织未结束初始化。"),
            Host.open("cas_payapplybill", null, params()).getNotifications());
    }

    @Test
    public void payeeRowsAddUpIntoTheHeaderAndADeletedRowLeavesTheTotal() {
        twoRows();
        assertEquals(0, new BigDecimal(500).compareTo((BigDecimal) model.getValue("payeeamount")));
        // Deleting row 1 takes its 200 off the header, leaving 300.
        model.deleteEntryRow("cas_payapplyentry", 1);
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) model.getValue("payeeamount")));
    }

    @Test
    public void aSupplierPayeeBringsItsDefaultBankRowAndACurrencyChangeClearsIt() {
        twoRows();
        // Supplier 51's bank row fills in the account number, name and bank, and locks the name
        // field.
        assertEquals("6222001", model.getValue("e_payeeaccbanknum", 0));
        assertEquals("S one", model.getValue("e_accountname", 0));
        assertEquals(71L, id(model.getValue("e_payeebank", 0)));
        assertEquals(Boolean.FALSE, view.isEnabled("e_accountname[0]"));
        // Switching the currency to USD clears the bank details that were filled from the CNY bank
        // row.
        model.setValue("payeecurrency", 12);
        assertEquals("", model.getValue("e_payeeaccbanknum", 0));
        assertNull(model.getValue("e_payeebank", 0));
    }

    @Test
    public void anAccountNumberOnARowWithoutPayeeIsRefused() {
        model.setValue("paymenttype", 41);
        model.setValue("e_payeetype", "bd_supplier", 0);
        // An account number typed before any payee is refused and reset to empty.
        model.setValue("e_payeeaccbanknum", "6222001", 0);
        assertEquals(Collections.singletonList("tip: 请先选择收款人。"), view.getNotifications());
        assertEquals("", model.getValue("e_payeeaccbanknum", 0));
    }

    @Test
    public void paymentTypesFixThePayeeType() {
        // Type 42 makes org 1 itself the payee and locks the payee name. Type 43 sets the payee
        // type to org and locks it, but leaves the payee empty and the name editable.
        model.setValue("paymenttype", 42);
        assertEquals("bos_org", model.getValue("e_payeetype", 0));
        assertEquals(1L, id(model.getValue("e_payee", 0)));
        assertEquals(Boolean.FALSE, view.isEnabled("e_payeename[0]"));
        model.setValue("paymenttype", 43);
        assertEquals("bos_org", model.getValue("e_payeetype", 0));
        assertNull(model.getValue("e_payee", 0));
        assertEquals(Boolean.FALSE, view.isEnabled("e_payeetype[0]"));
        assertEquals(Boolean.TRUE, view.isEnabled("e_payeename[0]"));
    }

    @Test
    public void payeeButtonsNeedAPayeeTypeAndAPaymentType() {
        // The first click lacks a payee type and the second lacks a payment type, and neither
        // opens a picker.
        view.getControl("e_payeename").click();
        model.setValue("e_payeetype", "bd_supplier", 0);
        view.getControl("e_payeeaccbanknum").click();
        assertEquals(Arrays.asList("tip: 请先选择收款人类型。", "tip: 请先选择付款类型。"), view.getNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void theSupplierPickerLeavesOutSuppliersOnHoldAndTheAccountButtonListsTheirBankRows() {
        model.setValue("paymenttype", 41);
        model.setValue("e_payeetype", "bd_supplier", 0);
        // Without a payee the account button is refused, while the name button opens the supplier
        // picker filtered to payhold 0. Once supplier 51 is set, the account button opens a
        // supplier-based list.
        view.getControl("e_payeeaccbanknum").click();
        view.getControl("e_payeename").click();
        ListShowParameter picker = (ListShowParameter) view.getShownForms().get(0).getFormShowParameter();
        assertEquals("bd_supplier", picker.getBillFormId());
        assertEquals("[payhold = 0]", picker.getListFilterParameter().allFilters().toString());
        model.setValue("e_payee", 51, 0);
        view.getControl("e_payeeaccbanknum").click();
        ListShowParameter banks = (ListShowParameter) view.getShownForms().get(1).getFormShowParameter();
        assertEquals("bd_supplier", banks.getBillFormId());
        assertEquals(Collections.singletonList("tip: 请先选择收款人。"), view.getNotifications());
    }

    @Test
    public void draftsThatDoNotCoverAPayRowAreConfirmedBeforeSubmitOnAnyPayRow() {
        twoRows();
        data("{'cdm_receivablebill': [{'id': 91, 'draftbillno': 'D91', 'amount': 150}]}");
        // The draft of 150 does not match pay row 2's 200, so submit stops and asks. Answering Yes
        // submits the bill, which moves it to status B.
        model.setValue("entry_draftbill", Collections.singletonList(91), 1);
        model.setValue("entry_draftamttotal", 150, 1);
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("confirm: 第2行，已选票据票面金额合计与收款金额不相等，请确认是否继续？ YesNo",
            view.getNotifications().get(0));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", DataStore.select("cas_payapplybill", null).get(0).getString("billstatus"));
    }

    /** Two rows, draft 91 paying pay row 2 (as the draft entry says), and this pay row selected. */
    private void twoRowsWithADraftOnTheSecond(int selected) {
        twoRows();
        // The draft entry points at pay row 2 through srcbillindex, which counts rows from one.
        data("{'cdm_receivablebill': [{'id': 91, 'draftbillno': 'D91', 'amount': 200}]}");
        model.setValue("entry_draftbill", Collections.singletonList(91), 1);
        model.createNewEntryRow("cas_draftinfo");
        model.setValue("draftbillinfo", 91, 0);
        model.setValue("srcbillindex", 2, 0);
        ((EntryGrid) view.getControl("cas_payinfo")).selectRows(selected);
    }

    @Test
    public void movingAPayRowUpRenumbersTheDraftsOfTheRows() {
        twoRowsWithADraftOnTheSecond(1);
        // Moving pay row 2 up makes it row 1, so row 0 now holds the 200 and the draft's index
        // becomes 1.
        view.invokeOperation("paymoveentryup");
        assertEquals(0, new BigDecimal(200).compareTo((BigDecimal) model.getValue("entry_payeeamount", 0)));
        assertEquals(1, model.getEntryRowEntity("cas_draftinfo", 0).getInt("srcbillindex"));
    }

    @Test
    public void deletingAPayRowRenumbersTheDraftsOfTheRowsAfterIt() {
        twoRowsWithADraftOnTheSecond(0);
        // Deleting pay row 1 shifts the old row 2 into its place, and the draft's index drops to
        // 1.
        view.invokeOperation("paydeleteentry");
        assertEquals(1, model.getEntryRowCount("cas_payinfo"));
        assertEquals(0, new BigDecimal(200).compareTo((BigDecimal) model.getValue("entry_payeeamount", 0)));
        assertEquals(1, model.getEntryRowEntity("cas_draftinfo", 0).getInt("srcbillindex"));
    }

    @Test
    public void pushNeedsAnAuditedBillWithMatchingTotalsAndNoFrozenSupplier() {
        twoRows();
        // Each step fails one push check, and the messages arrive in order. The first push comes
        // before audit, and the second with an apply row marked as changing. Next comes a push
        // with pay rows of 300 + 100 = 400 against apply rows of 500, which also reports frozen
        // supplier 52. The last comes with the bill flagged invalid.
        view.invokeOperation("save");
        view.clickItem("bar_pushtopaybill");
        view.invokeOperation("submit");
        view.invokeOperation("audit");
        model.getEntryRowEntity("cas_payapplyentry", 0).set("e_chgstatus", "1");
        view.clickItem("bar_pushtopaybill");
        model.setValue("entry_payeeamount", 100, 1);
        assertFalse(view.invokeOperation("push").isSuccess());
        model.getDataEntity().set("invalidflag", true);
        view.clickItem("bar_pushtopaybill");
        assertEquals(Arrays.asList("tip: 只有审核通过的申请单允许下推付款处理",
            "tip: 所选数据的申请分录数据存在变更中状态，不支持进行业务处理",
            "error: 申请明细分录和付款明细分录的收款总金额不一致，无法进行下推付款",
            "error: 收款人已冻结，不能执行该操作。", "tip: 已经作废单据，不支持进行业务处理"), view.getNotifications());
        // After these operations the refresh button is visible.
        assertEquals(Boolean.TRUE, view.isVisible("bar_refresh"));
    }

    @Test
    public void splittingNeedsAPayeeCurrency() {
        // Split passes while the default currency is set, and fails once the payee currency is
        // cleared.
        assertTrue(view.invokeOperation("paysplit").isSuccess());
        model.setValue("payeecurrency", null);
        assertFalse(view.invokeOperation("paysplit").isSuccess());
        assertEquals(Collections.singletonList("error: 收款币别为空，不允许拆分。"), view.getNotifications());
    }
}
