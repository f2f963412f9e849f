// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/**
 * A report grid made its columns for a query; plugins may hide some.
 */
public class CreateColumnEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ReportQueryParam queryParam;

    private final transient List<AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, ReportQueryParam queryParam, List<AbstractReportColumn> columns) {
        super(source);
        this.queryParam = queryParam;
        this.columns = columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
