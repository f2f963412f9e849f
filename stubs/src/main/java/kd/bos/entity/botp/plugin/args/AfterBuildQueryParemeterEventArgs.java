// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversion built its query of the source rows; plugins may add source fields to read.
 */
public class AfterBuildQueryParemeterEventArgs {

    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }

    /** The source fields plugins added. */
    public List<String> getSrcFields() {
        return srcFields;
    }
}
