package kd.fi.cas.business.sign;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Confirms payment info change bills of one source type (cas_paybill or cas_agentpaybill): the
 * changed values of each bill's row ("after" fields) are written to its source bill
 * (sourcebillid), and the change bill becomes audited.
 */
public class PayChgReviewExecutor {

    /** Change bill field to source bill field. */
    private static final String[][] CHANGES = {
        {"afterpaychannel", "paymentchannel"},
        {"aftersettletype", "settletype"},
        {"aftersettletnumber", "settletnumber"},
        {"afterpayeracctbank", "payeracctbank"},
        {"afterpayeracctcash", "payeracctcash"},
        {"afterpayerbank", "payerbank"},
        {"afterbizdate", "bizdate"},
        {"afterusage", "usage"}
    };

    private final List<DynamicObject> chgBills;

    private final String sourceType;

    public PayChgReviewExecutor(List<DynamicObject> chgBills, String sourceType) {
        this.chgBills = chgBills;
        this.sourceType = sourceType;
    }

    /**
     * Applies the changes. A change bill whose source bill is missing or already paid is left as
     * it is and named in the returned messages (one a line; empty when all were applied).
     */
    public String execute() {
        StringJoiner errors = new StringJoiner("\n");
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject chgBill : chgBills) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(chgBill.get("sourcebillid"), sourceType);
            if (source == null || BillStatusEnum.PAY.getValue().equals(source.getString("billstatus"))) {
                errors.add(String.format(ResManager.loadKDString("%s：源单不存在或已付款，不能变更。", "PayChgReviewExecutor_0",
                    "fi-cas-business"), chgBill.getString("billno")));
                continue;
            }
            for (DynamicObject row : chgBill.getDynamicObjectCollection("entrys")) {
                for (String[] change : CHANGES) {
                    Object value = row.get(change[0]);
                    if (value != null && !"".equals(value) && source.containsProperty(change[1])) {
                        source.set(change[1], value);
                    }
                }
                if ("cas_agentpaybill".equals(sourceType)) {
                    source.set("isagencypersonpay", row.getBoolean("isaftercombinerecord"));
                }
            }
            chgBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            saved.add(source);
            saved.add(chgBill);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return errors.toString();
    }
}
