package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;

/**
 * 银行账户 (bank accounts, entity bd_accountbanks): the org that uses an account is its
 * {@code company}, the org that manages it is its {@code createorg}, the org that opened it is its
 * {@code openorg}; {@code currency} lists its currencies, {@code defaultcurrency} is the one it
 * starts with, {@code isdefaultpay} / {@code isdefaultrec} mark an org's default pay and receipt
 * account and {@code acctstatus} its state (normal, freeze, closing, changing, closed).
 */
public class AccountBankHelper {

    private static final String ENTITY = "bd_accountbanks";

    public static DynamicObject getAccountBankById(Long accountBankId) {
        return BusinessDataServiceHelper.loadSingle(accountBankId, ENTITY);
    }

    /** The accounts that one of these orgs uses. */
    public static QFilter getAccountBankFilterByOrg(List<Long> orgIds) {
        // The using org is the "company" field, not createorg or openorg.
        return new QFilter("company", "in", orgIds);
    }

    /** The accounts that the org uses. */
    public static QFilter getAccountBankFilterByOrg(Long orgId) {
        return getAccountBankFilterByOrg(Collections.singletonList(orgId));
    }

    /** The accounts that are not closed. */
    public static QFilter getUsableFilter() {
        // Only CLOSED is excluded, so frozen, closing and changing accounts count as usable.
        return new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
    }

    /** The accounts that the org uses and that are not closed. */
    public static QFilter[] getUsableAccountFilter(Long orgId) {
        return new QFilter[] {getAccountBankFilterByOrg(orgId), getUsableFilter()};
    }

    /** The accounts that the org manages and that are not closed. */
    public static QFilter[] getCreateOrgAccountFilter(long orgId) {
        // This filters on the managing org (createorg), not the using org.
        return new QFilter[] {new QFilter("createorg", "=", orgId), getUsableFilter()};
    }

    /** Whether the org uses the account. */
    public static boolean canUseAccount(long orgId, long accountBankId) {
        return QueryServiceHelper.exists(ENTITY,
            new QFilter[] {new QFilter("id", "=", accountBankId), getAccountBankFilterByOrg(orgId)});
    }

    /** The orgs that use the account; an unknown account has none. */
    public static List<Long> getUseCompanies(Long accountBankId) {
        List<Long> orgIds = new ArrayList<>(1);
        DynamicObject account = QueryServiceHelper.queryOne(ENTITY, "company.id company",
            new QFilter[] {new QFilter("id", "=", accountBankId)});
        // An account has a single company, so the list holds at most one org.
        if (account != null && CasHelper.isNotEmpty(account.getLong("company"))) {
            orgIds.add(account.getLong("company"));
        }
        return orgIds;
    }

    /** The orgs that use the account and that the current user may work for (every org here). */
    public static Set<Long> getUserAuthorityOrgs(long accountBankId) {
        return new LinkedHashSet<>(getUseCompanies(accountBankId));
    }

    /** Whether the org manages the account, so that its journals and statements are the org's own. */
    public static boolean isAuthorityAccount(DynamicObject accountBank, DynamicObject org) {
        if (accountBank == null || org == null) {
            return false;
        }
        // The account is reloaded by its key to read createorg, so the object passed in need not
        // carry it; its key must be a Long or the cast throws.
        DynamicObject account = getAccountBankById((Long) accountBank.getPkValue());
        // An account without a managing org is never an authority account.
        return account != null && account.getDynamicObject("createorg") != null
            && Objects.equals(account.getDynamicObject("createorg").getPkValue(), org.getPkValue());
    }

    public static boolean isClosed(long accountBankId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("id", "=", accountBankId),
            new QFilter("acctstatus", "=", BankAcctStatusEnum.CLOSED.getValue())});
    }

    /** The currencies the account holds. */
    public static Set<Long> getCurrencyPks(long accountBankId) {
        return getCurrencyPks(ENTITY, Collections.singletonList(accountBankId));
    }

    /** The currencies that any of the accounts (bank or cash, by entity) holds. */
    public static Set<Long> getCurrencyPks(String accountEntity, List<Long> accountIds) {
        Set<Long> currencyIds = new LinkedHashSet<>();
        for (DynamicObject account : BusinessDataServiceHelper.load(accountEntity, "id,currency",
            new QFilter[] {new QFilter("id", "in", accountIds)})) {
            for (DynamicObject row : account.getDynamicObjectCollection("currency")) {
                // Each row of the multi-value currency field keeps its currency id in fbasedataid;
                // rows without one are skipped. A LinkedHashSet keeps first-seen order without
                // duplicates.
                if (CasHelper.isNotEmpty(row.getLong("fbasedataid"))) {
                    currencyIds.add(row.getLong("fbasedataid"));
                }
            }
        }
        return currencyIds;
    }

    /** Whether the account (bank or cash, by entity) holds the currency; no currency is never held. */
    public static boolean isAcctBankContainCurrency(String accountEntity, Object accountId, DynamicObject currency) {
        if (currency == null || accountId == null) {
            return false;
        }
        // The id may be a number or its text; any other text throws NumberFormatException.
        Long id = Long.valueOf(String.valueOf(accountId));
        return getCurrencyPks(accountEntity, Collections.singletonList(id)).contains(currency.getLong("id"));
    }

    /** The usable account the org marks as its default pay account, or null. */
    public static DynamicObject getDefaultPayAccount(Long orgId) {
        return getDefaultAccount(orgId, "isdefaultpay");
    }

    /** The usable account the org marks as its default receipt account, or null. */
    public static DynamicObject getDefaultRecAccount(Long orgId) {
        return getDefaultAccount(orgId, "isdefaultrec");
    }

    private static DynamicObject getDefaultAccount(Long orgId, String defaultFlag) {
        // A null org returns null without querying.
        if (orgId == null) {
            return null;
        }
        QFilter[] usable = getUsableAccountFilter(orgId);
        DynamicObject[] accounts = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {usable[0], usable[1],
            new QFilter(defaultFlag, "=", Boolean.TRUE)});
        // When several accounts carry the flag, the first one loaded is returned; no order is
        // asked for.
        return accounts.length == 0 ? null : accounts[0];
    }
}
