package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行对账单录入保存 (b_save of cas_bankstatement_manual)
 *
 * Saves each row of an entered statement as a bank statement (cas_bankstatement) of the header's
 * org, account and currency. Option "add": ids of statements saved before from this page, which
 * the new rows replace; then "key" hands back the new ids, comma joined. Option "source": the
 * statements' source ("3" from a file import). The operation succeeds with the new ids.
 */
public class BankStatementManualSaveOp extends AbstractOperationServicePlugIn {

    /**
     * These fields are copied one to one from an entry row onto a statement under the same names.
     * A field left off this list is not copied.
     */
    private static final String[] ROW_FIELDS = {"bizdate", "description", "debitamount", "creditamount",
        "balanceamt", "oppbank", "oppaccountnumber", "settlementnumber", "bankcheckflag", "bankvouvherno",
        "sequencenumber", "cashier", "tradenumber", "vouchernumber", "ratesdate", "transtime"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Old statements are logged and deleted before the new ones are saved, all inside the
        // operation's transaction.
        String replaced = getOption().getVariableValue("add");
        if (EmptyUtil.isNotEmpty(replaced)) {
            QFilter filter = new QFilter("id", "in",
                Arrays.stream(replaced.split(",")).map(Long::valueOf).collect(Collectors.toList()));
            // The DELETE log is written from rows loaded before the delete, because after it they
            // can no longer be loaded.
            BalanceModelLogHelper.doBalanceModelLog(BusinessDataServiceHelper.load("cas_bankstatement", "id",
                new QFilter[] {filter}), OperateType.DELETE);
            DeleteServiceHelper.delete("cas_bankstatement", new QFilter[] {filter});
        }
        List<DynamicObject> statements = new ArrayList<>();
        for (DynamicObject manual : e.getDataEntities()) {
            for (DynamicObject row : manual.getDynamicObjectCollection("entryentity")) {
                // Each entry row of every header gives one statement, and a header with no rows
                // adds none.
                statements.add(statement(manual, row));
            }
        }
        DynamicObject[] saved = SaveServiceHelper.save(statements.toArray(new DynamicObject[0]));
        BalanceModelLogHelper.doBalanceModelLog(saved, OperateType.ADD);
        List<Object> ids = Arrays.stream(saved).map(DynamicObject::getPkValue).collect(Collectors.toList());
        getOperationResult().setSuccessPkIds(ids);
        // key is set only when replacing and something was saved, so a first save leaves it
        // untouched.
        if (EmptyUtil.isNotEmpty(replaced) && !ids.isEmpty()) {
            getOption().setVariableValue("key", ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
    }

    private DynamicObject statement(DynamicObject manual, DynamicObject row) {
        DynamicObject statement = BusinessDataServiceHelper.newDynamicObject("cas_bankstatement");
        statement.set("org", manual.getDynamicObject("org"));
        statement.set("accountbank", manual.getDynamicObject("accountbank"));
        statement.set("currency", manual.getDynamicObject("currency"));
        for (String field : ROW_FIELDS) {
            statement.set(field, row.get(field));
        }
        // The row's counterparty name goes into oppunit, the one field whose names differ.
        statement.set("oppunit", row.get("oppunitname"));
        statement.set("source", getOption().getVariableValue("source"));
        // A statement typed in or imported is the bank's, which reconciliation reads.
        statement.set("isbank", true);
        // Validity comes from the header's account and each row's own business date, so rows of
        // one header can differ.
        statement.set("isvalid", RecDecInitHelper.getValid(manual.getDynamicObject("accountbank"), row.getDate("bizdate")));
        return statement;
    }
}
