// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * The data side of a report grid: it reads the rows for a query and may adjust the grid's
 * columns first. The report tells it what is selected (a tree node, for a report with a tree).
 */
public abstract class AbstractReportListDataPlugin {

    private Object selectedObj;

    public Object getSelectedObj() {
        return selectedObj;
    }

    public void setSelectedObj(Object selectedObj) {
        this.selectedObj = selectedObj;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
