/*
 * Builds a cash or bank journal report. Each selected node carries a currency, an account, an
 * organization and an optional account name, and gets a JournalParam with its period range,
 * opening balances and year totals. The journal entity's detail rows are then queried and merged
 * with generated summary rows: year-opening and period-opening balances plus day, period and year
 * totals. query drives the flow: getJournalParam and fillParam prepare the parameters and choose
 * the handler kept in journalRptHandle, then getRptListDataSet queries, sorts and combines the
 * rows. Detail rows carry datatype 3 and summary rows 1, 2, 4, 5 or 6, so sorting on bookdate and
 * then datatype puts each summary around the details of its day.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.JournalModel;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.param.JournalParam;
import kd.fi.cas.util.DataSetUtil;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.time.DateUtils;

/**
 * Report data plugin whose protected fields and overridable methods (getRowMetaField,
 * getShowFields, getQueryFiled, fillParam, getJournalParam) let subclasses change the queried
 * entity and columns.
 */
public class JournalBaseListDataRpt extends AbstractReportListDataPlugin {

    /**
     * 银行账户字段名
     */
    protected String acctPropertyName;
    /**
     * Entity whose journal rows are queried and whose common filter is read from the report
     * filter; it is not assigned in this class, so it must be set before query runs.
     */
    protected String journalEntity;
    /**
     * Copied unchanged into each JournalParam; this class does not read it otherwise.
     */
    protected String type;
    /**
     * Period or date handler created by the latest fillParam call; handleDataSet calls it again
     * for the year-opening balance, so it must come from the same node's fillParam.
     */
    private JournalRptHandleByPeriod journalRptHandle;
    /**
     * Parameters of the node being built; query sets it before building that node's data, and
     * getObjectRow reads the currency, account id and account name from it.
     */
    private JournalParam param;

    /**
     * Extra sort keys, possibly null; getOrderBys places them after bookdate (and datatype) and
     * before the last tie-break key.
     */
    protected String[] orderBys;

    /**
     * Splits the selected value on percent signs into node ids and unions the per-node datasets. A
     * node whose parameters come back null (a bad id, no finished initialization, or a range
     * before the start period) is counted and skipped. When every node is skipped, an empty
     * dataset with the report row meta is returned instead of null, so the grid still gets its
     * columns.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selected) throws Throwable {
        String[] idGroups = selected.toString().split("%");
        DataSet dateSet = null;
        int count = 0;
        for (String idGroup : idGroups) {
            JournalParam param = getJournalParam(queryParam, idGroup);

            // Assigned even when null, so getObjectRow always sees the node whose rows are being
            // built.
            this.param = param;
            if (null != param) {
                if (null == dateSet) {
                    dateSet = getRptListDataSet(param);
                } else {
                    dateSet = dateSet.union(getRptListDataSet(param));
                }
            } else {
                count++;
            }
        }
        // 如果都为空就返回数据为空
        return count != idGroups.length ? dateSet : Algo.create(getAlgoKey("query")).createDataSet(new ArrayList<>(), getRowMeta());
    }

    /**
     * Parses one node id of the form currency-account-org[-name]. For example "1-2-3-Main-Acct"
     * gives currency 1, account 2, org 3 and account name "Main-Acct", because the name parts are
     * rejoined with dashes. Returns null when the id has no dash, when no authorized or
     * initialized organization is found, or when fillParam rejects the range.
     */
    protected JournalParam getJournalParam(ReportQueryParam queryParam, Object idGroup) {
        String[] paramIds = idGroup.toString().split("-");
        if (paramIds.length <= 1) {
            return null;
        }

        FilterInfo filterInfo = queryParam.getFilter();
        JournalParam param = new JournalParam();

        // A blank query type is treated as an ordinary organization query.
        String queryOrgType = filterInfo.getString("queryorgtype");
        if (StringUtils.isBlank(queryOrgType)) {
            queryOrgType = "org";
        }
        param.setQueryOrgType(queryOrgType); // 查询： openorg 公开账户查询,其余默认银行交易流水查询

        long orgId = Long.parseLong(paramIds[2]);
        long acctId = Long.parseLong(paramIds[1]);
        long currencyId = Long.parseLong(paramIds[0]);
        param.setOrgid(orgId);

        String acctName = "";
        if (paramIds.length >= 4) {
            StringBuilder collect = new StringBuilder();
            for (int i = 3; i < paramIds.length; i++) {
                collect.append(paramIds[i]).append("-");
            }
            if(collect.length()>0){
                acctName = collect.substring(0, collect.lastIndexOf("-"));
            }
        }
        param.setAcctname(acctName);
        param.setAcctid(acctId);
        param.setAcctPropertyName(acctPropertyName);
        param.setJournalEntity(journalEntity);
        param.setType(type);
        param.setCurrencyid(currencyId);
        // The date type chooses the branch in fillParam: 1 for a period range, 2 for a date range.
        param.setCombine(filterInfo.getBoolean("iscombine"));
        Integer dateTye = filterInfo.getInt("datetype");
        param.setDateType(dateTye);
        // Common filter from the report filter panel, appended to every journal query by
        // getQFilter.
        QFilter journalFilter = filterInfo.getCommFilter(journalEntity);
        param.setJournalFilter(journalFilter);

        // 处理期初数据中的日期
        Set<Date> initStartDates = new HashSet<>(8);

        // In public-account mode the opening figures of every organization allowed to use the
        // account are summed into the same param, because fillParam adds to the begin balance and
        // period amounts instead of replacing them.
        if ("openorg".equals(queryOrgType)) { // 公开账户查询
            Set<Long> useOrgIds = AccountBankHelper.getUserAuthorityOrgs(acctId);
            if (useOrgIds == null || useOrgIds.size() <= 0) {
                return null;
            }
            // 循环每个有权限的组织
            boolean hasInit = false;
            for (Long useOrgId : useOrgIds) {
                // fillParam reads the organization from param, so it is switched before each call.
                param.setOrgid(useOrgId); // 设置为有权限的组织
                if (fillParam(param, filterInfo, initStartDates)) {
                    hasInit = true;
                }
            }
            // 根据查询开始日期和查询结果最早的期初内容来确定查询开始日期
            setBeginDate(initStartDates, filterInfo, param);
            // 所选的有权限的组织全部都没有期初过,则返回空
            if (!hasInit) {
                return null;
            }
        } else { // 原有业务明细查询
            // 查询组织的期初设置
            if (!fillParam(param, filterInfo, new HashSet<>(2))) {
                return null;
            }
        }

        // 重置组织为查询选择的业务组织
        param.setOrgid(orgId);
        return param;
    }

