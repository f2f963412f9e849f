// Stand-in for another product: the running balance of bank accounts (tmc fbp balanceModelService).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * An account's running balance in a currency is the amount of its latest balance row
 * ("bei_bankbalance": accountbank, currency, amount, bizdate, modifytime); an account without one
 * has no amount. Answers are plain maps of the balance beans' fields.
 */
public final class BalanceModelService {

    private BalanceModelService() {
    }

    /** Puts the service's methods behind the dispatcher. */
    public static void register() {
        DispatchServiceHelper.register("tmc", "fbp", "balanceModelService", "getRunningBalance",
            args -> balance((String) args[0], (Long) args[1], (Long) args[2]));
        DispatchServiceHelper.register("tmc", "fbp", "balanceModelService", "getRunningBalanceBatch",
            args -> balances((String) args[0]));
    }

    private static Map<String, Object> balance(String balanceType, Long accountId, Long currencyId) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("accountId", accountId);
        bean.put("currencyId", currencyId);
        bean.put("balanceType", balanceType);
        List<DynamicObject> rows = DataStore.select("bei_bankbalance", new QFilter[] {
            new QFilter("accountbank", "=", accountId), new QFilter("currency", "=", currencyId)}, "bizdate desc", 1);
        if (!rows.isEmpty()) {
            bean.put("amount", rows.get(0).getBigDecimal("amount"));
            bean.put("lastTime", rows.get(0).getDate("modifytime"));
        }
        return bean;
    }

    /** The request's beans (JSON of {"bizBeans": [...]}) with their balances filled. */
    private static Map<String, Object> balances(String request) {
        List<Object> beans = new ArrayList<>();
        for (Object item : JSON.parseObject(request).getJSONArray("bizBeans")) {
            JSONObject bean = (JSONObject) item;
            beans.add(balance(bean.getString("balanceType"), bean.getLong("accountId"), bean.getLong("currencyId")));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("bizBeans", beans);
        return answer;
    }
}
