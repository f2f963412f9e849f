// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.impt;

import java.util.Map;

/** Receives the rows an {@link ExcelReader} reads, one at a time. */
public interface SheetHandler {

    void handleRow(ParsedRow row);

    /** One sheet row: its zero-based number and the text of its non-empty cells by column. */
    class ParsedRow {

        private final int rowNum;

        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }

        /** The text of a column's cell, or null when the cell is empty. */
        public String get(int column) {
            return data.get(column);
        }
    }
}