    /**
     * Uses the earliest initialization start date when the searched begin date falls before it.
     * For example, a search from the first of January with start dates in February and March
     * begins in February; otherwise the searched date is kept. An empty set leaves the begin date
     * as fillParam set it.
     */
    private void setBeginDate(Set<Date> initStartDates, FilterInfo filterInfo, JournalParam param) {
        if (initStartDates == null || initStartDates.size() == 0) {
            return;
        }

        Date searchDate = (Date) filterInfo.getDate("begindate");
        // 这里就是取结果的最小日期
        Date minDate = null;
        for (Date date : initStartDates) {
            if (minDate == null) {
                minDate = date;
                continue;
            }
            if (date.before(minDate)) {
                minDate = date;
            }
        }

        if (minDate != null && searchDate.before(minDate)) {
            param.setBeginDate(minDate); // 起始日期设置为期初开始日期
        } else {
            param.setBeginDate(searchDate); // 使用查询起始日期日期
        }

    }

    /**
     * Loads the organization's initialization record and returns false when it is missing or
     * unfinished. Otherwise it clamps the requested range to the start period, builds the period
     * or date handler, and adds the handler's opening balance into param. It also returns false
     * when the whole range lies before the start period: getJournalParam then drops the node, or
     * in public-account mode only skips that organization.
     */
    protected boolean fillParam(JournalParam param,FilterInfo filterInfo, Set<Date> initStartDates) {
        /**
         * 获取开账期间
         */
        DynamicObject casInitInfo = PeriodHelper.getCasInitInfo(param.getOrgid());
        if (casInitInfo != null && casInitInfo.getBoolean("isfinishinit")) {
            param.setFinishInit(casInitInfo.getBoolean("isfinishinit"));
            DynamicObject startPeriod = (DynamicObject) casInitInfo.getDynamicObject("startperiod");
            param.setStartPeriod(startPeriod);
            DynamicObject currentPeriod = casInitInfo.getDynamicObject("currentperiod");
            param.setCurrentPeriod(currentPeriod);
        } else {
            return false;
        }
        // Period range: an end period before the start period means no data, and a begin period
        // before it is moved up to the start period.
        if (param.getDateType() == 1) {
            DynamicObject beginPeriod = filterInfo.getDynamicObject("beginperiod");
            DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
            // 如果查询结束期间在初始化期间前,则不查询数据
            if (PeriodHelper.before(endPeriod, param.getStartPeriod())) {
                return false;
            }
            // 如果查询的开始期间在初始化期间之前,则开始期间为初始化期间
            if (PeriodHelper.before(beginPeriod, param.getStartPeriod())) {
                beginPeriod = param.getStartPeriod();
            }
            param.setBeginPeriod(beginPeriod);
            param.setEndPeriod(endPeriod);

            // 记录程序处理类
            journalRptHandle = new JournalRptHandleByPeriod(param);

        } else if (param.getDateType() == 2) {
            // Date range: the begin date is clamped to the start period's begin date and the
            // matching periods are looked up. When no period covers the end date, the end period
            // falls back to the organization's last period.
            param.setBeginDate(filterInfo.getDate("begindate"));
            param.setEndDate(filterInfo.getDate("enddate"));

            // Recorded before the end-date check below, so an organization whose range is rejected
            // still contributes its start date to setBeginDate.
            initStartDates.add(param.getStartPeriod().getDate("begindate"));

            if (param.getBeginDate().before(param.getStartPeriod().getDate("begindate"))) {
                param.setBeginPeriod(param.getStartPeriod());
                param.setBeginDate(param.getStartPeriod().getDate("begindate"));
            } else {
                param.setBeginPeriod(PeriodHelper.getPeriodByDate(param.getOrgid(), param.getBeginDate()));
            }
            // 如果查询结束日期在初始化期间前,则不查询数据
            if (param.getEndDate().before(param.getStartPeriod().getDate("begindate"))) {
                return false;
            }

            DynamicObject endPeriod = PeriodHelper.getPeriodByDate(param.getOrgid(), param.getEndDate());
            if (endPeriod != null) {
                param.setEndPeriod(PeriodHelper.getPeriodByDate(param.getOrgid(), param.getEndDate()));
            } else {
                param.setEndPeriod(PeriodHelper.getLastPeriod(param.getOrgid()));
            }

            // 按日期查询
            journalRptHandle = new JournalRptHandleByDate(param);

        }

        // 期初余额
        Map<String, BigDecimal> beginPeriodData;
        // The handler computes the opening balance from either the journal rows or the balance
        // model, depending on the extension setting.
        if(!ExtendConfigHelper.useBalanceModel()) {
            beginPeriodData = journalRptHandle.getBeginPeriodData();
        }else {
            beginPeriodData = journalRptHandle.getBeginPeriodDataByBalanceModel();
        }
        // Added rather than set, so repeated calls for several organizations in public-account
        // mode build one total.
        param.setBeginBalance(param.getBeginBalance().add(beginPeriodData.get("beginBalance")));
        // For date ranges the handler's period-opening debit and credit amounts are also
        // accumulated; they seed the period totals in handleDataSet, and absent keys are skipped.
        if (param.getDateType() == 2) {
            BigDecimal periodBeginDebitAmt = beginPeriodData.get("periodBeginDebitAmt");
            BigDecimal periodBeginCreditAmt = beginPeriodData.get("periodBeginCreditAmt");
            if (periodBeginDebitAmt != null) {
                param.setPeriodBeginDebitAmt(param.getPeriodBeginDebitAmt().add(periodBeginDebitAmt));
            }
            if (periodBeginCreditAmt != null) {
                param.setPeriodBeginCreditAmt(param.getPeriodBeginCreditAmt().add(periodBeginCreditAmt));
            }
        }

        // Year-opening amounts are read only for organization queries, since the public-account
        // path passes zero year totals; unlike the balance, they overwrite earlier values.
        if("org".equals(param.getQueryOrgType())){
            // 期初年度数据，包括借方年累计借方,贷方年累计贷方,年初余额
            Map<String, BigDecimal> beginYearData = journalRptHandle.getBeginYearData();
            param.setYearBeginDebitAmt(beginYearData.get("yearBeginDebitAmt"));
            param.setYearBeginCreditAmt(beginYearData.get("yearBeginCreditAmt"));
            // The year-opening balance is fetched only when the range starts in the start period.
            if (EmptyUtil.isNoEmpty(param.getBeginPeriod()) && param.getBeginPeriod().getLong("id") == param.getStartPeriod().getLong("id")) {
                param.setYearBeginBalance(journalRptHandle.getYearBeginBalance());
            }
        }
        return true;
    }

