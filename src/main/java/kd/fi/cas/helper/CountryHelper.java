package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 国家地区 (countries, entity bd_country, by their ISO code in {@code number}).
 */
public class CountryHelper {

    private static final String CHINA = "CN";

    /** Whether the country is the Chinese mainland (number CN). */
    public static boolean isChina(DynamicObject country) {
        // The match ignores case, so "cn" counts. No country gives false.
        return country != null && CHINA.equalsIgnoreCase(country.getString("number"));
    }
}
