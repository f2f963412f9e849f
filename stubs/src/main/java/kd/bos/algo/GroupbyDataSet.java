// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows grouped by fields, with the sums asked for; {@link #finish()} gives one row per group
 * (group fields first, then each sum under its field's name).
 */
public class GroupbyDataSet {

    private final DataSet source;

    private final String[] groupFields;

    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>();
        for (Row row : source.rows()) {
            Object[] key = new Object[groupFields.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = row.get(source.index(groupFields[i]));
            }
            BigDecimal[] sums = groups.computeIfAbsent(Arrays.asList(key), k -> zeros());
            for (int i = 0; i < sums.length; i++) {
                BigDecimal value = Row.toBigDecimal(row.get(source.index(sumFields.get(i))));
                sums[i] = value == null ? sums[i] : sums[i].add(value);
            }
        }
        Field[] fields = new Field[groupFields.length + sumFields.size()];
        Field[] sourceFields = source.getRowMeta().getFields();
        for (int i = 0; i < groupFields.length; i++) {
            fields[i] = sourceFields[source.index(groupFields[i])];
        }
        for (int i = 0; i < sumFields.size(); i++) {
            fields[groupFields.length + i] = new Field(sourceFields[source.index(sumFields.get(i))].getName(), DataType.BigDecimalType);
        }
        List<Object[]> values = new ArrayList<>();
        for (Map.Entry<List<Object>, BigDecimal[]> group : groups.entrySet()) {
            Object[] row = Arrays.copyOf(group.getKey().toArray(), fields.length);
            System.arraycopy(group.getValue(), 0, row, groupFields.length, sumFields.size());
            values.add(row);
        }
        return new DataSet(new RowMeta(fields), values);
    }

    private BigDecimal[] zeros() {
        BigDecimal[] sums = new BigDecimal[sumFields.size()];
        Arrays.fill(sums, BigDecimal.ZERO);
        return sums;
    }
}
