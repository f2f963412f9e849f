// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.coderule.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

/** The coding rule service; no coding rules are set up here, so there is never a number. */
public class CodeRuleServiceImp implements ICodeRuleService {

    @Override
    public String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return null;
    }

    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return null;
    }
}
