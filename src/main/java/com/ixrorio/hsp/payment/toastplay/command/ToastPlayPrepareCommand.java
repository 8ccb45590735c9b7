/*
 * Runs the prepare step of a ToastPlay purchase by sending a prepare request for the shared
 * current payment header and branching on the returned code. On code 0 with a non-zero transaction
 * id, it stores that id in the header, records the prepare-success status and starts
 * ToastPlayActivity with the store app code and key. Two agreement codes open a web page, and
 * every other outcome ends in a purchase callback. Any exception along the way, including a
 * failure to parse the app id, is reported as a library exception.
 */
package com.ixrorio.hsp.payment.toastplay.command;

import android.app.Activity;
import android.content.Intent;

import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.toastplay.activity.ToastPlayActivity;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

public class ToastPlayPrepareCommand implements Runnable{
    private final String TAG = "ToastPlayPrepareTask";
    private final Activity mActivity;
    
    /**
     * The activity is used both as the context for the status update and as the launcher of the
     * next screen.
     */
    public ToastPlayPrepareCommand(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void run() {
    	
    	// Read before the try so the catch block can still use the header for its callback.
    	PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
    	ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
        try {
            HSPPaymentResult hspPaymentResult = ServerRequestManager.requestPrepare(paymentHeader, "");
            // This server code is not passed through: the callback gets 528384 with the
            // network-timeout message and the NO_RESPONSE status.
            if(hspPaymentResult.getCode() == 528389){
            	clientStatusData.setDetailMessage("Server has responded incorrectly");
            	PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.NO_RESPONSE, 
            			528384, clientStatusData.getDetailMessage(),ResourceUtil.getString("hsp.payment.err.msg.network.timeout"), null);            	
            } else if(hspPaymentResult.getCode() == 0){
            	long txId = hspPaymentResult.getTxId();
            	// Code 0 is not enough by itself; a txId of 0 is reported as a response failure
            	// and no activity is started.
            	if(txId == 0) {
            		clientStatusData.setDetailMessage("prepareResponse txId is zero.");
            		PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 
            				524289, clientStatusData.getDetailMessage(),ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
            	} else {
            		// Writes the txId into the shared header, so later code reading the current
            		// header sees it.
            		paymentHeader.setTxId(txId);
            		Log.d(TAG,"Prepare success txId:"+txId);
            		String appId = (String)hspPaymentResult.getJsonInfos("storeAppId");
            		// parseInt throws if storeAppId is missing or not numeric; the catch below
            		// turns that into a library-exception callback with code 528387.
            		int appCode = Integer.parseInt(appId);
            		String iapKey = (String)hspPaymentResult.getJsonInfos("iapKey");
            		Log.d(TAG, "appCode : " + appCode);
            		Log.d(TAG, "iapKey received : " + (iapKey != null));
            		
            		clientStatusData.setHeader(paymentHeader);
            		clientStatusData.setDetailMessage("Prepare success");
            		// Only a status update is made here, not a callback, because the purchase goes
            		// on in ToastPlayActivity, which receives the app code and key as extras.
            		PaymentUtil.updateClientStatus(mActivity.getApplicationContext(), clientStatusData, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.SUCCESS);
                    
            		Intent intent = new Intent(mActivity, ToastPlayActivity.class);
                    intent.putExtra("appCode", appCode);
                    intent.putExtra("iapKey", iapKey);
                    mActivity.startActivity(intent);
            		
            	}
            } else if (hspPaymentResult.getCode() == 655618 || hspPaymentResult.getCode() == 655619) {
                String returnUrl = hspPaymentResult.getReturnUrl();
                clientStatusData.setDetailMessage("Needs Payment Agreement");
                //결제 동의가 필요한 경우 동의 페이지를 띄운다.
                PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.DISAGREEMENT, hspPaymentResult.getCode(), clientStatusData.getDetailMessage(), null, null);
                PaymentUtil.showWebView(returnUrl);
            } else {
            	// The server message is used as both the detail and the user-facing text, passed
            	// along with the raw server code.
            	String result = hspPaymentResult.getMessage();
            	Log.d(TAG,"result:"+result);
            	clientStatusData.setDetailMessage(result);
            	PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.RESPONSE_FAIL, hspPaymentResult.getCode(), result, result, null);
            }
        } catch (Exception e) {
        	clientStatusData.setDetailMessage("ToastPlayPrepare exception");
            PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.LIBRARY_EXCEPTION, 528387,
            		clientStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
        }
    }

}
