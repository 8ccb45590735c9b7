/*
 * Handles the prepare step of a MyCard purchase on a worker thread. It posts the JSON card data
 * with the current payment header through ServerRequestManager.requestPrepare, stops the
 * activity's progress dialog, and reports each failure through PaymentUtil.runPurchaseCallback
 * under CL200_PREPARE_PURCHASE. Only code 0 with a non-zero txId writes the txId to the header and
 * records a success client status. The activity treats every other outcome as a failure and closes
 * without calling addItem. This command does not clear the header, so MycardAddItemCommand can
 * still read the txId from it.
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

/**
 * Sends the card data to prepare. On success it stores the returned txId on the shared payment
 * header for addItem to use. Every outcome invokes mCallback once with the response, or with null
 * on exception or a zero txId.
 */
public class MycardPrepareCommand implements Runnable{
	private final String TAG = "MycardPrepareCommand";
	private static final String LOGPREF = "[MyCard] ";
	private final Activity mActivity;
	private final MycardRequestResultCB  mCallback;
	
	/**
	 * The JSON string built by the activity, holding cardId and cardPwd. It is passed unchanged to
	 * requestPrepare.
	 */
	private final String mMycardData;
	
	public MycardPrepareCommand(Activity activity, String mycardData, MycardRequestResultCB callback) {
		mActivity = activity;
		mMycardData = mycardData;
		mCallback = callback;
	}
	
	public void run() {
		PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
		ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);

		try {
			HSPPaymentResult prepareResponseData = null;
			prepareResponseData = ServerRequestManager.requestPrepare(paymentHeader, mMycardData);

			// The dialog is stopped before branching, so each response path dismisses it,
			// including the zero-txId case. An exception from requestPrepare skips this line.
			PaymentUtil.stopProgressDialog(mActivity);

			// Server responded incorrectly
			if (prepareResponseData.getCode() == 528389) {
				// The callback still gets the response, whose code is non-zero, so the activity
				// closes. The purchase callback carries 528384 instead of the received code.
				Log.d(TAG, LOGPREF + "Server has responded incorrectly");
				clientStatusData.setDetailMessage("Server has responded incorrectly");
				PaymentUtil.runPurchaseCallback(
						clientStatusData,
						paymentHeader.getProductId(),
						ClientStatus.CL200_PREPARE_PURCHASE,
						ClientStatusCode.NO_RESPONSE,
						528384,
						clientStatusData.getDetailMessage(),
						ResourceUtil
								.getString("hsp.payment.err.msg.purchase.failed"),
						null);
				
				if( mCallback != null )
					mCallback.onResult(prepareResponseData);

			} else {
				// Server result code == 0 : success to request prepare
				if (prepareResponseData.getCode() == 0) {
					long txId = prepareResponseData.getTxId();
					// A zero txId counts as failure even though the code is 0, so mCallback gets
					// null and the activity does not go on to addItem.
					if (txId == 0) {
						Log.d(TAG, LOGPREF + "txId is null");
						PaymentUtil.runPurchaseCallback(clientStatusData,
								paymentHeader.getProductId(),
								ClientStatus.CL200_PREPARE_PURCHASE,
								ClientStatusCode.RESPONSE_FAIL,
								524289,
								"prepareResponse txId is zero.",
								ResourceUtil
										.getString("hsp.payment.err.msg.purchase.failed"),
								null);
						if( mCallback != null )
							mCallback.onResult(null);
						
					} else {
						// The txId is written to the header before setHeader and
						// updateClientStatus, so the recorded status includes it.
						paymentHeader.setTxId(txId);
						// set CL200 status
						Log.d(TAG, LOGPREF + "Prepare success txId:" + txId);
						clientStatusData.setHeader(paymentHeader);
						clientStatusData.setDetailMessage("Prepare success");
						// The application context from the activity is used, not the activity
						// itself.
						PaymentUtil.updateClientStatus(
								mActivity.getApplicationContext(),
								clientStatusData,
								ClientStatus.CL200_PREPARE_PURCHASE,
								ClientStatusCode.SUCCESS);

						Log.d(TAG, LOGPREF + "Prepare success jsonInfos:" + prepareResponseData.getJsonInfos());
						
						if( mCallback != null )
							mCallback.onResult(prepareResponseData);
					}
				
				} else {
					// A null message becomes "", so both the detail message and the purchase
					// callback get an empty string instead of null.
					String message = prepareResponseData.getMessage();
					
					if(message == null)
						message = "";
					
					Log.d(TAG, LOGPREF + "PrepareCommand exception message: " + message);

					clientStatusData.setDetailMessage(message);
					// Unlike the 528389 branch, this one forwards the server's own code, for
					// example 500, as the error code.
					PaymentUtil.runPurchaseCallback(clientStatusData,
							paymentHeader.getProductId(),
							ClientStatus.CL200_PREPARE_PURCHASE,
							ClientStatusCode.RESPONSE_FAIL,
							prepareResponseData.getCode(),
							message, 
							ResourceUtil.getString("hsp.payment.err.msg.purchase.failed"),
							null);
					if( mCallback != null )
						mCallback.onResult(prepareResponseData);
				}
				
			}
		} catch (Exception e) {
			// Also reached when requestPrepare returns null, because getCode() then throws. The
			// activity receives null and closes.
			Log.d(TAG, LOGPREF + "PrepareCommand exception: " + e);

			clientStatusData.setDetailMessage("Mycard PrepareCommand exception");
			PaymentUtil.runPurchaseCallback(clientStatusData,
					paymentHeader.getProductId(),
					ClientStatus.CL200_PREPARE_PURCHASE,
					ClientStatusCode.LIBRARY_EXCEPTION,
					528387,
					clientStatusData.getDetailMessage(),
					ResourceUtil.getString("hsp.payment.err.msg.purchase.failed"),
					e);
			if( mCallback != null )
				mCallback.onResult(null);

		}

	}
	

}
