package kd.fi.cas.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 资金应用缓存
 *
 * The application cache of one region of the fund applications, named by its parts, such as
 * ("cas", "paybill", "imp").
 */
public class TmcAppCache {

    public static IAppCache get(String... parts) {
        // ("cas", "paybill", "imp") names the region "tmc.cas.paybill.imp". With no parts the name
        // is "tmc.".
        return AppCache.get("tmc." + String.join(".", parts));
    }
}
