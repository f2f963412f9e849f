// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * Calls to services of other applications, by "cloud.app.service.method". A call that nothing is
 * registered for returns null.
 */
public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    static {
        // The funds product's balance model: the running balance of a bank account (args: balance
        // type, account id, currency id) is the amount of its latest stored "bei_bankbalance" row
        // in that currency, zero when there is none.
        register("tmc", "fbp", "balanceModelService", "getRunningBalance", args -> {
            List<DynamicObject> rows = DataStore.select("bei_bankbalance", new QFilter[] {
                new QFilter("accountbank", "=", args[1]), new QFilter("currency", "=", args[2])}, "bizdate desc", 1);
            Map<String, Object> balance = new HashMap<>();
            balance.put("accountId", args[1]);
            balance.put("currencyId", args[2]);
            balance.put("balanceType", args[0]);
            balance.put("amount", rows.isEmpty() ? BigDecimal.ZERO : rows.get(0).getBigDecimal("amount"));
            return balance;
        });
    }

    /** Puts a working replacement behind a service method. */
    public static void register(String cloud, String app, String service, String method, Function<Object[], Object> call) {
        SERVICES.put(String.join(".", cloud, app, service, method), call);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Function<Object[], Object> call = SERVICES.get(String.join(".", cloud, app, service, method));
        return call == null ? null : call.apply(args);
    }
}
