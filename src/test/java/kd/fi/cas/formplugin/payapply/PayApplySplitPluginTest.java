/*
 * Exercises the pay-row split form, opened with a whole pay apply bill as JSON, the key of the pay
 * row being split and the split id of its apply row. The tests edit the form's model and invoke
 * its operations. They check row order and balances, copying and deleting rows, amount sign rules,
 * the OK checks with their confirmation and returned split, channel fallback, and settlement
 * numbers built from drafts. Each test reads notifications from the view, and reads the closing
 * result from the host log.
 */
package kd.fi.cas.formplugin.payapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class PayApplySplitPluginTest extends FormTestBase {

    /**
     * Apply row 1 (1000) has pay rows 11 (800, not paying, the row being split), 12 (200, paid) and
     * 13 (50, cancelled); apply row 2 has pay row 14.
     */
    private static final String BILL = "{'id': 1001, 'payorg': 1, 'payeecurrency': 11,"
        + "'cas_payapplyentry': [{'id': 1, 'e_splitid': '1', 'e_payeeamount': 1000, 'e_settlementtype': 31, 'e_chgstatus': '0'},"
        + "  {'id': 2, 'e_splitid': '2', 'e_payeeamount': 500}],"
        + "'cas_payinfo': [{'id': 11, 'entry_applyid': '1', 'entry_payeeamount': 800, 'entry_settlementtype': 31,"
        + "  'entry_payeraccbank': 61, 'entry_paycurrency': 11, 'entry_paymentchannel': 'counter'},"
        + "  {'id': 12, 'entry_applyid': '1', 'entry_payeeamount': 200, 'entry_paystatus': '3', 'entry_payeraccbank': 61,"
        + "  'entry_paycurrency': 11},"
        + "  {'id': 13, 'entry_applyid': '1', 'entry_payeeamount': 50, 'entry_paystatus': '4'},"
        + "  {'id': 14, 'entry_applyid': '2', 'entry_payeeamount': 500}]}";

    /**
     * Set by openSplit before each test; openWithRowTen replaces it together with model.
     */
    private FormView view;

    private IDataModel model;

    @Before
    public void openSplit() {
        PayApplyData.load();
        // Gives account 61 in currency 11 a balance of 5000. Only not-paying row 11 shows it; paid
        // row 12, with the same account and currency, shows 0.
        data("{'bei_bankbalance': [{'id': 95, 'accountbank': 61, 'currency': 11, 'amount': 5000, 'bizdate': '2024-01-02'}]}");
        // Re-serialises the single-quoted text as standard JSON. The key of row 11 is passed as
        // text and the apply row as its split id '1'.
        view = Host.open("cas_paysplit", null,
            params("bill", JSON.parseObject(BILL).toJSONString(), "pkValue", "11", "entry_applyid", "1"));
        model = view.getModel();
    }

    /**
     * Pay-row keys in displayed order. They come back as Long, so assertions compare against
     * values such as 12L.
     */
    private List<Object> payRows() {
        List<Object> ids = new ArrayList<>();
        model.getEntryEntity("cas_payinfo").forEach(row -> ids.add(row.getPkValue()));
        return ids;
    }

    /**
     * Returns 0 when the amount equals expected. The cast means a value that is not a BigDecimal
     * throws instead of comparing.
     */
    private static int compare(Object amount, int expected) {
        return new BigDecimal(expected).compareTo((BigDecimal) amount);
    }

    @Test
    public void theSplitShowsTheEntrysRowsSettledFirstWithTheirBalances() {
        // Only apply row 1 is shown, so pay row 14 of apply row 2 is left out. Paid row 12 and
        // cancelled row 13 come before row 11.
        assertEquals(1, model.getEntryRowCount("cas_payapplyentry"));
        assertEquals(Arrays.asList(12L, 13L, 11L), payRows());
        assertEquals(Boolean.FALSE, view.isVisible("e_chgstatus"));
        assertEquals(0, compare(model.getValue("entry_balance", 2), 5000));
        assertEquals(0, compare(model.getValue("entry_balance", 0), 0));
    }

    /** Opens the split with a not-paying row 10 ahead of row 11, the row being split, given as this key. */
    private void openWithRowTen(Object pkValue) {
        // Works only while BILL contains this exact text; row 10 then sits before row 11 in the
        // data with amount 0.
        String bill = BILL.replace("'cas_payinfo': [", "'cas_payinfo': [{'id': 10, 'entry_applyid': '1', 'entry_payeeamount': 0}, ");
        view = Host.open("cas_paysplit", null,
            params("bill", JSON.parseObject(bill).toJSONString(), "pkValue", pkValue, "entry_applyid", "1"));
        model = view.getModel();
    }

    @Test
    public void theRowBeingSplitLeadsTheNotPayingRows() {
        openWithRowTen("11");
        // Even though row 10 comes first in the data, row 11 is placed ahead of it among the
        // not-paying rows.
        assertEquals(Arrays.asList(12L, 13L, 11L, 10L), payRows());
    }

    @Test
    public void aLongKeyOfTheRowBeingSplitIsKeptAsTextForDeleteAndCopy() {
        // The key arrives as Long 11L but is held as the text '11'. Rows are then 12, 13, 11, 10,
        // so index 2 is row 11.
        openWithRowTen(11L);
        assertEquals("11", model.getValue("cas_payinfo_sel"));
        // Deleting the row being split is refused. The new row, at index 4, still copies row 11's
        // settlement type 31.
        model.deleteEntryRow("cas_payinfo", 2);
        view.invokeOperation("newentryinfo");
        assertEquals(Collections.singletonList("error: 只有未付款且非待拆分行才允许进行删除操作"), view.getNotifications());
        assertEquals(31L, model.getEntryRowEntity("cas_payinfo", 4).getLong("entry_settlementtype"));
    }

    @Test
    public void aNewRowCopiesTheRowBeingSplitOrTheSelectedOneAsNotPaying() {
        // With nothing selected the copy comes from row 11: settlement type 31 is kept, payer
        // account and channel are cleared, and status becomes '0'.
        view.invokeOperation("newentryinfo");
        DynamicObject copy = model.getEntryRowEntity("cas_payinfo", 3);
        assertEquals(31L, copy.getLong("entry_settlementtype"));
        assertNull(copy.get("entry_payeraccbank"));
        assertNull(copy.get("entry_paymentchannel"));
        assertEquals("0", copy.getString("entry_paystatus"));
        ((EntryGrid) view.getControl("cas_payinfo")).selectRows(new int[] {0});
        view.invokeOperation("newentryinfo");
        assertEquals("0", model.getEntryRowEntity("cas_payinfo", 4).getString("entry_paystatus"));
        assertEquals(5, new HashSet<>(payRows()).size());
    }

    @Test
    public void onlyNewNotPayingRowsCanBeDeleted() {
        // Indexes 2 (row 11) and 0 (paid row 12) are both refused and the count stays 4. Only the
        // new row at index 3 can be removed, leaving 3.
        view.invokeOperation("newentryinfo");
        model.deleteEntryRow("cas_payinfo", 2);
        model.deleteEntryRow("cas_payinfo", 0);
        assertEquals(4, model.getEntryRowCount("cas_payinfo"));
        model.deleteEntryRow("cas_payinfo", 3);
        assertEquals(3, model.getEntryRowCount("cas_payinfo"));
        assertEquals(Collections.nCopies(2, "error: 只有未付款且非待拆分行才允许进行删除操作"), view.getNotifications());
    }

    @Test
    public void aSplitAmountKeepsTheSignAndIsPositiveUnlessDeficitsAreAllowed() {
        // Row 11 started at a positive 800, so -100 is reset to 0 with an error.
        model.setValue("entry_payeeamount", -100, 2);
        assertEquals(0, compare(model.getValue("entry_payeeamount", 2), 0));
        assertEquals("error: 拆分后的收款金额方向与拆分前不一致，请修改拆分记录。", view.getNotifications().get(0));
        // Turns on the cas app parameter isdeficit; after that, an amount of 5 raises no
        // notification.
        data("{'bos_appparam': [{'app': 'cas', 'org': 0, 'key': 'isdeficit', 'value': true}]}");
        view.getNotifications().clear();
        model.setValue("entry_payeeamount", 5, 2);
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    public void okNeedsPositiveAmountsThatAddUpAndAllowedChannels() {
        // Each OK below fails with one message. The copied row's amount is not above 0. Then 200 +
        // 800 + 300 = 1300 against 1000. Finally 200 + 500 + 300 = 1000 passes the total, which
        // shows cancelled row 13's 50 is left out, but settlement type 33 with channel 'bei'
        // breaks its channel limit.
        view.invokeOperation("newentryinfo");
        view.invokeOperation("btnok");
        model.setValue("entry_payeeamount", 300, 3);
        view.invokeOperation("btnok");
        model.setValue("entry_payeeamount", 500, 2);
        model.setValue("entry_settlementtype", 33, 3);
        model.setValue("entry_paymentchannel", "bei", 3);
        view.invokeOperation("btnok");
        assertEquals(Arrays.asList("error: 收款金额不允许小于等于0", "error: 付款明细收款金额合计与申请明细收款金额不相等，请修改拆分记录",
            "tip: 结算方式【Draft】的限定支付渠道为【柜台】，请修改。\r\n"), view.getNotifications());
    }

    @Test
    public void okAsksAboutRowsThatDifferOnlyInAmountThenReturnsTheSplit() {
        view.invokeOperation("newentryinfo");
        // Totals reach 1000, and rows at indexes 2 and 3, named as the 3rd and 4th rows, match in
        // everything but amount, so OK asks first.
        model.setValue("entry_payeeamount", 500, 2);
        model.setValue("entry_payeeamount", 300, 3);
        model.setValue("entry_payeraccbank", 61, 3);
        model.setValue("entry_paymentchannel", "counter", 3);
        view.invokeOperation("btnok");
        assertEquals("confirm: 除收款金额外，第 3 行和第 4 行所有信息均一致，请确认是否继续拆分 YesNo", view.getNotifications().get(0));
        Host.takeLog();
        view.answerConfirm(MessageBoxResult.Yes);
        // Yes closes the form, which logs the returned map with the apply row, the split row's key
        // and the split bill.
        String closed = Host.takeLog().stream().filter(line -> line.contains("closed, returning")).findFirst().get();
        assertTrue(closed.contains("entry_applyid=1") && closed.endsWith("pkValue=11}"));
        // The 10 skips the length of "splitbill=". The four pay rows are 12, 13, 11 and the new
        // one; row 14 is not returned.
        String split = closed.substring(closed.indexOf("splitbill=") + 10, closed.indexOf(", pkValue="));
        assertEquals(4, JSON.parseObject(split).getJSONArray("cas_payinfo").size());
    }

    @Test
    public void aChannelTheNewPayerAccountLacksGoesBackToTheEarlierOne() {
        // Account 63 lacks the bank-enterprise interface, so choosing 'bei' for it is rejected and
        // the channel goes back to 'onlinebank'.
        model.setValue("entry_paymentchannel", "onlinebank", 2);
        model.setValue("entry_payeraccbank", 63, 2);
        model.setValue("entry_paymentchannel", "bei", 2);
        assertEquals("onlinebank", model.getValue("entry_paymentchannel", 2));
        assertEquals(Collections.singletonList("error: 付款账户未开通银企接口"), view.getNotifications());
    }

    @Test
    public void pickedDraftsMakeTheSettlementNumberAndTotal() {
        // Picking drafts 91 and 92 joins their numbers with a full-width semicolon and totals 300
        // + 500 = 800. A typed number is then replaced by the joined one again.
        data("{'cdm_receivablebill': [{'id': 91, 'draftbillno': 'D91', 'amount': 300}, {'id': 92, 'draftbillno': 'D92', 'amount': 500}]}");
        model.setValue("entry_settlementtype", 33, 2);
        model.setValue("entry_draftbill", Arrays.asList(91L, 92L), 2);
        assertEquals("D91；D92", model.getValue("entry_settletnumber", 2));
        assertEquals(0, compare(model.getValue("entry_draftamttotal", 2), 800));
        model.setValue("entry_settletnumber", "typed", 2);
        assertEquals("D91；D92", model.getValue("entry_settletnumber", 2));
    }

    @Test
    public void theSettlementNumberButtonListsDraftsOfThePayeeItsRowNamesByText() {
        // Stores the bill itself along with two cdm parameters. With a supplier payee and
        // settlement type 33, the button opens the receivable draft list as the active view.
        data("{'cas_payapplybill': [" + BILL + "], 'bos_appparam': [{'id': 99, 'app': 'cdm', 'org': 0, 'key': 'isShowUnLockBill', 'value': false},"
            + " {'id': 98, 'app': 'cdm', 'org': 0, 'key': 'isexcludedbills', 'value': false}]}");
        model.setEntryCurrentRowIndex("cas_payinfo", 2);
        model.setValue("entry_payeetype", "bd_supplier", 2);
        model.setValue("entry_payeeid", "51", 2);
        model.setValue("entry_payeename", "Acme", 2);
        model.setValue("entry_settlementtype", 33, 2);
        view.getControl("entry_settletnumber").click();
        assertEquals("cdm_receivablebill", ((ListView) view.active()).getEntityId());
    }

    @Test
    public void theSettlementNumberButtonNeedsThePayee() {
        // Type 33 without a payee type asks for the type first, while type 37 asks for the payee
        // instead.
        data("{'bd_settlementtype': [{'id': 37, 'settlementtype': '7'}]}");
        model.setEntryCurrentRowIndex("cas_payinfo", 2);
        model.setValue("entry_settlementtype", 33, 2);
        view.getControl("entry_settletnumber").click();
        model.setValue("entry_settlementtype", 37, 2);
        view.getControl("entry_settletnumber").click();
        assertEquals(Arrays.asList("tip: 请先选择收款人类型。", "tip: 请填写收款人！"), view.getNotifications());
    }
}
