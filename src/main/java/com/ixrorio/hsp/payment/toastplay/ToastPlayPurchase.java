/*
 * Starts a ToastPlay purchase and re-runs item delivery for a stored retry record. purchase()
 * shows a progress dialog on the UI thread and passes the work to a ToastPlayPrepareCommand on the
 * thread pool. If the command cannot be started, a purchase callback reports the failure instead.
 * toastPlayRestore() reads iapKey and prepareSeq from the record's reserved JSON and asks the
 * store SDK for the matching payment number. It then asks the server, on a pool thread, to add the
 * item, and updates or deletes the retry record based on the result code.
 */
package com.ixrorio.hsp.payment.toastplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.StoreAction;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.db.PaymentDBManager;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.toastplay.command.ToastPlayPrepareCommand;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.SimpleJsonParser;
import com.nhnent.gstore.sdk.common.base.ApiCallback;
import com.nhnent.gstore.sdk.common.util.TPPaymentApiRequestor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 토스트플레이 결제 관련 View를 표시하는 클래스.
 * 
 */
public class ToastPlayPurchase implements StoreAction {

	private static final String TAG = "ToastPlayPurchase";
	/**
	 * Lazily created singleton shared by all callers; releaseInstance() clears it, so the next
	 * getInstance() builds a new object.
	 */
	private static ToastPlayPurchase instance = null;

	private ToastPlayPurchase() {
		// Empty
	}

	/**
	 * Synchronized so that two threads calling at the same moment do not each create an instance.
	 */
	public static synchronized ToastPlayPurchase getInstance() {
		if (instance == null) {
			instance = new ToastPlayPurchase();
		}
		return instance;
	}

	public static void releaseInstance() {
		instance = null;
	}

	/**
	 * There is nothing to release here, so it always reports true.
	 */
	@Override
	public boolean closePaymentService() {
		return true;
	}

