/*
 * For each setting and each org id in its "org" collection, deletes that org's stored rules and
 * builds a new rule whose entry rows copy three fields from the setting's rows. Each new rule is
 * saved on its own and its id is collected. The collected ids go both to the operation result and
 * into option "key".
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OrgHelper;

/**
 * 对账规则保存 (b_save of cas_reconciliationrule)
 *
 * The rule rows set up for the chosen orgs ("org") become each org's stored rules: one
 * cas_reconciliationrule per org ("orgfield") that replaces the org's earlier one. Option "key"
 * hands back the saved ids, comma joined.
 */
public class ReconciliationRuleSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Only these three row fields are carried over; any other column of a setting row is not
     * copied into the stored rule.
     */
    private static final String[] ROW_FIELDS = {"e_rulesname", "e_datafilterdesc", "e_datafilterdesc_real_tag"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject setting : e.getDataEntities()) {
            for (Long orgId : OrgHelper.getIdList(setting.getDynamicObjectCollection("org"))) {
                // The delete filters on the org alone, so every rule stored for that org is
                // removed before the new one is built, not just a single earlier rule.
                DeleteServiceHelper.delete("cas_reconciliationrule", new QFilter[] {new QFilter("orgfield", "=", orgId)});
                DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cas_reconciliationrule");
                rule.set("orgfield", orgId);
                // rows is the new rule's own entry collection, so each addNew below appends a row
                // that is saved with the rule.
                DynamicObjectCollection rows = rule.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                    DynamicObject copy = rows.addNew();
                    for (String field : ROW_FIELDS) {
                        copy.set(field, row.get(field));
                    }
                }
                // The id is read from the rule right after this save, so the save has to come
                // before the ids.add line.
                SaveServiceHelper.save(new DynamicObject[] {rule});
                ids.add(rule.getPkValue());
            }
        }
        getOperationResult().setSuccessPkIds(ids);
        // key is overwritten even when no org was processed; in that case the joined list is
        // empty.
        getOption().setVariableValue("key", ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }
}
