// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.botp;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;

/**
 * Pushes source bills to target bills by the conversion the form list gives for the two
 * entities: each stored source row makes one target bill, not yet saved but with its new id,
 * whose fields take the source's values ("fields": target field to source field path;
 * "entry.field" fills the first row of that entry) and fixed values ("values"; "@user" the
 * current user, "@now" the time). Without such a conversion nothing is made.
 */
public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject conversion = FormList.conversion(args.getSourceEntityNumber(), args.getTargetEntityNumber());
        if (conversion == null) {
            return result;
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = DataStore.find(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source != null) {
                result.getTargets().add(convert(source, args.getTargetEntityNumber(), conversion));
            }
        }
        return result;
    }

    private static DynamicObject convert(DynamicObject source, String targetEntity, JSONObject conversion) {
        DynamicObject target = new DynamicObject(FormList.entityType(targetEntity));
        target.set("id", DataStore.newId());
        JSONObject fields = conversion.getJSONObject("fields");
        for (String field : fields == null ? new JSONObject().keySet() : fields.keySet()) {
            set(target, field, DataStore.value(source, fields.getString(field)));
        }
        JSONObject values = conversion.getJSONObject("values");
        for (String field : values == null ? new JSONObject().keySet() : values.keySet()) {
            Object value = values.get(field);
            set(target, field, "@user".equals(value) ? RequestContext.get().getCurrUserId()
                : "@now".equals(value) ? new Date() : value);
        }
        return target;
    }

    private static void set(DynamicObject target, String field, Object value) {
        int dot = field.indexOf('.');
        if (dot < 0) {
            target.set(field, value);
            return;
        }
        String entry = field.substring(0, dot);
        if (target.getDynamicObjectCollection(entry).isEmpty()) {
            target.getDynamicObjectCollection(entry).addNew();
        }
        target.getDynamicObjectCollection(entry).get(0).set(field.substring(dot + 1), value);
    }
}
