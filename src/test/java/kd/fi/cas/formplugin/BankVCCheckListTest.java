/*
 * Exercises the bank reconciliation check list through the test host. It uses the shared
 * ReconciliationData fixtures plus two list rows: 701 for org 1 and 702 for org 2. Every test
 * starts from the list searched for org 1 and March 2024, so only 701 is shown. Tests then drive
 * toolbar items, operations and hyperlinks. They read results from the first grid row, the latest
 * notification and the most recently shown child form. Several tests load more data and search
 * again so the row reflects it.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

public class BankVCCheckListTest extends FormTestBase {

    /**
     * Reassigned for each test by openList and read by the helpers below.
     */
    private ListView list;

    @Before
    public void openList() {
        ReconciliationData.load();
        data("{'bos_org': [{'id': 2, 'name': 'Org Two'}], 'cas_bankvccheck': [{'id': 701, 'org': 1, 'accountbank': 21,"
            + " 'currency': 11}, {'id': 702, 'org': 2, 'accountbank': 21, 'currency': 11}]}");
        list = Host.openList("cas_bankvccheck", params());
        list.search("org.id", Collections.singletonList(1));
        list.search("bizdate", Arrays.asList("2024-03-01", "2024-03-31"));
    }

    /**
     * First row of the list model; under the org 1 search this is row 701.
     */
    private DynamicObject row() {
        return list.getGrid().getListModel().getData().get(0);
    }

    /**
     * Text of the latest notification raised by the list, taken from the base-class helper.
     */
    private String last() {
        return last(list);
    }

    /**
     * Most recently shown child form, which is the one opened by the last action.
     */
    private FormView shown() {
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    public void rowsShowTheirStatusForTheSearchedPeriodOfInitialisedOrgs() {
        // 702 belongs to org 2 and is filtered out by the org search.
        assertEquals(Collections.singletonList(701L), list.getRows());
        assertTrue(row().getBoolean("verifystatus"));
        assertFalse(row().getBoolean("adjuststatus"));

        // Adds an adjustment dated 31 Mar and a cas_rec_edc row for org 1. The February search
        // then shows the row as not verified. The March search shows the adjustment number BA801
        // and marks the row adjusted.
        data(ReconciliationData.adjustment(801, "03-31", "B"));
        data("{'cas_rec_edc': [{'id': 42, 'org': 1, 'recperiod': 33}]}");
        list.search("bizdate", Arrays.asList("2024-02-01", "2024-02-29"));
        assertFalse(row().getBoolean("verifystatus"));
        list.search("bizdate", Arrays.asList("2024-03-01", "2024-03-31"));
        assertEquals("BA801", row().getString("baladjust"));
        assertTrue(row().getBoolean("adjuststatus"));
    }

    @Test
    public void balancesAreFetchedForTheSelectedRowsAndZeroShowsAsAMarker() {
        // Balances are fetched only for selected rows, so the row is selected first. The expected
        // amounts come from the ReconciliationData fixtures.
        list.select(701L);
        list.clickItem("getbalance");
        assertEquals(0, new BigDecimal("10600").compareTo(row().getBigDecimal("journalamt")));
        assertEquals(0, new BigDecimal("11000").compareTo(row().getBigDecimal("stmtamt")));
        // A second fetch on the page reads the accounts the first one cached.
        list.clickItem("getbalance");
        assertEquals(0, new BigDecimal("11000").compareTo(row().getBigDecimal("stmtamt")));

        // Replaces the init, journals and statements so that the February journal balance comes
        // out as zero.
        data("{'cas_cashmgtinit': [{'id': 41, 'org': 1, 'isfinishinit': true, 'periodtype': 61, 'startperiod': 33,"
            + " 'entrybank': [{'bank_accountbank': 21, 'bank_currency': 11, 'bank_journalbalance': 0}]}],"
            + " 'cas_bankjournal': [], 'cas_bankstatement': []}");
        list.search("bizdate", Arrays.asList("2024-02-01", "2024-02-29"));
        list.select(701L);
        list.clickItem("getbalance");
        // A zero balance is shown as this tiny marker value. Here assertEquals uses
        // BigDecimal.equals, so value and scale must both match, unlike the compareTo checks
        // above.
        assertEquals(new BigDecimal("0.0000000001"), row().getBigDecimal("journalamt"));
    }

    @Test
    public void manualCheckOpensTheWorkbenchForOneRowAndRefreshesWhenItCloses() {
        // With nothing selected, the workbench stays closed and a tip is raised instead.
        list.clickItem("checkbyhand");
        assertEquals("tip: 请选择一条数据执行！", last());
        list.select(701L);
        list.clickItem("checkbyhand");
        FormView workbench = shown();
        assertEquals("cas_checkresult", workbench.getFormShowParameter().getFormId());
        // The workbench receives the end of the searched March range as bizdateend.
        assertEquals("2024-03-31 00:00:00", workbench.getFormShowParameter().getCustomParam("bizdateend"));
        // Clearing the log first ensures the refresh line checked below comes from closing the
        // workbench.
        Host.takeLog();
        workbench.close();
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("operation refresh")));

        // Redefines account 21 with createorg 2 and company 1. The toolbar item and the
        // verifystatus hyperlink then both stop with the same error.
        data("{'bd_accountbanks': [{'id': 21, 'createorg': 2, 'company': 1, 'currency': [11]}]}");
        list.select(701L);
        list.clickItem("checkbyhand");
        assertEquals("error: 账户使用权组织不支持对账，请前往配置工具中调整参数配置。", last());
        list.getGrid().clickHyperLink("verifystatus", 0);
        assertEquals("error: 账户使用权组织不支持对账，请前往配置工具中调整参数配置。", last());
    }

    @Test
    public void ruleSetupUndoAutoCheckSyncAndExportsRun() {
        list.clickItem("checkset");
        assertEquals("cas_reconciliationrule", shown().getFormShowParameter().getFormId());
        // The rule form receives the org list taken from the org 1 search.
        assertEquals("[1]", String.valueOf(shown().getFormShowParameter().getCustomParam("orgList")));
        list.clickItem("bankuncheck");
        assertEquals("success: 按规则撤销对账成功。", last());
        list.select(701L);
        // autocheck is invoked as an operation rather than a toolbar click; with nothing to match
        // it ends in a tip.
        list.invokeOperation("autocheck");
        assertTrue(last().startsWith("tip: 无自动对账结果。"));
        list.clickItem("syncbank");
        assertEquals("success: 同步银行账户信息完成！", last());
        Host.takeLog();
        // Each export writes one download line to the host log, so the two clicks give two lines.
        list.clickItem("exportexcel");
        list.clickItem("exportuncheck");
        assertEquals(2, Host.takeLog().stream().filter(line -> line.contains("download ")).count());
    }

    @Test
    public void checkedResultsExportWithTheBankCategory() {
        list.select(701L);
        list.clickItem("checkbyhand");
        FormView workbench = shown();
        ((BillList) workbench.getControl("billlistap_state")).tickRows(501L);
        ((BillList) workbench.getControl("billlistap_journal")).tickRows(601L);
        // One row ticked in each workbench list is checked as a pair, so the export that follows
        // has a checked result to include.
        workbench.clickItem("check");
        Host.takeLog();
        list.select(701L);
        list.clickItem("exportexcel");
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("download ")));
    }

    @Test
    public void adjustmentsArePreviewedOrOpenedFromTheRow() {
        list.select(701L);
        // For the March fixtures, the preview shows an adjusted statement amount of 11600.
        list.invokeOperation("viewadjust");
        FormView preview = shown();
        assertEquals(0, new BigDecimal("11600").compareTo((BigDecimal) preview.getModel().getValue("adjuststatementamt")));

        data(ReconciliationData.adjustment(801, "03-31", "C"));
        list.search("bizdate", Arrays.asList("2024-03-01", "2024-03-31"));
        // The baladjust link on the row opens stored adjustment 801 read-only.
        list.getGrid().clickHyperLink("baladjust", 0);
        BillShowParameter opened = (BillShowParameter) shown().getFormShowParameter();
        assertEquals(801L, opened.getPkId());
        assertEquals(OperationStatus.VIEW, opened.getStatus());

        // With cas_rec_edc set and the February range, the preview is refused with an error that
        // names the account and currency.
        data("{'cas_rec_edc': [{'id': 42, 'org': 1, 'recperiod': 33}]}");
        list.search("bizdate", Arrays.asList("2024-02-01", "2024-02-29"));
        list.select(701L);
        list.invokeOperation("viewadjust");
        assertEquals("error: BA1(CNY):所选资金组织当前结束日期小于启用对账期间第一日，无需预览余额调节表！", last());
    }
}