	/**
	 * Returns false only when activity is null. Otherwise it returns true right away, before any
	 * preparation runs, and the real outcome arrives through the purchase callback.
	 */
	@Override
	public boolean purchase(final Activity activity) {

		if (activity == null) {
			return false;
		}
		// Posted to the UI thread because a progress dialog is shown before the prepare command is
		// queued.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// prepareSeq, txId 얻기는 별도로 구현하지 않습니다. paymentStateManager를 통해 현재의 상태 확인
				PaymentHeader paymentHeader = PaymentStateManager
						.getCurrentPaymentHeader();
				// 결제 시작 시 다이얼로그 표시
				PaymentUtil
						.showProgressDialog(
								activity,
								ResourceUtil
										.getString("hsp.payment.msg.processing"));
				// Only building and submitting the command is guarded here; anything the command
				// throws later happens on a pool thread and is not caught by this block.
				try {
					Runnable command = new ToastPlayPrepareCommand(activity);
					HSPThreadPoolManager.execute(command);

				} catch (Exception e) {
					// Reports the CL200 stage with LIBRARY_EXCEPTION and code 528387, using the
					// header read before the dialog was shown.
					ClientStatusData clientStatusData = new ClientStatusData(
							paymentHeader);
					clientStatusData
							.setDetailMessage("Fail to start ToastPlay View.");
					PaymentUtil.runPurchaseCallback(
							clientStatusData,
							paymentHeader.getProductId(),
							ClientStatus.CL200_PREPARE_PURCHASE,
							ClientStatusCode.LIBRARY_EXCEPTION,
							528387,
							clientStatusData.getDetailMessage(),
							ResourceUtil.getString("hsp.payment.err.msg.exception"),
							e);
				}
			}
		});

		// True here means only that the work was posted to the UI thread.
		return true;
	}
	
	// reserved 정보의 iapKey, prepareSeq로 결제번호를 조회하여 아이템 지급을 재처리
	public static void toastPlayRestore(final Context context, final ClientStatusData clientStatusData) {
		// The reserved parsing, the requestor setup and the SDK lookup call all run on the UI
		// thread; only the server add-item request later moves to the pool.
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no reserved data, the record is only logged: nothing is deleted, sent or
				// retried.
				if (TextUtils.isEmpty(clientStatusData.getReserved())) {
					Log.d(TAG, "ToastPlay Data is Null!!");
				} else {
					// The reserved value is the JSON that ToastPlayActivity stores, with the keys
					// iapKey and prepareSeq.
					Map<String, Object> reserved = SimpleJsonParser.json2Map(clientStatusData.getReserved());
					TPPaymentApiRequestor tpPaymentApiRequestor = new TPPaymentApiRequestor();
					
					// The callback is attached before getPaymentSeqByPrepareSeq is called, so the
					// lookup result has a receiver.
					tpPaymentApiRequestor.setApiCallback(new ApiCallback() {

						@Override
						public void onApiResult(int resultCode, Intent data) {
							Log.d(TAG, "resultCode: " + resultCode);
							// Result codes other than success and error are only logged and leave
							// the retry record unchanged.
							if (resultCode == TPPaymentApiRequestor.TOAST_BILLING_RESULTCODE_SUCCESS) {
								String paymentSeq = data.getExtras().getString("paymentSeq");
								paymentSeq = paymentSeq == null ? null : paymentSeq.trim();
								Log.d(TAG, "콜백 - 예약번호로 결제번호 조회 성공 : " + paymentSeq);

								// A blank payment number and the literal text "null" are both
								// treated as "no payment found".
								if (!TextUtils.isEmpty(paymentSeq) && !paymentSeq.equals("null")) {
									Map<String, Object> requestStoreAddInfoMap = new HashMap<String, Object>();
									
									// 카카오 게임일 경우 서비스 유저 아이디 추가
							        if (HSPServiceDomain.isKakaoGame()) {
							        	// For the game domain that HSPServiceDomain flags, the
							        	// logged-in user id is sent as service_user_id; otherwise
							        	// the add-info JSON is an empty map.
							        	String serviceUserId = LoginService.getLoginService().getUserId();
							        	requestStoreAddInfoMap.put("service_user_id", serviceUserId); 
							        }
							        
									String requestStoreAddInfo = PaymentUtil.makeJSONString(requestStoreAddInfoMap);// 결제 정보
									
									Map<String, Object> receiptInfoMap = new HashMap<String, Object>();
									// For example, a paymentSeq of "P123" becomes the receipt
									// {"receipt":"P123"}.
									receiptInfoMap.put("receipt", paymentSeq);
									String receiptInfo = PaymentUtil.makeJSONString(receiptInfoMap);// 영수증 이력
									
									Log.d(TAG, "requestStoreAddInfo : " + receiptInfo);
									// Stored on clientStatusData so that requestAddItem and
									// sendClientStatus both read the same receipt and data.
									clientStatusData.setReceipt(receiptInfo);
									clientStatusData.setData(requestStoreAddInfo);
									
									Log.d(TAG, "storeAddInfo : " + clientStatusData.getData());
									Log.d(TAG, "receiptInfo : " + clientStatusData.getReceipt());
									
									// The add-item server request is blocking, so it runs on a
									// pool thread; every branch below ends with sendClientStatus.
									HSPThreadPoolManager.execute(new Runnable() {
										@Override
										public void run() {
											HSPPaymentResult addItem = ServerRequestManager.requestAddItem(clientStatusData.getHeader(), clientStatusData.getData(), clientStatusData.getReceipt()); // 결제 정보, 영수증 이력
										
											String paymentStatus = addItem.getPaymentStatus();
											int purchaseResultCode = addItem.getCode();
											String purchaseResultMessage = addItem.getMessage();
											
											Log.d(TAG, "status : " + paymentStatus);
											Log.d(TAG, "code : " + purchaseResultCode);
											Log.d(TAG, "message : " + purchaseResultMessage);
											
											// Code 528389 keeps the record as a retry target and
											// updates its retry count. Code 0 marks CL500 as a
											// success. Any other code deletes the record and sends
											// the failure message.
											if (purchaseResultCode == 528389) {
												Log.d(TAG, "processRetryAddItem purchaseResultMap : null");
												PaymentDBManager.updateRetryTargetRetryCount(context, clientStatusData.getHeader().getTxId(), clientStatusData.getHeader().getMemberNo(), ClientStatus.RTRY_RETRY_TARGET.getValue());
												ServerRequestManager.sendClientStatus(clientStatusData);
											} else if (purchaseResultCode == 0) { // success
												clientStatusData.setDetailMessage("processRetryAddItem success");
												PaymentUtil.updateClientStatus(context, clientStatusData, ClientStatus.CL500_ADD_ITEM, ClientStatusCode.SUCCESS);
												ServerRequestManager.sendClientStatus(clientStatusData);
											} else {
												clientStatusData.setDetailMessage("processRetryAddItem fail:" + purchaseResultMessage);
												PaymentDBManager.deleteRetryTarget(context, clientStatusData.getHeader().getTxId(), ClientStatus.RTRY_RETRY_TARGET.getValue());
												ServerRequestManager.sendClientStatus(clientStatusData);
											} 
										}
									});
								} else {
									Log.d(TAG, "콜백 - 결제 내역 없음 재처리 완료!!");
									
									// No payment exists for this prepareSeq, so the retry record
									// is deleted and no server add-item request is made.
									PaymentDBManager.deleteRetryTarget(context, clientStatusData.getHeader().getTxId(), ClientStatus.RTRY_RETRY_TARGET.getValue());
								}
								
							} else if (resultCode == TPPaymentApiRequestor.TOAST_BILLING_RESULTCODE_ERROR) { // 결제번호 조회 실패는 복구X
								// A failed lookup leaves the retry record untouched and only
								// writes a log to the server.
								String message = data.getExtras().getString("message");
								try {
									Log.d(TAG, "콜백 - 예약번호로 결제번호 조회 실패 : "+ URLDecoder.decode(message, "UTF-8"));
									
									clientStatusData.setDetailMessage("RTRY ToastPlay toastPlayRestore error:"+ URLDecoder.decode(message, "UTF-8"));
									Log.d(TAG, "ClientStatusData:" + clientStatusData.getDetailMessage());
									ServerRequestManager.writeLog(clientStatusData);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
					});
					
					// The result arrives in onApiResult above. If a key is missing from reserved,
					// null is passed for it.
					tpPaymentApiRequestor.getPaymentSeqByPrepareSeq(context, (String)reserved.get("iapKey"), (String)reserved.get("prepareSeq"));
				}
			}
		});
	}
}