    /**
     * Queries the node's journal rows, converts bookdate and bizdate to dates, and sorts by
     * bookdate, the extra keys and createtime. The sorted set is copied so the detail rows can
     * still be selected after handleDataSet iterates the original. The copy becomes the datatype 3
     * rows, with a running rowbalance, the constant opening balance, and actualbalance as their
     * sum.
     */
    protected DataSet getRptListDataSet(JournalParam param) {
        String fields = this.getQueryFiled(param);
        //获取流水数据
        DataSet detailset = QueryServiceHelper.queryDataSet(this.getAlgoKey("getRptListDataSet"), param.getJournalEntity(), fields, this.getQFilter(param), null);

        detailset = DataSetUtil.formatDataSetInDate(detailset, new String[]{"bookdate", "bizdate"});
        // Sort order matters: handleDataSet detects day and period changes only between adjacent
        // rows.
        detailset = detailset.orderBy(getOrderBys(new String[]{"bookdate", "createtime"}, orderBys));

        DataSet copyDetailSet = detailset.copy();
        DataSet balanceData = null;
        if("org".equals(param.getQueryOrgType())){
            balanceData = handleDataSet(param, detailset);
        }else{
            balanceData = handleDataSetForOpenOrg(param, detailset);
        }
        // addBalanceField keeps a running sum of balance (debit minus credit) in rowbalance. With
        // an opening balance of 100 and rows of +30 and -10, rowbalance is 30 then 20, and
        // actualbalance is 130 then 120.
        copyDetailSet = copyDetailSet.select(getSelectedField())
                .addBalanceField("balance", "rowbalance")
                .addField(param.getBeginBalance().toPlainString(), "beginBalance")
                .addField("rowbalance+beginBalance", "actualbalance");
        // The final sort puts datatype before the extra keys. On one bookdate, year-opening (1)
        // and period-opening (2) rows therefore come before the details (3), and day, period and
        // year totals (4, 5, 6) come after them.
        DataSet totalSet = union(copyDetailSet, balanceData) == null?null:union(copyDetailSet, balanceData).orderBy(getOrderBys(new String[]{"bookdate", "datatype", "createtime"}, orderBys));

        return totalSet;
    }

    /**
     * 将第二组排序字段插入到第一组的最后一个字段之前
     */
    private String[] getOrderBys(String[] firstFields, String[] secondFields) {
        if (firstFields == null) {
            firstFields = new String[0];
        }
        if (secondFields == null) {
            secondFields = new String[0];
        }

        String[] tOrderBys = new String[firstFields.length + secondFields.length];
        int lastIdx = 1;
        System.arraycopy(firstFields, 0, tOrderBys, 0, firstFields.length - lastIdx);
        System.arraycopy(secondFields, 0, tOrderBys, firstFields.length - lastIdx, secondFields.length);
        System.arraycopy(firstFields, firstFields.length - lastIdx, tOrderBys, secondFields.length + firstFields.length - lastIdx, lastIdx);
        return tOrderBys;
    }

