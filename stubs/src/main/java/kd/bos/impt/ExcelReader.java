// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the first sheet of an Excel file (.xls or .xlsx) with Apache POI and hands each row the
 * file holds to a {@link SheetHandler}; empty cells are left out of a row's data. Cells are given as text: dates as
 * "yyyy-MM-dd HH:mm:ss", everything else as the sheet shows it, trimmed.
 */
public class ExcelReader {

    public void read(InputStream inputStream, SheetHandler handler) throws IOException {
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            DataFormatter formatter = new DataFormatter();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Row row : sheet) {
                Map<Integer, String> data = new TreeMap<>();
                for (Cell cell : row) {
                    String text;
                    if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                        text = dateFormat.format(cell.getDateCellValue());
                    } else {
                        text = formatter.formatCellValue(cell, evaluator).trim();
                    }
                    if (!text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
            }
        }
    }
}
