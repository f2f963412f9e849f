// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * The data side of a report's tree: the nodes under a node (null: the top) for a query. The id
 * of the node a person picks is what the report grid's data plugin gets as selected.
 */
public abstract class AbstractReportTreeDataPlugin {

    public abstract List<TreeNode> query(ReportQueryParam queryParam, String nodeId) throws Throwable;
}
