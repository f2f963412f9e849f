// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.algo;

import java.util.Collection;

/**
 * Makes data sets; the key names the calculation and changes nothing.
 */
public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, rows);
    }
}
