package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.cas.param.JournalParam;

/**
 * The grid of the bank journal report: the rows of cas_bankjournal for each account node, with
 * the batch number the report form blanks for hand-made rows and the creation time that orders a
 * day's rows after the custom sort.
 */
public class BankJournalListDataRpt extends JournalBaseListDataRpt {

    public BankJournalListDataRpt() {
        this.acctPropertyName = "accountbank";
        this.journalEntity = "cas_bankjournal";
        this.type = "bank";
    }

    /** The report form's custom sort rows ("fieldcombo sortcombo") order each day's rows. */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selected) throws Throwable {
        // Null when the filter has no custom sort entry, which leaves orderBys null.
        List<Object> sortRows = queryParam.getFilter().getOtherEntryFilter().get("customsortentry");
        // Rows with no field chosen are skipped. Each other row becomes "field direction" in the
        // entry's order; for example, field "f" with direction "asc" gives "f asc".
        orderBys = sortRows == null ? null : sortRows.stream().map(row -> (DynamicObject) row)
            .filter(row -> !row.getString("fieldcombo").isEmpty())
            .map(row -> row.getString("fieldcombo") + " " + row.getString("sortcombo")).toArray(String[]::new);
        return super.query(queryParam, selected);
    }

    /**
     * The row meta, the shown fields and the query fields must all list batchno and createtime, so
     * these three overrides change together.
     */
    @Override
    protected List<Field> getRowMetaField() {
        List<Field> fields = super.getRowMetaField();
        fields.add(new Field("batchno", DataType.StringType));
        fields.add(new Field("createtime", DataType.TimestampType));
        return fields;
    }

    @Override
    protected List<String> getShowFields() {
        List<String> fields = super.getShowFields();
        fields.add("batchno");
        fields.add("createtime");
        return fields;
    }

    @Override
    protected String getQueryFiled(JournalParam param) {
        // Appended with a leading comma, so the base field list must not be empty.
        return super.getQueryFiled(param) + ",batchno,createtime";
    }
}
