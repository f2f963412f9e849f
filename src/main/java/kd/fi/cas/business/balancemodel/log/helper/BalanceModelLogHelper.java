package kd.fi.cas.business.balancemodel.log.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.util.DateUtils;

/**
 * Keeps the balance model in step with journal and statement rows: each added row adds its
 * amounts to the daily total of its org, account, currency and day; a deleted row takes off the
 * amounts it was stored with.
 */
public class BalanceModelLogHelper {

    /**
     * Applies the rows to the balance model. For {@link OperateType#DELETE} the stored version of
     * each row counts (rows not stored yet change nothing), for {@link OperateType#ADD} the
     * values given.
     */
    public static void doBalanceModelLog(DynamicObject[] rows, OperateType operateType) {
        for (DynamicObject row : rows) {
            // Rows of entities without a balance type are skipped.
            BalanceType type = BalanceType.ofEntity(row.getDataEntityType().getName());
            if (type == null) {
                continue;
            }
            if (operateType == OperateType.DELETE) {
                // The stored row is loaded so the amounts taken off are the ones that were added,
                // not edits held in memory. A row without a primary key, or not found, changes
                // nothing.
                DynamicObject stored = row.getPkValue() == null ? null
                    : BusinessDataServiceHelper.loadSingle(row.getPkValue(), type.getEntity());
                if (stored != null) {
                    addToModel(type, stored, -1);
                }
            } else {
                addToModel(type, row, 1);
            }
        }
    }

    private static void addToModel(BalanceType type, DynamicObject row, int sign) {
        Date date = row.getDate(type.getDateField());
        long orgId = row.getLong("org");
        long accountId = row.getLong(type.getAccountField());
        long currencyId = row.getLong("currency");
        // Rows lacking a date, account or currency never reach the model, whether added or
        // deleted, so adds and deletes stay symmetric.
        if (date == null || accountId == 0L || currencyId == 0L) {
            return;
        }
        // A sign of -1 negates both amounts: a stored debit of 50 becomes -50.
        BigDecimal debit = row.getBigDecimal("debitamount").multiply(BigDecimal.valueOf(sign));
        BigDecimal credit = row.getBigDecimal("creditamount").multiply(BigDecimal.valueOf(sign));
        addDay(type, orgId, accountId, currencyId, DateUtils.truncateDate(date), debit, credit);
    }

    /** Adds amounts to the model row of one org, account, currency and day, creating it when missing. */
    public static void addDay(BalanceType type, long orgId, long accountId, long currencyId, Date day,
            BigDecimal debit, BigDecimal credit) {
        String entity = BalanceModelMeta.of(type).getMetaName();
        DynamicObject dayRow = null;
        // All model rows of the org, account and currency are loaded and compared by truncated
        // day. If several share the day, the last one loaded gets the amounts.
        for (DynamicObject candidate : BusinessDataServiceHelper.load(entity, "id,bizdate,debitamount,creditamount",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter(type.getAccountField(), "=", accountId),
                    new QFilter("currency", "=", currencyId)})) {
            if (day.equals(DateUtils.truncateDate(candidate.getDate("bizdate")))) {
                dayRow = candidate;
            }
        }
        if (dayRow == null) {
            dayRow = BusinessDataServiceHelper.newDynamicObject(entity);
            dayRow.set("org", orgId);
            dayRow.set(type.getAccountField(), accountId);
            dayRow.set("currency", currencyId);
            dayRow.set("bizdate", day);
        }
        dayRow.set("debitamount", dayRow.getBigDecimal("debitamount").add(debit));
        dayRow.set("creditamount", dayRow.getBigDecimal("creditamount").add(credit));
        // Each call saves at once, one row per save.
        SaveServiceHelper.save(new DynamicObject[] {dayRow});
    }
}
