/*
 * Rebuilds the balance model rows in the parameter's scope. It gathers the model rows of the
 * covered orgs, accounts and currencies whose day is in range and deletes them. It then feeds each
 * journal or statement row of the same scope and days back through addDay. The delete must come
 * first, because addDay adds onto an existing day row.
 */
package kd.fi.cas.business.balancemodel.calculate.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.check.BalanceModelCheckHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.util.DateUtils;

/**
 * The balance model recalculation: the model rows in scope are deleted and built again from the
 * journal or statement rows of the same days.
 */
public class CalculateBalanceServiceService implements ICalculateBalanceService {

    private static final CalculateBalanceServiceService INSTANCE = new CalculateBalanceServiceService();

    public static ICalculateBalanceService getInstance() {
        return INSTANCE;
    }

    @Override
    public void reCalculate(RequestBalanceParameter parameter) {
        // An unknown type value leaves the model untouched.
        BalanceType type = BalanceType.ofValue(parameter.getType());
        if (type == null) {
            return;
        }
        // A null end date is the open-ended case, so a plain request covers every day from the
        // start date on. checkBalance uses the same rule, so a failed check and its recalculation
        // cover the same days.
        Date endDate = Boolean.TRUE.equals(parameter.getRecomputeCurrent()) ? parameter.getEndDate() : null;
        List<Object> modelIds = new ArrayList<>();
        for (DynamicObject row : BalanceModelCheckHelper.rowsInScope(type, true, parameter)) {
            if (BalanceCountService.inDays(row.getDate("bizdate"), parameter.getStartDate(), endDate)) {
                modelIds.add(row.getPkValue());
            }
        }
        // This guard skips the delete, and its in-filter, when no model row is in range.
        if (!modelIds.isEmpty()) {
            DeleteServiceHelper.delete(BalanceModelMeta.of(type).getMetaName(), new QFilter[] {new QFilter("id", "in", modelIds)});
        }
        // The rows are read after the delete. Each row is added on its own, so several rows of one
        // day sum into one model row, which is created on first use. The date is truncated to
        // match how addDay finds that day.
        for (DynamicObject row : BalanceModelCheckHelper.rowsInScope(type, false, parameter)) {
            Date date = BalanceCountService.dateOf(type, false, row);
            if (BalanceCountService.inDays(date, parameter.getStartDate(), endDate)) {
                BigDecimal debit = row.getBigDecimal("debitamount");
                BigDecimal credit = row.getBigDecimal("creditamount");
                BalanceModelLogHelper.addDay(type, row.getLong("org"), row.getLong(type.getAccountField()),
                    row.getLong("currency"), DateUtils.truncateDate(date), debit, credit);
            }
        }
    }
}
