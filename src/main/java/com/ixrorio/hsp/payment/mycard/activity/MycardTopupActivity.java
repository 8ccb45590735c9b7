/*
 * Shows the MyCard top-up form, takes a card ID and password, and runs a two-step server exchange
 * on the HSP thread pool. MycardPrepareCommand is queued first with the card data as JSON. Only
 * when its callback reports code 0 does this activity queue MycardAddItemCommand, whose callback
 * closes the screen. Both commands read the current payment header from PaymentStateManager, and
 * prepare writes the txId onto that header, so prepare has to finish before addItem starts. The
 * close button and the back key both report a user cancel through the purchase callback, set the
 * result to CANCEL, clear the header and finish the activity.
 */
package com.ixrorio.hsp.payment.mycard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import org.json.JSONObject;

import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.mycard.command.MycardAddItemCommand;
import com.ixrorio.hsp.payment.mycard.command.MycardPrepareCommand;
import com.ixrorio.hsp.payment.mycard.command.MycardRequestResultCB;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

public class MycardTopupActivity extends Activity {
	private static final String LOGPREF = "[MyCard] ";  
	private static final String TAG = "MycardTopupActivity";
	/**
	 * Always this activity. The anonymous listeners and server callbacks use it to show dialogs,
	 * show toasts and call finish().
	 */
	private Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		// The layout is loaded by name and every widget is looked up by tag. The view is final so
		// the submit listener can find the input fields when it is clicked.
		final View view = ResourceUtil.getLayout("hsp_payment_mycard_topup");

		ImageButton btnClose = (ImageButton)view.findViewWithTag("hsp.payment.mycard.layout.close");
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cancel report runs on a pool thread while finish() below runs at once, so
				// the screen can close before the purchase callback is delivered.
				HSPThreadPoolManager.execute(new Runnable() {

					public void run() {
						Log.d(TAG, "Payment was canceled by user.");
						PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
						ClientStatusData data = new ClientStatusData(paymentHeader);
						PaymentUtil.runPurchaseCallback(data, paymentHeader.getProductId(),
								ClientStatus.getClientStatus(paymentHeader.getStatus()),
								ClientStatusCode.USER_CANCELED,
								524296,
								data.getDetailMessage(),
								ResourceUtil
										.getString("hsp.payment.err.msg.purchase.canceled"),
								null);
						PaymentStateManager
								.setPurchaseResult(PaymentStateManager.PurchaseResult.CANCEL);

						// The header is cleared only after the callback, which has already read
						// the product ID and status from its local copy.
						PaymentStateManager.setCurrentPaymentHeader(null);
					}
				});

