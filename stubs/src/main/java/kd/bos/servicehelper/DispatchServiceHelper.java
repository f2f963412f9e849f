// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.stub.BalanceModelService;
import kd.bos.stub.TransDetailPosting;

/**
 * Calls to services of other applications, by "cloud.app.service.method". A call that nothing is
 * registered for returns null; the running balance service is there from the start.
 */
public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    static {
        BalanceModelService.register();
        TransDetailPosting.registerHandMatch();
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