    /**
     * 生成期初、合计、累计等汇总行
     *
     * @param param
     * @param totalDataSet
     * @return 汇总行数据集
     */
    private DataSet handleDataSet(JournalParam param, DataSet totalDataSet) {
        // Walks the sorted detail rows once, keeping day, period and year debit and credit totals
        // plus the running balance. A summary row is added whenever the day, period or year
        // changes, and periods with no rows are filled by addRow4NoData. Each summary row carries
        // the balance reached before the row that triggered it.
        List<Object[]> dataList = new ArrayList<>();
        // Running balance, starting from the opening balance and growing by each row's debit minus
        // credit.
        BigDecimal balance = param.getBeginBalance();
        // 天-借
        BigDecimal tmpDayDebitTotal = BigDecimal.ZERO;
        // 天-贷
        BigDecimal tmpDayCreditTotal = BigDecimal.ZERO;
        // 月-借
        BigDecimal tmpPeriodDebitTotal = param.getPeriodBeginDebitAmt();
        // 月-贷
        BigDecimal tmpPeriodCreditTotal = param.getPeriodBeginCreditAmt();
        // 年-借
        BigDecimal tmpYearDebitTotal = param.getYearBeginDebitAmt();
        // 年-贷
        BigDecimal tmpYearCreditTotal = param.getYearBeginCreditAmt();
        // When the range begins in the start period, a year-opening row dated at the start
        // period's begin date is added first.
        if (EmptyUtil.isNoEmpty(param.getBeginPeriod()) && param.getBeginPeriod().getLong("id") == param.getStartPeriod().getLong("id")) {
            param.setYearBeginBalance(journalRptHandle.getYearBeginBalance());
            // 增加一条数据,年初余额
            dataList.add(getObjectRow(param.getStartPeriod().getDate("begindate"), param.getYearBeginBalance(), ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin", new Object[0]), 1));
        }

//当前行
        Iterator<Row> it = totalDataSet.iterator();
        // With no detail rows, every period of the range gets opening and total rows with the
        // unchanged opening balance.
        if (!it.hasNext()) {
            // 按日期查询时，单年累计，跨年总账查询，则借贷需要累加仅年累计发生额上
            if (param.getDateType() == 2) {
                // For date ranges the seeded period amounts also belong in the year totals, since
                // no period change will move them there.
                tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
                tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
            }
            addRow4NoData(param, dataList, param.getBeginPeriod(), param.getEndPeriod(), tmpPeriodCreditTotal, tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
        } else {
            // The first row's date and period become the previous values the loop compares
            // against; a period change is detected by period number.
            Row row = it.next();
            Date bookDate = row.getDate("bookdate");
            int periodNumber = row.getInteger("periodnumber");
            int periodYear = row.getInteger("year");
            long periodId = row.getLong("periodid");
            // 上一行对应的期间对象
            DynamicObject period = PeriodHelper.getPeriodById(periodId);
            // endDate dates the period and year total rows of the period being closed.
            Date endDate = period.getDate("enddate");
            // 起始期间大于流水数据期间
            if (PeriodHelper.before(param.getBeginPeriod(), period)) {
                // 按日期查询时，单年累计，跨年总账查询，则借贷需要累加仅年累计发生额上
                if (param.getDateType() == 2) {
                    tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
                    tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
                }
                // Periods from the begin period up to the one before the first row's period have
                // no rows and get filler rows. After that, the period totals restart from zero for
                // the first row's period.
                addRow4NoData(param, dataList, param.getBeginPeriod(), PeriodHelper.getPrevPeriod(period.getLong("id")), tmpPeriodCreditTotal, tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
                tmpPeriodDebitTotal = BigDecimal.ZERO;
                tmpPeriodCreditTotal = BigDecimal.ZERO;

                // A year boundary between the begin period and the first row resets the year
                // totals; the year-opening row is added here only when the first row falls in
                // period 1.
                if (EmptyUtil.isNoEmpty(param.getBeginPeriod()) && param.getBeginPeriod().getInt("periodyear") != period.getInt("periodyear")) {
                    tmpYearCreditTotal = BigDecimal.ZERO;
                    tmpYearDebitTotal = BigDecimal.ZERO;
                    // 首行流水在第1期时,补一行年初余额
                    if (periodNumber == 1) {
                        dataList.add(getObjectRow(period.getDate("begindate"), balance, ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin", new Object[0]), 1));
                    }
                }
            }

            //给第一个日期加上期初余额数据
            dataList.add(getObjectRow(period.getDate("begindate"), balance, ResManager.loadKDString("期初余额", "JournalBaseListDataRpt_1", "fi-cas-formplugin", new Object[0]), 2));

            //把第一行加上去
            balance = balance.add(row.getBigDecimal("balance"));
            // Day totals start with the first row, and the balance already includes it.
            tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
            tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));

            //生成其他行及本日合计行、本期间汇总行、本年合计行
            while (it.hasNext()) {
                //处理相同天
                row = it.next();

                //同天处理-----------------------------
                if (DateUtils.isSameDay(bookDate, row.getDate("bookdate"))) {
                    // Rows on the same calendar day only add to the day totals.
                    tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
                    tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));
                } else {//不同天的
                    //处理前一天-------------------
                    tmpPeriodDebitTotal = tmpPeriodDebitTotal.add(tmpDayDebitTotal);
                    tmpPeriodCreditTotal = tmpPeriodCreditTotal.add(tmpDayCreditTotal);
                    //添加-本日合计
                    if (param.isShowDayTotal()) {
                        // The day total row is dated at the previous day and shows the balance
                        // before the current row, which is added only at the end of the iteration.
                        dataList.add(getObjectRow(bookDate, balance, ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin", new Object[0]), 4, tmpDayCreditTotal, tmpDayDebitTotal));
                    }

                    //new 新值覆盖
                    tmpDayDebitTotal = row.getBigDecimal("debitamount");
                    tmpDayCreditTotal = row.getBigDecimal("creditamount");
                }

                //跨期间----------------处理上一期间合计========
                if (periodNumber != row.getInteger("periodnumber")) {
                    // The closing period's amounts roll into the year totals before its period
                    // total row is written, so the year row includes them.
                    tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
                    tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);

                    if (param.isShowPeriodTotal()) {
                        dataList.add(getObjectRow(endDate, balance, ResManager.loadKDString("本期合计", "JournalBaseListDataRpt_3", "fi-cas-formplugin", new Object[0]), 5, tmpPeriodCreditTotal, tmpPeriodDebitTotal));
                    }
                    tmpPeriodDebitTotal = BigDecimal.ZERO; //清空期间本位币累计
                    tmpPeriodCreditTotal = BigDecimal.ZERO; //清空期间本位币累计
                    //在新年之前，先把本年汇总做了 横跨年度，临界点判断
                    if (param.isShowYearTotal()) {
                        // The year row is written after every period, not only at year end, which
                        // gives a year-to-date figure for each period.
                        dataList.add(getObjectRow(endDate, balance, ResManager.loadKDString("本年累计", "JournalBaseListDataRpt_4", "fi-cas-formplugin", new Object[0]), 6, tmpYearCreditTotal, tmpYearDebitTotal));

                        // 获得上次期间的下一个期间
                        DynamicObject temNextPeriodInfo = PeriodHelper.getNextPeriod(periodId);
                        // When the closed period has no successor, the builder returns at once
                        // with the rows gathered so far, skipping the date-range adjustments at
                        // the end.
                        if (temNextPeriodInfo == null) {
                            return Algo.create("cas.cashjournal.total").createDataSet(dataList, getRowMeta());
                        }
                        //上期间的下一个期间小于查询结束期间
                        if (!PeriodHelper.after(temNextPeriodInfo, param.getEndPeriod())) {
                            //是否跨年度，判断当前的期间与下一个期间
                            if (periodYear < temNextPeriodInfo.getInt("periodyear")) {
                                // When the next period opens a new year inside the range, a
                                // year-opening row is added and the year totals restart.
                                dataList.add(getObjectRow(temNextPeriodInfo.getDate("begindate"), balance, ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin", new Object[0]), 1));
                                tmpYearDebitTotal = BigDecimal.ZERO;
                                tmpYearCreditTotal = BigDecimal.ZERO;
                            }
                        }
                    }

                    // Fills the periods strictly between the closed period and the new row's
                    // period; when the two are adjacent the range is empty and no rows are added.
                    addRow4NoData(param, dataList, PeriodHelper.getNextPeriod(period.getLong("id")), PeriodHelper.getPrevPeriod(row.getLong("periodid")), tmpPeriodCreditTotal, tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
                    //将tmp行额全都清空
                    tmpPeriodDebitTotal = BigDecimal.ZERO;
                    tmpPeriodCreditTotal = BigDecimal.ZERO;
                    //判断年份是否相同
                    if (period.getInt("periodyear") != row.getInteger("year")) {
                        tmpYearCreditTotal = BigDecimal.ZERO;
                        tmpYearDebitTotal = BigDecimal.ZERO;
                        // 如果流水条目的期间数为1，且上一期间不为12期，就加一条年初余额数据
                        if (row.getInteger("periodnumber") == 1 && periodNumber != 12) {
                            dataList.add(getObjectRow(row.getDate("begindate"), balance, ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin", new Object[0]),1));
                        }
                    }

                }
                // 期间变化时,添加新期间的期初余额
                if (periodNumber != row.getInteger("periodnumber")) {
                    // Each new period gets its opening row at its begin date, with the balance
                    // before the current row.
                    dataList.add(getObjectRow(row.getDate("begindate"), balance, ResManager.loadKDString("期初余额", "JournalBaseListDataRpt_1", "fi-cas-formplugin", new Object[0]), 2));
                    tmpPeriodDebitTotal = BigDecimal.ZERO;
                    tmpPeriodCreditTotal = BigDecimal.ZERO;
                }

                //将bookdate赋值前一个日期----------end 是最后一行后面补行后有效，为了保证最后一行是非补行，所以才提前。
                bookDate = row.getDate("bookdate");
                // The previous-row values are updated before the balance, so the rows after the
                // loop refer to the last detail row.
                endDate = row.getDate("enddate");
                //将期间id赋值,否则等到第一次期间变化,才会赋值
                if (periodId != row.getLong("periodid")) {
                    //只在同期间时，periodNumber的值才是有意义的。
                    periodNumber = row.getInteger("periodnumber");
                    // Period values change only when the period id differs, so the period is
                    // looked up once per period.
                    periodYear = row.getInteger("year");
                    periodId = row.getLong("periodid");
                    period = PeriodHelper.getPeriodById(periodId);
                }
                // The current row joins the balance only now, after every summary row it triggered
                // has been written.
                balance = balance.add(row.getBigDecimal("balance"));
            }

            //先处理最后一天，再处理当前期间。
            //添加-本日合计
            if (param.isShowDayTotal()) {
                // The closing rows for the last day, the last period and its year follow the same
                // rules as inside the loop.
                dataList.add(getObjectRow(bookDate, balance, ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin", new Object[0]), 4, tmpDayCreditTotal, tmpDayDebitTotal));
            }

            //添加-本期合计
            tmpPeriodCreditTotal = tmpPeriodCreditTotal.add(tmpDayCreditTotal);
            tmpPeriodDebitTotal = tmpPeriodDebitTotal.add(tmpDayDebitTotal);
            if (param.isShowPeriodTotal()) {
                dataList.add(getObjectRow(endDate, balance, ResManager.loadKDString("本期合计", "JournalBaseListDataRpt_3", "fi-cas-formplugin", new Object[0]), 5, tmpPeriodCreditTotal, tmpPeriodDebitTotal));
            }
            //添加-本年合计
            if (param.isShowYearTotal()) {
                tmpYearCreditTotal = tmpYearCreditTotal.add(tmpPeriodCreditTotal);
                tmpYearDebitTotal = tmpYearDebitTotal.add(tmpPeriodDebitTotal);
                dataList.add(getObjectRow(endDate, balance, ResManager.loadKDString("本年累计", "JournalBaseListDataRpt_4", "fi-cas-formplugin", new Object[0]), 6, tmpYearCreditTotal, tmpYearDebitTotal));
                tmpPeriodCreditTotal = BigDecimal.ZERO;
                tmpPeriodDebitTotal = BigDecimal.ZERO;

                // 获得上次期间的下一个期间
                DynamicObject temNextPeriodInfo = PeriodHelper.getNextPeriod(periodId);
                if (temNextPeriodInfo == null) {
                    return Algo.create("cas.cashjournal.total").createDataSet(dataList, getRowMeta());
                }
                //上期间的下一个期间小于查询结束期间
                if (!PeriodHelper.after(temNextPeriodInfo, param.getEndPeriod())) {
                    //是否跨年度，判断当前的期间与下一个期间
                    if (periodYear < temNextPeriodInfo.getInt("periodyear")) {
                        dataList.add(getObjectRow(temNextPeriodInfo.getDate("begindate"), balance, ResManager.loadKDString("年初余额", "JournalBaseListDataRpt_0", "fi-cas-formplugin", new Object[0]), 1));
                        tmpYearDebitTotal = BigDecimal.ZERO;
                        tmpYearCreditTotal = BigDecimal.ZERO;
                    }
                }
            }

            // 小于查询的最后一个期间
            if (PeriodHelper.before(period, param.getEndPeriod())) {
                // Periods after the last row's period, up to the end period, get filler rows.
                addRow4NoData(param, dataList, PeriodHelper.getNextPeriod(period.getLong("id")), param.getEndPeriod(), tmpPeriodCreditTotal, tmpPeriodDebitTotal, balance, tmpYearCreditTotal, tmpYearDebitTotal);
            }

        }

        // 按日期查询时，首行日期改为查询开始日期，并改为日期期初余额
        if (param.getDateType() == 2) {
            // 年初余额行
            if (dataList.size() > 0) {
                // For date ranges the first opening row is re-dated to the query begin date and
                // relabelled as a day opening balance. When the first row is a year-opening row,
                // that row keeps its label, and the following row, expected to be the period
                // opening row, is changed instead.
                Object[] obj = dataList.get(0);
                if (new JournalModel().DESC_YEARBEGINBALANCE().equals(obj[3])) {
                    // 年初余额及下一行的期初余额日期改为查询开始日期
                    obj[1] = param.getBeginDate();
                    Object[] obj1 = dataList.get(1);
                    obj1[1] = param.getBeginDate();
                    // 期初余额行更改描述
                    obj1[3] = new JournalModel().DESC_DAYBEGINBALANCE();
                } else {
                    obj[1] = param.getBeginDate();
                    obj[3] = new JournalModel().DESC_DAYBEGINBALANCE();
                }
            }
            // 结束期间的截止日期晚于查询结束日期时，末两行日期改为查询结束日期
            if (param.getEndPeriod().getDate("enddate").after(param.getEndDate()) && dataList.size() >= 2) {
                // When the query ends before its end period does, the last two rows are re-dated
                // to the query end date; they are taken to be the period total and year total
                // rows.
                Object[] objYearTotal = dataList.get(dataList.size() - 1);
                Object[] objPeriodTotal = dataList.get(dataList.size() - 2);
                // 末两行视为本年累计与本期合计
                objYearTotal[1] = param.getEndDate();
                objPeriodTotal[1] = param.getEndDate();
            }
        }

        return Algo.create("cas.cashjournal.total").createDataSet(dataList, getRowMeta());
    }

    /**
     * 处理公开账户交易流水报表
     *
     * @param totalDataSet
     * @return
     */
    private DataSet handleDataSetForOpenOrg(JournalParam param, DataSet totalDataSet) {
        // Public-account version: one opening row at the query begin date plus optional day
        // totals, with no period or year totals built from the data. With no rows, the whole range
        // gets filler rows with zero totals.
        List<Object[]> dataList = new ArrayList<>();
        BigDecimal balance = param.getBeginBalance();
        // 天-借
        BigDecimal tmpDayDebitTotal = BigDecimal.ZERO;
        // 天-贷
        BigDecimal tmpDayCreditTotal = BigDecimal.ZERO;

//当前行
        Iterator<Row> it = totalDataSet.iterator();
        boolean hasNext = it.hasNext();
        if (!hasNext) {
            addRow4NoData(param, dataList, param.getBeginPeriod(), param.getEndPeriod(), BigDecimal.ZERO, BigDecimal.ZERO, balance, BigDecimal.ZERO, BigDecimal.ZERO);
        } else {
            Row row = it.next();
            Date bookDate = row.getDate("bookdate");

            //给第一个日期加上期初余额数据
            dataList.add(getObjectRow(param.getBeginDate(), balance, new JournalModel().DESC_DAYBEGINBALANCE(), 2));

            //把第一行加上去
            balance = balance.add(row.getBigDecimal("balance"));
            tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
            tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));

            //生成其他行及本日合计行
            while (it.hasNext()) {
                //处理相同天
                row = it.next();

                //同周期，同天处理-----------------------------
                if (DateUtils.isSameDay(bookDate, row.getDate("bookdate"))) {
                    tmpDayDebitTotal = tmpDayDebitTotal.add(row.getBigDecimal("debitamount"));
                    tmpDayCreditTotal = tmpDayCreditTotal.add(row.getBigDecimal("creditamount"));
                } else {//同周期，不同天的

                    //添加-本日合计
                    if (param.isShowDayTotal()) {
                        // As in handleDataSet, the day row uses the previous day's date and the
                        // balance before the current row.
                        dataList.add(getObjectRow(bookDate, balance, ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin", new Object[0]), 4, tmpDayCreditTotal, tmpDayDebitTotal));
                    }

                    //new 新值覆盖
                    tmpDayDebitTotal = row.getBigDecimal("debitamount");
                    tmpDayCreditTotal = row.getBigDecimal("creditamount");
                }

                //将bookdate赋值前一个日期----------end 是最后一行后面补行后有效，为了保证最后一行是非补行，所以才提前。
                bookDate = row.getDate("bookdate");
                balance = balance.add(row.getBigDecimal("balance"));
            }

            //添加-本日合计
            if (param.isShowDayTotal()) {
                // Day total for the last booked day.
                dataList.add(getObjectRow(bookDate, balance, ResManager.loadKDString("本日合计", "JournalBaseListDataRpt_2", "fi-cas-formplugin", new Object[0]), 4, tmpDayCreditTotal, tmpDayDebitTotal));
            }
        }

        return Algo.create("cas.cashjournal.total").createDataSet(dataList, getRowMeta());
    }

    /**
     * Adds summary rows for each period from beginPeriod to endPeriod inclusive, at a constant
     * balance since these periods have no rows. When period totals are shown, the passed period
     * totals appear only on the first period's total row and then reset to zero; year totals carry
     * on and reset at a year change. Example: year Y period 11 to year Y+1 period 1 gives rows for
     * periods 11 and 12, a year-opening row, then period 1. A null bound adds nothing.
     */
    private void addRow4NoData(JournalParam param, List<Object[]> dataList, DynamicObject beginPeriod, DynamicObject endPeriod, BigDecimal tmpPeriodCreditTotal, BigDecimal tmpPeriodDebitTotal, BigDecimal balance, BigDecimal tmpYearCreditTotal, BigDecimal tmpYearDebitTotal) {
        //两个期间为空，不处理
        if (beginPeriod == null || endPeriod == null) {
            return;
        }

        DynamicObject temNextPeriodInfo = null;

        JournalModel journalModel = new JournalModel();
        //遍历期间
        DynamicObject temPeriodInfo = beginPeriod;
        // Compares by year first; the period number matters only within the same year.
        while (temPeriodInfo.getInt("periodyear") < endPeriod.getInt("periodyear") || (temPeriodInfo.getInt("periodyear") == endPeriod.getInt("periodyear") && endPeriod.getInt("periodnumber") >=temPeriodInfo.getInt("periodnumber"))) {
            //添加-本期期初
            if (param.isShowBeginBalance()) {
                dataList.add(getObjectRow(temPeriodInfo.getDate("begindate"), balance, journalModel.DESC_BEGINBALANCE(), 2));
            }
            //添加-本期合计
            if (param.isShowPeriodTotal()) {
                dataList.add(getObjectRow(temPeriodInfo.getDate("enddate"), balance, journalModel.DESC_PERIODTOTAL(), 5, tmpPeriodCreditTotal, tmpPeriodDebitTotal));
                //本期间本位币累计重新清空
                tmpPeriodCreditTotal = BigDecimal.ZERO;
                tmpPeriodDebitTotal = BigDecimal.ZERO;
            }
            //添加-本年合计
            if (param.isShowYearTotal()) {
                dataList.add(getObjectRow(temPeriodInfo.getDate("enddate"), balance, journalModel.DESC_YEARTOTAL(), 6, tmpYearCreditTotal, tmpYearDebitTotal));
            }

            // 下一期间
            temNextPeriodInfo = PeriodHelper.getNextPeriod(temPeriodInfo.getLong("id"));
            //已经是最后一个期间
            if (temNextPeriodInfo == null) {
                // Stops when the calendar has no next period, even if endPeriod is not reached.
                return;
            } else {

                //下一个期间不大于结束期间
                if (!PeriodHelper.after(temNextPeriodInfo, endPeriod)) {
                    //下一个期间是否在新年
                    if (temPeriodInfo.getInt("periodyear") < temNextPeriodInfo.getInt("periodyear")) {
                        dataList.add(getObjectRow(temNextPeriodInfo.getDate("begindate"), balance, journalModel.DESC_YEARBEGINBALANCE(), 1));
                        tmpYearCreditTotal = BigDecimal.ZERO;
                        tmpYearDebitTotal = BigDecimal.ZERO;
                    }
                }
            }
            temPeriodInfo = temNextPeriodInfo;
        }
    }

    /**
     * Summary row without amounts; debit and credit stay null.
     */
    protected Object[] getObjectRow(Date bookdate, BigDecimal balance, String desc, int dataType) {
        return getObjectRow(bookdate, balance, desc, dataType, null, null);
    }

    /**
     * Builds one summary row in the column order of getRowMeta, filling only the columns named
     * below and leaving the rest null. Currency, account name and account id come from the param
     * field, so query must have set it for the current node. Note that the amount arguments arrive
     * in credit-then-debit order.
     */
    protected Object[] getObjectRow(Date bookdate, BigDecimal balance, String desc, int dataType, BigDecimal totalCredit, BigDecimal totalDedit) {
        // The meta is rebuilt on each call, and its field order decides each value's index.
        Field[] fields = getRowMeta().getFields();

        Object[] rowData = new Object[fields.length];
        //借贷方向,余额的方向
        int direction = getDirection(balance);
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "bookdate":
                    rowData[i] = bookdate;
                    break;
                case "actualbalance":
                    rowData[i] = balance;
                    break;
                case "description":
                    rowData[i] = desc;
                    break;
                case "debitamount":
                    rowData[i] = totalDedit;
                    break;
                case "creditamount":
                    rowData[i] = totalCredit;
                    break;
                case "datatype":
                    rowData[i] = dataType;
                    break;
                case "direction":
                    rowData[i] = direction;
                    break;
                case "currencyfield":
                    rowData[i] = param.getCurrencyid();
                    break;
                case "acctname":
                    rowData[i] = param.getAcctname();
                    break;
                case "bankno":
                    rowData[i] = param.getAcctid();
                    break;
                default:
                    rowData[i] = null;
            }
        }
        return rowData;
    }

    /**
     * Maps the sign of a balance to a code: positive 1, negative 2, zero 3; for example -5 gives
     * 2.
     */
    protected int getDirection(BigDecimal balance) {
        int result = balance.compareTo(BigDecimal.ZERO);
        int direction;
        if (result > 0) {
            direction = 1;
        } else if (result < 0) {
            direction = 2;
        } else {
            direction = 3;
        }
        return direction;
    }

    /**
     * Unions the non-null datasets in order and returns null only when all of them are null.
     */
    private DataSet union(DataSet first, DataSet... others) {
        DataSet left = null;
        if (first != null) {
            left = first;
        }

        for (int i = 0; i < others.length; ++i) {
            if (left == null) {
                left = others[i];
            } else if (others[i] != null) {
                left = left.union(others[i]);
            }
        }
        return left;
    }

    /**
     * Takes the currency id (the first dash part) of every selected node and looks up amount
     * precisions. The first returned precision is applied to the credit, debit and actual-balance
     * columns. Other columns, and every column when no currency is found, keep their scale.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        String selectedNodeIds = this.getSelectedObj().toString();
        String[] nodeIds = selectedNodeIds.split("%");
        List<Long> currencyIds = new ArrayList<>();
        Stream.of(nodeIds).forEach(v -> {
            currencyIds.add(Long.valueOf(v.split("-")[0]));
        });

        DynamicObjectCollection currency = QueryServiceHelper.query("currency", "bd_currency", "id,amtprecision",
                new QFilter[]{new QFilter("id", "in", currencyIds)}, null);
        // 默认取第一种币别的金额精度，暂不做多币别处理
        if (currency.size() > 0) {
            for (int i = 0; i < columns.size(); i++) {
                ReportColumn column = (ReportColumn) columns.get(i);
                String columnName = column.getFieldKey();
                if ("creditamount".equals(columnName) || "debitamount".equals(columnName) || "actualbalance".equals(columnName)) {
                    // 贷方金额,借方金额,实时余额,使用币别的金额精度
                    column.setScale(((DynamicObject) currency.get(0)).getInt("amtprecision"));
                }
            }
        }
        return super.getColumns(columns);
    }

    /**
     * Report row meta: the base columns plus rowbalance, beginbalance and actualbalance, matching
     * the three fields added to the detail rows in getRptListDataSet.
     */
    private RowMeta getRowMeta() {
        List<Field> field = this.getRowMetaField();
        field.add(new Field("rowbalance", DataType.BigDecimalType));
        field.add(new Field("beginbalance", DataType.BigDecimalType));
        field.add(new Field("actualbalance", DataType.BigDecimalType));
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Columns of the summary rows, listed in the same order as getShowFields so the detail and
     * summary datasets line up for the union; change both lists together.
     */
    protected List<Field> getRowMetaField() {
        List<Field> field = new ArrayList<>(20);
        field.add(new Field("id", DataType.LongType));
        field.add(new Field("bookdate", DataType.TimestampType));
        field.add(new Field("orgname", DataType.StringType));
        field.add(new Field("description", DataType.StringType));
        field.add(new Field("bizdate", DataType.TimestampType));
        field.add(new Field("acctname", DataType.StringType));
        field.add(new Field("sourcebilltype", DataType.StringType));
        field.add(new Field("sourcebillid", DataType.LongType));
        field.add(new Field("sourcebillnumber", DataType.StringType));
        field.add(new Field("debitamount", DataType.BigDecimalType));
        field.add(new Field("creditamount", DataType.BigDecimalType));
        field.add(new Field("direction", DataType.StringType));
        field.add(new Field("balance", DataType.BigDecimalType));
        field.add(new Field("cashier", DataType.StringType));
        field.add(new Field("source", DataType.StringType));
        field.add(new Field("datatype", DataType.IntegerType));
        field.add(new Field("currencyfield", DataType.LongType));
        field.add(new Field("oppunit", DataType.StringType));
        field.add(new Field("oppacctnumber", DataType.StringType));
        field.add(new Field("fee", DataType.BigDecimalType));
        return field;
    }

    /**
     * Journal fields read per row. balance is debit minus credit, and the period fields are
     * aliased to begindate, enddate, year, periodid and periodnumber, which handleDataSet reads.
     * The account field name comes from param.
     */
    protected String getQueryFiled(JournalParam param) {
        return "id," + "bookdate," + "tracedate," + "org.name as orgname," + "description," + "bizdate," + param.getAcctPropertyName() + ".name as acctname," + "sourcebilltype," + "sourcebillid," + "sourcebillnumber," + "cashier.name as cashier," + "creditamount," + "debitamount," + "direction," + "debitamount-creditamount as balance," + "source," +
                "period.begindate as begindate," +
                "period.enddate as enddate," +
                "period.periodyear as year," +
                "period.id as periodid," +
                "period.periodnumber as periodnumber," + "currency as currencyfield," +
                "oppunit," +
                "oppacctnumber," +
                "fee";
    }

    /**
     * Detail columns selected from the copied dataset in getRptListDataSet.
     */
    private String[] getSelectedField() {
        List<String> showFields = getShowFields();
        return showFields.toArray(new String[0]);
    }

    /**
     * Detail rows get the constant datatype 3, so the final sort places them between the opening
     * and total rows.
     */
    protected List<String> getShowFields() {
        List<String> showFields = new ArrayList<>(20);
        showFields.add("id");
        showFields.add("bookdate");
        showFields.add("orgname");
        showFields.add("description");
        showFields.add("bizdate");
        showFields.add("acctname");
        showFields.add("sourcebilltype");
        showFields.add("sourcebillid");
        showFields.add("sourcebillnumber");
        showFields.add("debitamount");
        showFields.add("creditamount");
        showFields.add("direction");
        showFields.add("balance");
        showFields.add("cashier");
        showFields.add("source");
        showFields.add("3 as datatype");    //不带期间和日期的数据展示
        showFields.add("currencyfield");
        showFields.add("oppunit");
        showFields.add("oppacctnumber");
        showFields.add("fee");
        return showFields;
    }

    /**
     * 流水过滤
     *
     * @param param
     * @return 流水查询过滤条件
     */
    public QFilter[] getQFilter(JournalParam param) {
        // Builds the journal filters: an optional amount condition, the organization (only for
        // organization queries, so public-account queries span every organization), the currency
        // and account when non-zero, the bookdate range, the panel's common filter, and a non-zero
        // period.
        String filterAmtType = param.getFilterAmtType();
        String filterType = param.getFilterType();
        BigDecimal amt = param.getAmt();

        QFilter amtFilter = null;
        if (!StringUtils.isEmpty(filterAmtType) && !StringUtils.isEmpty(filterType) && amt != null) {
            amtFilter = new QFilter(filterAmtType, filterType, amt);
            // For a non-zero amount with an operator other than =, the amount must also be
            // positive: debitamount > 100 becomes debitamount > 100 and debitamount > 0. A zero
            // amount or the = operator adds nothing.
            if (BigDecimal.ZERO.compareTo(amt) != 0 && !filterType.equals("=")) {
                amtFilter = amtFilter.and(new QFilter(filterAmtType, ">", BigDecimal.ZERO));
            }
        }
        List<QFilter> filters = new ArrayList<>(10);
        if (param.getQueryOrgType() != null && "org".equals(param.getQueryOrgType())) {
            filters.add(new QFilter("org", "=", param.getOrgid()));
        }
        if (param.getCurrencyid() != 0) {
            filters.add(new QFilter("currency", "=", param.getCurrencyid()));
        }
        if (param.getAcctid() != 0) {
            filters.add(new QFilter(acctPropertyName, "=", param.getAcctid()));
        }
        // Period ranges filter from the begin period's first day to the end period's last day;
        // otherwise the explicit dates are used when both exist.
        if (param.getDateType() == 1 && param.getBeginPeriod() != null & param.getEndPeriod() != null) {
            filters.add(new QFilter("bookdate", ">=", param.getBeginPeriod().getDate("begindate")).and(new QFilter("bookdate", "<=", param.getEndPeriod().getDate("enddate"))));
        } else if (param.getBeginDate() != null && param.getEndDate() != null) {
            filters.add(new QFilter("bookdate", ">=", param.getBeginDate()).and(new QFilter("bookdate", "<=", param.getEndDate())));
        }

        if (amtFilter != null) {
            filters.add(amtFilter);
        }

        filters.add(param.getJournalFilter());
        // Rows without a period are excluded, because handleDataSet looks up every row's period.
        filters.add(new QFilter("period", "!=", 0L));

        return filters.toArray(new QFilter[0]);
    }

    /**
     * Algo key made of the concrete class name plus the method name, so subclasses get distinct
     * keys.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }

}
