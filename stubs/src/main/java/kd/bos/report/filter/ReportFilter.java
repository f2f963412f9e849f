// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportView;

/**
 * The filter panel of a report: its fields are the report form's fields.
 */
public class ReportFilter extends Control {

    /** Runs the report's query with the filter's current values, as the search button does. */
    public void search() {
        ((ReportView) getView()).search();
    }
}
