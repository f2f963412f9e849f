// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Numbers bills by the coding rule of their entity. */
public interface ICodeRuleService {

    /** The next number for the bill, without taking it; null when its entity has no coding rule. */
    String readNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    /** Takes the next number for the bill, or null when its entity has no coding rule. */
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
