package kd.fi.cas.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日记账报表汇总行摘要 (the descriptions of a journal report's summary rows)
 */
public class JournalModel {

    /**
     * Every description is looked up in this bundle.
     */
    private static final String BUNDLE = "fi-cas-common";

    /**
     * Each getter looks its text up again on every call rather than keeping it in a field.
     */
    public String DESC_YEARBEGINBALANCE() {
        return ResManager.loadKDString("年初余额", "JournalModel_0", BUNDLE);
    }

    public String DESC_BEGINBALANCE() {
        return ResManager.loadKDString("期初余额", "JournalModel_1", BUNDLE);
    }

    /** The begin row of a query by date, which starts on the query's begin date. */
    public String DESC_DAYBEGINBALANCE() {
        return ResManager.loadKDString("日初余额", "JournalModel_2", BUNDLE);
    }

    public String DESC_PERIODTOTAL() {
        return ResManager.loadKDString("本期合计", "JournalModel_3", BUNDLE);
    }

    public String DESC_YEARTOTAL() {
        return ResManager.loadKDString("本年累计", "JournalModel_4", BUNDLE);
    }
}
