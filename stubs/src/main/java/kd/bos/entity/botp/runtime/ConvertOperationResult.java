// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/**
 * What a conversion made: the target bills, not yet saved.
 */
public class ConvertOperationResult {

    private final List<DynamicObject> targets = new ArrayList<>();

    /** The bills a conversion made. */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return targets;
    }
}
