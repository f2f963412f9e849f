// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Application parameters: stored rows of bos_appparam with fields app (the app number), org (the
 * org id, 0 for every org), key and value. An org's own row wins over the row for every org; with
 * neither, a parameter is null.
 */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Object getAppParameter(String appId, String viewType, long orgId, String key) {
        for (long org : new long[] {orgId, 0L}) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "value", new QFilter[] {
                new QFilter("app", "=", appId), new QFilter("org", "=", org), new QFilter("key", "=", key)});
            if (row != null) {
                return row.get("value");
            }
        }
        return null;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), key);
    }
}
