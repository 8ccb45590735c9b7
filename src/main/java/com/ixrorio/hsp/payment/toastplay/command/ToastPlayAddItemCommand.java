/*
 * Asks the server to grant a purchased item once a ToastPlay payment has a payment sequence, then
 * reports the outcome through the purchase callback and finishes the hosting activity. run reads
 * the shared current payment header and builds two JSON strings, store extras and a receipt
 * wrapping the sequence. It sends both in one add-item request and chooses success or failure only
 * from the returned code.
 */
package com.ixrorio.hsp.payment.toastplay.command;

import android.app.Activity;

import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ToastPlayAddItemCommand implements Runnable {
	private final String TAG = "ToastPlayAddItemCommand";
	private final Activity mActivity;
	private String mPaymentSeq;
	
	/**
	 * paymentSeq becomes the receipt value, and the activity is finished at the end of run
	 * whatever the outcome.
	 */
	public ToastPlayAddItemCommand(Activity activity, String paymentSeq) {
		mActivity = activity;
		mPaymentSeq = paymentSeq;
	}

	@Override
	public void run() {
		
		PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
		ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
		
		//AddItem으로 전달할 비지니스 정보 (게임에 따라서 필요한 정보 및 추가할 정보가 다르다.)
		Map<String, Object> storeAddInfo = new HashMap<String, Object>();
		// For other games the extras map stays empty, so an empty JSON object is sent as the store
		// info.
		if(HSPServiceDomain.isKakaoGame()) {
			storeAddInfo.put("service_user_id", LoginService.getLoginService().getUserId());
		} 	
		String requestStoreAddInfo = PaymentUtil.makeJSONString(storeAddInfo);

		//결제 번호를 영수증 정보로 전달한다.
		Map<String, Object> receiptInfoMap = new HashMap<String, Object>();
		// The receipt is the payment sequence wrapped as a one-key JSON object; it is also stored
		// on the status data so the callback carries it.
		receiptInfoMap.put("receipt", mPaymentSeq);
		String receiptInfo = PaymentUtil.makeJSONString(receiptInfoMap);
		
		Log.d(TAG, "requestStoreAddInfo : " + receiptInfo);
		clientStatusData.setReceipt(receiptInfo);
		
		//AddItem요청
		HSPPaymentResult hspPaymentResult = ServerRequestManager.requestAddItem(paymentHeader, requestStoreAddInfo, receiptInfo);
		
		String status = hspPaymentResult.getPaymentStatus();
		int code = hspPaymentResult.getCode();
		String detailMessage 		= hspPaymentResult.getMessage();
		
		Log.d(TAG, "status : " + status);
		Log.d(TAG, "code : " + code);
		Log.d(TAG, "message : " + detailMessage);
		
		// Only code 0 counts as success; any other code, whatever the status string, goes to the
		// failure branch with the give-item-fail text for the user.
		if (code == 0) {
			clientStatusData.setDetailMessage(detailMessage);
			PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL500_ADD_ITEM, ClientStatusCode.SUCCESS, code, detailMessage, null, null);
			
		} else {
			clientStatusData.setDetailMessage("AddItem fail. status : " + status + "code : " + code + "message : " + detailMessage);
			PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), ClientStatus.CL500_ADD_ITEM, ClientStatusCode.RESPONSE_FAIL, 
					code, clientStatusData.getDetailMessage()
					, ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), null);
			
		}
		
		// Runs after both branches, so the activity closes on success and failure alike.
		PaymentUtil.finishActivity(mActivity);

	}

}
