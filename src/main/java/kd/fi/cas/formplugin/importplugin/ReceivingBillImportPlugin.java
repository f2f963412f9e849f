package kd.fi.cas.formplugin.importplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.fi.cas.formplugin.importplugin.importservice.ReceivingBillImportService;

/**
 * 收款单引入
 *
 * The receipt bill's import: each imported bill's data goes through ReceivingBillImportService,
 * which checks it and fills what it derives; a bill it refuses is logged and not imported.
 */
public class ReceivingBillImportPlugin implements IImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        try {
            ReceivingBillImportService service = new ReceivingBillImportService(data, option);
            // The bill is checked first, then payer data is filled, then amounts are computed from
            // it.
            service.checkBillStatus();
            // The org gives the base currency, which the rate and the payer lookup need.
            service.checkOrg();
            service.checkExchangeRate();
            service.setPayerInfo();
            service.setPayerBankInfo();
            JSONObject receivingtype = (JSONObject) data.get("receivingtype");
            // Both receivingtype and biztype may be null and are passed on as they are.
            String biztype = (String) data.get("biztype");
            JSONArray entries = (JSONArray) data.get("entry");
            for (int i = 0; entries != null && i < entries.size(); i++) {
                service.calcEntryAmt(entries.getJSONObject(i), receivingtype, biztype);
                // The entry's amount is computed before its local amount, which converts e_actamt.
                service.toLocalAmt("e_actamt", "e_localamt", entries.getJSONObject(i));
            }
            Map<String, String> sumRelation = new HashMap<>();
            sumRelation.put("e_actamt", "actrecamt");
            // The header actrecamt becomes the sum of the entries' e_actamt, so it must follow the
            // entry loop.
            service.toSumAmt(sumRelation, entries);
            // The zero-receipt check runs on the summed amount, with the same type and business
            // type.
            service.isZeroReceiving(receivingtype, biztype);
            // With no entry given, the header is converted, so this step must follow the sum.
            service.toLocalAmt("actrecamt", "localamt", null);
            return true;
        } catch (Exception e) {
            // Any failure logs its message and skips this bill by returning false.
            importlogs.add(new ImportLog(e.getMessage()));
            return false;
        }
    }
}
