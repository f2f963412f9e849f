package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.info.SCAccountInfo;

/**
 * 收付款人银行信息 (the bank account a payment bill pays to, or a receipt bill receives from, by
 * default for its payee or payer).
 */
public class CasPayeeOrPayerHelper {

    /**
     * The default bank account of the payee (cas_paybill: keys payeebanknum, accountname and
     * payeebank) or payer (other bills: payeracctbanknum, accountname and f7_payerbank): a
     * supplier's or customer's default bank row, an employee's audited payee account
     * (er_payeer), or an org's default receipt (paying to it) or pay (receiving from it)
     * account. Empty when there is none.
     */
    public static Map<String, Object> getPayeeOrPayerInfo(Object payee, Object payeeType, String billEntity) {
        Map<String, Object> info = new HashMap<>();
        if (CasHelper.isEmpty(payee) || CasHelper.isEmpty(payeeType)) {
            return info;
        }
        // Either a reference row or a bare id is accepted.
        Object payeeId = payee instanceof DynamicObject ? ((DynamicObject) payee).getPkValue() : payee;
        // The type is compared as text against the enum values.
        String type = String.valueOf(payeeType);
        // Every entity other than cas_paybill fills the payer keys.
        boolean pay = "cas_paybill".equals(billEntity);
        String account = null;
        String accountName = null;
        DynamicObject bank = null;
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(type) || AsstActTypeEnum.CUSTOMER.getValue().equals(type)) {
            SCAccountInfo bankInfo = BaseDataHelper.getDefaultBankInfo(payeeId, type);
            if (bankInfo != null) {
                account = bankInfo.getAccount();
                accountName = bankInfo.getAccountName();
                bank = bankInfo.getBeBank();
            }
        } else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(type)) {
            // Only audited payee accounts are read. When an employee has several, the first loaded
            // one is used.
            DynamicObject[] accounts = BusinessDataServiceHelper.load("er_payeer", "id,payeraccount,payerbank,payer",
                new QFilter[] {new QFilter("payer", "=", payeeId),
                    new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())});
            if (accounts.length > 0) {
                account = accounts[0].getString("payeraccount");
                bank = accounts[0].getDynamicObject("payerbank");
                accountName = CasHelper.getLocalValue(accounts[0].getDynamicObject("payer"), "name");
            }
        } else if (AsstActTypeEnum.COMPANY.getValue().equals(type)) {
            // The id must parse as a long. Other text throws NumberFormatException.
            Long orgId = Long.valueOf(String.valueOf(payeeId));
            // Paying to an org uses its receipt account, because the money comes in there.
            // Receiving from it uses its pay account.
            DynamicObject acct = pay ? AccountBankHelper.getDefaultRecAccount(orgId)
                : AccountBankHelper.getDefaultPayAccount(orgId);
            if (acct != null) {
                account = acct.getString("bankaccountnumber");
                accountName = acct.getString("acctname");
                // An account without a bank leaves the bank empty but still keeps the account.
                bank = acct.getDynamicObject("bank") == null ? null : acct.getDynamicObject("bank").getDynamicObject("bebank");
            }
        }
        // Without an account number the map stays empty, even when a name or bank was found.
        if (CasHelper.isEmpty(account)) {
            return info;
        }
        info.put(pay ? "payeebanknum" : "payeracctbanknum", account);
        info.put("accountname", accountName);
        info.put(pay ? "payeebank" : "f7_payerbank", bank);
        return info;
    }
}
