package kd.fi.cas.formplugin;

import java.io.IOException;
import java.io.InputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.DataStore;

/**
 * The receipt bill area's shared rows (recbill-data.json): org 1 initialised in yuan, default
 * bank account 61, customer 71, settlement types 41 (transfer), 42 (cash), 43 (bank acceptance),
 * drafts 301 to 303 and stored receipts 101 (audited, drafts needed), 111 (submitted),
 * 121 (from a payment bill), 201 (paid, refundable), 211 (paid, with voucher), 221 (agent),
 * 231 (over the warning amount), 601 (paid, with change bill 701).
 */
public final class RecBillData {

    /**
     * Holds static loading only; it is never instantiated.
     */
    private RecBillData() {
    }

    public static void load() {
        try (InputStream in = RecBillData.class.getResourceAsStream("/recbill-data.json")) {
            DataStore.load(JSON.parseObject(in, JSONObject.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
