// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

/**
 * A field that refers to a row of another entity by its id.
 */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
