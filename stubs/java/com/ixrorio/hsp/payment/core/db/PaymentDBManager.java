/* Stand-in for the platform SDK's payment database (not the real SDK): client status records, one per
   transaction, kept in the app's private preferences as JSON. */
package com.ixrorio.hsp.payment.core.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDBManager {

    private static final String TAG = "PaymentDBManager";
    private static final String PREFS = "hsp_payment_client_status";
    private static final String KEY_SEQ = "seq";
    private static final String TX = "tx.";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Records a step; a record with a txId is updated in place and keeps the fields the new data leaves out. */
    public static synchronized void saveClientStatus(Context context, ClientStatusData data,
            ClientStatus status, ClientStatusCode code) {
        if (context == null || data == null || data.getHeader() == null) {
            return;
        }
        PaymentHeader h = data.getHeader();
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor editor = p.edit();
        String key;
        if (h.getTxId() > 0) {
            key = TX + h.getTxId();
        } else {
            long seq = p.getLong(KEY_SEQ, 0) + 1;
            editor.putLong(KEY_SEQ, seq);
            key = "rec." + seq;
        }
        JSONObject o = read(p, key);
        try {
            o.put("txId", h.getTxId());
            o.put("memberNo", h.getMemberNo());
            o.put("productId", h.getProductId());
            o.put("store", h.getStore());
            if (status != null) {
                o.put("status", status.getValue());
            }
            if (code != null) {
                o.put("statusCode", code.name());
            }
            o.put("detail", data.getDetailMessage());
            o.put("targetRtry", data.isTargetRtry());
            putIfSet(o, "reserved", data.getReserved());
            putIfSet(o, "receipt", data.getReceipt());
            putIfSet(o, "data", data.getData());
        } catch (JSONException e) {
            Log.e(TAG, "saveClientStatus", e);
            return;
        }
        editor.putString(key, o.toString()).commit();
    }

    public static synchronized void updateRetryTargetRetryCount(Context context, long txId, long memberNo, String status) {
        if (context == null) {
            return;
        }
        SharedPreferences p = prefs(context);
        JSONObject o = read(p, TX + txId);
        if (o.optLong("memberNo", -1) != memberNo || !o.optString("status").equals(status)) {
            return;
        }
        try {
            o.put("retryCount", o.optInt("retryCount") + 1);
        } catch (JSONException e) {
            return;
        }
        p.edit().putString(TX + txId, o.toString()).commit();
    }

    public static synchronized void deleteRetryTarget(Context context, long txId, String status) {
        if (context == null) {
            return;
        }
        SharedPreferences p = prefs(context);
        if (read(p, TX + txId).optString("status").equals(status)) {
            p.edit().remove(TX + txId).commit();
        }
    }

    /**
     * The member's records of the given store that carry reserved data and did not end with the item given,
     * except txId {@code skipTxId}; each is marked as a retry target.
     */
    public static synchronized List<ClientStatusData> takeRetryTargets(Context context, long memberNo,
            String store, long skipTxId) {
        List<ClientStatusData> out = new ArrayList<ClientStatusData>();
        if (context == null) {
            return out;
        }
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor editor = p.edit();
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            if (!e.getKey().startsWith(TX)) {
                continue;
            }
            JSONObject o = read(p, e.getKey());
            long txId = o.optLong("txId");
            boolean given = ClientStatus.CL500_ADD_ITEM.getValue().equals(o.optString("status"))
                    && ClientStatusCode.SUCCESS.name().equals(o.optString("statusCode"));
            if (txId == skipTxId || given || o.optLong("memberNo", -1) != memberNo
                    || !store.equals(o.optString("store")) || o.optString("reserved").length() == 0) {
                continue;
            }
            try {
                o.put("status", ClientStatus.RTRY_RETRY_TARGET.getValue());
            } catch (JSONException ex) {
                continue;
            }
            editor.putString(e.getKey(), o.toString());
            PaymentHeader h = new PaymentHeader(memberNo, o.optString("productId"), store);
            h.setTxId(txId);
            h.setStatus(ClientStatus.RTRY_RETRY_TARGET.getValue());
            ClientStatusData d = new ClientStatusData(h);
            d.setReserved(o.optString("reserved"));
            d.setDetailMessage(o.optString("detail"));
            out.add(d);
        }
        editor.commit();
        return out;
    }

    private static JSONObject read(SharedPreferences p, String key) {
        String s = p.getString(key, null);
        if (s != null) {
            try {
                return new JSONObject(s);
            } catch (JSONException e) {
                Log.w(TAG, "bad record " + key);
            }
        }
        return new JSONObject();
    }

    private static void putIfSet(JSONObject o, String name, String value) throws JSONException {
        if (value != null) {
            o.put(name, value);
        }
    }
}
