package kd.fi.cas.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ChgTypeEnum;

/**
 * 收付款信息变更
 */
public class PayInfoChgHelper {

    /** Whether the bill's amounts are kept encrypted, so they must not be shown. */
    public static boolean isNeedEncrypVisable(DynamicObject bill) {
        return bill.getBoolean("isencryption");
    }

    /**
     * Records a receipt-info change ("cas_paychgbill", change type recchg, saved status) of the
     * bill selected in the list, in a change mode that needs no new receipt info: the mode chosen
     * (btnGroup) and the change cause are kept on it.
     */
    public static void saveChangeChg(IFormView view, String btnGroup, Map<String, Object> data) {
        // The view must be a list opened with a ListShowParameter. Its bill form id is both the
        // source type recorded and the form the selected bill is loaded from.
        String sourceType = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
        // Only the first selected row is recorded.
        Object sourceId = ((IListView) view).getSelectedRows().get(0).getPrimaryKeyValue();
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, sourceType);
        DynamicObject chgBill = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
        chgBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        chgBill.set("chgtype", ChgTypeEnum.RECCHG.getValue());
        chgBill.set("changemode", btnGroup);
        chgBill.set("remark", data.get("changeCause"));
        chgBill.set("sourcetype", sourceType);
        chgBill.set("sourcebilltype", sourceType);
        chgBill.set("sourcebillid", sourceId);
        // The source bill is read to copy its number, org and payee type onto the change bill.
        chgBill.set("sourcebillno", source.getString("billno"));
        chgBill.set("org", source.getLong("org"));
        chgBill.set("payeetype", source.get("payeetype"));
        chgBill.set("applyuser", RequestContext.get().getCurrUserId());
        chgBill.set("alterationuser", RequestContext.get().getCurrUserId());
        chgBill.set("createtime", new Date());
        // The bill is saved directly, not through an operation. The user sees the notice only
        // after the save returns.
        SaveServiceHelper.save(new DynamicObject[] {chgBill});
        view.showSuccessNotification(ResManager.loadKDString("变更已保存。", "PayInfoChgHelper_0", "fi-cas-business"));
    }
}
