package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 手工日记账
 *
 * Checks of hand-entered journal rows, and whether orgs keep their journals (partly) by hand.
 */
public class ManualJournalHelper {

    /**
     * Checks the two amounts of a row: -1 when neither has a value, -2 when both have, 0 when
     * exactly one has.
     */
    public static int checkAmount(BigDecimal debit, BigDecimal credit) {
        // Zero counts as no value. Debit 100 with credit 0 gives 0; 100 with 100 gives -2.
        boolean hasDebit = debit != null && debit.signum() != 0;
        boolean hasCredit = credit != null && credit.signum() != 0;
        if (!hasDebit && !hasCredit) {
            return -1;
        }
        return hasDebit && hasCredit ? -2 : 0;
    }

    /** The error of a row's dates, or null when they are right. */
    public static String checkDate(Date bizDate, Date bookDate) {
        if (bizDate == null) {
            return ResManager.loadKDString("业务日期不能为空。", "ManualJournalHelper_0", "fi-cas-business");
        }
        if (bookDate == null) {
            return ResManager.loadKDString("记账日期不能为空。", "ManualJournalHelper_1", "fi-cas-business");
        }
        return null;
    }

    /** The id of the period of this period type that holds the date; 0 when there is none. */
    public static long getPeriodIdByDate(Date date, long periodTypeId) {
        if (date == null) {
            return 0L;
        }
        // Adjustment periods are skipped. The end date is compared with the date truncated to
        // midnight, so a time such as 15:30 on a period's last day still falls in that period.
        QFilter filter = new QFilter("periodtype", "=", periodTypeId)
            .and(new QFilter("isadjustperiod", "=", Boolean.FALSE))
            .and(new QFilter("begindate", "<=", date))
            .and(new QFilter("enddate", ">=", DateUtils.truncateDate(date)));
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[] {filter});
        // No matching period gives 0, not null.
        return period == null ? 0L : period.getLong("id");
    }

    /** Whether any of the orgs (rows of a multi-reference org field) takes journals by hand. */
    public static boolean isManualJournalMode(DynamicObjectCollection orgs) {
        // By-hand mode, voucher mixed with hand, and trade mixed with hand each count as by hand.
        for (Long orgId : OrgHelper.getIdList(orgs)) {
            if (SystemParameterHelper.isManualJournal(orgId) || SystemParameterHelper.isVoucherMixBookJournal(orgId)
                || SystemParameterHelper.isTradeMixHandJournal(orgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any of the orgs books its journals from bank trade details and by hand, so trade
     * details can be downloaded into the journal.
     */
    public static Boolean isTradeManualJournalMode(DynamicObjectCollection orgs, IFormView view) {
        for (Long orgId : OrgHelper.getIdList(orgs)) {
            if (SystemParameterHelper.isTradeMixHandJournal(orgId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
