// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.CreateColumnEvent;

/**
 * The base of a report form's plugins: a search checks and prepares the query, then the grid's
 * columns and rows pass through them.
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** The query the report ran last (or runs now). */
    public ReportQueryParam getQueryParam() {
        return ((ReportView) getView()).getQueryParam();
    }

    /** False stops the search. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    /** Filter schemes are not saved here, so nothing calls these for a scheme. */
    public void setOtherEntryFilter(FilterInfo filterInfo) {
    }

    public void loadOtherEntryFilter(DynamicObject scheme) {
    }
}
