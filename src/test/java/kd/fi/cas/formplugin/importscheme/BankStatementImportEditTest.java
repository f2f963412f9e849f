/*
 * Drives the bank statement import wizard. upload writes a real .xls file into a temporary folder
 * with POI and passes it to the toolbar's upload event. The form then recognises the file and
 * fills a file row in entryentity with its account, currency, scheme, balances, totals and, in
 * subentryentity, its lines. Tests check that row through file(name), move between wizard tabs
 * with distinguish, or run import and read the saved cas_bankstatement records straight from the
 * stub store. account and scheme build the JSON for the records the @Before method seeds.
 */
package kd.fi.cas.formplugin.importscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class BankStatementImportEditTest extends FormTestBase {

    /**
     * Header row written as the third row of each file. It has no counterparty-name column, which
     * is why scheme 83, which requires one, fails to match.
     */
    private static final Object[] HEADER = {"交易日期", "借方", "贷方", "余额", "摘要"};

    /**
     * The rule gives each test a fresh folder, removed afterwards, so file names only need to be
     * unique within one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FormView view;

    private IDataModel model;

    /**
     * Scheme 81 reads First Bank's statements (account number in B2, columns date, debit, credit,
     * balance and a summary), 82 Second Bank's, whose one amount column is a debit when positive;
     * 83 (disabled) asks for a column the files lack. Accounts: 21 (First Bank), 23 (Second
     * Bank), 24 (Third Bank, no scheme).
     */
    @Before
    public void openImport() {
        // Accounts 21, 23 and 24 sit at banks 71, 72 and 73. Schemes 81 and 83 point at bank 71
        // and scheme 82 at bank 72, so account 24 has no scheme. Field rule 95 is attached to
        // every required column that scheme builds.
        data("{'bos_org': [{'id': 1, 'number': 'O1'}], 'bd_currency': [{'id': 11, 'number': 'CNY'}, {'id': 12, 'number': 'USD'}],"
            + "'bd_period': [{'id': 33, 'begindate': '2024-03-01', 'enddate': '2024-03-31'}],"
            + "'cas_cashmgtinit': [{'id': 41, 'org': 1, 'currentperiod': 33}], 'cas_fieldrule': [{'id': 95, 'number': '1'}],"
            + "'bd_finorginfo': [{'id': 71}, {'id': 72}, {'id': 73}],"
            + "'bd_accountbanks': [" + account(21, 71) + "," + account(23, 72) + "," + account(24, 73) + "],"
            + "'cas_bankstaimpsche': [" + scheme(81, 71, true, "'交易日期': 'bizdate', '借方': 'debitamount', '贷方': 'creditamount',"
            + " '余额': 'balanceamt'") + "," + scheme(82, 72, true, "'交易日期': 'bizdate', '金额': 'debitamount', '余额': 'balanceamt'")
            + "," + scheme(83, 71, false, "'交易日期': 'bizdate', '对方户名': 'oppunitname'") + "]}");
        view = Host.open("cas_bankstatementimp", null, params());
        model = view.getModel();
    }

    private static String account(int id, int bank) {
        // The number is "62220" + id. For example id 21 gives 6222021, which is the same text
        // upload writes into B2 for that account.
        return "{'id': " + id + ", 'bankaccountnumber': '62220" + id + "', 'company': 1, 'createorg': 1, 'openorg': 1, 'bank': " + bank
            + ", 'isvirtual': '0', 'currency': [11]}";
    }

    /** A scheme with its required columns (column: field) and an optional summary column. */
    private static String scheme(int id, int bank, boolean enable, String columns) {
        // Every scheme starts with the summary row, which is not required. Each "column: field"
        // pair then becomes a required row. For "'余额': 'balanceamt'", the split gives the column
        // '余额' and the field 'balanceamt' with their single quotes kept; those quotes become the
        // JSON string quotes. The column text must therefore hold no other commas or colons.
        StringBuilder rows = new StringBuilder("{'columnname': '摘要', 'billfield': 'description'}");
        for (String column : columns.split(",")) {
            String[] pair = column.split(":");
            rows.append(", {'columnname': ").append(pair[0].trim()).append(", 'billfield': ").append(pair[1].trim())
                .append(", 'mustrecord': true, 'fieldrule': 95}");
        }
        // For scheme 82 the same amount column is also mapped to creditamount, so one signed
        // column feeds both sides. This extra row carries no field rule.
        if (id == 82) {
            rows.append(", {'columnname': '金额', 'billfield': 'creditamount', 'mustrecord': true}");
        }
        // locationinfile B2 is row 2, column B, where upload writes the account number.
        return "{'id': " + id + ", 'enable': " + enable + ", 'bank': " + bank + ", 'locationinfile': 'B2', 'entryentity': [" + rows + "]}";
    }

    /** Uploads an .xls statement of this account: a title, the account in B2, the header, the lines. */
    private String upload(String name, int account, Object[] header, Object[]... lines) throws IOException {
        File file = folder.newFile(name);
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            // Row 0 is the title, row 1 holds the account label and number (B2), row 2 is the
            // header, and the statement lines follow.
            List<Object[]> rows = new ArrayList<>(Arrays.asList(new Object[] {"银行对账单"}, new Object[] {"账号", "62220" + account}, header));
            rows.addAll(Arrays.asList(lines));
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows.get(i).length; j++) {
                    Object value = rows.get(i)[j];
                    // Numbers become numeric cells through doubleValue. Any other value is cast to
                    // String, so a line may hold only numbers and strings.
                    if (value instanceof Number) {
                        row.createCell(j).setCellValue(((Number) value).doubleValue());
                    } else {
                        row.createCell(j).setCellValue((String) value);
                    }
                }
            }
            workbook.write(out);
        }
        // name and uid are both the file name; file(name) later finds the row by file_name.
        Map<String, Object> attachInfo = params("name", name, "uid", name);
        ((Toolbar) view.getControl("advcontoolbarap")).upload("upload_file", new Object[] {file.getPath()},
            new ArrayList<>(Collections.singletonList(attachInfo)));
        return name;
    }

    private void marchStatement() throws IOException {
        // Credits are 500 + 700 = 1200 and the debit is 200. Starting from 10500 − 500 = 10000,
        // the balance ends at 10000 + 1200 − 200 = 11000, so the file balances.
        upload("march.xls", 21, HEADER, new Object[] {"2024-03-05", 0, 500, 10500, "customer pays"},
            new Object[] {"2024-03-10", 200, 0, 10300, "supplier paid"}, new Object[] {"2024-03-20", 0, 700, 11000, "interest"});
    }

    /** The file row of this file name. */
    private DynamicObject file(String name) {
        // Linear search. A missing row throws AssertionError with the name, so a failed upload
        // shows up as a plain test failure.
        for (DynamicObject row : model.getEntryEntity("entryentity")) {
            if (name.equals(row.getString("file_name"))) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * compareTo ignores scale (1200 vs 1200.00), so callers assert a result of 0.
     */
    private static int compare(Object amount, int expected) {
        return ((BigDecimal) amount).compareTo(BigDecimal.valueOf(expected));
    }

    private String tab() {
        return ((Tab) view.getControl("guidecontent")).getCurrentTab();
    }

    private static List<DynamicObject> statements() {
        return DataStore.select("cas_bankstatement", null);
    }

    @Test
    public void recognisingNeedsAnUploadedFile() {
        // Without an upload, distinguish only gives the tip and the wizard stays on its first tab.
        view.getControl("distinguish").click();
        assertEquals(Collections.singletonList("tip: 请先选择上传对账单文件。"), view.getNotifications());
        assertEquals("tabpageap", tab());
    }

    @Test
    public void aStatementIsReadByTheSchemeOfItsAccountsBank() throws IOException {
        marchStatement();
        DynamicObject file = file("march.xls");
        // Level "1" with empty tips is the clean result. The opening balance 10000 is worked back
        // from the first line: 10500 − 500 credit + 0 debit.
        assertEquals("1", file.getString("error_level"));
        assertEquals("", file.getString("error_tips"));
        assertEquals(21L, file.getLong("accountbank"));
        assertEquals(11L, file.getLong("currency"));
        assertEquals(81L, file.getLong("ankstaimpsche"));
        assertEquals(0, compare(file.get("init_balance"), 10000));
        assertEquals(0, compare(file.get("last_balance"), 11000));
        assertEquals(0, compare(file.get("total_debitamount"), 200));
        assertEquals(0, compare(file.get("total_creditamount"), 1200));
        assertEquals(3, file.getInt("deal_count"));
        DynamicObject line = file.getDynamicObjectCollection("subentryentity").get(1);
        assertEquals("supplier paid", line.getString("description"));
        assertEquals(18, line.getString("sequencenumber").length());
        // Only with a recognised file does distinguish move on to the second tab.
        view.getControl("distinguish").click();
        assertEquals("tabpageap1", tab());
    }

    @Test
    public void importSavesTheStatementsWhichTheManualPageThenReplaces() throws IOException {
        marchStatement();
        view.getControl("distinguish").click();
        // Import saves one statement per line (3) with source "3". The label counts files, so one
        // file gives 1 success, and the result tab shows the 1200 credit total.
        view.invokeOperation("import");
        assertEquals(3, statements().size());
        assertEquals("3", statements().get(0).getString("source"));
        assertEquals("导入成功：1，导入失败：0", ((Label) view.getControl("labelap")).getText());
        assertEquals("tabpageap2", tab());
        assertEquals(0, compare(model.getValue("total_creditamount1", 0), 1200));

        view.invokeOperation("select_edit");
        FormView manual = view.getShownForms().get(0);
        IDataModel manualModel = manual.getModel();
        assertEquals(3, manualModel.getEntryRowCount("entryentity"));
        assertEquals("interest", manualModel.getValue("description", 2));
        assertEquals(0, compare(manualModel.getValue("beginbalanceamt"), 10000));
        // Raising the last credit from 700 to 710 and the end balance to 11010 keeps 10000 + 1210
        // − 200 = 11010. After autosetbalanceamt and save, no notification appears and the result
        // tab follows. The third stored statement is updated to 710 rather than a fourth being
        // added.
        manualModel.setValue("creditamount", 710, 2);
        manualModel.setValue("endbalanceamt", 11010);
        manual.invokeOperation("autosetbalanceamt");
        manual.clickItem("b_save");
        assertTrue(manual.getNotifications().isEmpty());
        assertEquals(0, compare(model.getValue("total_creditamount1", 0), 1210));
        assertEquals(0, compare(model.getValue("last_balance1", 0), 11010));
        assertEquals(3, statements().size());
        assertEquals(0, compare(statements().get(2).get("creditamount"), 710));
    }

    @Test
    public void filesWithoutSchemeOrWithStatementsAlreadyThereFailTheImport() throws IOException {
        // A statement dated 2024-04-02 already exists for account 21, which blocks april.xls.
        // third.xls uses account 24, which has no scheme, and fails at level -1.
        data("{'cas_bankstatement': [{'id': 501, 'accountbank': 21, 'bizdate': '2024-04-02'}]}");
        upload("third.xls", 24, HEADER, new Object[] {"2024-03-05", 0, 500, 10500});
        upload("april.xls", 21, HEADER, new Object[] {"2024-04-02", 0, 500, 10500});
        // Under scheme 82 a positive amount is a debit, so −50 becomes a credit of 50 and debits
        // are 100 + 10 = 110. With the opening balance worked back as for march.xls (1050 − 50 =
        // 1000), 1000 + 50 − 110 = 940 differs from the last balance 900. That only raises a
        // level-0 warning.
        upload("uneven.xls", 23, new Object[] {"交易日期", "金额", "余额"}, new Object[] {"2024-05-02", -50, 1050},
            new Object[] {"2024-05-03", 100, 1000}, new Object[] {"2024-05-04", 10, 900});
        assertEquals("未匹配到导入方案", file("third.xls").getString("error_tips"));
        assertEquals("-1", file("third.xls").getString("error_level"));
        assertEquals("导入期间范围内已存在数据", file("april.xls").getString("error_tips"));
        DynamicObject uneven = file("uneven.xls");
        assertEquals("0", uneven.getString("error_level"));
        assertEquals("初始余额+贷方合计-借方合计不等于末笔余额", uneven.getString("error_tips"));
        DynamicObject credit = uneven.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(0, compare(credit.get("creditamount"), 50));
        assertEquals(0, compare(credit.get("debitamount"), 0));
        assertEquals(0, compare(uneven.get("total_debitamount"), 110));

        // The warned file still imports, giving 1 success and 2 failures, and all three of its
        // lines are stored for account 23.
        view.invokeOperation("import");
        assertEquals("导入成功：1，导入失败：2", ((Label) view.getControl("labelap")).getText());
        assertEquals(3, DataStore.select("cas_bankstatement", new QFilter[] {new QFilter("accountbank", "=", 23L)}).size());
    }

    @Test
    public void aSchemeWithUniqueFieldsUpdatesTheMatchingStatementsAndAddsTheOthers() throws IOException {
        // Once uniquefiled names account, currency and bizdate, statement 501 matches march.xls's
        // first line. Import then overwrites its credit 5 with 500 and its description, and adds
        // only the other two lines, for 3 statements in all.
        data("{'cas_bankstatement': [{'id': 501, 'accountbank': 21, 'currency': 11, 'bizdate': '2024-03-05', 'creditamount': 5}]}");
        DynamicObject scheme = DataStore.find("cas_bankstaimpsche", 81);
        scheme.set("uniquefiled", "accountbank,currency,bizdate");
        DataStore.save(scheme);
        marchStatement();
        assertEquals("", file("march.xls").getString("error_tips"));
        view.invokeOperation("import");
        assertEquals(3, statements().size());
        assertEquals(0, compare(DataStore.find("cas_bankstatement", 501).get("creditamount"), 500));
        assertEquals("customer pays", DataStore.find("cas_bankstatement", 501).getString("description"));
    }

    @Test
    public void aLineWithoutAmountsStopsTheImport() throws IOException {
        // A line with both debit and credit at 0 stops the whole import. The error names file 1
        // and nothing is saved.
        upload("empty.xls", 21, HEADER, new Object[] {"2024-03-05", 0, 0, 10000});
        view.invokeOperation("import");
        assertEquals("error: 第1个文件：借方金额与贷方金额不能同时为空", view.getNotifications().get(0));
        assertTrue(statements().isEmpty());
    }

    @Test
    public void anotherSchemeReadsTheFileAgainAndTheFileRowFollowsItsFields() throws IOException {
        marchStatement();
        // Setting a file row's scheme re-reads the file. Scheme 83 fails to match, and switching
        // back to 81 restores the three lines.
        model.setValue("ankstaimpsche", 83L, 0);
        assertEquals("导入方案与导入文件匹配失败", file("march.xls").getString("error_tips"));
        model.setValue("ankstaimpsche", 81L, 0);
        assertEquals("", file("march.xls").getString("error_tips"));
        assertEquals(3, file("march.xls").getDynamicObjectCollection("subentryentity").size());

        view.getControl("accountbank").click();
        assertEquals(Arrays.asList(23L, 24L), ((ListView) view.getShownForms().get(0)).getRows());
        // A currency set on the file row is pushed down to its lines' currency2, checked here on
        // the third line.
        model.setValue("currency", 12L, 0);
        assertEquals(12L, file("march.xls").getDynamicObjectCollection("subentryentity").get(2).getLong("currency2"));
        // Clearing the org clears the account. With the scheme also cleared, choosing account 21
        // again brings back scheme 81 through the account's bank.
        model.setValue("org", null, 0);
        assertEquals(null, model.getValue("accountbank", 0));
        model.setValue("ankstaimpsche", null, 0);
        model.setValue("accountbank", 21L, 0);
        assertEquals(81L, file("march.xls").getLong("ankstaimpsche"));
    }

    @Test
    public void leavingWithUploadedFilesAsksFirst() throws IOException {
        marchStatement();
        // Leaving with files uploaded first asks Yes/No. Answering Yes closes the form, which is
        // seen only in the host log.
        view.getControl("prev").click();
        assertEquals("confirm: 已有上传的文件，是否退出？ YesNo", view.getNotifications().get(0));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Host.takeLog().stream().anyMatch(line -> line.contains("closed")));
    }
}
