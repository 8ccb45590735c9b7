/*
 * Runs a ToastPlay purchase screen on top of the SDK's TPPaymentActivity. onCreate reads the
 * current payment header and stops with an error callback when no txId exists. Otherwise it
 * records CL300 and asks the user to confirm. On confirm, it builds a prepareSeq, saves it with
 * iapKey into reserved for a later restore, and calls requestPurchase. onActivityResult handles
 * the store's answer: success records CL410, writes a server log and starts
 * ToastPlayAddItemCommand, while an error is reported through the purchase callback. onDestroy
 * reports a user cancel on a pool thread if no purchase result was recorded, then clears the
 * shared payment header.
 */
package com.ixrorio.hsp.payment.toastplay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.toastplay.command.ToastPlayAddItemCommand;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.nhnent.gstore.sdk.common.activity.TPPaymentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 토스트플레이 결제를 위해 최초로 진입하는 액티비티로,
 * 토스트플레이 request 호출부 및 콜백 처리 부분이 구현되어 있습니다.
 * 
 */
public class ToastPlayActivity extends TPPaymentActivity {

	private static final String TAG = "ToastPlayIAPActivity";
	
	/**
	 * Holds this activity so the anonymous dialog listeners can finish it.
	 */
	private Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		// A translucent layout, so only the dialogs and the SDK screen are visible.
		setContentView(ResourceUtil.getLayout("hsp_payment_translucent"));

		PaymentHeader paymentHeader = PaymentStateManager
				.getCurrentPaymentHeader();
		final ClientStatusData clientStatusData = new ClientStatusData(
				paymentHeader);

