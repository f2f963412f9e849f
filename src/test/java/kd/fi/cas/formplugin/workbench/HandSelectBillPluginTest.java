/*
 * Tests the hand bill choice dialog that opens when hand linking is on for org 1 and pay details
 * are confirmed on the cas_intelpay bench. Setup stores details 501–503 and 601 (a negative amount
 * with a blank counterpart number), payment bills 701–703 of 60, 70 and 100 on account 21, and one
 * receipt bill, then confirms 501 (100) to open the dialog. pick sets the dialog row, opens the
 * bill list through the bill number, returns the chosen bills and closes the list. On btnok, the
 * total is compared with the bills' amounts and the outcome shows as notifications and stored
 * fields.
 */
package kd.fi.cas.formplugin.workbench;

import static kd.fi.cas.formplugin.workbench.WorkbenchData.data;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.detail;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.field;
import static kd.fi.cas.formplugin.workbench.WorkbenchData.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class HandSelectBillPluginTest extends FormTestBase {

    /**
     * The bench list, shared with the dialog through confirm.
     */
    private ListView bench;

    /**
     * The open choice dialog. Tests that need other details close it and replace it.
     */
    private FormView choice;

    @Before
    public void openChoice() {
        WorkbenchData.load();
        WorkbenchData.handLink(1);
        data("{'bei_transdetail_cas': [" + detail(501, 5, 100, "") + ", " + detail(502, 6, 50, "") + ", "
            + detail(503, 7, 50, "") + ", " + detail(601, 8, -30, "'oppbanknumber': ''") + "],"
            + " 'cas_paybill': [" + bill(701, 60) + ", " + bill(702, 70) + ", " + bill(703, 100) + "],"
            + " 'cas_recbill': [{'id': 901, 'billno': 'RB901', 'accountbank': 21, 'currency': 11, 'billstatus': 'C',"
            + " 'actrecamt': 30, 'unmatchamountrec': 30, 'matchflag': '0'}]}");
        bench = WorkbenchData.open("cas_intelpay");
        choice = confirm(501L);
    }

    /**
     * Builds a confirmed payment bill on account 21 in currency 11 whose total and unmatched
     * amounts are both the given amount.
     */
    private static String bill(long id, int amount) {
        return "{'id': " + id + ", 'billno': 'PB" + id + "', 'billtype': 95, 'payeracctbank': 21, 'dpcurrency': 11,"
            + " 'billstatus': 'C', 'totalpayamt': " + amount + ", 'unmatchamountpay': " + amount + ", 'matchflag': '0'}";
    }

    /** Confirms the details as posted, which opens the bill choice. */
    private FormView confirm(Object... details) {
        // Selecting the details before clicking recered decides both the dialog's side and its
        // total.
        bench.select(details);
        bench.clickItem("recered");
        return shown(bench);
    }

    /** Picks bills of the row's type in the list the bill number opens. */
    private void pick(int row, Object... bills) {
        // The current row decides which entry row receives the returned bills.
        choice.getModel().setEntryCurrentRowIndex("entryentity", row);
        choice.getControl("billno").click();
        ListView list = (ListView) shown(choice);
        list.select(bills);
        list.returnDataToParent(list.getSelectedRows());
        list.close();
    }

    private Object row(String field, int row) {
        return choice.getModel().getValue(field, row);
    }

    private static List<String> values(FormView form) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) form.getControl("billtype")).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    public void theTypesAreThoseOfThePaySideOrTheReceiptSideAndTheTotalIsShown() {
        // The pay side offers the agent payment bill type but not the receipt bill type, and the
        // labels show one detail totalling 100 at four decimals.
        assertTrue(values(choice).contains("cas_agentpaybill"));
        assertFalse(values(choice).contains("cas_recbill"));
        assertEquals("所选的1条交易明细中，", ((Label) choice.getControl("labelap")).getText());
        assertEquals("汇总金额为100.0000", ((Label) choice.getControl("labelap1")).getText());
        // A receipt-side dialog opened directly with type rec offers the opposite set of types.
        FormView rec = Host.open("cas_handselectbill", null, params("type", "rec", "selectId", "[601]",
            "totalamount", new BigDecimal(30)));
        assertTrue(values(rec).contains("cas_recbill"));
        assertFalse(values(rec).contains("cas_agentpaybill"));
    }

    @Test
    public void theTotalIsSpreadOverTheBillsAndMoreThanItIsPostedAfterAConfirm() {
        // The bill number cannot be picked before a bill type is set on the row.
        choice.getControl("billno").click();
        assertEquals("tip: 请先填写单据类型", last(choice));
        choice.getModel().setValue("billtype", "cas_paybill", 0);
        // The 100 is spread in pick order: 701 takes its full 60, and 702 takes only the 40 that
        // remain, although it carries 70.
        pick(0, 701L, 702L);
        assertEquals(0, new BigDecimal(60).compareTo((BigDecimal) row("matchamount", 0)));
        assertEquals(0, new BigDecimal(40).compareTo((BigDecimal) row("matchamount", 1)));

        // The bills total 130, more than 100, so a confirm comes first. Yes posts detail 501 as
        // hand linked with type "3" and writes its number TD501 into the bills' check flags.
        choice.invokeOperation("btnok");
        assertEquals("confirm: 所选单据合计金额不等于交易明细发生金额，是否继续关联？ OKCancel", last(choice));
        choice.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 手工关联入账成功!", last(bench));
        assertTrue((Boolean) field("bei_transdetail_cas", 501, "ishandlink"));
        assertEquals("3", field("bei_transdetail_cas", 501, "receredtype"));
        assertEquals("TD501", field("cas_paybill", 701, "bankcheckflag"));
        assertEquals("TD501", field("cas_paybill", 702, "bankcheckflag_tag"));
    }

    @Test
    public void billsOfLessThanTheTotalAreRefused() {
        choice.getModel().setValue("billtype", "cas_paybill", 0);
        // Bill 701 covers only 60 of 100, so btnok fails and the detail stays at type "0".
        pick(0, 701L);
        choice.invokeOperation("btnok");
        assertEquals("error: 所选业务单据未匹配合计金额不能小于交易明细金额。", last(choice));
        assertEquals("0", field("bei_transdetail_cas", 501, "receredtype"));
    }

    @Test
    public void everyRowKeepsTheFirstRowsTypeAndAChangeOfItClearsTheRows() {
        choice.getModel().setValue("billtype", "cas_paybill", 0);
        pick(0, 701L, 702L);
        // A later row cannot take a type that differs from row 0's, and keeps cas_paybill.
        choice.getModel().setValue("billtype", "cas_exchangebill", 1);
        assertEquals("tip: 所选单据类型必须相同,请检查。", last(choice));
        assertEquals("cas_paybill", row("billtype", 1));

        // Changing row 0's type asks before clearing. Yes copies the new type to every row and
        // resets bill ids to 0 and bill numbers to empty strings.
        choice.getModel().setValue("billtype", "cas_agentpaybill", 0);
        assertEquals("confirm: 所选单据类型已改变,分录后面数据将被清除,是否确认清除？ OKCancel", last(choice));
        choice.answerConfirm(MessageBoxResult.Yes);
        assertEquals("cas_agentpaybill", row("billtype", 1));
        assertEquals(0L, ((Number) row("billid", 0)).longValue());
        assertEquals("", row("billno", 1));

        // Clearing a bill number zeroes that row's amount.
        choice.getModel().setValue("billno", "", 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) row("amount", 0)));
    }

    @Test
    public void aPaymentBillOnTheReceiptSideNeedsTheCounterpartAccount() {
        // Detail 601 has a blank counterpart number, so a payment bill cannot be matched on the
        // receipt side.
        FormView rec = Host.open("cas_handselectbill", null, params("type", "rec", "selectId", "[601]",
            "accountbank", 21L, "currency", 11L, "orgId", 1L, "totalamount", new BigDecimal(30)));
        rec.getModel().setValue("billtype", "cas_paybill", 0);
        rec.getControl("billno").click();
        assertEquals("tip: 交易明细对方账号为空，无法匹配付款单。", last(rec));
    }

    @Test
    public void severalDetailsGoToOneBillRowOnly() {
        // The open dialog is closed before another one is opened for details 502 and 503, which
        // total 50 + 50 = 100.
        choice.close();
        choice = confirm(502L, 503L);
        choice.getModel().setValue("billtype", "cas_paybill", 0);
        pick(0, 701L, 702L);
        // Two details with two bills are refused, even after the over-total confirm.
        choice.invokeOperation("btnok");
        choice.answerConfirm(MessageBoxResult.Yes);
        assertEquals("tip: 多条交易明细只能关联一条业务单据,请检查。", last(choice));

        choice.getModel().deleteEntryRow("entryentity", 1);
        choice.getModel().setValue("billno", "", 0);
        // One bill of 100 equals the total, so it posts without a confirm and its tag joins both
        // detail numbers with a comma.
        pick(0, 703L);
        choice.invokeOperation("btnok");
        assertEquals("success: 手工关联入账成功!", last(bench));
        assertEquals("TD502,TD503", field("cas_paybill", 703, "bankcheckflag_tag"));
    }
}
