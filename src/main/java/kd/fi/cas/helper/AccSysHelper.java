package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算组织基础资料
 */
public class AccSysHelper {

    /**
     * The base currency ("baseCurrencyID") and rate table ("exchangeRateTableID") that an org's
     * base accounting data ("bd_accountingbase") sets; a value it leaves empty has no key, and an
     * org without that data gives an empty map.
     */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        DynamicObject info = QueryServiceHelper.queryOne("bd_accountingbase",
            "basecurrency.id baseCurrencyID,exratetable.id exchangeRateTableID",
            new QFilter[] {new QFilter("org.id", "=", orgId)});
        Map<String, Long> map = new HashMap<>();
        if (info != null) {
            for (String key : new String[] {"baseCurrencyID", "exchangeRateTableID"}) {
                // Keys are the select aliases above, so renaming an alias changes the map's keys.
                if (CasHelper.isNotEmpty(info.getLong(key))) {
                    map.put(key, info.getLong(key));
                }
            }
        }
        return map;
    }
}
