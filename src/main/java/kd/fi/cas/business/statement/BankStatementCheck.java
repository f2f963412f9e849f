package kd.fi.cas.business.statement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * Keeps the bank reconciliation list (cas_bankvccheck: one row per org, bank account and
 * currency) in step with the bank accounts.
 */
public class BankStatementCheck {

    private static final BankStatementCheck INSTANCE = new BankStatementCheck();

    public static BankStatementCheck getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the missing rows for the real (not virtual), not closed bank accounts the orgs
     * created, each with every currency of the account; with account ids given, only for those.
     */
    public void syncBankAccount2Statement(Set<Long> orgIds, Set<Long> accountIds) {
        // Keys take the form "org_account_currency", e.g. "1_2_3". Only the given orgs' rows are
        // read.
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cas_bankvccheck", "org,accountbank,currency",
                new QFilter[] {new QFilter("org", "in", orgIds)})) {
            existing.add(row.getLong("org") + "_" + row.getLong("accountbank") + "_" + row.getLong("currency"));
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("createorg", "in", orgIds));
        filters.add(AccountBankHelper.getUsableFilter());
        filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        // With no account ids, every account of the orgs is considered.
        if (accountIds != null) {
            filters.add(new QFilter("id", "in", accountIds));
        }
        List<DynamicObject> added = new ArrayList<>();
        for (DynamicObject account : BusinessDataServiceHelper.load("bd_accountbanks", "id,createorg,currency",
                filters.toArray(new QFilter[0]))) {
            // The row belongs to the org that created the account.
            long orgId = account.getLong("createorg");
            for (DynamicObject currency : account.getDynamicObjectCollection("currency")) {
                long currencyId = currency.getLong("fbasedataid");
                // An empty currency (id 0) is skipped. Because add fails for keys already present,
                // a currency listed twice, or one that already has a row, is not added again.
                if (currencyId != 0L && existing.add(orgId + "_" + account.getLong("id") + "_" + currencyId)) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cas_bankvccheck");
                    row.set("org", orgId);
                    row.set("accountbank", account.getLong("id"));
                    row.set("currency", currencyId);
                    added.add(row);
                }
            }
        }
        // Rows are only ever added, never removed, even when an account no longer qualifies.
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
    }
}
