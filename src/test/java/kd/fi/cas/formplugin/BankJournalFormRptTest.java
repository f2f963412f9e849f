/*
 * Tests the bank journal report for org 1, whose cash init starts in January 2026, is now in
 * February and opens account 201 with a journal balance of 1000. The tests open the report, set
 * its filter model and search, then check the grid rows through rows and row, the default filter
 * values, the filter checks and the follow-up between fields. They also cover the toolbar forms,
 * export and print, custom sorting and how voucher numbers are written back to journals. period
 * and journal build fixture JSON, and ids reads multi-select base-data values.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class BankJournalFormRptTest extends FormTestBase {

    /** Org 1 (init from January, now in February) with bank account 201 (CNY) and its journals. */
    @Before
    public void loadJournals() {
        // Journals of account 201: 401 on 2026-01-20 with a debit of 200; then in February 402
        // (+500) and 403 (-150) on the 3rd, 404 (-80) on the 10th, 405 (+300) on the 17th and 406
        // (-2000) on the 25th. A debit raises the balance and a credit lowers it.
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Org One'}, {'id': 2, 'number': 'O2'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'amtprecision': 2}, {'id': 12, 'number': 'USD'}],"
            + "'bd_periodtype': [{'id': 61}],"
            + "'bd_period': [" + period(71, 1) + ", " + period(72, 2) + ", " + period(73, 3) + "],"
            + "'bd_accountbanks': [{'id': 201, 'number': 'A1', 'name': 'Main', 'company': 1, 'openorg': 1,"
            + "  'currency': [11], 'defaultcurrency': 11, 'acctstatus': 'normal'},"
            + " {'id': 202, 'number': 'A2', 'name': 'Multi', 'company': 1, 'currency': [11, 12], 'ismulcurrency': true}],"
            + "'cas_cashmgtinit': [{'id': 301, 'org': 1, 'periodtype': 61, 'startperiod': 71, 'currentperiod': 72,"
            + "  'isfinishinit': true, 'entrybank': [{'bank_accountbank': 201, 'bank_currency': 11, 'bank_journalbalance': 1000}]}],"
            + "'gl_vouchertype': [{'id': 701, 'name': 'Record'}], 'gl_voucher': [{'id': 801, 'billno': 'V-1', 'vouchertype': 701}],"
            + "'ar_finarbill': [{'id': 851}],"
            + "'cas_bankjournal': [" + journal(401, "2026-01-20", 200, 0, "1") + ", "
            + journal(402, "2026-02-03", 500, 0, "2', 'sourcebilltype': 'ar_finarbill', 'sourcebillid': '851") + ", "
            + journal(403, "2026-02-03", 0, 150, "2") + ", " + journal(404, "2026-02-10", 0, 80, "1") + ", "
            + journal(405, "2026-02-17", 300, 0, "4', 'sourcebilltype': 'gl_voucher', 'sourcebillid': '801") + ", "
            + journal(406, "2026-02-25", 0, 2000, "2") + "]}");
    }

    /**
     * Builds a 2026 period of the given month; February ends on the 28th and the other months used
     * here on the 31st.
     */
    private static String period(long id, int month) {
        return String.format("{'id': %d, 'number': '2026-%02d', 'periodtype': 61, 'periodyear': 2026, 'periodnumber': %d,"
            + " 'begindate': '2026-%02d-01', 'enddate': '2026-%02d-%d', 'isadjustperiod': false}", id, month, month, month,
            month, month == 2 ? 28 : 31);
    }

    /** A journal row of account 201; source may close its quote and add fields. */
    private static String journal(long id, String date, int debit, int credit, String source) {
        // Dates in January get period 71 and all others period 72; batchno is "B"+id, description
        // "J"+id, and the create time is the book date at 09:00.
        return String.format("{'id': %d, 'org': 1, 'accountbank': 201, 'currency': 11, 'period': %d, 'bookdate': '%s',"
            + " 'bizdate': '%s', 'debitamount': %d, 'creditamount': %d, 'source': '%s', 'batchno': 'B%d',"
            + " 'description': 'J%d', 'createtime': '%s 09:00'}", id, date.startsWith("2026-01") ? 71 : 72, date, date,
            debit, credit, source, id, id, date);
    }

    private static ReportView open() {
        return (ReportView) Host.open("cas_bankjournalformrpt", null, params());
    }

    /**
     * Package-visible so other report tests can read the same grid.
     */
    static ReportList grid(FormView view) {
        return view.getControl(ReportView.LIST);
    }

    /** Each grid row as "description balance". */
    static List<String> rows(FormView view) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid(view).getReportModel().getRowCount(); i++) {
            DynamicObject row = grid(view).getReportModel().getRowData(i);
            // stripTrailingZeros with toPlainString turns a balance such as 1700.00 into "1700"
            // and keeps -230 as "-230".
            rows.add(row.getString("description") + " " + row.getBigDecimal("actualbalance").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    private static DynamicObject row(FormView view, int index) {
        return grid(view).getReportModel().getRowData(index);
    }

    /**
     * Without a manual journal-mode parameter the manual new button stays hidden.
     */
    @Test
    public void opensWithTheLoginOrgAndItsCurrentPeriod() {
        ReportView view = open();
        assertEquals(Collections.singletonList(1L), ids(view.getModel().getValue("org")));
        // Both period bounds default to the init's current period 72, not its start period 71.
        assertEquals(72L, ((DynamicObject) view.getModel().getValue("beginperiod")).getLong("id"));
        assertEquals(72L, ((DynamicObject) view.getModel().getValue("endperiod")).getLong("id"));
        assertEquals(61L, ((DynamicObject) view.getModel().getValue("periodtype")).getLong("id"));
        assertEquals(Boolean.FALSE, view.isVisible("bar_new_manual"));
    }

    @Test
    public void monthShowsOpeningBalanceEachRowRunningBalanceAndTotals() {
        ReportView view = open();
        view.search();
        // Worked balances: opening 1000 + 200 (January) = 1200; +500 = 1700; -150 = 1550; -80 =
        // 1470; +300 = 1770; -2000 = -230. Each day ends with a day total and the month with
        // period and year totals.
        assertEquals(Arrays.asList("期初余额 1200", "J402 1700", "J403 1550", "本日合计 1550", "J404 1470", "本日合计 1470",
            "J405 1770", "本日合计 1770", "J406 -230", "本日合计 -230", "本期合计 -230", "本年累计 -230"), rows(view).subList(0, 12));
        // The org's node holds account 202 too, once per currency, with no journals.
        assertEquals(Arrays.asList("期初余额 0", "本期合计 0", "本年累计 0"), rows(view).subList(15, 18));
        // The period total sums February only: debits 500 + 300 = 800 and credits 150 + 80 + 2000
        // = 2230. The year total on row 11 adds January's 200 to give 1000 of debits.
        assertEquals(new BigDecimal("800"), row(view, 10).getBigDecimal("debitamount"));
        assertEquals(new BigDecimal("2230"), row(view, 10).getBigDecimal("creditamount"));
        assertEquals(new BigDecimal("1000"), row(view, 11).getBigDecimal("debitamount"));
        // Row 8 is J406, whose balance of -230 carries direction "2".
        assertEquals("2", row(view, 8).getString("direction"));
        // Row 4 is J404 (source "1"), shown with an empty batch number though its fixture holds
        // B404. Row 1, J402 (source "2"), keeps B402.
        assertEquals("", row(view, 4).getString("batchno"));
        assertEquals("B402", row(view, 1).getString("batchno"));
    }

    /**
     * Starting at the init's start period puts a year-opening row of 1000 before January's
     * opening. March has no journals but still gets an opening row and totals, dated on its first
     * day.
     */
    @Test
    public void fromTheStartPeriodTheYearOpeningComesFirstAndEmptyPeriodsAreFilled() {
        ReportView view = open();
        view.getModel().setValue("beginperiod", 71L);
        view.getModel().setValue("endperiod", 73L);
        view.search();
        assertEquals(Arrays.asList("年初余额 1000", "期初余额 1000", "J401 1200", "本日合计 1200", "本期合计 1200",
            "本年累计 1200", "期初余额 1200"), rows(view).subList(0, 7));
        int march = rows(view).indexOf("期初余额 -230");
        assertEquals(Arrays.asList("期初余额 -230", "本期合计 -230", "本年累计 -230"), rows(view).subList(march, march + 3));
        assertEquals(DataStore.date("2026-03-01"), row(view, march).getDate("bookdate"));
    }

    /**
     * Amount columns take the scale 2 of CNY's amtprecision; every other shown column has -1.
     */
    @Test
    public void amountsTakeTheScaleOfTheNodeCurrency() {
        ReportView view = open();
        view.search();
        for (ReportColumn column : grid(view).shownColumns()) {
            boolean amount = Arrays.asList("debitamount", "creditamount", "actualbalance").contains(column.getFieldKey());
            assertEquals(column.getFieldKey(), amount ? 2 : -1, column.getScale());
        }
    }

    /** The report opened to query by date. */
    private static ReportView byDate(String from, String to) {
        // Date type 2 switches the query from periods to the begin and end dates.
        ReportView view = open();
        view.getModel().setValue("datetype", 2);
        view.getModel().setValue("begindate", DataStore.date(from));
        view.getModel().setValue("enddate", DataStore.date(to));
        return view;
    }

    /**
     * The day opening of 2026-02-10 is 1200 + 500 - 150 = 1550. The period total's credit of 230 =
     * 150 (the 3rd, before the range) + 80 (the 10th). The 2000 on the 25th lies outside the
     * range.
     */
    @Test
    public void byDateTheFirstRowIsTheDayOpeningAndPeriodTotalsCarryEarlierDays() {
        ReportView view = byDate("2026-02-10", "2026-02-20");
        view.search();
        assertEquals(Arrays.asList("日初余额 1550", "J404 1470", "本日合计 1470", "J405 1770", "本日合计 1770",
            "本期合计 1770", "本年累计 1770"), rows(view).subList(0, 7));
        assertEquals(new BigDecimal("230"), row(view, 5).getBigDecimal("creditamount"));
    }

    /**
     * The three bad filters give three tips in order: an end date before the start date, an empty
     * end date and an empty org. The query parameter stays null, so no query was run.
     */
    @Test
    public void queryChecksTheFilter() {
        ReportView view = byDate("2026-02-10", "2026-02-05");
        view.search();
        view.getModel().setValue("enddate", null);
        view.search();
        view.getModel().setValue("org", null);
        view.search();
        assertEquals(Arrays.asList("tip: 结束日期不能小于开始日期！", "tip: 结束日期不能为空！", "tip: 组织条件不能为空！"),
            view.getNotifications());
        assertNull(view.getQueryParam());
    }

    /**
     * A later begin period pushes the end period along. Single-currency account 201 fills in its
     * currency 11, while multi-currency 202 leaves currency empty. Changing the org clears both
     * the account and the currency.
     */
    @Test
    public void filterFieldsFollowEachOther() {
        ReportView view = open();
        view.getModel().setValue("beginperiod", 73L);
        assertEquals(73L, ((DynamicObject) view.getModel().getValue("endperiod")).getLong("id"));
        view.getModel().setValue("accountbank", new Object[] {201L});
        assertEquals(Collections.singletonList(11L), ids(view.getModel().getValue("currency")));
        view.getModel().setValue("accountbank", new Object[] {202L});
        assertTrue(ids(view.getModel().getValue("currency")).isEmpty());
        view.getModel().setValue("accountbank", new Object[] {201L});
        view.getModel().setValue("org", new Object[] {2L});
        assertTrue(ids(view.getModel().getValue("accountbank")).isEmpty());
        assertTrue(ids(view.getModel().getValue("currency")).isEmpty());
    }

    /**
     * The first click has no row selected and the second has two, and each gets a tip. With row 1
     * (J402) alone selected, its source bill ar_finarbill 851 opens. The double click on row 2
     * opens journal 403 itself.
     */
    @Test
    public void rowsOpenTheirJournalAndSourceBill() {
        ReportView view = open();
        view.clickItem("botpview");
        view.search();
        grid(view).selectRows(1, 2);
        view.clickItem("botpview");
        grid(view).selectRows(1);
        view.clickItem("botpview");
        grid(view).doubleClickRow(2);
        assertEquals(Arrays.asList("tip: 请选择要执行的数据！", "tip: 请选择单条数据执行！"), view.getNotifications());
        assertEquals("ar_finarbill", view.getShownForms().get(0).getFormShowParameter().getFormId());
        assertEquals("cas_bankjournal", view.getShownForms().get(1).getFormShowParameter().getFormId());
        assertEquals(403L, view.getShownForms().get(1).getModel().getDataEntity().getPkValue());
    }

    /**
     * Row 6 is J405: the voucher type name and bill number are joined as "Record V-1", and
     * searching also stores that text on journal 405.
     */
    @Test
    public void voucherNumberIsShownAndWrittenBackToVoucherJournals() {
        ReportView view = open();
        view.search();
        assertEquals("Record V-1", row(view, 6).getString("voucherno"));
        assertEquals("Record V-1", DataStore.find("cas_bankjournal", 405L).getString("sourcebillnumber"));
    }

    /**
     * Voucher 899 does not exist, so the journal's stored number V-9 is not overwritten.
     */
    @Test
    public void aVoucherJournalWhoseVoucherIsGoneKeepsItsSourceBillNumber() {
        data("{'cas_bankjournal': [" + journal(407, "2026-02-18", 5, 0,
            "4', 'sourcebilltype': 'gl_voucher', 'sourcebillid': '899', 'sourcebillnumber': 'V-9") + "]}");
        open().search();
        assertEquals("V-9", DataStore.find("cas_bankjournal", 407L).getString("sourcebillnumber"));
    }

    /**
     * Radio option "1" shows J406's -230 as 230, and its direction "2" is kept.
     */
    @Test
    public void absoluteBalancesKeepTheirDirection() {
        ReportView view = open();
        view.getModel().setValue("radiogroup", "1");
        view.search();
        assertEquals("J406 230", rows(view).get(8));
        assertEquals("2", row(view, 8).getString("direction"));
    }

    /**
     * Export before any search has no rows. Print preview after searching only March also reports
     * nothing to print.
     */
    @Test
    public void exportAndPrintNeedRows() {
        ReportView view = open();
        view.invokeOperation("exportexcel");
        view.getModel().setValue("beginperiod", 73L);
        view.search();
        view.invokeOperation("printpreview");
        assertEquals(Arrays.asList("tip: 没有可导出的数据！", "tip: 暂无可打印的数据！"), view.getNotifications());
    }

    /**
     * Exporting every account logs a client download and adds an account-name column, which holds
     * "Main" for account 201.
     */
    @Test
    public void exportOfEveryAccountShowsTheAccountNameAndDownloads() {
        ReportView view = open();
        view.search();
        Host.takeLog();
        view.invokeOperation("exportallacc");
        assertTrue(String.join("\n", Host.takeLog()).contains("client download "));
        assertTrue(grid(view).shownColumns().stream().anyMatch(c -> "acctname".equals(c.getFieldKey())));
        assertEquals("Main", row(view, 0).getString("acctname"));
    }

    /**
     * The three items open their forms in click order, at indexes 0, 1 and 2. The download form
     * gets the org ids as customorg, and the counts it returns (3 accounts, 120 downloaded, 2
     * failed) come back as one success message.
     */
    @Test
    public void toolbarOpensItsForms() {
        ReportView view = open();
        view.clickItem("qingview");
        view.clickItem("bar_new");
        view.clickItem("download");
        FormView download = view.getShownForms().get(2);
        assertEquals(Collections.singletonList(1L), download.getFormShowParameter().getCustomParam("customorg"));
        download.returnDataToParent(new java.util.HashMap<>(params("acctBankCount", 3, "successCount", 120, "failCount", 2)));
        download.close();
        assertEquals("cas_bankjournalqing", view.getShownForms().get(0).getFormShowParameter().getFormId());
        assertEquals("cas_bankjournaledit", view.getShownForms().get(1).getFormShowParameter().getFormId());
        assertEquals(Collections.singletonList("success: 共3个银行账户！下载成功120笔记录！失败2笔记录！"), view.getNotifications());
    }

    /**
     * Sorting by credit amount, descending, puts J403 (150) before J402 (0) on the 3rd: 1200 - 150
     * = 1050, then 1050 + 500 = 1550. The day total is unchanged.
     */
    @Test
    public void aCustomSortOrdersEachDaysRows() {
        ReportView view = open();
        view.getModel().createNewEntryRow("customsortentry");
        view.getModel().setValue("fieldcombo", "creditamount", 0);
        view.getModel().setValue("sortcombo", "desc", 0);
        view.search();
        assertEquals(Arrays.asList("J403 1050", "J402 1550", "本日合计 1550"), rows(view).subList(1, 4));
    }

    /**
     * Two sort rows on the same field, bookdate, stop the search with a tip.
     */
    @Test
    public void aSortFieldMayNotRepeat() {
        ReportView view = open();
        for (int i = 0; i < 2; i++) {
            view.getModel().createNewEntryRow("customsortentry");
            view.getModel().setValue("fieldcombo", "bookdate", i);
        }
        view.search();
        assertEquals(Collections.singletonList("tip: 自定义排序字段不能重复"), view.getNotifications());
    }

    /**
     * Open-org mode locks the date type to 2 and fills in open org 1. Querying all of February by
     * date starts from the day opening of 1200, which carries January.
     */
    @Test
    public void openOrgModeQueriesThisMonthByDateForTheAccountsOpened() {
        ReportView view = open();
        view.getModel().setValue("queryorgtype", "openorg");
        assertEquals(Boolean.FALSE, view.isEnabled("datetype"));
        assertEquals(2, view.getModel().getValue("datetype"));
        assertEquals(Collections.singletonList(1L), ids(view.getModel().getValue("openorg")));
        view.getModel().setValue("begindate", DataStore.date("2026-02-01"));
        view.getModel().setValue("enddate", DataStore.date("2026-02-28"));
        view.search();
        assertEquals(Arrays.asList("日初余额 1200", "J402 1700"), rows(view).subList(0, 2));
    }

    /**
     * With setDefaultFilters set, the report searches on opening; begin period 71 puts the
     * year-opening row first.
     */
    @Test
    public void openedWithDefaultFiltersItSearchesAtOnce() {
        ReportView view = (ReportView) Host.open("cas_bankjournalformrpt", null, params("setDefaultFilters", true,
            "org", 1, "accountBank", 201, "currency", 11, "beginperiod", 71, "endperiod", 72));
        assertEquals("年初余额 1000", rows(view).get(0));
    }

    /**
     * The journalmode parameter set to manual shows the manual new button, and it opens the manual
     * journal form. With two orgs chosen, even both in manual mode, a tip asks for a single org.
     */
    @Test
    public void manualModeOffersNewManualJournals() {
        data("{'bos_appparam': [{'id': 501, 'app': 'cas', 'org': 1, 'key': 'journalmode', 'value': 'manual'}]}");
        ReportView view = open();
        assertEquals(Boolean.TRUE, view.isVisible("bar_new_manual"));
        view.clickItem("bar_new_manual");
        assertEquals("cas_manualbankjournal", view.getShownForms().get(0).getFormShowParameter().getFormId());
        view.getModel().setValue("org", new Object[] {1L, 2L});
        data("{'bos_appparam': [{'id': 502, 'app': 'cas', 'org': 2, 'key': 'journalmode', 'value': 'manual'}]}");
        view.clickItem("bar_new_manual");
        assertEquals(Collections.singletonList("tip: 每次仅支持针对一个组织发起新增，请修改使用组织所选数据！"), view.getNotifications());
    }

    /**
     * Reads a multi-select base-data value as its ids through each row's fbasedataid; null gives
     * an empty list.
     */
    private static List<Long> ids(Object value) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value) {
            ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
        }
        return ids;
    }
}
