package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.util.EmptyUtil;

/**
 * 确认匹配 / 取消匹配 (confirmmatch and cancelmatch of the match result dialogs)
 *
 * The auto match results chosen in the dialog (option "selectedRowsData": their ids, comma joined)
 * become matched (confirmmatch) or unmatched again (cancelmatch). The operation succeeds with
 * their ids.
 */
public class AutoCalResultMatchOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String selected = getOption().getVariableValue("selectedRowsData");
        // An empty option gives an empty id list. Every comma-separated part must parse as a Long,
        // or Long.valueOf throws NumberFormatException.
        List<Object> ids = EmptyUtil.isEmpty(selected) ? Arrays.asList()
            : Arrays.stream(selected.split(",")).map(Long::valueOf).collect(Collectors.toList());
        // Any operation key other than confirmmatch, cancelmatch included, sets the rows back to
        // unmatched.
        String status = "confirmmatch".equals(e.getOperationKey())
            ? ResultSaveAutoMatchStatus.AlMATCH.getValue() : ResultSaveAutoMatchStatus.UNMATCH.getValue();
        DynamicObject[] results = BusinessDataServiceHelper.load("cas_autocalresult", "id,matchstatus",
            new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject result : results) {
            result.set("matchstatus", status);
        }
        SaveServiceHelper.save(results);
        // The success ids are the requested ones, including any whose rows did not load.
        getOperationResult().setSuccessPkIds(ids);
    }
}
