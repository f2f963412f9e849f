// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.ExtendedDataEntitySet;

/**
 * A conversion mapped the source fields to the target bills: the target bills, each with its source rows as
 * "ConvertSource", and the source fields it read by name.
 */
public class AfterFieldMappingEventArgs {

    private final Map<String, DynamicProperty> fldProperties;

    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterFieldMappingEventArgs(Map<String, DynamicProperty> fldProperties,
        ExtendedDataEntitySet targetExtDataEntitySet) {
        this.fldProperties = fldProperties;
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
