/*
 * Hosts the T store in-app payment on a translucent view. The constructor takes the app id and
 * product name from the launch URI and the product id from the shared header, and onCreate sends
 * the payment request through the store plugin. The plugin answers later through onResponse or
 * onError. On success (result code "0000") it records the finish status, logs it to the server in
 * the background, locks internal state and hands the receipt to TStoreAddItemCommand on the thread
 * pool; most failures report a purchase callback and close the views. onClose reports a user
 * cancel if no purchase result was set, then clears the shared current header that every handler
 * here reads.
 */
package com.ixrorio.hsp.payment.tstore;

import android.os.Bundle;

import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.tstore.command.TStoreAddItemCommand;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.SecurityUtil;
import com.ixrorio.hsp.util.StringUtil;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TStoreIAPView extends ContentViewContainer {

    private static final String TAG = "TStoreIAPView";
    private String mProductId = null;
    /**
     * Kept as a field because it is reused after payment to start the add-item command.
     */
    private String mAppId = null;
    private String mProductName = null;

    public TStoreIAPView(HSPUiUri uri) {
        super(uri);
        setView(ResourceUtil.getLayout("hsp_payment_translucent"));

        // 결제로 넘어오는 요청 URL의 정보들을 가져옵니다.
        mAppId = uri.getParameter("appid");
        mProductName = uri.getParameter("product_name");
        // A current payment header must already exist when the view is built, since its product id
        // is read here.
        mProductId = PaymentStateManager.getCurrentPaymentHeader().getProductId();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        Log.d(TAG, "onResume called.");

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("appid", mAppId);
        paramMap.put("product_id", mProductId);
        paramMap.put("product_name", mProductName);
        // The three values are joined into the single parameter string that the plugin's payment
        // request takes.
        String param = StringUtil.makeParamString(paramMap);

        // The returned Bundle only acknowledges the request; the result arrives later in one of
        // the callbacks below, each of which reads the current header again instead of capturing
        // one here.
        Bundle req = TStorePurchase.getInstance().getPlugin()
                .sendPaymentRequest(param, new IapPlugin.RequestCallback() {

                    @Override
                    public void onResponse(IapResponse data) {
                        PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
                        ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
                        // The progress dialog is closed before the outcome is examined, so it is
                        // gone on every response path.
                        DialogManager.closeProgressDialog();
                        PaymentStateManager.setShowingProgressDialog(false);
                        // 결제가 완료되면 데이터 처리한다.
                        if (data != null && data.getContentLength() > 0) {
                            try {
                                JSONObject jsonObject, resultJsonObj;
                                String code, receipt, txId;

                                jsonObject = new JSONObject(data.getContentToString());
                                resultJsonObj = jsonObject.getJSONObject("result");
                                code = resultJsonObj.getString("code");
                                // 결과코드 “0000” 와 함께 PaymentReceipt string
                                // 전달(Success)
                                // 결과코드 “0000” 이 아닌 경우 메시지와 함께 오류 처리(fail or cancel)
                                if (code.equals("0000")) {
                                    receipt = resultJsonObj.getString("receipt");
                                    // The key looked up is "txid" in lower case.
                                    txId = resultJsonObj.getString("txId".toLowerCase());
                                    clientStatusData
                                            .setDetailMessage("TStore purchase success.");
                                    clientStatusData.setData(txId);
                                    clientStatusData.setReceipt(receipt);
                                    // The finish-purchase status is recorded before the item is
                                    // granted, and the server log write is queued on the thread
                                    // pool instead of running inline.
                                    PaymentUtil.updateClientStatus(ResourceUtil.getContext(), clientStatusData, ClientStatus.CL410_FINISH_PURCHASE, ClientStatusCode.SUCCESS);
                                    HSPThreadPoolManager.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            ServerRequestManager.writeLog(clientStatusData);
                                        }
                                    });
                                    Log.d(TAG, clientStatusData.getDetailMessage());
                                    try {
                                        // On success the view is not closed here, and the lock
                                        // taken now is released only when closeTStoreIAPView runs.
                                        HSPInternalState.lock();
                                        PaymentUtil.showProgressDialog(ResourceUtil.getActivity(), ResourceUtil.getString("hsp.payment.msg.processing"));
                                        HSPThreadPoolManager
                                                .execute(new TStoreAddItemCommand(mAppId, receipt,
                                                        txId));
                                    } catch (Exception e) {
                                        // If add-item cannot be started, the status data carries
                                        // an MD5 of the member number, a fixed string and the
                                        // txId, and the failure is reported at the add-item stage
                                        // before the views close.
                                        clientStatusData.setData(SecurityUtil.makeMD5(paymentHeader.getMemberNo() + "MSIShgJS" + paymentHeader.getTxId()));
                                        clientStatusData.setDetailMessage("Cannot start addItem");
                                        PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL500_ADD_ITEM, ClientStatusCode.LIBRARY_EXCEPTION, 528387,
                                                "Cannot start addItem", ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), e);
                                        closeTStoreIAPView();
                                    }

                                } else {
                                    // "9100" is only logged, with no callback here; onClose
                                    // reports a user cancel if no purchase result has been
                                    // recorded by then.
                                    if (code.equals("9100")) {
                                        Log.d(TAG, "user canceled purchase : product ID " + paymentHeader.getProductId());
                                    } else {
                                        clientStatusData.setDetailMessage("TStore onResponse code:"
                                                + code + " msg:" + resultJsonObj.getString("message"));
                                        PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 528387, clientStatusData.getDetailMessage(),ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
                                    }
                                    closeTStoreIAPView();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                closeTStoreIAPView();
                            }
                        } else {
                            clientStatusData.setDetailMessage("TStore onResponse() response data is null");
                            PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 528387, clientStatusData.getDetailMessage(),ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
                            closeTStoreIAPView();
                        }
                    }

                    @Override
                    public void onError(String reqid, String errcode, String errmsg) {
                        PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
                        ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
                        try {
                            Log.d(TAG, "onError() identifier:" + reqid + " code:" + errcode
                                    + " msg:" + errmsg);
                            clientStatusData.setDetailMessage("TStore onError identifier:" + reqid + " code:"
                                    + errcode + " msg:" + errmsg);
                            PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 528387, clientStatusData.getDetailMessage(),ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
                        } catch (Exception e) {
                            Log.e(TAG, "onError Exception", e);
                            clientStatusData.setDetailMessage("TStoreView exception");
                            PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.LIBRARY_EXCEPTION, 528387,
                            		clientStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
                        }
                        closeTStoreIAPView();
                    }
                });

        // 결제 요청 실패 시 에러 처리
        if (req == null) {
        	PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
        	ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
        	clientStatusData.setDetailMessage("TStore req is null!!");
        	PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 528387, clientStatusData.getDetailMessage(),ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
        	
        	 closeTStoreIAPView();
        	 return;
        }

        String requestId = req.getString("req.id");
  
        // An empty request id is handled like a null Bundle; this is the last step, so no return
        // is needed.
        if (requestId == null || requestId.length() == 0) {
        	PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
        	ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
        	clientStatusData.setDetailMessage("TStore requestId is empty!!");
        	PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 528387, clientStatusData.getDetailMessage(),ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
        	
        	closeTStoreIAPView();
        }

    }

    @Override
    public void onResume() {
        try {
            Log.d(TAG, "onResume called.");
            super.onResume();

        } catch (Exception e) {
            Log.e(TAG, "onResume exception : ", e);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause Called.");
        // Leaving the view cancels the shared payment timer.
        PaymentStateManager.cancelTimer();
    }

    @Override
    public void onClose() {
        super.onClose();
        Log.d(TAG, "onClose Called.");
        PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();

        try {
            DialogManager.closeProgressDialog();
            PaymentStateManager.setShowingProgressDialog(false);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy Fail.", e);
        } finally {
            // NONE means no success or failure was recorded for this purchase, so closing is
            // reported as a user cancel, using the stage from the header's current status and code
            // 524296.
            if (PaymentStateManager.getPurchaseResult() == PaymentStateManager.PurchaseResult.NONE) {
                ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
                clientStatusData.setDetailMessage("TStore User Canceled.");
                PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(),
                		ClientStatus.getClientStatus(paymentHeader.getStatus()), ClientStatusCode.USER_CANCELED, 524296, clientStatusData.getDetailMessage(),ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"), null);
            }
            // Runs in finally so the shared header is cleared even if closing the dialog throws;
            // the callbacks above read this same header.
            PaymentStateManager.setCurrentPaymentHeader(null);
        }
    }

    /**
     * Static so the plugin callbacks can call it. It releases the internal lock taken on success,
     * drops the progress dialog and closes all views, and it logs errors instead of throwing.
     */
    public static void closeTStoreIAPView() {
        Log.d(TAG, "closeTStoreIAPView Called.");
        try {
            HSPInternalState.unlock();
            DialogManager.closeProgressDialog();
            PaymentStateManager.setShowingProgressDialog(false);
            HSPUiLauncher.getInstance().closeAllView();
        } catch (Exception e) {
            Log.e(TAG, "onPurchaseStateChange error", e);
        }
    }
}
