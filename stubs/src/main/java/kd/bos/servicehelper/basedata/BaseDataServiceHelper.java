// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormList;

/**
 * Base data and exchange rates. A row that belongs to an org (its "company", as a bank account's)
 * is offered to that org only; other base data to every org. Exchange rates are
 * stored rows of bd_exrate: exratetable, sourcecurrency, targetcurrency, rate, effectdate and
 * quotetype (true for an indirect quotation); the row in force on a date is the one with the
 * latest effectdate not after it (a row without effectdate is in force from the start).
 */
public final class BaseDataServiceHelper {

    private static final String EXRATE = "bd_exrate";

    /** The field naming the org a base data row belongs to. */
    private static final String OWNER = "company";

    private BaseDataServiceHelper() {
    }

    /** The rows of the entity that the org may use: its own where rows belong to an org, else all. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return FormList.entityType(entityName).getProperty(OWNER) instanceof BasedataProp
            ? new QFilter(OWNER, "=", orgId) : new QFilter("id", "is not null", null);
    }

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter,
        String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields,
            new QFilter[] {filter, getBaseDataFilter(entityName, orgId)});
    }

    /** The rate from one currency to another in the table on the date; null when none is stored. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId,
        Date date) {
        return (BigDecimal) getExchangeRateMap(sourceCurrencyId, targetCurrencyId, exRateTableId, date)
            .get("exchangeRate");
    }

    /**
     * "exchangeRate" (null when none is stored) and "quoteType" (true for an indirect quotation)
     * of the rate in force. A currency against itself has the direct rate 1.
     */
    public static Map<String, Object> getExchangeRateMap(Long sourceCurrencyId, Long targetCurrencyId,
        Long exRateTableId, Date date) {
        Map<String, Object> result = new HashMap<>();
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        DynamicObject inForce = null;
        for (DynamicObject row : QueryServiceHelper.query(EXRATE, "rate,effectdate,quotetype", new QFilter[] {
            new QFilter("exratetable", "=", exRateTableId), new QFilter("sourcecurrency", "=", sourceCurrencyId),
            new QFilter("targetcurrency", "=", targetCurrencyId)})) {
            Date effect = row.getDate("effectdate");
            if (effect != null && date != null && effect.after(date)) {
                continue;
            }
            if (inForce == null || later(effect, inForce.getDate("effectdate"))) {
                inForce = row;
            }
        }
        result.put("exchangeRate", inForce == null ? null : inForce.getBigDecimal("rate"));
        result.put("quoteType", inForce != null && inForce.getBoolean("quotetype"));
        return result;
    }

    private static boolean later(Date a, Date b) {
        return b == null ? a != null : a != null && a.after(b);
    }
}
