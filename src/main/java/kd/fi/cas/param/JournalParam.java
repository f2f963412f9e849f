/*
 * Carries one journal report query for one account and currency: org and account identity, the
 * query kind, dates or periods, the organization's start and current periods, the opening amounts
 * and the display switches. It is a plain holder with getters and most setters. The amount
 * condition and the summary switches have getters only, so through this class's own methods they
 * keep their starting values.
 */
package kd.fi.cas.param;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 日记账查询参数 (one account and currency of a journal report query, with its dates, periods and opening amounts)
 */
public class JournalParam {

    /** "org" for one organization's journal, "openorg" for a public account. */
    private String queryOrgType;

    /**
     * Org, account and currency ids are primitive longs that read 0 until set, so an unset id
     * cannot be told apart from id 0.
     */
    private long orgid;

    private long acctid;

    private String acctname;

    private String acctPropertyName;

    private long currencyid;

    private String journalEntity;

    private String type;

    private boolean combine;

    /** 1 queries by period, 2 by date. */
    private Integer dateType;

    /**
     * The filter is handed along as a single QFilter; setting it replaces any earlier one rather
     * than combining with it.
     */
    private QFilter journalFilter;

    /**
     * beginDate and endDate are stored as given; nothing here checks that beginDate is not after
     * endDate, and each holds the caller's Date object itself.
     */
    private Date beginDate;

    private Date endDate;

    /** The opening period of the organization's cash management, and its current period. */
    private DynamicObject startPeriod;

    private DynamicObject currentPeriod;

    /**
     * beginPeriod and endPeriod are whole period rows; nothing here checks their order or that
     * they fall between startPeriod and currentPeriod.
     */
    private DynamicObject beginPeriod;

    private DynamicObject endPeriod;

    /**
     * finishInit is false until a caller sets it.
     */
    private boolean finishInit;

    /** Opening amounts; a public account adds up those of every organization using it. */
    private BigDecimal beginBalance = BigDecimal.ZERO;

    /**
     * Every opening amount starts at BigDecimal.ZERO rather than null, so for a public account
     * each organization's amount can be added on with add() without a null check; passing null to
     * a setter gives that up.
     */
    private BigDecimal periodBeginDebitAmt = BigDecimal.ZERO;

    private BigDecimal periodBeginCreditAmt = BigDecimal.ZERO;

    private BigDecimal yearBeginBalance = BigDecimal.ZERO;

    private BigDecimal yearBeginDebitAmt = BigDecimal.ZERO;

    private BigDecimal yearBeginCreditAmt = BigDecimal.ZERO;

    /** An optional amount condition: the amount field, the operator and the amount. */
    private String filterAmtType;

    /**
     * filterType and amt, like filterAmtType, have no setter here, so through this class's own
     * methods they stay null and no amount condition is carried.
     */
    private String filterType;

    private BigDecimal amt;

    /** Which summary rows the report shows: all of them. */
    private boolean showBeginBalance = true;

    /**
     * These switches also start true and have no setter, so through this class's methods every
     * summary row stays shown.
     */
    private boolean showDayTotal = true;

    private boolean showPeriodTotal = true;

    private boolean showYearTotal = true;

    public String getQueryOrgType() {
        return queryOrgType;
    }

    public void setQueryOrgType(String queryOrgType) {
        this.queryOrgType = queryOrgType;
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getAcctid() {
        return acctid;
    }

    public void setAcctid(long acctid) {
        this.acctid = acctid;
    }

    public String getAcctname() {
        return acctname;
    }

    public void setAcctname(String acctname) {
        this.acctname = acctname;
    }

    public String getAcctPropertyName() {
        return acctPropertyName;
    }

    public void setAcctPropertyName(String acctPropertyName) {
        this.acctPropertyName = acctPropertyName;
    }

    public long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(long currencyid) {
        this.currencyid = currencyid;
    }

    public String getJournalEntity() {
        return journalEntity;
    }

    public void setJournalEntity(String journalEntity) {
        this.journalEntity = journalEntity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCombine() {
        return combine;
    }

    public void setCombine(boolean combine) {
        this.combine = combine;
    }

    /**
     * Returns the boxed value: a comparison such as getDateType() == 1 unboxes it and throws
     * NullPointerException while dateType is unset.
     */
    public Integer getDateType() {
        return dateType;
    }

    public void setDateType(Integer dateType) {
        this.dateType = dateType;
    }

    public QFilter getJournalFilter() {
        return journalFilter;
    }

    public void setJournalFilter(QFilter journalFilter) {
        this.journalFilter = journalFilter;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(DynamicObject currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public DynamicObject getBeginPeriod() {
        return beginPeriod;
    }

    public void setBeginPeriod(DynamicObject beginPeriod) {
        this.beginPeriod = beginPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public boolean isFinishInit() {
        return finishInit;
    }

    public void setFinishInit(boolean finishInit) {
        this.finishInit = finishInit;
    }

    public BigDecimal getBeginBalance() {
        return beginBalance;
    }

    /**
     * Replaces the amount outright; adding another organization's amount is left to the caller,
     * for example 100 then 50 gives setBeginBalance(getBeginBalance().add(50)) = 150.
     */
    public void setBeginBalance(BigDecimal beginBalance) {
        this.beginBalance = beginBalance;
    }

    public BigDecimal getPeriodBeginDebitAmt() {
        return periodBeginDebitAmt;
    }

    public void setPeriodBeginDebitAmt(BigDecimal periodBeginDebitAmt) {
        this.periodBeginDebitAmt = periodBeginDebitAmt;
    }

    public BigDecimal getPeriodBeginCreditAmt() {
        return periodBeginCreditAmt;
    }

    public void setPeriodBeginCreditAmt(BigDecimal periodBeginCreditAmt) {
        this.periodBeginCreditAmt = periodBeginCreditAmt;
    }

    public BigDecimal getYearBeginBalance() {
        return yearBeginBalance;
    }

    public void setYearBeginBalance(BigDecimal yearBeginBalance) {
        this.yearBeginBalance = yearBeginBalance;
    }

    public BigDecimal getYearBeginDebitAmt() {
        return yearBeginDebitAmt;
    }

    public void setYearBeginDebitAmt(BigDecimal yearBeginDebitAmt) {
        this.yearBeginDebitAmt = yearBeginDebitAmt;
    }

    public BigDecimal getYearBeginCreditAmt() {
        return yearBeginCreditAmt;
    }

    public void setYearBeginCreditAmt(BigDecimal yearBeginCreditAmt) {
        this.yearBeginCreditAmt = yearBeginCreditAmt;
    }

    public String getFilterAmtType() {
        return filterAmtType;
    }

    public String getFilterType() {
        return filterType;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public boolean isShowBeginBalance() {
        return showBeginBalance;
    }

    public boolean isShowDayTotal() {
        return showDayTotal;
    }

    public boolean isShowPeriodTotal() {
        return showPeriodTotal;
    }

    public boolean isShowYearTotal() {
        return showYearTotal;
    }
}
