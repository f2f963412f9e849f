// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.format;

/**
 * A user's formats.
 */
public class FormatObject {

    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
