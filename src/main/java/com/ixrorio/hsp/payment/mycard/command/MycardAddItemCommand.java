/*
 * Performs the addItem step of a MyCard purchase on a worker thread after prepare has put a txId
 * on the current payment header. It sends that header through ServerRequestManager.requestAddItem,
 * stops the progress dialog and branches on the result code. Code 0 records a CL500 success status
 * and reports success. Code 528389 reports NO_RESPONSE. Any other code reports RESPONSE_FAIL with
 * a retry flag, and an exception reports LIBRARY_EXCEPTION. Each path then passes the result, or
 * null after an exception, to mCallback. The finally block clears the shared header, so this
 * command closes out the payment.
 */
package com.ixrorio.hsp.payment.mycard.command;

import android.app.Activity;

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

public class MycardAddItemCommand implements Runnable {
	private final String TAG = "MycardAddItemCommand";
	private static final String LOGPREF = "[MyCard] ";
	private final Activity mActivity;
	/**
	 * May be null, so every branch checks it before calling. It is invoked once per run.
	 */
	private final MycardRequestResultCB  mCallback;

	public MycardAddItemCommand(Activity activity, MycardRequestResultCB callback) {
		mActivity = activity;
		mCallback = callback;
	}

	@Override
	public void run() {

		PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
		ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);

		// The receipt is set empty, and requestAddItem is given empty strings for its two extra
		// arguments.
		clientStatusData.setReceipt("");

		Log.d(TAG, LOGPREF + "AddItem Payment Header Info : " + paymentHeader.toString());

		HSPPaymentResult result = null;
		
		try {
			result = ServerRequestManager.requestAddItem(paymentHeader, "", "");

			// The dialog is stopped as soon as the server returns. If the request throws, this
			// line is skipped and the activity's callback stops the dialog instead.
			PaymentUtil.stopProgressDialog(mActivity);
			String status = result.getPaymentStatus();
			int code = result.getCode();
			String message = result.getMessage();
			Log.d(TAG, LOGPREF + "result status : " + status);
			Log.d(TAG, LOGPREF + "result code : " + code);
			Log.d(TAG, LOGPREF + "result message : " + message);
			
			// Code 0 is the only success. The client status is updated before the purchase
			// callback is fired.
			if (code == 0) {
				Log.d(TAG, LOGPREF + "storegateway AddItem success");
				clientStatusData.setDetailMessage(message);
				PaymentUtil.updateClientStatus(ResourceUtil.getContext(),
						clientStatusData, ClientStatus.CL500_ADD_ITEM,
						ClientStatusCode.SUCCESS);

				PaymentUtil.runPurchaseCallback(clientStatusData,
						paymentHeader.getProductId(),
						ClientStatus.CL500_ADD_ITEM, ClientStatusCode.SUCCESS,
						0,
						clientStatusData.getDetailMessage(), ResourceUtil
								.getString("hsp.payment.err.msg.purchase.successed"),
						null);
				
				if( mCallback != null )
					mCallback.onResult(result);

			} else if (code != 528389) {
				Log.d(TAG, LOGPREF + "storegateway AddItem fail. status : '"
						+ status + "', code : '" + code + "', message : '"
						+ message + "'");
				clientStatusData.setDetailMessage("AddItem fail. status : '"
						+ status + "', code : '" + code + "', message : '"
						+ message + "'");

				// retry is targeted only for codes from 716800 upward
				if (code >= 716800) {
					clientStatusData.setTargetRtry(true);
				} else {
					clientStatusData.setTargetRtry(false);
				}

				// The server's own code is passed on. For example, 716801 arrives with the retry
				// flag true and 500 with it false.
				PaymentUtil.runPurchaseCallback(clientStatusData,
						paymentHeader.getProductId(),
						ClientStatus.CL500_ADD_ITEM,
						ClientStatusCode.RESPONSE_FAIL, code,
						clientStatusData.getDetailMessage(), ResourceUtil
								.getString("hsp.payment.err.msg.purchase.failed"),
						null);
				
				if( mCallback != null )
					mCallback.onResult(result);

			} else { // Server has responded incorrectly

				Log.d(TAG, LOGPREF + "storegateway responded incorrectly");
				clientStatusData.setDetailMessage("Server has responded incorrectly");
				// This branch reports the fixed code 528384 and the network-timeout message
				// instead of the received code.
				PaymentUtil.runPurchaseCallback(clientStatusData,
						paymentHeader.getProductId(),
						ClientStatus.CL500_ADD_ITEM,
						ClientStatusCode.NO_RESPONSE,
						528384,
						clientStatusData.getDetailMessage(), ResourceUtil
								.getString("hsp.payment.err.msg.network.timeout"),
						null);

				if( mCallback != null )
					mCallback.onResult(result);

			}
		} catch (Exception e) {
			// A null result from requestAddItem would also end here, because reading its status
			// throws.
			Log.d(TAG, LOGPREF + "MycardAddItemCommand exception: " + e);

			clientStatusData.setDetailMessage("MycardAddItemTask exception");
			PaymentUtil
					.runPurchaseCallback(clientStatusData,
							paymentHeader.getProductId(),
							ClientStatus.CL500_ADD_ITEM,
							ClientStatusCode.LIBRARY_EXCEPTION,
							528387,
							clientStatusData.getDetailMessage(), ResourceUtil
									.getString("hsp.payment.err.msg.purchase.failed"),
							e);
			if( mCallback != null )
				mCallback.onResult(null);

		} finally {

			// Runs on every path, including exceptions, so the header of this payment is not
			// carried into a later purchase.
			PaymentStateManager.setCurrentPaymentHeader(null);
		}

	}
}
