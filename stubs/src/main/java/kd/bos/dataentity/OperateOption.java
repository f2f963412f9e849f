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

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    /** Whether the variable is set; its value goes into the reference. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
