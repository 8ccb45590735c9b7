/* Stand-in for the platform SDK's payment helpers (not the real SDK): records steps, ends a purchase with its
   callback, and the dialog / web view / JSON helpers the store flows use. */
package com.ixrorio.hsp.payment.core.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.payment.HSPPayment;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.db.PaymentDBManager;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class PaymentUtil {

    private static final String TAG = "PaymentUtil";

    /**
     * Ends the purchase: records the step, sets the purchase result, and on the main thread shows the user
     * message and calls the kept purchase callback (once per purchase) with HSPResult(code, detail).
     */
    public static void runPurchaseCallback(ClientStatusData data, final String productId, ClientStatus status,
            ClientStatusCode statusCode, int code, String detail, final String userMessage, Exception e) {
        Log.d(TAG, "purchase ends: product=" + productId + " code=" + code + " detail=" + detail);
        if (e != null) {
            Log.e(TAG, "purchase error", e);
        }
        if (status != null) {
            updateClientStatus(ResourceUtil.getContext(), data, status, statusCode);
        }
        PaymentStateManager.setPurchaseResult(code == 0 ? PaymentStateManager.PurchaseResult.SUCCESS
                : statusCode == ClientStatusCode.USER_CANCELED ? PaymentStateManager.PurchaseResult.CANCEL
                : PaymentStateManager.PurchaseResult.FAIL);
        closeProgressDialog();
        final HSPPayment.PurchaseCB callback = PaymentStateManager.takePurchaseCB();
        if (callback == null) {
            return;
        }
        final HSPResult result = new HSPResult(code, detail);
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                Context context = ResourceUtil.getContext();
                if (context != null && userMessage != null && userMessage.length() > 0) {
                    Toast.makeText(context, userMessage, Toast.LENGTH_SHORT).show();
                }
                callback.onPurchase(result, productId);
            }
        });
    }

    public static void updateClientStatus(Context context, ClientStatusData data, ClientStatus status,
            ClientStatusCode statusCode) {
        if (data == null) {
            return;
        }
        if (data.getHeader() != null && status != null) {
            data.getHeader().setStatus(status.getValue());
        }
        PaymentDBManager.saveClientStatus(context, data, status, statusCode);
    }

    public static void showProgressDialog(final Activity activity, final String message) {
        PaymentStateManager.setShowingProgressDialog(true);
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.showProgressDialog(activity, message);
            }
        });
    }

    public static void stopProgressDialog(Activity activity) {
        closeProgressDialog();
    }

    public static void closeProgressDialog() {
        PaymentStateManager.setShowingProgressDialog(false);
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.closeProgressDialog();
            }
        });
    }

    public static void finishActivity(final Activity activity) {
        closeProgressDialog();
        if (activity == null) {
            return;
        }
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    public static void showWebView(final String url) {
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                HSPUiUri uri = HSPUiFactory.getUiUri("webview");
                uri.setParameter("weburl", url);
                HSPUiLauncher.getInstance().launch(uri);
            }
        });
    }

    public static String makeJSONString(Map<String, Object> map) {
        return map == null ? "{}" : new JSONObject(map).toString();
    }
}
