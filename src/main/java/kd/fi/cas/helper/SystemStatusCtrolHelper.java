package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统状态控制
 *
 * The state of an org's cash management, from its init row ("cas_cashmgtinit": org,
 * standardcurrency, exratetable, periodtype, startperiod, currentperiod, isfinishinit) and its
 * bank reconciliation init ("cas_rec_edc": org, startperiod, currentperiod, recperiod).
 */
public class SystemStatusCtrolHelper {

    /** The org's cash management init, or null when the org has none. */
    public static DynamicObject getSystemStatusCtrol(long orgId) {
        return PeriodHelper.getCasInitInfo(orgId);
    }

    /**
     * Gives the same row as getSystemStatusCtrol.
     */
    public static DynamicObject loadCashMgtInit(long orgId) {
        return PeriodHelper.getCasInitInfo(orgId);
    }

    /** Whether the org has finished its cash management init. */
    public static boolean isFinishInit(Long orgId) {
        // A null org gives false without any lookup.
        DynamicObject init = orgId == null ? null : getSystemStatusCtrol(orgId);
        return init != null && init.getBoolean("isfinishinit");
    }

    /**
     * Whether the org's cash business may run: its init is finished or, where setting up the init
     * is enough, it has set its standard currency.
     */
    public static boolean isInitEnable(Long orgId) {
        DynamicObject init = orgId == null ? null : getSystemStatusCtrol(orgId);
        if (init == null) {
            return false;
        }
        // When setting up the init is enough, a standard currency makes the org enabled even if
        // isfinishinit is false.
        if (ExtendConfigHelper.isInitOnlySet()) {
            return init.getDynamicObject("standardcurrency") != null;
        }
        return init.getBoolean("isfinishinit");
    }

    /** The ids, among these orgs, of those that finished their cash management init. */
    public static List<Object> getBatchSystemStatusControl(Set<Long> orgIds) {
        // The set is copied to a list for the lookup. Which orgs are returned is decided by
        // OrgHelper.
        return new ArrayList<>(OrgHelper.getInitCasOrgIds("cas_cashmgtinit", new ArrayList<>(orgIds)));
    }

    /** The finished cash management inits by org id. */
    public static Map<Long, DynamicObject> loadFinishInits() {
        Map<Long, DynamicObject> inits = new HashMap<>();
        // Loads every finished init of every org, not only the orgs of interest. If an org has
        // several rows, the last one loaded wins.
        for (DynamicObject init : BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org,startperiod,currentperiod",
            new QFilter[] {new QFilter("isfinishinit", "=", Boolean.TRUE)})) {
            inits.put(init.getLong("org"), init);
        }
        return inits;
    }

    /** The bank reconciliation inits of these orgs by org id. */
    public static Map<Long, DynamicObject> loadRecEdcs(Set<Long> orgIds) {
        Map<Long, DynamicObject> recEdcs = new HashMap<>();
        // Orgs without a reconciliation init have no key in the map. An org with several rows
        // keeps the last one loaded.
        for (DynamicObject recEdc : BusinessDataServiceHelper.load("cas_rec_edc", "id,org,recperiod",
            new QFilter[] {new QFilter("org", "in", orgIds)})) {
            recEdcs.put(recEdc.getLong("org"), recEdc);
        }
        return recEdcs;
    }

    /** The org's current cash period, or null. */
    public static DynamicObject getCurrentPeriod(long orgId) {
        DynamicObject init = getSystemStatusCtrol(orgId);
        return init == null ? null : init.getDynamicObject("currentperiod");
    }

    /**
     * The org's start period; an org that has not set one gets an empty period, whose id is
     * null.
     */
    public static DynamicObject getStartPeriod(long orgId) {
        DynamicObject init = getSystemStatusCtrol(orgId);
        DynamicObject startPeriod = init == null ? null : init.getDynamicObject("startperiod");
        // The empty period is new and unsaved. Callers must test its id, not the object, for null.
        return startPeriod == null ? BusinessDataServiceHelper.newDynamicObject("bd_period") : startPeriod;
    }

    /** The rate table of the org's cash management init, or null. */
    public static DynamicObject getExrateTable(long orgId) {
        DynamicObject init = getSystemStatusCtrol(orgId);
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    /** The org's standard currency; an org that has not set up its init gets an error. */
    public static DynamicObject getStandardCurrency(long orgId) {
        DynamicObject init = getSystemStatusCtrol(orgId);
        DynamicObject currency = init == null ? null : init.getDynamicObject("standardcurrency");
        if (currency == null) {
            // The org name is only used for the message. If the org cannot be found, its id is
            // shown instead.
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "name");
            throw new KDBizException(notFinishInitSetMsg(org == null ? String.valueOf(orgId) : org.getString("name")));
        }
        return currency;
    }

    public static String getNotInitMsg(String orgName) {
        // The org name fills the %s of the localized text, so the text under
        // SystemStatusCtrolHelper_0 must keep exactly one %s.
        return String.format(ResManager.loadKDString("组织“%s”未结束出纳初始化，请先结束初始化。",
            "SystemStatusCtrolHelper_0", "fi-cas-business"), orgName);
    }

    public static String notFinishInitSetMsg(String orgName) {
        // The text under SystemStatusCtrolHelper_1 must likewise keep exactly one %s.
        return String.format(ResManager.loadKDString("组织“%s”未进行出纳初始设置，请先进行初始设置。",
            "SystemStatusCtrolHelper_1", "fi-cas-business"), orgName);
    }
}
