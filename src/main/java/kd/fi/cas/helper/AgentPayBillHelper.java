package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 代发单金额加密 (the encoded copies e_encryptamount / e_encryptlocalamt of agent-payment amounts,
 * kept so that salary amounts are not shown as plain numbers).
 */
public class AgentPayBillHelper {

    /** The amount as encoded text; no amount gives null. */
    public static String encodeAmount(BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        // The amount is Base64 of its plain digits, e.g. 100 gives "MTAw". toPlainString avoids
        // exponent forms, so the decoder's BigDecimal constructor reads it back with the same
        // scale.
        return Base64.getEncoder().encodeToString(amount.toPlainString().getBytes(StandardCharsets.UTF_8));
    }

    /** The amount an encoded text stands for; empty text gives null. */
    public static BigDecimal decodeAmount(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) {
            return null;
        }
        // Text that is not Base64 throws IllegalArgumentException; decoded text that is not a
        // number throws NumberFormatException.
        return new BigDecimal(new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8));
    }
}
