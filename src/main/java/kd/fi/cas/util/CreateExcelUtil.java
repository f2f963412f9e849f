package kd.fi.cas.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导出Excel工具
 */
public class CreateExcelUtil {

    /**
     * Adds a sheet: the titles in the first row, then one row per map with the map's values in
     * their order (the maps are filled in the titles' order).
     */
    public static void createExcelFile(SXSSFWorkbook workbook, String sheetName, String[] titles,
            List<Map<String, Object>> rows) {
        // createSafeSheetName replaces characters a sheet name may not hold and cuts the name to
        // the 31 characters Excel allows.
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
        Row titleRow = sheet.createRow(0);
        for (int i = 0; i < titles.length; i++) {
            titleRow.createCell(i).setCellValue(titles[i]);
        }
        int rowIndex = 1;
        for (Map<String, Object> values : rows) {
            Row row = sheet.createRow(rowIndex++);
            int cellIndex = 0;
            // Cells follow the map's own iteration order, not the titles, so a map that does not
            // keep insertion order puts values under the wrong titles.
            for (Object value : values.values()) {
                setCellValue(row.createCell(cellIndex++), value);
            }
        }
    }

    /** A file name made unique by the time: "名称_20240305103000123.xlsx". */
    public static String getTempFilename1(String name) {
        return name + "_" + DateUtils.formatString(new Date(), "yyyyMMddHHmmssSSS") + ".xlsx";
    }

    /** Writes the workbook to a file of that name in the temporary folder and gives its path. */
    public static String writeFile(SXSSFWorkbook workbook, String fileName) {
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // SXSSF keeps its rows in temporary files; dispose removes them even when the write
            // fails, so the workbook cannot be written a second time.
            workbook.dispose();
        }
        return file.getAbsolutePath();
    }

    private static void setCellValue(Cell cell, Object value) {
        // A null value leaves the cell blank.
        if (value == null) {
            return;
        }
        if (value instanceof BigDecimal) {
            // Amounts go in as numbers, not text, so the sheet can sum them.
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            // Dates are written as text in this pattern, not as Excel dates.
            cell.setCellValue(DateUtils.formatString((Date) value, "yyyy-MM-dd HH:mm:ss"));
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
