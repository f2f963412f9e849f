/*
 * Backs the list of receipt/payment rules. When the list is opened with the custom param flag set
 * to claimNoticeBill, the common filters default to biztype rec and every other filter default is
 * cleared. Before the enable operation, the selection is checked: more than one distinct row shows
 * a tip and cancels, while an empty selection shows a tip without cancelling.
 */
package kd.fi.cas.formplugin.recpayrule;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 入账规则列表页面插件
 */
public class RecPayRuleList extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(RecPayRuleList.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object flag = this.getView().getFormShowParameter().getCustomParam("flag");
        // String.valueOf lets a non-string param match as long as its text equals claimNoticeBill.
        if (flag != null && "claimNoticeBill".equals(String.valueOf(flag))) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilter.getFieldName();
                if ("biztype".equals(fieldName)) {
                    commonFilter.setDefaultValue("rec");
                } else {
                    commonFilter.setDefaultValue("");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (StringUtils.equals(opKey, "enable")) {
            checkUnique(args);
        }
    }

    private void checkUnique(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectList = args.getListSelectedData();
        // Collects distinct primary keys, so the same bill selected twice still counts as one row.
        Set<Object> idSet = selectList.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (idSet.isEmpty()) {
            //请选择要执行的数据
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择要执行的数据。", "RecPayRuleList_0", "fi-cas-formplugin", new Object[]{}));
            // Only a tip is shown here, and the operation is not cancelled.
            return;
        }
        if (idSet.size() > 1) {
            //请选择单条数据进行处理
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择单条数据进行处理。", "RecPayRuleList_1", "fi-cas-formplugin", new Object[]{}));
            // Enabling is allowed for a single rule at a time, so a multi-row selection cancels
            // the operation.
            args.setCancel(true);
            return;
        }
    }

}
