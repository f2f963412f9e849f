package kd.fi.cas.formplugin.importplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.fi.cas.formplugin.importplugin.importservice.PaymentBillImportService;

/**
 * 付款单引入
 *
 * The payment bill's import: each imported bill's data goes through PaymentBillImportService,
 * which checks it and fills what it derives; a bill it refuses is logged and not imported.
 */
public class PaymentBillImportPlugin implements IImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        try {
            PaymentBillImportService service = new PaymentBillImportService(data, option);
            // The bill is checked first, then payee data is filled, then amounts are computed from
            // it.
            service.checkBillStatus();
            // The org gives the base currency, which the rate and the payee lookup need.
            service.checkOrg();
            service.checkExchangeRate();
            service.setPayeeInfo();
            service.setPayeeBankInfo();
            JSONObject billtype = (JSONObject) data.get("billtype");
            // With no bill type, null is passed on to the amount steps.
            String billtypeNum = billtype == null ? null : billtype.getString("number");
            JSONArray entries = (JSONArray) data.get("entry");
            for (int i = 0; entries != null && i < entries.size(); i++) {
                service.calcEntryAmt(entries.getJSONObject(i), billtypeNum);
                // The entry's amount is computed before its local amount, which converts e_actamt.
                service.toLocalAmt("e_actamt", "e_localamt", entries.getJSONObject(i));
            }
            Map<String, String> sumRelation = new HashMap<>();
            sumRelation.put("e_actamt", "actpayamt");
            // The header actpayamt becomes the sum of the entries' e_actamt, so it must follow the
            // entry loop.
            service.toSumAmt(sumRelation, entries);
            // The zero-payment check runs on the summed amount.
            service.isZeroPayment(billtypeNum);
            // With no entry given, the header is converted, so this step must follow the sum.
            service.toLocalAmt("actpayamt", "localamt", null);
            return true;
        } catch (Exception e) {
            // Any failure logs its message and skips this bill by returning false.
            importlogs.add(new ImportLog(e.getMessage()));
            return false;
        }
    }
}
