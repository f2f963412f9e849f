// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.workflow.component.approvalrecord;

/** The approval records of one workflow step. */
public interface IApprovalRecordGroup {
}
