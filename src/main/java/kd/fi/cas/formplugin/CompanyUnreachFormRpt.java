package kd.fi.cas.formplugin;

/**
 * The filter of the company unreached-items report (cas_companyunreachrpt): the bank statement
 * rows the company has not reconciled yet.
 */
public class CompanyUnreachFormRpt extends BankUnreachFormRpt {

    public CompanyUnreachFormRpt() {
        // Replaces the source set by BankUnreachFormRpt, whose reconciliation-setup check still
        // applies.
        this.sourceEntity = "cas_bankstatement";
    }
}
