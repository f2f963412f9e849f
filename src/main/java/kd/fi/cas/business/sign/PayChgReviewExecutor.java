package kd.fi.cas.business.sign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ChgTypeEnum;

/**
 * Confirms payment info change bills of one source type (cas_paybill or cas_agentpaybill): the
 * changed values of each bill's row ("after" fields) are written to its source bill
 * (sourcebillid), and the change bill becomes audited.
 */
public class PayChgReviewExecutor {

    /** Payer side: change bill field to the payment bill's and the agent bill's header field. */
    private static final String[][] PAYER_CHANGES = {
        {"afterpaychannel", "paymentchannel", "paymentchannel"},
        {"aftersettletype", "settletype", "settletype"},
        {"aftersettletnumber", "settletnumber", "settletnumber"},
        {"afterpayeracctbank", "payeracctbank", "payeracctbank"},
        {"afterpayeracctcash", "payeracctcash", "accountcash"},
        {"afterpayerbank", "payerbank", "payerbank"},
        {"afterbizdate", "bizdate", "bizdate"}
    };

    /**
     * Payee side: change bill field to the payment bill's header field and to the field of the
     * agent bill's entry row the change row names (sourceentryid).
     */
    private static final String[][] PAYEE_CHANGES = {
        {"afterrecername", "recaccbankname", "payeename"},
        {"changerecacctbank", "payeebanknum", "payeeacctbank"},
        {"afterrecerbank", "payeebank", "payeebank"},
        {"afterrecerbankname", "payeebankname", "payeebankname"},
        {"afterrecprovince", "recprovince", "recprovince"},
        {"afterreccity", "reccity", "reccity"},
        {"afterrecbanknumber", "recbanknumber", "payeebanknumber"},
        {"afterusage", "usage", "e_remark"}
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
        // One line for each change bill that was left unchanged.
        StringJoiner errors = new StringJoiner("\n");
        List<DynamicObject> saved = new ArrayList<>();
        // Change bills of one source bill write to one copy of it.
        Map<Object, DynamicObject> sources = new HashMap<>();
        for (DynamicObject chgBill : chgBills) {
            // Change bills of the same source id share one loaded copy, so a later bill's values
            // overwrite an earlier one's before the single save.
            DynamicObject source = sources.computeIfAbsent(chgBill.get("sourcebillid"),
                id -> BusinessDataServiceHelper.loadSingle(id, sourceType));
            // A source that is missing or already paid leaves the change bill unaudited, and
            // nothing of it is written.
            if (source == null || BillStatusEnum.PAY.getValue().equals(source.getString("billstatus"))) {
                errors.add(String.format(ResManager.loadKDString("%s：源单不存在或已付款，不能变更。", "PayChgReviewExecutor_0",
                    "fi-cas-business"), chgBill.getString("billno")));
                continue;
            }
            // The source type fixes which column of the change tables is used.
            boolean agent = "cas_agentpaybill".equals(sourceType);
            for (DynamicObject row : chgBill.getDynamicObjectCollection("entrys")) {
                write(row, PAYER_CHANGES, source, agent);
                // For an agent bill, payee values go to the entry row named by the change row. If
                // no such row exists, the payee changes are dropped.
                write(row, PAYEE_CHANGES, agent ? sourceRow(source, row.getString("sourceentryid")) : source, agent);
                // Only a payment info change carries the combined-record flag.
                if (agent && !ChgTypeEnum.RECCHG.getValue().equals(chgBill.getString("chgtype"))) {
                    // Each change row sets the flag, so the last row decides it.
                    source.set("isagencypersonpay", row.getBoolean("isaftercombinerecord"));
                }
            }
            // A change bill becomes audited only once its rows have been written.
            chgBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            saved.add(source);
            saved.add(chgBill);
        }
        // Sources and change bills are saved together in one call, which runs even when nothing
        // was applied.
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        // An empty string means every change bill was applied.
        return errors.toString();
    }

    /** Writes each value the change row carries to the target's field of that source type. */
    private static void write(DynamicObject row, String[][] changes, DynamicObject target, boolean agent) {
        // With no target, nothing is written and no error is recorded.
        if (target == null) {
            return;
        }
        for (String[] change : changes) {
            Object value = row.get(change[0]);
            // Column 1 holds the payment bill's field and column 2 the agent bill's. For example,
            // afterpayeracctcash goes to payeracctcash or to accountcash.
            String field = change[agent ? 2 : 1];
            // A null or empty value means unchanged, so a change can never clear a field. Fields
            // the target lacks are skipped.
            if (value != null && !"".equals(value) && target.containsProperty(field)) {
                target.set(field, value);
            }
        }
    }

    /** The agent bill's entry row of this id; none when the change row names none. */
    private static DynamicObject sourceRow(DynamicObject source, String entryId) {
        for (DynamicObject entryRow : source.getDynamicObjectCollection("entry")) {
            // Keys are compared as strings, because the change row holds the entry id as a string.
            if (String.valueOf(entryRow.getPkValue()).equals(entryId)) {
                return entryRow;
            }
        }
        return null;
    }
}
