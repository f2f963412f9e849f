package kd.fi.cas.formplugin;

import kd.bos.algo.DataSet;

/**
 * The rows of the bank unreached-items report: unreconciled cas_bankjournal rows, with a total
 * per org, account and currency. The journal rows carry their opening org second, so the total
 * rows get an empty one in the same place.
 */
public class BankUnreachListDataRpt extends UnreachBaseListDataRpt {

    public BankUnreachListDataRpt() {
        this.sourceEntity = "cas_bankjournal";
    }

    @Override
    protected DataSet addField(DataSet sumset) {
        // select fixes the column order. openorgid must stay second so the total rows line up with
        // the journal rows.
        return sumset.addNullField("openorgid").select("orgid", "openorgid", "bankaccountid", "currencyid", "debitamount",
            "creditamount", "orgname", "bankaccountname", "currencyname", "currencyname1", "description", "bizdate",
            "settlementtype", "settlementnumber");
    }
}
