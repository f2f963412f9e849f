// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.BalanceModelService;
import kd.bos.stub.FormList;
import kd.bos.stub.TransDetailPosting;

/**
 * Calls to services of other applications, by "cloud.app.service.method". A service this module
 * offers others (the form list's "services") runs its class's method of that name, each argument
 * given as data (a map, say) taken as the method's parameter type. Another call that nothing is
 * registered for returns null; the running balance service and the bank details' hand match are
 * there from the start.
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
        String own = FormList.service(String.join(".", cloud, app, service));
        return call != null ? call.apply(args) : own != null ? invoke(own, method, args) : null;
    }

    /** Runs the method of a new object of the service's class. */
    private static Object invoke(String serviceClass, String method, Object[] args) {
        Object service = FormShowParameter.newInstances(new JSONArray(Collections.singletonList(serviceClass))).get(0);
        for (Method candidate : service.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = TypeUtils.castToJavaBean(args[i], candidate.getParameterTypes()[i]);
                }
                try {
                    return candidate.invoke(service, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + " in " + serviceClass);
    }
}
