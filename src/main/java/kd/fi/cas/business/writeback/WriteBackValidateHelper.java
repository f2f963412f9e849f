package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * Checks of refunds and re-notes before they are written back to the source bills.
 */
public class WriteBackValidateHelper {

    /** Source bill types of the expense app, which validate write-backs themselves. */
    private static final List<String> ER_VALIDATE_BILLS = Collections.unmodifiableList(
        Arrays.asList("er_dailyreimbursebill", "er_repaymentbill"));

    /**
     * The list is unmodifiable, so callers can read it, but any add or remove throws
     * UnsupportedOperationException.
     */
    public static Collection<String> getErValidateBills() {
        return ER_VALIDATE_BILLS;
    }

    /**
     * Throws when a refund or re-note takes back more than a row paid. A payment bill gives the
     * amounts by entry id ("refundrowamts"), checked against each row's payable amount
     * (e_payableamt) less what was refunded (e_refundamt); an agent pay bill gives its entry ids
     * ("entryPks") and the refund amount ("refundAInfoMap".e_refundamt), checked against each
     * row's amount (e_amount).
     */
    @SuppressWarnings("unchecked")
    public static void writeBackValidate(DynamicObject bill, WriteBackOperateEnum operate, Class<?> consumer,
            Map<String, Object> params) {
        // Only this exact class counts as an agent bill; any other consumer, a subclass included,
        // takes the payment bill path.
        boolean agentBill = consumer == AgentWriteBackConsumer.class;
        Map<Long, BigDecimal> rowAmounts = (Map<Long, BigDecimal>) params.get("refundrowamts");
        List<Long> entryPks = (List<Long>) params.get("entryPks");
        Map<String, Object> refundInfo = (Map<String, Object>) params.get("refundAInfoMap");
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            long rowId = row.getLong("id");
            BigDecimal refund = null;
            BigDecimal limit;
            if (agentBill) {
                // Every listed row is checked against the one refund amount in refundAInfoMap, not
                // against an amount of its own.
                if (entryPks != null && entryPks.contains(rowId) && refundInfo != null) {
                    refund = (BigDecimal) refundInfo.get("e_refundamt");
                }
                limit = row.getBigDecimal("e_amount");
            } else {
                // A row with no entry in refundrowamts is not checked. Example: e_payableamt 100
                // less e_refundamt 30 allows at most 70.
                refund = rowAmounts == null ? null : rowAmounts.get(rowId);
                limit = row.getBigDecimal("e_payableamt").subtract(row.getBigDecimal("e_refundamt"));
            }
            // A refund equal to the limit passes. Only a larger one throws, and the first such row
            // ends the loop.
            if (refund != null && refund.compareTo(limit) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                    "%1$s第%2$s行的%3$s金额超过可退金额%4$s。", "WriteBackValidateHelper_0", "fi-cas-business"),
                    bill.getString("billno"), row.getInt("seq"), operateName(operate), limit.toPlainString()));
            }
        }
    }

    /**
     * Every operation other than RENOTEVALIDATE is named a refund in the message, RECBOOKVALIDATE
     * and ENDORSEVALIDATE included.
     */
    private static String operateName(WriteBackOperateEnum operate) {
        return operate == WriteBackOperateEnum.RENOTEVALIDATE
            ? ResManager.loadKDString("退票", "WriteBackValidateHelper_1", "fi-cas-business")
            : ResManager.loadKDString("退款", "WriteBackValidateHelper_2", "fi-cas-business");
    }
}
