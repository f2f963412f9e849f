// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

/**
 * A column of a report grid.
 */
public abstract class AbstractReportColumn {
}
