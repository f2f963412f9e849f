package kd.fi.cas.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

/**
 * 编码规则 (bill numbers from the coding rule of an entity).
 */
public class CodeRuleHelper {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /**
     * The next number of the bill from its entity's coding rule. Without a rule the number is the
     * time stamp (the given one, else now as yyyyMMddHHmmss) followed by a four-digit sequence.
     */
    public static String generateNumber(String entity, DynamicObject bill, String orgId, String timeStamp) {
        ICodeRuleService service = ServiceFactory.getService(ICodeRuleService.class);
        // When no service is registered, the implementation is created directly.
        if (service == null) {
            service = new CodeRuleServiceImp();
        }
        String number = service.getNumber(entity, bill, orgId);
        if (CasHelper.isNotEmpty(number)) {
            return number;
        }
        String prefix = CasHelper.isEmpty(timeStamp) ? new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) : timeStamp;
        // The counter is shared by all entities in this process and restarts with it. The modulo
        // keeps four digits: the 42nd call adds "0042", and the 10000th adds "0000".
        return prefix + String.format("%04d", SEQUENCE.incrementAndGet() % 10000);
    }
}
