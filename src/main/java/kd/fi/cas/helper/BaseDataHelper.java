package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.info.SCAccountInfo;

/**
 * 基础资料公共方法 (settlement types, exchange rates, and the banks and internal orgs of
 * suppliers and customers).
 */
public class BaseDataHelper {

    /** The payee types whose base data carries bank rows (entry_bank) and an internal company. */
    private static final List<String> TRADERS = Arrays.asList(AsstActTypeEnum.SUPPLIER.getValue(),
        AsstActTypeEnum.CUSTOMER.getValue());

    /** The settlement type marked as the default (isdefault), or null. */
    public static DynamicObject getDefaultSettleType() {
        DynamicObject[] types = BusinessDataServiceHelper.load("bd_settlementtype", "id,settlementtype",
            new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)});
        // When several types are marked default, the first one loaded is returned.
        return types.length == 0 ? null : types[0];
    }

    /** Whether the settlement type is a cash one. */
    public static boolean isSettleTypeCash(DynamicObject settleType) {
        // Null is not cash.
        return settleType != null && SettleMentTypeEnum.MONEY.getValue().equals(settleType.getString("settlementtype"));
    }

    /** Whether the settlement type is a virtual-account one. */
    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        return settleType != null
            && SettleMentTypeEnum.VIRTUAL.getValue().equals(settleType.getString("settlementtype"));
    }

    /**
     * The rate from one currency to another in the table (none: the org's) on the date; null when
     * none is kept.
     */
    public static BigDecimal getExchangeRateByTable(long currencyId, long targetCurrencyId, long orgId, Date date,
        long exRateTableId) {
        // A table id of 0 means none was given.
        if (exRateTableId == 0L) {
            // No table given: the org's own.
            return getExchangeRate(currencyId, targetCurrencyId, orgId, date);
        }
        return BaseDataServiceHelper.getExchangeRate(exRateTableId, currencyId, targetCurrencyId, date);
    }

    /**
     * The rate from one currency to another on the date in the rate table of the org's cash
     * management init; null when the org has none or the table has no rate.
     */
    public static BigDecimal getExchangeRate(long currencyId, long targetCurrencyId, long orgId, Date date) {
        DynamicObject exRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        return exRateTable == null ? null
            : getExchangeRateByTable(currencyId, targetCurrencyId, orgId, date, exRateTable.getLong("id"));
    }

    /**
     * The internal org behind a supplier or customer payee (its internal_company), or null for
     * an external one or another payee type. The bill's org does not narrow it.
     */
    public static DynamicObject getInternalOrg(DynamicObject org, DynamicObject payee) {
        // Only suppliers and customers have an internal company. Employees and other payee types
        // give null without a load.
        if (payee == null || !TRADERS.contains(payee.getDataEntityType().getName())) {
            return null;
        }
        // The payee is loaded again for internal_company, since the object passed in may not carry
        // that field.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(payee.getPkValue(),
            payee.getDataEntityType().getName(), "internal_company");
        return stored == null ? null : stored.getDynamicObject("internal_company");
    }

    /** Whether the org is a funds org (fisbankroll), which settles for other orgs. */
    public static boolean isInternalOrg(DynamicObject org) {
        if (org == null) {
            return false;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org", "fisbankroll");
        // An org that is gone, or that lacks the flag, counts as not a funds org.
        return stored != null && stored.getBoolean("fisbankroll");
    }

    /**
     * The bank row of a supplier or customer the payment goes to by default: the one marked
     * isdefault_bank, else the first; null when it has no bank rows.
     */
    public static SCAccountInfo getDefaultBankInfo(DynamicObject payee) {
        return payee == null ? null : getDefaultBankInfo(payee.getPkValue(), payee.getDataEntityType().getName());
    }

    /** As {@link #getDefaultBankInfo(DynamicObject)}, for the payee of that entity with this id. */
    static SCAccountInfo getDefaultBankInfo(Object payeeId, String payeeEntity) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(payeeId, payeeEntity);
        // Entities without bank rows (entry_bank) give null rather than failing on the missing
        // property.
        if (stored == null || !stored.containsProperty("entry_bank")) {
            return null;
        }
        DynamicObject chosen = null;
        for (DynamicObject row : stored.getDynamicObjectCollection("entry_bank")) {
            // The first row is kept until a default row turns up. After that only a default row
            // could replace it, and the first default always stays.
            if (chosen == null || row.getBoolean("isdefault_bank") && !chosen.getBoolean("isdefault_bank")) {
                chosen = row;
            }
        }
        return chosen == null ? null : toAccountInfo(chosen);
    }

    /** The bank row (by its entry id) of a supplier or customer, or null. */
    public static SCAccountInfo loadBankInfo(String payeeType, Long bankEntryId) {
        // The filter finds the payees that hold the row; the inner loop then picks the row itself
        // by its id.
        for (DynamicObject payee : BusinessDataServiceHelper.load(payeeType, "id,entry_bank",
            new QFilter[] {new QFilter("entry_bank.id", "=", bankEntryId)})) {
            for (DynamicObject row : payee.getDynamicObjectCollection("entry_bank")) {
                if (bankEntryId.equals(row.getPkValue())) {
                    return toAccountInfo(row);
                }
            }
        }
        return null;
    }

    /**
     * Copies account number, account name, bank and currency of a bank row into the payee account
     * info.
     */
    private static SCAccountInfo toAccountInfo(DynamicObject bankRow) {
        SCAccountInfo info = new SCAccountInfo();
        info.setAccount(bankRow.getString("bankaccount"));
        info.setAccountName(bankRow.getString("accountname"));
        info.setBeBank(bankRow.getDynamicObject("bank"));
        info.setCurrency(bankRow.getDynamicObject("currency"));
        return info;
    }

    /** The picture of a payee row (picturefield), or null when it has none. */
    public static String getPictureUrl(Long payeeId, String payeeType) {
        if (CasHelper.isEmpty(payeeId) || CasHelper.isEmpty(payeeType)) {
            return null;
        }
        DynamicObject payee = BusinessDataServiceHelper.loadSingle(payeeId, payeeType);
        String url = payee == null ? null : payee.getString("picturefield");
        // A blank picture value is returned as null, so callers test only for null.
        return CasHelper.isEmpty(url) ? null : url;
    }

    /** The province and city (provincetxt, citytxt) of the bank with this union number, or null. */
    public static DynamicObject getAdminDivision(String unionNumber) {
        if (CasHelper.isEmpty(unionNumber)) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_bebank", "provincetxt,citytxt",
            new QFilter[] {new QFilter("union_number", "=", unionNumber)});
    }
}