				mActivity.finish();
			}
		});

		ImageButton btnSubmit = (ImageButton)view.findViewWithTag("hsp.payment.mycard.layout.submit");
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				/* Current flow
				1) Check the input value. (2 fields)
				2) Call prepare and receive its callback.
					2-1) In the callback, call addItem
					2-2) In the callback, dismiss the view on failure
				3) Call addItem and receive its callback.
					3-1) In the callback, dismiss the view
				*/
			
				Log.d(TAG, LOGPREF + "Submit button is pressed..");
				EditText editMycardId = (EditText)view.findViewWithTag("hsp.payment.mycard.topup.inputid");
				// Only emptiness is checked, so any non-empty ID passes, including one made only
				// of spaces.
				if(editMycardId.getText().toString().length() > 0) { // TODO check mycard's max id length
					
					final EditText editMycardPwd = (EditText)view.findViewWithTag("hsp.payment.mycard.topup.inputpwd");
					if(editMycardPwd.getText().toString().length() > 0) { 	
						
						Log.d(TAG, LOGPREF + "1) Check the input value.. OK");
						PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
						
						// MycardPrepareCommand stops this dialog as soon as the server replies,
						// before it calls back here.
						PaymentUtil.showProgressDialog(mActivity, ResourceUtil.getString("hsp.payment.msg.processing"));
					
						try{			
							Log.d(TAG, LOGPREF + "2) Call prepare to server.");
							// JSONObject.quote wraps each value in quotes and escapes special
							// characters. For example, ID A1 and password p"q give {"cardId":"A1",
							// "cardPwd":"p\"q"}, which stays valid JSON.
							String mycardData = "{\"cardId\":" + JSONObject.quote(editMycardId.getText().toString()) + ", "
																	+ "\"cardPwd\":" + JSONObject.quote(editMycardPwd.getText().toString()) + "}"; 
					
							// The command runs on a pool thread, so onResult below is called on
							// that thread too.
							HSPThreadPoolManager.execute(new MycardPrepareCommand(
									mActivity, mycardData,
									new MycardRequestResultCB() {
										@Override
										public void onResult(HSPPaymentResult result) {
											
											// A null result means the command threw or got no
											// txId. A non-zero code means the server rejected the
											// request. Both paths close the screen without calling
											// addItem.
											if( result != null && result.getCode() == 0 ) {
												Log.d(TAG, LOGPREF + "2-1) Success to prepare from server");

												// If success to prepare, call addItem to app-server
												Log.d(TAG, LOGPREF + "3) Call addItem to server.");												
												// A second dialog is needed because the prepare
												// command already stopped the first one before
												// calling back.
												PaymentUtil.showProgressDialog(mActivity, ResourceUtil.getString("hsp.payment.msg.processing"));
												Runnable command = new MycardAddItemCommand(mActivity, 
														new MycardRequestResultCB() {
															@Override
															public void onResult(HSPPaymentResult result) {
																
																Log.d(TAG, LOGPREF + "3) Complete to call addItem from server.");
																// The addItem result is not inspected here.
																// MycardAddItemCommand has already reported success
																// or failure itself, so this callback dismisses and
																// closes in every case, including a null result.
																PaymentUtil.stopProgressDialog(mActivity);
																mActivity.finish();
															}});
												HSPThreadPoolManager.execute(command);
												
											} else {
												// TODO fail popup to display the error message
												Log.d(TAG, LOGPREF + "2-2) Fail to prepare from server");
												PaymentUtil.stopProgressDialog(mActivity);
												mActivity.finish();
											}
										}}			
							));

						}catch (Exception e){
							// This catch only sees failures while building the data or queuing the
							// command. Failures inside the command are handled there and arrive as
							// a null result.
							Log.e(TAG, LOGPREF + "2-3) Prepare exception. " + e);
							ClientStatusData data = new ClientStatusData(paymentHeader);
							data.setDetailMessage("Fail to start MycardPrepareCommand");
							PaymentUtil.runPurchaseCallback(data, paymentHeader.getProductId(),
									ClientStatus.CL200_PREPARE_PURCHASE,
									ClientStatusCode.LIBRARY_EXCEPTION,
									528387,
									data.getDetailMessage(),
									ResourceUtil.getString("hsp.payment.err.msg.purchase.failed"),  
									e);
							PaymentUtil.stopProgressDialog(mActivity);
							mActivity.finish();
						}
						
					} else {
						Log.d(TAG, LOGPREF + "PWD is null");

						// On missing input the screen stays open and nothing is sent, so the user
						// can correct the field.
						Toast.makeText( mActivity, "MYCARD Password is a required field.", Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.d(TAG, LOGPREF + "ID is null");
					Toast.makeText( mActivity, "MYCARD ID is a required field.", Toast.LENGTH_SHORT).show();					
				}

			}
		});

		setContentView(view);
	}

	@Override
	public void onBackPressed(){
		// Queues the same cancel report as the close button and then finishes the activity
		// directly, without calling super.onBackPressed().
		try {
			HSPThreadPoolManager.execute(new Runnable() {

				public void run() {
					Log.d(TAG, "Payment was canceled by ㅠackPressed.");
					PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
					ClientStatusData data = new ClientStatusData(paymentHeader);
					PaymentUtil.runPurchaseCallback(data, paymentHeader.getProductId(),
							ClientStatus.getClientStatus(paymentHeader.getStatus()),
							ClientStatusCode.USER_CANCELED,
							524296,
							data.getDetailMessage(),
							ResourceUtil
									.getString("hsp.payment.err.msg.purchase.canceled"),
							null);
					PaymentStateManager
							.setPurchaseResult(PaymentStateManager.PurchaseResult.CANCEL);

					PaymentStateManager.setCurrentPaymentHeader(null);
				}
			});

			mActivity.finish();
		} catch (Exception e) {
			Log.e(TAG, "onBackPressed Exception", e);
		}
	}

	@Override
	protected void onResume() {
		// Lifecycle exceptions are logged and swallowed so the payment screen stays up.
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
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
}
