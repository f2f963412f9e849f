// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.serialization;

/**
 * How much of an entity a serialized text holds.
 */
public class DataEntitySerializerOption {

    private boolean includeComplexProperty;

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
