/*
 * Copies a data set row by row into a new one built on the same row meta, cutting only the named
 * date columns to the start of their day.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 数据集工具
 */
public class DataSetUtil {

    /** The same rows with the given date columns cut to the start of their day. */
    public static DataSet formatDataSetInDate(DataSet dataSet, String[] dateFields) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> toCut = Arrays.asList(dateFields);
        List<Object[]> rows = new ArrayList<>();
        // Every row is copied into a list first, so the whole set is held in memory before the new
        // data set is made.
        for (Row row : dataSet) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Object value = row.get(i);
                // Only Date values in a named column are cut; a null, or a named column holding
                // another type, is copied as it is.
                if (value instanceof Date && toCut.contains(fields[i].getName())) {
                    value = DateUtils.truncateDate((Date) value);
                }
                values[i] = value;
            }
            rows.add(values);
        }
        return Algo.create("cas.formatDataSetInDate").createDataSet(rows, rowMeta);
    }
}
