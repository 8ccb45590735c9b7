/* Stand-in for the platform SDK's payment API (not the real SDK): checks the login, opens the purchase and starts
   the store flow configured under the HSP_STORE key. */
package com.ixrorio.hsp.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.payment.core.StoreAction;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.db.PaymentDBManager;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.mycard.activity.MycardPgPaymentActivity;
import com.ixrorio.hsp.payment.mycard.activity.MycardTopupActivity;
import com.ixrorio.hsp.payment.toastplay.ToastPlayPurchase;
import com.ixrorio.hsp.payment.tstore.TStorePurchase;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HSPPayment {

    private static final String TAG = "HSPPayment";

    public static final int CODE_NOT_LOGGED_IN = 4105;
    public static final int CODE_INVALID_PARAMETER = 528386;
    public static final int CODE_LIBRARY_EXCEPTION = 528387;

    public static final String STORE_MYCARD = "MYCARD";
    public static final String STORE_MYCARD_PG = "MYCARD_PG";
    public static final String STORE_TOASTPLAY = "TOASTPLAY";
    public static final String STORE_TSTORE = "TSTORE";

    public interface PurchaseCB {
        void onPurchase(HSPResult result, Object context);
    }

    private static StoreAction sStore;

    public static void purchase(Activity activity, String productId, final PurchaseCB callback) {
        HSPCore core = HSPCore.getInstance();
        if (core == null || core.getState() != HSPState.HSP_STATE_ONLINE) {
            fail(callback, CODE_NOT_LOGGED_IN, "Not logged in.");
            return;
        }
        if (activity == null || productId == null || productId.length() == 0) {
            fail(callback, CODE_INVALID_PARAMETER, "Invalid purchase parameter.");
            return;
        }
        HSPConfiguration config = HSPConfiguration.getInstance(activity);
        String store = config.getValue("HSP_STORE");
        PaymentHeader header = new PaymentHeader(core.getMemberNo(), productId, store);
        PaymentStateManager.setCurrentPaymentHeader(header);
        PaymentStateManager.setPurchaseResult(PaymentStateManager.PurchaseResult.NONE);
        PaymentStateManager.setPurchaseCB(callback);
        Log.d(TAG, "purchase " + header);

        if (STORE_MYCARD.equals(store)) {
            activity.startActivity(new Intent(activity, MycardTopupActivity.class));
        } else if (STORE_MYCARD_PG.equals(store)) {
            // The key holds the pgInfo string: "<service id>|<method key>" entries joined by '#'.
            JSONObject pgList = new JSONObject();
            try {
                pgList.put("pgInfo", config.getValue("HSP_MYCARD_PG_LIST"));
            } catch (JSONException e) {
                Log.e(TAG, "pg list", e);
            }
            Intent intent = new Intent(activity, MycardPgPaymentActivity.class);
            intent.putExtra("MycardInfoPgList", pgList.toString());
            activity.startActivity(intent);
        } else if (STORE_TOASTPLAY.equals(store) || STORE_TSTORE.equals(store)) {
            StoreAction action = STORE_TOASTPLAY.equals(store)
                    ? ToastPlayPurchase.getInstance() : TStorePurchase.getInstance();
            synchronized (HSPPayment.class) {
                sStore = action;
            }
            action.purchase(activity);
        } else {
            ClientStatusData data = new ClientStatusData(header);
            data.setDetailMessage("Unknown store: " + store);
            PaymentUtil.runPurchaseCallback(data, productId, ClientStatus.CL200_PREPARE_PURCHASE,
                    ClientStatusCode.LIBRARY_EXCEPTION, CODE_LIBRARY_EXCEPTION, data.getDetailMessage(),
                    ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
            PaymentStateManager.setCurrentPaymentHeader(null);
        }
    }

    /** Closes the store flow started last. */
    public static void closePaymentService() {
        StoreAction store;
        synchronized (HSPPayment.class) {
            store = sStore;
            sStore = null;
        }
        if (store != null) {
            store.closePaymentService();
        }
    }

    /** After login: hands the member's unfinished store payments (recorded reserved data) to the store's restore. */
    public static void restorePayments(Context context) {
        HSPCore core = HSPCore.getInstance();
        if (core == null || context == null) {
            return;
        }
        // A purchase still running (no result yet) is left to its own flow.
        PaymentHeader current = PaymentStateManager.getCurrentPaymentHeader();
        long skip = current == null || PaymentStateManager.getPurchaseResult() != PaymentStateManager.PurchaseResult.NONE
                ? 0 : current.getTxId();
        for (ClientStatusData data : PaymentDBManager.takeRetryTargets(context, core.getMemberNo(), STORE_TOASTPLAY, skip)) {
            Log.d(TAG, "restore " + data.getHeader());
            ToastPlayPurchase.toastPlayRestore(context, data);
        }
    }

    private static void fail(final PurchaseCB callback, int code, String detail) {
        Log.d(TAG, "purchase refused: " + code + " " + detail);
        if (callback == null) {
            return;
        }
        final HSPResult result = new HSPResult(code, detail);
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                callback.onPurchase(result, null);
            }
        });
    }
}
