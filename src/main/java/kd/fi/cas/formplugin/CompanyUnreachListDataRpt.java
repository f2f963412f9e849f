package kd.fi.cas.formplugin;

/**
 * The rows of the company unreached-items report: unreconciled cas_bankstatement rows, with a
 * total per org, account and currency.
 */
public class CompanyUnreachListDataRpt extends UnreachBaseListDataRpt {

    public CompanyUnreachListDataRpt() {
        // Does not add the empty openorgid column that the bank report inserts.
        this.sourceEntity = "cas_bankstatement";
    }
}
