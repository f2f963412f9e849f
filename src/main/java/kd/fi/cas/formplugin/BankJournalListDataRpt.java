package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.fi.cas.param.JournalParam;

/**
 * The grid of the bank journal report: the rows of cas_bankjournal for each account node, with
 * the batch number the report form blanks for hand-made rows and the creation time that orders a
 * day's rows.
 */
public class BankJournalListDataRpt extends JournalBaseListDataRpt {

    public BankJournalListDataRpt() {
        this.acctPropertyName = "accountbank";
        this.journalEntity = "cas_bankjournal";
        this.type = "bank";
    }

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
        return super.getQueryFiled(param) + ",batchno,createtime";
    }
}
