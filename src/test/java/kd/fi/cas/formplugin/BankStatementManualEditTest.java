/*
 * Tests the manual bank statement form opened for org 1, whose current period is March 2024. The
 * tests set model values and check the tips the form raises, the currency an account brings, the
 * running balance filled by autosetbalanceamt, and what b_save stores as bank statements. They
 * also cover how entry import adds rows or rejects them. row and fourRows fill entry rows,
 * importRows hands rows to the form through its entry-import form, and compare checks BigDecimal
 * amounts.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class BankStatementManualEditTest extends FormTestBase {

    private FormView view;

    private IDataModel model;

    /** Org 1 works in March 2024; account 21 is in CNY only, 22 in CNY and USD; org 2 has no period. */
    @Before
    public void openStatement() {
        // Account 22's default currency is USD (12), but the tests expect CNY (11) when it is
        // chosen. Org 2's init has no current period.
        data("{'bos_org': [{'id': 1, 'number': 'O1'}, {'id': 2, 'number': 'O2'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'enable': '1'}, {'id': 12, 'number': 'USD', 'enable': '1'}],"
            + "'bd_period': [{'id': 33, 'begindate': '2024-03-01', 'enddate': '2024-03-31'}],"
            + "'bd_accountbanks': [{'id': 21, 'number': 'BA1', 'createorg': 1, 'currency': [11], 'defaultcurrency': 11},"
            + " {'id': 22, 'number': 'BA2', 'createorg': 1, 'currency': [11, 12], 'defaultcurrency': 12}],"
            + "'cas_cashmgtinit': [{'id': 41, 'org': 1, 'currentperiod': 33}, {'id': 42, 'org': 2}]}");
        view = Host.open("cas_bankstatement_manual", null, params());
        model = view.getModel();
    }

    private String last() {
        return last(view);
    }

    /**
     * compareTo ignores scale, so 500 and 500.00 compare as 0, meaning equal.
     */
    private static int compare(Object amount, int expected) {
        return ((BigDecimal) amount).compareTo(BigDecimal.valueOf(expected));
    }

    /** Fills a row (made when missing) with a date and amounts. */
    private void row(int row, String date, int debit, int credit) {
        // A new row is only made when the index is at or past the row count, so rows must be
        // filled in order: 0, then 1, and so on.
        if (row >= model.getEntryRowCount("entryentity")) {
            model.createNewEntryRow("entryentity");
        }
        model.setValue("bizdate", date, row);
        model.setValue("debitamount", debit, row);
        model.setValue("creditamount", credit, row);
    }

    /** The statement of the scenario: opening 1000, +500, -200, +700, -300, end 1700. */
    private void fourRows() {
        model.setValue("accountbank", 21L);
        model.setValue("beginbalanceamt", 1000);
        // In this statement a credit raises the balance and a debit lowers it: 1000 + 500 - 200 +
        // 700 - 300 = 1700.
        row(0, "2024-03-05", 0, 500);
        row(1, "2024-03-10", 200, 0);
        row(2, "2024-03-20", 0, 700);
        row(3, "2024-03-25", 300, 0);
        model.setValue("endbalanceamt", 1700);
    }

    @Test
    public void opensForTheUsersOrgAndAnAccountBringsItsOnlyCurrency() {
        assertEquals(1L, ((DynamicObject) model.getValue("org")).getLong("id"));
        // Account 22 also yields currency 11, not its default 12. Clearing the account clears the
        // currency.
        model.setValue("accountbank", 21L);
        assertEquals(11L, ((DynamicObject) model.getValue("currency")).getLong("id"));
        model.setValue("accountbank", 22L);
        assertEquals(11L, ((DynamicObject) model.getValue("currency")).getLong("id"));
        model.setValue("accountbank", null);
        assertNull(model.getValue("currency"));

        // The account picker lists 21 and 22, the currency picker for account 21 lists only 11,
        // and the org picker gets the range of orgs 1 and 2.
        view.getControl("accountbank").click();
        assertEquals(Arrays.asList(21L, 22L), ((ListView) view.getShownForms().get(0)).getRows());
        model.setValue("accountbank", 21L);
        view.getControl("currency").click();
        assertEquals(Collections.singletonList(11L), ((ListView) view.getShownForms().get(1)).getRows());
        view.getControl("org").click();
        assertEquals(Arrays.asList(1L, 2L), view.getShownForms().get(2).getFormShowParameter().getCustomParam("range"));
    }

    @Test
    public void amountsNeedAnAccountAndACurrencyAndAreNotNegative() {
        // With no account and no currency the amount is refused with a tip and reset to 0. Then a
        // missing account alone, and a missing currency alone, each give their own tip.
        model.setValue("debitamount", 100, 0);
        assertEquals("tip: 请先选择银行账户和币别", last());
        assertEquals(0, compare(model.getValue("debitamount", 0), 0));
        model.setValue("currency", 11L);
        model.setValue("balanceamt", 20, 0);
        assertEquals("tip: 请先选择银行账户", last());
        model.setValue("currency", null);
        model.setValue("accountbank", 22L);
        model.setValue("creditamount", 50, 0);
        assertEquals("tip: 请先选择币别", last());
        assertEquals(0, compare(model.getValue("creditamount", 0), 0));

        model.setValue("currency", 11L);
        // A negative amount gets a tip, yet the debit total reads -30, so the value stays in the
        // row.
        model.setValue("debitamount", -30, 0);
        assertEquals("tip: 输入金额不能小于零", last());
        assertEquals(0, compare(model.getValue("debitamounttotal"), -30));
    }

    @Test
    public void aFutureDateIsTakenBackAndAnOrgWithoutAPeriodIsReported() {
        model.setValue("bizdate", "2024-03-05", 0);
        // A date after today is refused and the row keeps its earlier 2024-03-05.
        model.setValue("bizdate", "2099-01-01", 0);
        assertEquals("tip: 结束日期必须是当天之前的日期！", last());
        assertEquals("2024-03-05", Host.display(model.getValue("bizdate", 0)));

        // Org 2 has no current period, so entering a date raises an error.
        model.setValue("org", 2L);
        model.setValue("bizdate", "2024-03-06", 0);
        assertEquals("error: 所选组织未进行出纳初始化，请进行出纳初始化后再操作", last());
    }

    @Test
    public void autoFillKeepsTheTotalsAndARunningBalanceEndingOnTheEndBalance() {
        fourRows();
        // Debit total 200 + 300 = 500, credit total 500 + 700 = 1200, and 4 rows are counted.
        assertEquals(0, compare(model.getValue("debitamounttotal"), 500));
        assertEquals(0, compare(model.getValue("creditamounttotal"), 1200));
        assertEquals(4, model.getValue("countbalanceamt"));
        model.setValue("endbalanceamt", 1750);
        view.invokeOperation("autosetbalanceamt");
        // Auto fill runs from the opening balance: 1000 + 500 = 1500, - 200 = 1300, + 700 = 2000.
        // The last row takes the end balance 1750 rather than 2000 - 300 = 1700.
        int[] balances = {1500, 1300, 2000, 1750};
        for (int i = 0; i < balances.length; i++) {
            assertEquals(0, compare(model.getValue("balanceamt", i), balances[i]));
        }

        // Clearing the opening balance zeroes row 0's balance, and auto fill then asks for an
        // opening balance.
        model.setValue("beginbalanceamt", null);
        assertEquals(0, compare(model.getValue("balanceamt", 0), 0));
        view.invokeOperation("autosetbalanceamt");
        assertEquals("tip: 请先填写对账单初始余额", last());
    }

    @Test
    public void saveStoresTheRowsAsStatementsOnceTheLastBalanceIsTheEndBalance() {
        fourRows();
        // The empty fifth row is gone after the failed save, which leaves 4 rows.
        model.createNewEntryRow("entryentity");
        view.invokeOperation("autosetbalanceamt");
        model.setValue("endbalanceamt", 1800);
        view.clickItem("b_save");
        // After auto fill the last balance is 1700, and with the end balance changed to 1800 the
        // save is refused and nothing is stored.
        assertEquals("tip: 对账单最后一行余额与对账单末笔余额不一致，请重新执行自动填充功能进行刷新", last());
        assertEquals(4, model.getEntryRowCount("entryentity"));
        assertTrue(DataStore.select("cas_bankstatement", null).isEmpty());

        // Once the end balance matches the last row again, each of the 4 rows is saved as one
        // statement with the account, currency, date, amounts, balance and counterparty from
        // oppunitname.
        model.setValue("endbalanceamt", 1700);
        model.setValue("oppunitname", "Buyer", 0);
        view.clickItem("b_save");
        List<DynamicObject> saved = DataStore.select("cas_bankstatement", null);
        assertEquals(4, saved.size());
        DynamicObject first = saved.get(0);
        assertEquals(21L, first.getLong("accountbank"));
        assertEquals(11L, first.getLong("currency"));
        assertEquals("2024-03-05", Host.display(first.getDate("bizdate")));
        assertEquals(0, compare(first.get("creditamount"), 500));
        assertEquals(0, compare(first.get("balanceamt"), 1500));
        assertEquals("Buyer", first.getString("oppunit"));
        // Bank statements, so the reconciliation lists read them.
        assertTrue(first.getBoolean("isbank"));
        assertEquals(0, compare(saved.get(3).get("balanceamt"), 1700));
    }

    /** Opens the entry import and returns these rows from it. */
    private void importRows(List<Map<String, Object>> rows) {
        // Takes the last shown form as the import form, hands it the rows under rowDatas, then
        // closes it.
        view.invokeOperation("entryimport");
        FormView entryImport = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("cas_entryimport", entryImport.getFormShowParameter().getFormId());
        entryImport.returnDataToParent(params("rowDatas", rows));
        entryImport.close();
    }

    @Test
    public void entryImportAddsRowsOrDropsThemAllOnABadRow() {
        // Import without an account is refused with a tip before any form opens.
        view.invokeOperation("entryimport");
        assertEquals("tip: 请先选择银行账户和币别", last());
        assertTrue(view.getShownForms().isEmpty());

        model.setValue("accountbank", 21L);
        importRows(Collections.singletonList(params("excelrow", "2", "bizdate", "2024-03-26", "creditamount", "80")));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals(0, compare(model.getValue("creditamount", 0), 80));
        assertEquals(0, compare(model.getValue("creditamounttotal"), 80));

        // Each bad field on Excel row 3 (both amounts, a date before the org's first period day, a
        // future date) drops the whole batch, including the valid row 2. Only the single row
        // imported earlier remains.
        String[][] bad = {{"debitamount", "30", "第 3 行: debitamount字段，借方金额与贷方金额，同一行数据有且只能有一个有值"},
            {"bizdate", "2024-02-01", "第 3 行: bizdate 字段,日期不能早于所选组织的启用期间的第一日"},
            {"bizdate", "2099-01-01", "第 3 行: bizdate 字段,日期必须是当天之前的日期"}};
        for (String[] field : bad) {
            importRows(Arrays.asList(params("excelrow", "2", "bizdate", "2024-03-27", "debitamount", "10"),
                params("excelrow", "3", "bizdate", "2024-03-28", "creditamount", "40", field[0], field[1])));
            assertEquals("message: 部分数据导入异常, 请点击展示详情查看! (" + field[2] + ")", last());
            assertEquals(1, model.getEntryRowCount("entryentity"));
        }

        // A text over the field's length is cut and reported; the rows stay.
        importRows(Arrays.asList(params("excelrow", "2", "bizdate", "2024-03-27", "debitamount", "10"),
            params("excelrow", "3", "bizdate", "2024-03-28", "creditamount", "40",
                "description", "a description longer than the fifty characters it may hold")));
        assertEquals("message: 部分数据导入异常, 请点击展示详情查看! (第 3 行: description 字段数据超出最大限制, 已截取有效部分!)", last());
        assertEquals(3, model.getEntryRowCount("entryentity"));
        assertEquals("a description longer than the fifty characters it ", model.getValue("description", 2));
    }

    /**
     * A date in another format drops all three rows, including rows 2 and 4, which read correctly.
     */
    @Test
    public void entryImportDropsAllRowsOnADateItCannotRead() {
        model.setValue("accountbank", 21L);
        importRows(Arrays.asList(params("excelrow", "2", "bizdate", "2024-03-27", "debitamount", "10"),
            params("excelrow", "3", "bizdate", "28.03.2024", "creditamount", "40"),
            params("excelrow", "4", "bizdate", "2024-03-29", "creditamount", "50")));
        assertEquals("message: 部分数据导入异常, 请点击展示详情查看! (第 3 行: 日期格式不正确，请参考（2020-01-01）)", last());
        assertEquals(0, model.getEntryRowCount("entryentity"));
    }
}
