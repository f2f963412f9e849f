// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.report;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.stub.Host;

/**
 * The grid of a report: the rows its data plugin read for the last query, its columns, and the
 * rows a person selected. A query runs at once here, asynchronous or not.
 */
public class ReportList extends Control {

    private ReportListModel reportModel;

    private List<AbstractReportColumn> columns = new ArrayList<>();

    private int[] selectedRows = new int[0];

    private boolean asynQuery;

    private final List<RowClickEventListener> rowClickListeners = listeners();

    public IReportListModel getReportModel() {
        if (reportModel == null) {
            reportModel = new ReportListModel();
            reportModel.setPageId(getView().getPageId());
        }
        return reportModel;
    }

    /** The rows a person selected, by index. */
    public EntryState getEntryState() {
        return new EntryState(selectedRows);
    }

    public boolean isAsynQuery() {
        return asynQuery;
    }

    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Runs the report's query for this selection (a tree node) into the grid's current page. */
    public void submitTask(ReportQueryParam queryParam, Object selectedObj) {
        ((ReportView) getView()).runQuery(this, queryParam, selectedObj);
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    /** The columns shown: those not hidden. */
    public List<ReportColumn> shownColumns() {
        List<ReportColumn> shown = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn && !((ReportColumn) column).isHide()) {
                shown.add((ReportColumn) column);
            }
        }
        return shown;
    }

    /** Writes the grid's current rows and shown columns to an Excel file; returns its path. */
    public String exportExcel() {
        // POI logs through the log4j API, which has no provider here: its messages are dropped.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        try (Workbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            List<ReportColumn> shown = shownColumns();
            Row header = sheet.createRow(0);
            for (int j = 0; j < shown.size(); j++) {
                header.createCell(j).setCellValue(shown.get(j).getFieldKey());
            }
            for (int i = 0; i < getReportModel().getRowCount(); i++) {
                DynamicObject data = getReportModel().getRowData(i);
                Row row = sheet.createRow(i + 1);
                for (int j = 0; j < shown.size(); j++) {
                    row.createCell(j).setCellValue(Host.display(data.get(shown.get(j).getFieldKey())));
                }
            }
            Path file = Files.createTempFile("report", ".xlsx");
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
            return file.toString();
        } catch (IOException e) {
            throw new IllegalStateException("report export", e);
        }
    }

    /** A person's selection of rows by index. */
    public void selectRows(int... rowIndexes) {
        selectedRows = rowIndexes;
    }

    /** A person's double click on a row: it is selected; the row-click listeners hear it. */
    public void doubleClickRow(int rowIndex) {
        selectRows(rowIndex);
        RowClickEvent event = new RowClickEvent(this);
        rowClickListeners.forEach(l -> l.entryRowDoubleClick(event));
    }
}
