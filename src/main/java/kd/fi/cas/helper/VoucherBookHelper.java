package kd.fi.cas.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证记账
 */
public class VoucherBookHelper {

    /** Whether a voucher has been generated for the bill, by its stored "isvoucher" flag. */
    public static boolean checkVoucherExist(Object billId, String entityName) {
        // Only the stored flag is read, not the vouchers themselves. A bill that does not exist
        // gives false.
        return QueryServiceHelper.exists(entityName,
            new QFilter[] {new QFilter("id", "=", billId), new QFilter("isvoucher", "=", Boolean.TRUE)});
    }
}
