// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows a report grid shows.
 */
public interface IReportListModel {

    DynamicObject getRowData(int rowIndex);

    int getRowCount();
}
