// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
