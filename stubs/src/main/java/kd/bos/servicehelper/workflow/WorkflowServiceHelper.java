// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.workflow;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/** Workflow: no processes are set up here, so bills have no approval records. */
public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return Collections.emptyList();
    }

    /** Starts the process bound to the bill's operation, if any: none here. */
    public static void tryTriggerProcess(String businessKey, String operation, String entityNumber,
        Map<String, Object> variables) {
    }
}
