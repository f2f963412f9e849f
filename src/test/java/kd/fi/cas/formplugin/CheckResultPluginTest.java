/*
 * Tests the bank reconciliation workbench for org 1, account 21 and currency 11 over March 2024,
 * on rows loaded through ReconciliationData. The workbench shows the journal and statement
 * balances and the unchecked statement and journal rows in two grids, with checked results in a
 * third. Tests tick rows, click an item and read the last notification, the stored results and
 * check flags read back through ReconciliationData, and the refreshed grids. Submitted or approved
 * adjustment bills block checking and undoing unless org 1's cas parameter cs095 is true. The
 * enable record in cas_rec_edc gates generating and previewing the adjustment.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class CheckResultPluginTest extends FormTestBase {

    /**
     * Control keys of the statement grid, the journal grid and the checked-results grid.
     */
    private static final String STATE = "billlistap_state";

    private static final String JOURNAL = "billlistap_journal";

    private static final String CHECKED = "billlistap_checked";

    private FormView view;

    @Before
    public void openWorkbench() {
        ReconciliationData.load();
        // Opens on the unchecked items for March 1 to March 31; some tests reopen with another end
        // or mode and replace view.
        view = open(true, "2024-03-31 00:00:00");
    }

    private static FormView open(boolean verifyStatus, String end) {
        // verifystatus picks the starting mode: true shows unchecked items, false opens the
        // checked tab.
        return Host.open("cas_checkresult", null, params("orgid", 1L, "accountbankid", 21L, "currencyid", 11L,
            "verifystatus", verifyStatus, "bizdate", "2024-03-01 00:00:00", "bizdateend", end));
    }

    private BillList grid(String key) {
        return view.getControl(key);
    }

    private List<Object> rows(String key) {
        List<Object> pks = new ArrayList<>();
        // Primary keys of the rows the grid currently holds, in display order.
        grid(key).getListModel().getData().forEach(row -> pks.add(row.getPkValue()));
        return pks;
    }

    /** Ticks statement and journal rows (none: -1) and clicks the item. */
    private String check(String item, long[] statements, long[] journals) {
        // An empty array ticks nothing on that side; both grids are ticked before the click so the
        // plugin sees both selections together.
        grid(STATE).tickRows(Arrays.stream(statements).boxed().toArray());
        grid(JOURNAL).tickRows(Arrays.stream(journals).boxed().toArray());
        view.clickItem(item);
        // Returns the latest notification so each outcome can be asserted inline.
        return last();
    }

    private String last() {
        return last(view);
    }

    private BigDecimal amount(String field) {
        // Cast of a numeric field; yields null if the field is empty.
        return (BigDecimal) view.getModel().getValue(field);
    }

    private static boolean logged(String text) {
        // Tests call Host.takeLog() just before the action, so only log lines from that action are
        // searched.
        return Host.takeLog().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void opensWithTheBalancesAndTheUncheckedItemsOfTheRange() {
        // Journal balance 10600 and statement balance 11000 for the range, with statements 501 to
        // 503 and journals 601 to 603 unchecked.
        assertEquals(0, new BigDecimal("10600").compareTo(amount("journalamt")));
        assertEquals(0, new BigDecimal("11000").compareTo(amount("stmtamt")));
        assertEquals(Arrays.asList(501L, 502L, 503L), rows(STATE));
        assertEquals(Arrays.asList(601L, 602L, 603L), rows(JOURNAL));
        assertEquals(Boolean.FALSE, view.isVisible("uncheck"));

        view = open(false, "2024-03-31 00:00:00");
        // In checked mode the checked tab is current and uncheck is shown.
        assertEquals("tabpageap_checked", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertEquals(Boolean.TRUE, view.isVisible("uncheck"));
    }

    @Test
    public void balancesLeaveOutTheRowsTheListsLeaveOut() {
        // Journal 604 is invalid and statement 504 has isbank false; both fall in the range yet
        // neither balances nor grids change.
        data("{'cas_bankjournal': [{'id': 604, 'org': 1, 'accountbank': 21, 'currency': 11, 'bookdate': '2024-03-12',"
            + " 'debitamount': 777, 'isvalid': false}], 'cas_bankstatement': [{'id': 504, 'org': 1, 'accountbank': 21,"
            + " 'currency': 11, 'bizdate': '2024-03-12', 'creditamount': 444, 'isvalid': true, 'isbank': false}]}");
        view = open(true, "2024-03-31 00:00:00");
        assertEquals(0, new BigDecimal("10600").compareTo(amount("journalamt")));
        assertEquals(0, new BigDecimal("11000").compareTo(amount("stmtamt")));
        assertEquals(Arrays.asList(501L, 502L, 503L), rows(STATE));
        assertEquals(Arrays.asList(601L, 602L, 603L), rows(JOURNAL));
    }

    @Test
    public void twoPairsAreCheckedByHandAndUndoingOneFreesItsPair() {
        assertEquals("success: 手工勾对成功！", check("check", new long[] {501}, new long[] {601}));
        // Each pair pairs a statement with the journal whose id is 100 higher (501/601, 502/602).
        check("check", new long[] {502}, new long[] {602});
        List<DynamicObject> results = ReconciliationData.results();
        assertEquals(2, results.size());
        assertEquals("byhand", results.get(0).getString("checktype"));
        // The first result is a manual one, carries 500 as its statement amount and has one entry
        // line per side.
        assertEquals(0, new BigDecimal("500").compareTo(results.get(0).getBigDecimal("stateamount")));
        assertEquals(2, results.get(0).getDynamicObjectCollection("entry").size());
        for (long id : new long[] {501, 502}) {
            assertTrue(ReconciliationData.checked("cas_bankstatement", id));
            assertTrue(ReconciliationData.checked("cas_bankjournal", id + 100));
        }
        assertEquals(Collections.singletonList(503L), rows(STATE));
        assertEquals(Collections.singletonList(603L), rows(JOURNAL));
        // Checked rows leave the grids, and the refresh clears the journal selection total back to
        // 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(amount("journaldecount")));

        // Undoing the first result frees 501 and 601 only; 502 stays checked and 501 returns ahead
        // of 503.
        grid(CHECKED).tickRows(results.get(0).getPkValue());
        view.clickItem("uncheck");
        assertEquals("success: 成功撤销对账1条记录", last());
        assertEquals(1, ReconciliationData.results().size());
        assertFalse(ReconciliationData.checked("cas_bankstatement", 501));
        assertFalse(ReconciliationData.checked("cas_bankjournal", 601));
        assertTrue(ReconciliationData.checked("cas_bankstatement", 502));
        assertEquals(Arrays.asList(501L, 503L), rows(STATE));
    }

    @Test
    public void rowsOfUnequalTotalsOrAnEmptySideAreRefused() {
        // 501 and 602 do not offset; with one side empty the check is refused; uncheck with
        // nothing ticked gets the selection tip.
        assertEquals("tip: 所选数据不满足金额相等，方向相反!", check("check", new long[] {501}, new long[] {602}));
        assertEquals("tip: 请在两个列表中分别选中需要对账的数据!", check("check", new long[] {501}, new long[0]));
        assertEquals("tip: 请选择要执行的数据!", check("uncheck", new long[0], new long[0]));
        // None of the refusals stored a result or flagged a row.
        assertTrue(ReconciliationData.results().isEmpty());
        assertFalse(ReconciliationData.checked("cas_bankstatement", 501));
    }

    @Test
    public void differenceCheckNeedsEqualNetAmounts() {
        // Difference check compares net amounts: 503 against 603 fails, while 501 plus 502 against
        // 603 passes and stores one entry line per row, three in all.
        assertEquals("tip: 所选数据不满足差额相等，方向相反!", check("difcheck", new long[] {503}, new long[] {603}));
        assertEquals("success: 差额勾对成功！", check("difcheck", new long[] {501, 502}, new long[] {603}));
        assertEquals(3, ReconciliationData.results().get(0).getDynamicObjectCollection("entry").size());
    }

    @Test
    public void oneSidedCheckNeedsOneBalancedSide() {
        // The one-sided check wants rows from one grid only, and those rows must offset each
        // other: 501 with 502 does not, nor does 603 alone.
        assertEquals("tip: 请选择日记账或对账单需要对账的数据!", check("sglcheck", new long[] {501}, new long[] {601}));
        assertEquals("tip: 所选对账单数据不满足金额相等，方向相反!", check("sglcheck", new long[] {501, 502}, new long[0]));
        assertEquals("tip: 所选日记账数据不满足金额相等，方向相反!", check("sglcheck", new long[0], new long[] {603}));
        // Adds statement 504 and refreshes so it can be ticked; with 503 it forms a balanced side.
        data("{'cas_bankstatement': [" + ReconciliationData.statement(504, "03-21", 0, 700) + "]}");
        view.clickItem("refresh");
        assertEquals("success: 单边勾对成功！", check("sglcheck", new long[] {503, 504}, new long[0]));
        assertTrue(ReconciliationData.checked("cas_bankstatement", 504));
    }

    @Test
    public void selectionTotalsFollowTheTickedRows() {
        grid(STATE).tickRows(501L, 502L);
        // Ticking 501 and 502 gives credit total 500 and debit total 200.
        assertEquals(0, new BigDecimal("500").compareTo(amount("cesumcount")));
        assertEquals(0, new BigDecimal("200").compareTo(amount("desumcount")));
        grid(JOURNAL).selectAllRows();
        // All three journal rows give debit 800 and credit 200; clearing the selection resets the
        // totals to 0.
        assertEquals(0, new BigDecimal("800").compareTo(amount("journaldecount")));
        assertEquals(0, new BigDecimal("200").compareTo(amount("journalcecount")));
        grid(JOURNAL).clearSelection();
        assertEquals(0, BigDecimal.ZERO.compareTo(amount("journaldecount")));
    }

    @Test
    public void searchAndUnreachedDataNarrowOrWidenTheLists() {
        Map<String, Object> field = new HashMap<>();
        field.put("fieldName", Collections.singletonList("creditamount"));
        field.put("value", Collections.singletonList("700"));
        ((Search) view.getControl("searchap_state")).enter("700", Collections.singletonList(field));
        assertEquals(Collections.singletonList(503L), rows(STATE));
        ((Search) view.getControl("searchap_state")).enter("", null);
        assertEquals(3, rows(STATE).size());

        // Journal 604 is dated February 20, before the range; unreachdata brings it in, listed
        // ahead of the March rows.
        data("{'cas_bankjournal': [" + ReconciliationData.journal(604, "02-20", 50, 0) + "]}");
        view.getModel().setValue("unreachdata", true);
        assertEquals(Arrays.asList(604L, 601L, 602L, 603L), rows(JOURNAL));
    }

    @Test
    public void aSubmittedAdjustmentBlocksTheCheckUnlessTheOrgAllowsIt() {
        data(ReconciliationData.adjustment(801, "03-31", "B"));
        // A submitted (B) adjustment dated on the range end blocks the check until cs095 is set
        // for org 1.
        assertEquals("tip: 余额调节表已提交，不允许勾对", check("check", new long[] {501}, new long[] {601}));
        data("{'bos_appparam': [{'app': 'cas', 'org': 1, 'key': 'cs095', 'value': true}]}");
        assertEquals("success: 手工勾对成功！", check("check", new long[] {501}, new long[] {601}));
    }

    @Test
    public void undoingAResultCoveredByAnAdjustmentIsRefusedOrConfirmed() {
        check("check", new long[] {501}, new long[] {601});
        Object result = ReconciliationData.results().get(0).getPkValue();
        data(ReconciliationData.adjustment(801, "03-31", "C"));
        grid(CHECKED).tickRows(result);
        view.clickItem("uncheck");
        // An approved (C) adjustment refuses the undo outright, and the result stays.
        assertEquals("tip: 余额调节表已审批，不允许撤销对账", last());
        assertEquals(1, ReconciliationData.results().size());

        data("{'bos_appparam': [{'app': 'cas', 'org': 1, 'key': 'cs095', 'value': true}]}");
        grid(CHECKED).tickRows(result);
        view.clickItem("uncheck");
        // With cs095 the undo asks for confirmation instead, and Yes removes the result and frees
        // 601.
        assertTrue(last().startsWith("confirm: 当前操作反勾对的日记账和对账单已经生成了非暂存状态的余额调节表"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 成功撤销对账1条记录", last());
        assertTrue(ReconciliationData.results().isEmpty());
        assertFalse(ReconciliationData.checked("cas_bankjournal", 601));
    }

    @Test
    public void undoingWithAnUndatedAdjustmentFreesThePair() {
        check("check", new long[] {501}, new long[] {601});
        // An adjustment with status A and no date does not stop the undo.
        data("{'cas_balanceadjust': [{'id': 801, 'billstatus': 'A', 'org': 1, 'bankaccount': 21, 'currency': 11}]}");
        grid(CHECKED).tickRows(ReconciliationData.results().get(0).getPkValue());
        view.clickItem("uncheck");
        assertTrue(ReconciliationData.results().isEmpty());
        assertFalse(ReconciliationData.checked("cas_bankstatement", 501));
        assertFalse(ReconciliationData.checked("cas_bankjournal", 601));
    }

    @Test
    public void undoByRuleRemovesTheUsersAutomaticResults() {
        view.clickItem("unchechkrule");
        // With no automatic results the undo by rule only tips.
        assertEquals("tip: 无法撤销，系统中不存在自动对账记录。", last());
        data("{'bos_user': [{'id': 1}], 'cas_checkedresult': [{'id': 901, 'creator': 1, 'batchno': '1', 'company': 1,"
            + " 'accountbank': 21, 'currency': 11, 'entry': [{'bizobject': 'cas_bankstatement', 'bizobjectid': 503},"
            + " {'bizobject': 'cas_bankjournal', 'bizobjectid': 603}]}]}");
        // Loaded rows are not flagged, so 503 and 603 are marked checked by hand to match result
        // 901 that links them.
        DataStore.save(flagged(DataStore.find("cas_bankstatement", 503)));
        DataStore.save(flagged(DataStore.find("cas_bankjournal", 603)));
        view.clickItem("unchechkrule");
        assertEquals("success: 按规则撤销对账成功。", last());
        assertTrue(ReconciliationData.results().isEmpty());
        assertFalse(ReconciliationData.checked("cas_bankstatement", 503));
        assertFalse(ReconciliationData.checked("cas_bankjournal", 603));
    }

    private static DynamicObject flagged(DynamicObject row) {
        // Sets the flag on the given row and returns it for DataStore.save.
        row.set("ischeck", true);
        return row;
    }

    @Test
    public void generatingTheAdjustmentChecksEnablingDatesAndExistingBills() {
        Host.takeLog();
        // With no adjustment in the store the balance operation runs directly.
        view.clickItem("newbalance");
        assertTrue(logged("operation balance"));

        data(ReconciliationData.adjustment(801, "03-15", "A"));
        view.clickItem("newbalance");
        // A saved (A) adjustment on March 15 triggers an overwrite confirmation, and Yes runs the
        // operation.
        assertEquals("confirm: 本次操作会覆盖2024-03-15的余额调节表，是否继续？ YesNo", last());
        Host.takeLog();
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(logged("operation balance"));

        data(ReconciliationData.adjustment(801, "03-31", "B"));
        view.clickItem("newbalance");
        // A submitted adjustment on March 31 refuses generation.
        assertEquals("tip: 生成失败，系统中当日余额调节表已提交，不允许再次生成!", last());

        // Enable record 42 ties org 1 to period 33; reopened with the range ending February 15,
        // the end falls before that period's first day.
        data("{'cas_rec_edc': [{'id': 42, 'org': 1, 'recperiod': 33}]}");
        view = open(true, "2024-02-15 00:00:00");
        view.clickItem("newbalance");
        assertEquals("tip: 资金组织当前结束日期小于启用对账期间第一日，无需生成余额调节表!", last());

        // With record 42 removed both generate and preview report that reconciliation is not
        // enabled.
        DataStore.delete("cas_rec_edc", Collections.singletonList(42L));
        view.clickItem("newbalance");
        assertEquals("tip: 资金组织未启用对账，无需生成余额调节表!", last());
        view.clickItem("lookbalance");
        assertEquals("tip: 所选资金组织未启用对账，无需预览余额调节表！", last());
    }

    @Test
    public void previewOpensABalancedAdjustmentAndRulesOpenForTheOrg() {
        view.clickItem("lookbalance");
        FormView preview = view.getShownForms().get(0);
        assertEquals("2024-03-31 00:00:00", preview.getFormShowParameter().getCustomParam("enddate"));
        // Both adjusted balances are 11600, e.g. the statement's 11000 plus the unchecked journal
        // debits 800 less credits 200.
        assertEquals(0, new BigDecimal("11600").compareTo((BigDecimal) preview.getModel().getValue("adjustjournalamt")));
        assertEquals(0, new BigDecimal("11600").compareTo((BigDecimal) preview.getModel().getValue("adjuststatementamt")));

        view.clickItem("checkset");
        FormView rules = view.getShownForms().get(1);
        assertEquals("cas_reconciliationrule", rules.getFormShowParameter().getFormId());
        // The rule form receives org 1 as a one-element org list.
        assertEquals(Collections.singletonList(1L), rules.getFormShowParameter().getCustomParam("orgList"));
    }

    @Test
    public void autoCheckWithoutResultsSaysSo() {
        Host.takeLog();
        view.invokeOperation("autocheck");
        // The range end is passed on to the auto-check run, and no matched pairs gives the
        // no-results tip.
        assertTrue(logged("bizdateend=2024-03-31 00:00:00"));
        assertTrue(last().startsWith("tip: 无自动对账结果。"));
    }

    @Test
    public void exportsDownloadTheResultsOrSayThereAreNone() {
        view.clickItem("exportexcel");
        // Without results there is nothing to export; after one check both exports download a
        // file.
        assertEquals("tip: 暂无数据可以导出", last());
        check("check", new long[] {501}, new long[] {601});
        Host.takeLog();
        view.clickItem("exportexcel");
        assertTrue(logged("download "));
        view.clickItem("exportuncheck");
        assertTrue(logged("download "));
    }

    @Test
    public void drillDownsOpenTheCheckedDetailAndTheSourceBill() {
        check("check", new long[] {501}, new long[] {601});
        grid(CHECKED).tickRows(ReconciliationData.results().get(0).getPkValue());
        ((Label) view.getControl("showdetail")).click();
        FormView detail = view.getShownForms().get(0);
        assertEquals("cas_showcheckeddetail", detail.getFormShowParameter().getFormId());
        // The detail form gets the ticked result's primary key as billId.
        assertEquals(ReconciliationData.results().get(0).getPkValue(), detail.getFormShowParameter().getCustomParam("billId"));

        DynamicObject journal = DataStore.find("cas_bankjournal", 602);
        journal.set("sourcebilltype", "cas_manualbankjournal");
        DataStore.save(journal);
        // After 601 is checked, journal 602 is row 0; its source type is set so the hyperlink
        // opens a bank journal form.
        grid(JOURNAL).clickHyperLink("sourcebillnumber", 0);
        FormView source = view.getShownForms().get(1);
        assertEquals("cas_bankjournal", source.getFormShowParameter().getFormId());
    }
}
