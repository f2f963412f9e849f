package kd.fi.cas.business.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 匹配金额处理
 */
public class MatchAmountDealHelper {

    /** Bill types that carry a match flag (matchflag) for matching with bank details. */
    public static final List<String> BUSINESS_TYPE = Collections.unmodifiableList(Arrays.asList(
        "cas_paybill", "cas_paybill_synonym", "cas_paybill_spanmainpart", "cas_recbill"));
}