		long txId = paymentHeader.getTxId();
		final String productId = paymentHeader.getProductId();
		// Defaults to -1 when the launching intent has no appCode; the value is passed unchanged
		// to requestPurchase.
		final int appCode = getIntent().getIntExtra("appCode", -1);
		final String iapKey = getIntent().getStringExtra("iapKey");
		try {

			// A txId of zero or less ends the flow with LIBRARY_EXCEPTION, code 528387, at stage
			// CL300.
			if (txId <= 0) {
				clientStatusData.setDetailMessage("Not found txId");
				PaymentUtil.runPurchaseCallback(
						clientStatusData,
						paymentHeader.getProductId(),
						ClientStatus.CL300_REQUEST_PURCHASE,
						ClientStatusCode.LIBRARY_EXCEPTION,
						528387,
						clientStatusData.getDetailMessage(),
						ResourceUtil.getString("hsp.payment.err.msg.exception"),
						null);
				mActivity.finish();
			} else {
				// CL300 is recorded once before the user confirms and again at confirm time, once
				// reserved has been filled in.
				PaymentUtil.updateClientStatus(getApplicationContext(),
						clientStatusData,
						ClientStatus.CL300_REQUEST_PURCHASE,
						ClientStatusCode.SUCCESS);

				// 결제 확인 팝업을 표시
				AlertDialog.Builder alert = new AlertDialog.Builder(this)
						.setMessage(
								ResourceUtil
										.getString("hsp.payment.msg.confirm.purchase"))
						.setPositiveButton(
								ResourceUtil.getString("hsp.payment.btn.confirm"),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();

										// 결제를 위한 prepareSeq 생성
										String prepareSeq = getPrepareSeq(
												iapKey, productId);
										Log.d(TAG, "prepareSeqe="+prepareSeq);
										
										// 재조회를 위해서 reserved 내에 iapKey, prepareSeq 포함
										Map<String, Object> reserved = new HashMap<String, Object>();
										// These key names must match the ones toastPlayRestore
										// reads back from reserved.
										reserved.put("iapKey", iapKey);
										reserved.put("prepareSeq", prepareSeq);
										
										String storeReserved = PaymentUtil
												.makeJSONString(reserved);
										clientStatusData
												.setReserved(storeReserved); 
										// Updating the status again after setReserved carries the
										// iapKey and prepareSeq into the status record that a
										// later restore uses.
										PaymentUtil
												.updateClientStatus(
														getApplicationContext(),
														clientStatusData,
														ClientStatus.CL300_REQUEST_PURCHASE,
														ClientStatusCode.SUCCESS);

										// 결제창 표시
										requestPurchase(mActivity, iapKey,
												appCode, productId, prepareSeq);

									}

								})
						.setNegativeButton(
								ResourceUtil.getString("hsp.payment.btn.no"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										// Declining only finishes the activity; the cancel report
										// is then sent from onDestroy.
										mActivity.finish();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Back or an outside tap is handled the same way as the negative
								// button.
								dialog.dismiss();
								mActivity.finish();
							}
						});

				alert.show();
			}
		} catch (Exception e) {
			Log.e(TAG, "onCreate Exception", e);
			clientStatusData.setDetailMessage("ToastPlayIAPActivity exception");
			PaymentUtil.runPurchaseCallback(
					clientStatusData,
					paymentHeader.getProductId(),
					ClientStatus.CL300_REQUEST_PURCHASE,
					ClientStatusCode.LIBRARY_EXCEPTION,
					528387,
					clientStatusData.getDetailMessage(),
					ResourceUtil.getString("hsp.payment.err.msg.exception"),
					e);
			mActivity.finish();
		}
	}

	@Override
	protected void onResume() {
		// Exceptions from the SDK's lifecycle methods are logged and swallowed, so resume and
		// pause never crash the screen.
		try {
			super.onResume();
		} catch (Exception e) {
			Log.e(TAG, "onResume Exception", e);
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
		} catch (Exception e) {
			Log.e(TAG, "onPause Exception", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        // Runs on a pool thread after super.onDestroy().
        HSPThreadPoolManager.execute(new Runnable() {
			
			@Override
			public void run() {
		        PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
		        final ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
		        clientStatusData.setDetailMessage("User cancel action");
		        // The cancel callback fires only while the PurchaseResult is still NONE. It uses
		        // the header's current status as the stage, with USER_CANCELED and code 524296.
		        if (PaymentStateManager.getPurchaseResult() == PaymentStateManager.PurchaseResult.NONE) {
		            PaymentUtil.runPurchaseCallback(clientStatusData, paymentHeader.getProductId(), 
		                    ClientStatus.getClientStatus(paymentHeader.getStatus()), ClientStatusCode.USER_CANCELED, 
		                    524296, clientStatusData.getDetailMessage(), 
		                    ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"), null);
		        }
		        // The header is cleared whether or not a callback ran, which ends the shared
		        // purchase state.
		        PaymentStateManager.setCurrentPaymentHeader(null);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult called. requestCode=" + requestCode
				+ ". resultCode=" + resultCode + ", data=" + data);
		PaymentHeader paymentHeader = PaymentStateManager
				.getCurrentPaymentHeader();
		final ClientStatusData clientStatusData = new ClientStatusData(
				paymentHeader);

		// 결제 진행 중 오류시 ClientStatusData 저장 오류 내용 추가, 콜백 호출
		if (requestCode != 1) {
			// Any request code other than 1 closes the activity without a report here; onDestroy
			// then decides whether to report a cancel.
			mActivity.finish();
			return;
		}

		if (resultCode == TPPaymentActivity.TOAST_BILLING_RESULTCODE_SUCCESS) {
			// This payment number becomes the receipt that ToastPlayAddItemCommand uses to request
			// the item.
			String paymentSeq = data.getExtras().getString("paymentSeq");
			clientStatusData.setDetailMessage("ToastPlay purchase success.: "+paymentSeq);
			
			// Uses the application-level context from ResourceUtil rather than this activity.
			PaymentUtil.updateClientStatus(
					ResourceUtil.getContext(),
					clientStatusData,
					ClientStatus.CL410_FINISH_PURCHASE,
					ClientStatusCode.SUCCESS);

			HSPThreadPoolManager.execute(new Runnable() {

				@Override
				public void run() {
					ServerRequestManager.writeLog(clientStatusData);
				}
			});

			// The activity is not finished here; the add-item command receives mActivity and
			// continues from there.
			PaymentUtil.showProgressDialog(mActivity,
					ResourceUtil
							.getString("hsp.payment.msg.processing"));
			Runnable command = new ToastPlayAddItemCommand(mActivity, paymentSeq);
			HSPThreadPoolManager.execute(command);
		} else if (resultCode == TPPaymentActivity.TOAST_BILLING_RESULTCODE_USERCANCEL) {
			Log.d(TAG, "User cancel!!!!");
			// No callback is sent here; onDestroy reports USER_CANCELED if no result was set.
			mActivity.finish();
		} else if (resultCode == TPPaymentActivity.TOAST_BILLING_RESULTCODE_ERROR) {
			String message = data.getExtras().getString("message");
			try {
				// If decoding fails, the message falls back to a text that includes the result
				// code and the raw message.
				message = URLDecoder.decode(message, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				message = "결제중 오류, code" + resultCode + ", " + message;
				e.printStackTrace();
			}
			Log.d(TAG, "Fail!!!!");
			// The detail message records only the result code, while the decoded store message is
			// what the user sees.
			clientStatusData.setDetailMessage("ToastPlay onError value : "+ resultCode);
			PaymentUtil.runPurchaseCallback(clientStatusData,
					paymentHeader.getProductId(),
					ClientStatus.CL400_PREPAY_PURCHASE,
					ClientStatusCode.RESPONSE_FAIL,
					528387,
					clientStatusData.getDetailMessage(), message, null);
			mActivity.finish();
		} else {
			// Unknown result codes just close the activity, which leaves the cancel report to
			// onDestroy.
			mActivity.finish();
		}
	}
}
