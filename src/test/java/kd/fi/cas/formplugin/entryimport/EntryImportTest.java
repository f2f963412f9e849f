/*
 * Exercises the entry-import form, opened for the entry rows of cas_agentpaybill with payees of
 * type bos_user. Each test builds an xlsx workbook with Apache POI in a temporary folder, uploads
 * it through the btnupload image control, and then checks the form's notifications and whether the
 * btn_upload import button is on. As the tests write it, a sheet is a row naming the entry, an
 * empty row, a header row of "caption # field" cells, a notes row, then data rows, so the first
 * data row is Excel row 5.
 */
package kd.fi.cas.formplugin.entryimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.form.control.Image;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class EntryImportTest extends FormTestBase {

    /**
     * Header cells, separated by | as in upload rows: caption, " # ", then the field path; only
     * the payee column starts with *, and a blank payee cell is what gets reported as a missing
     * required value.
     */
    private static final String TITLES = "*Payee # payee.number|Payee bank # payeebank.number|Fund use # e_fundflowitem.number";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FormView view;

    @Before
    public void openImport() {
        // Base data the sheets refer to by number: users U01 and U02, bank BB and fund use FF01,
        // all enabled.
        data("{'bos_user': [{'id': 81, 'number': 'U01', 'name': 'Ann', 'enable': '1'}, {'id': 82, 'number': 'U02', 'enable': '1'}],"
            + "'bd_bebank': [{'id': 60, 'number': 'BB', 'name': 'Bank of Beta', 'enable': '1'}],"
            + "'cas_fundflowitem': [{'id': 91, 'number': 'FF01', 'enable': '1'}]}");
        view = Host.open("cas_entryimport", null,
            params("payeetype", "bos_user", "BillFormId", "cas_agentpaybill", "BillEntryId", "entry"));
    }

    /** Uploads a sheet made of these rows ("a|b|c" cells, "" an empty row). */
    private void upload(String... rows) throws IOException {
        File file = folder.newFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                // The -1 limit keeps trailing empty cells, so "U01|BB|FF01|" yields four cells
                // with the last empty; empty cells get no cell object, and an empty row string
                // gets a row without cells, which is how a gap row is made.
                String[] cells = rows[r].split("\\|", -1);
                for (int c = 0; c < cells.length && !rows[r].isEmpty(); c++) {
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            workbook.write(out);
        }
        Image image = view.getControl("btnupload");
        // The file path is the upload's only argument; the form parses the file when the upload
        // event arrives, so checks can follow right away.
        image.upload("btnupload", new Object[] {file.getPath()}, new ArrayList<>());
    }

    @Test
    public void theTemplateButtonOpensTheBillsImportTemplate() {
        view.getControl("download").click();
        FormView template = view.getShownForms().get(0);
        assertEquals("bos_downloadtemplate", template.getFormShowParameter().getFormId());
        assertEquals("IMPT", template.getFormShowParameter().getCustomParam("TemplateType"));
        assertEquals("cas_agentpaybill", template.getFormShowParameter().getCustomParam("BillFormId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aValidFileIsImportedAndItsRowsGoBackToTheBill() throws IOException {
        // Import stays off until a file parses without errors.
        assertEquals(Boolean.FALSE, view.isEnabled("btn_upload"));
        upload("Entries # entry", "", TITLES, "notes", "U01|BB|FF01", "U02||FF01");
        assertEquals(Boolean.TRUE, view.isEnabled("btn_upload"));
        assertEquals(Boolean.TRUE, view.isVisible("filepanel"));
        view.getControl("btn_upload").click();
        // The returned rows are seen only in the log line written when the form closes; each
        // carries its Excel row number and values keyed by field path, and the U02 row is returned
        // although its bank cell is empty.
        String closing = Host.takeLog().stream().filter(line -> line.contains("closed, returning")).findFirst().get();
        assertTrue(closing, closing.contains("excelrow=5, payee.number=U01"));
        assertTrue(closing, closing.contains("excelrow=6, payee.number=U02"));
    }

    @Test
    public void aBlankRequiredCellOrAGapIsReportedAndImportStaysOff() throws IOException {
        // Two uploads in one test, the first with a blank required payee in row 6, the second with
        // an empty row 6 between data rows; notifications are read in upload order.
        upload("Entries # entry", "", TITLES, "notes", "U01|BB|FF01", "|BB|FF01");
        upload("Entries # entry", "", TITLES, "notes", "U01|BB|FF01", "", "U02|BB|FF01");
        assertEquals("message: 文档解析有误, 请检查! (第 6 行存在必录项未填写, 请补充完整!\n)", view.getNotifications().get(0));
        assertEquals("message: 文档解析有误, 请检查! (存在为空的数据行, 请删除后再继续操作!)", view.getNotifications().get(1));
        assertEquals(Boolean.FALSE, view.isEnabled("btn_upload"));
    }

    @Test
    public void anotherTemplateOrAnEmptySheetIsRefused() throws IOException {
        // A first row naming another entry is refused as a wrong template; a sheet ending at the
        // header row has no data rows to import.
        upload("Vouchers # gl_voucher", "", TITLES, "notes", "U01|BB|FF01");
        upload("Entries # entry", "", TITLES);
        assertEquals("message: 文档解析有误, 请检查! (模板格式错误, 请重新下载模板!)", view.getNotifications().get(0));
        assertEquals("message: 未解析到有效数据 ()", view.getNotifications().get(1));
    }

    @Test
    public void unknownCodesAndMismatchedNamesAreReportedByRow() throws IOException {
        // The extra name column lets the form check code and name together: row 5 fails both its
        // payee and bank lookups, and both errors land in one notification, while row 6 has a
        // known payee whose name doesn't match.
        upload("Entries # entry", "", TITLES + "|Payee name # payee.name", "notes", "U09|XX|FF01|", "U01|BB|FF01|Bob");
        String text = view.getNotifications().get(0);
        assertTrue(text, text.contains("第 5 行: 收款人 U09 在系统中不存在或不可用!"));
        assertTrue(text, text.contains("第 5 行: 收款银行 XX 在系统中不存在或不可用!"));
        assertTrue(text, text.contains("第 6 行: 收款人编码和名称不匹配!"));
    }

    @Test
    public void aPayeeOfTypeOtherIsTakenAsWritten() throws IOException {
        // The payee type is changed after opening and still governs this upload; with type other,
        // the unknown code P01 and its name are taken without lookup.
        view.getFormShowParameter().setCustomParam("payeetype", "other");
        upload("Entries # entry", "", TITLES + "|Payee name # payee.name", "notes", "P01|BB|FF01|Carl");
        assertEquals(Boolean.TRUE, view.isEnabled("btn_upload"));
    }

    @Test
    public void resetClearsTheFileAndTurnsImportOff() throws IOException {
        upload("Entries # entry", "", TITLES, "notes", "U01|BB|FF01");
        // Reset empties filename, shows the upload panel again and turns import off.
        view.getControl("btnresetfile").click();
        assertEquals("", view.getModel().getValue("filename"));
        assertEquals(Boolean.TRUE, view.isVisible("uploadpanel"));
        assertEquals(Boolean.FALSE, view.isEnabled("btn_upload"));
    }
}
