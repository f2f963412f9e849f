// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

/**
 * Keeps report queries by task id.
 */
public interface IReportCache {

    void setReportQueryParam(String taskId, ReportQueryParam queryParam);
}
