// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.format;

/**
 * How a user's amounts are written: the currency sign before them and the least decimals.
 */
public class CurrencyFormat {

    private String currencySymbols = "";

    private int minimumFractionDigits = 2;

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
