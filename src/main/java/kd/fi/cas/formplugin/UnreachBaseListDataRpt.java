/*
 * Builds the list data for unreached-item reports: detail rows from sourceEntity under the report
 * filters, with a total row after the details of each organisation, account and currency group.
 * query turns the filter into an UnreachParam, and getRptListDataSet then runs the query, sums
 * debit and credit per group and merges the totals back in, sorted so each total follows its
 * details. Subclasses hook in through sourceEntity, getQueryQFilter for extra conditions and
 * addField for extra total-row columns.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnreachBaseListDataRpt extends AbstractReportListDataPlugin {
    protected String sourceEntity;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object extParam) throws Throwable {
        UnreachParam param = this.getUnreachParam(queryParam, extParam);
        // If a subclass's getUnreachParam returns null, an empty dataset with the getRowMeta
        // columns is returned instead.
        if (param != null) {
            DataSet dataset = this.getRptListDataSet(param);
            return dataset;
        }
        return Algo.create(this.getAlgoKey("query")).createDataSet(new ArrayList<>(), this.getRowMeta());
    }

    /**
     * 获取查询参数
     */
    protected UnreachParam getUnreachParam(ReportQueryParam queryParam, Object extParam) {
        // 取界面查询参数
        FilterInfo filterInfo = queryParam.getFilter();
        // Each filter value is copied onto the parameter exactly as read; empty filters are passed
        // on unchanged.
        UnreachParam param = new UnreachParam();
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("org");
        DynamicObjectCollection openOrgs = filterInfo.getDynamicObjectCollection("openorg");
        DynamicObjectCollection accbs = filterInfo.getDynamicObjectCollection("accountbank");
        DynamicObjectCollection currencys = filterInfo.getDynamicObjectCollection("currency");
        Date endDate = filterInfo.getDate("enddate");
        int aging = filterInfo.getInt("aging");
        String endDateType = filterInfo.getString("enddatetype");
        param.setEndDateType(endDateType);
        param.setOrgs(orgs);
        param.setOpenOrgs(openOrgs);
        param.setAccbs(accbs);
        param.setCurrencys(currencys);
        param.setEndDate(endDate);
        param.setAging(aging);
        String queryOrgType = filterInfo.getString("queryorgtype");
        param.setQueryOrgType(queryOrgType);
        return param;
    }

    /**
     * 获取列表数据的DataSet
     */
    protected DataSet getRptListDataSet(UnreachParam param) {

        QFilter[] qfilters = param.getQFilter();
        // 获取子类附加的查询条件
        QFilter queryQFilter = this.getQueryQFilter(param);
        // The subclass condition is joined to the first of the parameter's filters, or becomes the
        // only filter when there are none; the base getQueryQFilter returns null.
        if (qfilters != null && qfilters.length != 0) {
            qfilters[0].and(queryQFilter);
        } else {
            qfilters = new QFilter[]{ queryQFilter };
        }
        // 获取明细数据集
        DataSet detailset = QueryServiceHelper.queryDataSet(this.getAlgoKey("getRptListDataSet"), sourceEntity, getQueryFiled(param) + ",0 as rowtype",
                qfilters, null);
        // 按组织、银行账户、币别排序
        detailset = detailset.orderBy(new String[]{ "orgid", "bankaccountid", "currencyid" });
        // 按组织、银行账户、币别汇总借方金额和贷方金额
        GroupbyDataSet groupdataset = detailset.groupBy(new String[]{ "orgid", "bankaccountid", "currencyid"}).sum("creditamount").sum("debitamount");
        // Detail rows come from sourceEntity with rowtype 0 and are sorted and grouped by orgid,
        // bankaccountid and currencyid; each group yields one row with summed creditamount and
        // debitamount, e.g. details with debit 100 and 50 for one account give a total of 150.
        DataSet sumset = groupdataset.finish();
        // 明细行rowtype为0，合计行rowtype为1，排序后合计行位于各组明细行之后
        sumset = sumset.select(new String[]{ "orgid", "bankaccountid", "currencyid", "debitamount", "creditamount" })
                .addNullField("orgname").addNullField("bankaccountname").addField("currencyid", "currencyname").addNullField("currencyname1")
                .addField("'" + ResManager.loadKDString("合计", "UnreachBaseListDataRpt_1", "fi-cas-formplugin") + "'", "description")
                .addNullField("bizdate").addNullField("settlementtype").addNullField("settlementnumber");
        // Total rows are given the same columns as the detail rows: currencyname copies
        // currencyid, description holds the localised total label, and the other text and date
        // columns are null; addField lets a subclass add more columns before rowtype is appended.
        sumset = this.addField(sumset);
        // 默认合计行rowtype=1
        sumset = sumset.addField("1", "rowtype");
        // 合并合计行
        DataSet totalSet = detailset.union(sumset).orderBy(new String[]{ "orgid", "bankaccountid", "currencyid", "rowtype" });
        // Totals exist only per group; no grand total across organisations is added.
        return totalSet;
    }

    /**
     * 获取字段的信息
     *
     * @return 字段的信息
     */
    protected RowMeta getRowMeta() {
        // Used only by query to shape the empty result.
        List<Field> field = this.getRowMetaField();
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * 获取列表字段信息
     *
     * @return 字段信息
     */
    protected List<Field> getRowMetaField() {

        List<Field> field = new ArrayList<>();
        field.add(new Field("orgname", DataType.StringType));
        field.add(new Field("bankaccountname", DataType.StringType));
        // currencyname is LongType because the query fills it with currency.id, not the currency's
        // name.
        field.add(new Field("currencyname", DataType.LongType));
        field.add(new Field("description", DataType.StringType));
        field.add(new Field("bizdate", DataType.TimestampType));
        field.add(new Field("debitamount", DataType.BigDecimalType));
        field.add(new Field("creditamount", DataType.BigDecimalType));
        field.add(new Field("settlementtype", DataType.StringType));
        field.add(new Field("settlementnumber", DataType.StringType));
        return field;
    }

    /**
     * 获取要查询列表数据的基础字段
     *
     * @param param 查询参数
     * @return 要查询列表数据的基础字段
     */
    protected String getQueryFiled(UnreachParam param) {
        String queryFields = "";
        // The cas_bankjournal field list also selects openorg.id as openorgid; apart from that the
        // two lists match, and both put currency.id in currencyname and the name in currencyname1.
        if ("cas_bankjournal".equals(sourceEntity)) {
            queryFields = "org.id as orgid,openorg.id as openorgid,accountbank.id as bankaccountid,currency.id as currencyid,debitamount,creditamount,org.name as orgname,accountbank.bankaccountnumber as bankaccountname, currency.id as currencyname, "
                    + "currency.name as currencyname1, description,bizdate,settlementtype.name as settlementtype,settlementnumber";
        } else {
            queryFields = "org.id as orgid,accountbank.id as bankaccountid,currency.id as currencyid,debitamount,creditamount,org.name as orgname,accountbank.bankaccountnumber as bankaccountname, currency.id as currencyname, "
                    + "currency.name as currencyname1, description,bizdate,settlementtype.name as settlementtype,settlementnumber";
        }

        return queryFields;
    }

    // 获取AlgoKey
    protected String getAlgoKey(String methodName) {
        // The key is the runtime class name plus the method name, e.g.
        // kd.fi.cas.formplugin.UnreachBaseListDataRpt.query when this class itself runs query.
        return this.getClass().getName() + "." + methodName;
    }

    /**
     * 子类增加字段或数据集
     */
    protected DataSet addField(DataSet sumset) {
        // Hook for subclasses to add columns to the total rows; the base returns the set
        // unchanged.
        return sumset;
    }

    /**
     * 获取查询条件
     */
    protected QFilter getQueryQFilter(UnreachParam param) {
        // The base adds no condition and returns null.
        return null;
    }
}
