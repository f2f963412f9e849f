// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.report.AbstractReportModel;

/**
 * The rows of a report grid.
 */
public class ReportListModel extends AbstractReportModel implements IReportListModel {

    @Override
    public DynamicObject getRowData(int rowIndex) {
        return rows().get(rowIndex);
    }

    /** count rows from start on (fewer at the end). */
    public DynamicObjectCollection getRowData(int start, int count) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = start; i < rows().size() && i < start + count; i++) {
            rows.add(rows().get(i));
        }
        return rows;
    }

    @Override
    public int getRowCount() {
        return rows().size();
    }
}
