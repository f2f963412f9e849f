// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/**
 * Workflow: no processes run here. A bill's approval records are the stored rows of
 * "wf_approvalrecord" whose businesskey is the bill's id, each one group.
 */
public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        for (int i = DataStore.select("wf_approvalrecord", new QFilter[] {new QFilter("businesskey", "=", businessKey)})
            .size(); i > 0; i--) {
            // Each group is empty here, unlike the platform's, which hold the records.
            groups.add(new IApprovalRecordGroup() {
            });
        }
        return groups;
    }

    /** Starts the process bound to the bill's operation, if any: none here. */
    public static void tryTriggerProcess(String businessKey, String operation, String entityNumber,
        Map<String, Object> variables) {
    }
}
