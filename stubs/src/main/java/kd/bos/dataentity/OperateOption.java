// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values an operation carries.
 */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
