// Stand-in for other modules: posting bank details to bills (the cash module's operations, the bank product's hand match).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.param.AutoMatchInfoParam;

/**
 * Posting a bank detail (bei_transdetail_cas) to a bill. The operations genpaybill and
 * genrecbill make a saved payment bill of a debit detail or a receipt bill of a credit one, from
 * the detail's company, account, currency, amount and date and the values a person entered
 * ("returnDataByOpHand", field to value), and mark the detail posted with that bill. The hand
 * match (tmc bei AutoMatchHelperService.excute) ties each detail to the bill row chosen: the
 * detail is posted by hand link and takes a check flag (its number when it has none), which the
 * bill adds to its flags, with the detail's date as its trade date; a link joins the two.
 */
public final class TransDetailPosting {

    private static final String DETAIL = "bei_transdetail_cas";

    private static final String HAND_VALUES = "returnDataByOpHand";

    /** The exchange bill's check flag field of each traced part. */
    private static final Map<String, String> EXCHANGE_FLAGS = new HashMap<>();

    static {
        EXCHANGE_FLAGS.put("sell", "sellingbankcheckflag");
        EXCHANGE_FLAGS.put("fee", "feebankcheckflag");
        EXCHANGE_FLAGS.put("buy", "buybankcheckflag");
    }

    private TransDetailPosting() {
    }

    /** Puts the posting operations behind the detail's operation keys. */
    public static void register() {
        OperationServiceHelper.register(DETAIL, "genpaybill", (detail, option) -> generate(detail, option, true));
        OperationServiceHelper.register(DETAIL, "genrecbill", (detail, option) -> generate(detail, option, false));
    }

    /** Puts the hand match behind the dispatcher. */
    public static void registerHandMatch() {
        DispatchServiceHelper.register("tmc", "bei", "AutoMatchHelperService", "excute", args -> {
            @SuppressWarnings("unchecked")
            List<AutoMatchInfoParam> matches = (List<AutoMatchInfoParam>) args[0];
            matches.forEach(match -> handMatch(match, (String) args[1]));
            return null;
        });
    }

    private static String generate(DynamicObject detail, OperateOption option, boolean pay) {
        if (!ReceredtypeEnum.Pending.getValue().equals(detail.getString("receredtype"))) {
            return "The bank detail " + detail.getString("billno") + " is posted already.";
        }
        String entity = pay ? "cas_paybill" : "cas_recbill";
        BigDecimal amount = detail.getBigDecimal(pay ? "debitamount" : "creditamount");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", (pay ? "PB-" : "RB-") + detail.getString("billno"));
        bill.set("billstatus", BillStatusEnum.SAVE.getValue());
        bill.set("org", detail.get("company"));
        bill.set(pay ? "payeracctbank" : "accountbank", detail.get("accountbank"));
        bill.set("currency", detail.get("currency"));
        bill.set(pay ? "dpcurrency" : "basecurrency", detail.get("currency"));
        bill.set(pay ? "actpayamt" : "actrecamt", amount);
        bill.set(pay ? "payeename" : "payername", detail.getString("oppunit"));
        bill.set("bizdate", detail.get("bizdate"));
        bill.set("description", detail.getString("description"));
        // The receipt workbench reads receipts made from details under the details' base entity.
        bill.set("sourcebilltype", pay ? DETAIL : "bei_transdetail");
        bill.set("sourcebillid", String.valueOf(detail.getPkValue()));
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set(pay ? "e_payableamt" : "e_receivableamt", amount);
        row.set("e_actamt", amount);
        RefObject<String> handValues = new RefObject<>();
        boolean byHand = option != null && option.tryGetVariableValue(HAND_VALUES, handValues);
        if (byHand) {
            JSON.parseObject(handValues.getValue()).forEach(bill::set);
        }
        DataStore.save(bill);
        detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
        detail.set("isreced", true);
        detail.set("recedbilltype", entity);
        detail.set("recedbillnumber", bill.getString("billno"));
        detail.set("receredway", (byHand ? ReceredWayEnum.HAND : ReceredWayEnum.RULE).getValue());
        DataStore.save(detail);
        CasBotpHelper.saveRelation(DETAIL, (Long) detail.getPkValue(), entity, (Long) bill.getPkValue());
        return null;
    }

    private static void handMatch(AutoMatchInfoParam match, String way) {
        DynamicObject detail = DataStore.find(DETAIL, match.getDetailId());
        String flag = CasHelper.isEmpty(detail.getString("bankcheckflag")) ? detail.getString("billno")
            : detail.getString("bankcheckflag");
        detail.set("bankcheckflag", flag);
        detail.set("ishandlink", true);
        detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
        detail.set("receredway", way);
        DataStore.save(detail);
        // Pay bills of every kind (same-name, cash, cross-entity) are payment bills.
        String entity = match.getBillType().startsWith("cas_paybill") ? "cas_paybill" : match.getBillType();
        DynamicObject bill = DataStore.find(entity, match.getBillId());
        String flagField = "cas_exchangebill".equals(entity) ? EXCHANGE_FLAGS.get(match.getTraceType()) : "bankcheckflag_tag";
        String flags = bill.getString(flagField);
        if (CasHelper.isEmpty(flags)) {
            flags = flag;
        } else if (!Arrays.asList(flags.split(",")).contains(flag)) {
            flags = flags + "," + flag;
        }
        bill.set(flagField, flags);
        if (!"cas_exchangebill".equals(entity)) {
            bill.set("bankcheckflag", CasHelper.subFlag(flags));
        }
        bill.set("acttradedate", match.getTraceDate());
        DataStore.save(bill);
        CasBotpHelper.saveRelation(DETAIL, match.getDetailId(), entity, Collections.singletonList(match.getBillId()));
    }
}
