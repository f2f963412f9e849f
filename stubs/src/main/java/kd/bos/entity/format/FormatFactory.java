// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

/**
 * Makes the format of a kind of value from a user's formats.
 */
public final class FormatFactory {

    /** Writes amounts: grouped thousands, the currency sign before, at least its decimals. */
    public interface CurrencyFormatter {

        Format getFormat(FormatObject formatObject);
    }

    private FormatFactory() {
    }

    public static CurrencyFormatter get(FormatTypes type) {
        return formatObject -> {
            CurrencyFormat currency = formatObject.getCurrencyFormat();
            DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
            format.setPositivePrefix(currency.getCurrencySymbols() == null ? "" : currency.getCurrencySymbols());
            format.setNegativePrefix("-" + format.getPositivePrefix());
            format.setMinimumFractionDigits(currency.getMinimumFractionDigits());
            format.setMaximumFractionDigits(Math.max(currency.getMinimumFractionDigits(), 10));
            return format;
        };
    }
}
