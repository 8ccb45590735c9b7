/*
 * Shows the list of payment methods for the current payment and starts the gateway web page for
 * the one the user picks. onCreate reads the shared PaymentHeader from PaymentStateManager, turns
 * the "pgInfo" list from the intent into logo buttons, and puts them in rows of three. A button
 * click runs MycardPrepareCommand on the thread pool; an authCode from it opens
 * MycardPgWebViewActivity for a result. onActivityResult either reports success or runs
 * MycardAddItemCommand. Close and back report a user cancel and clear the shared header.
 */
package com.ixrorio.hsp.payment.mycard.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyCard 결제를 지원하기 위한 Activity
 */
public class MycardPgPaymentActivity extends Activity {
	private static final String TAG = "MycardPgPaymentActivity";
	private static final String LOGPREF = "[MyCard] "; // log prefix
	
	/**
	 * Request code used to start MycardPgWebViewActivity; onActivityResult acts only on results
	 * that carry it.
	 */
	static final int REQUEST_CODE = 1234;

	private Activity mActivity;
	/**
	 * Maps the logo key (the second field of each pgInfo entry) to a drawable resource name,
	 * filled from the array resource below.
	 */
	private Map<String, String> pgLogoMap;
	private String[] arsPgLogo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept so the anonymous listeners and command callbacks can start activities on this
		// instance and finish it.
		mActivity = this;
		
		// 결제 정보
		final PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
		
		// A current header must be set in PaymentStateManager before this activity starts, because
		// its fields are read here straight away.
		long txId = paymentHeader.getTxId();
		final String productId = paymentHeader.getProductId();
		
		pgLogoMap = new HashMap<String, String>();
		arsPgLogo = this.getResources().getStringArray(ResourceUtil.getResourceId("mycard_pglogo_array", "array"));
		for(String pglogo : arsPgLogo)
		{
			// Each array entry has the form "key|drawableName"; for example "A|logo_a" maps key A
			// to drawable logo_a.
			String [] keyvalue = pglogo.split("\\|");
			
			if(keyvalue[0] != "" && keyvalue[1] != "")
			{
				Log.d(TAG, LOGPREF + "map '" + keyvalue[0] + "':'" + keyvalue[1] + "'");
				pgLogoMap.put(keyvalue[0], keyvalue[1]);
			}
		}
		
		/**
		          Lay Out 구성
		          ---------------
		          [ 타이틀  [ 닫기 ]]
		          [ 결제 수단 목록 ]
		          
		 */
		
		View v = ResourceUtil.getLayout("hsp_payment_mycard_pglist");
		
		// 결제 수단 목록이 있는 Layout
		final View listLayout = v.findViewWithTag("hsp.payment.mycard.layout");
		
		//close 버튼 클릭 할 경우 
		ImageButton btnClose = (ImageButton) v.findViewWithTag("hsp.payment.mycard.layout.close");
		// Close reports the cancel on a pool thread, while the activity finishes at once without
		// waiting for that report.
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				HSPThreadPoolManager.execute(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, LOGPREF + "Payment was canceled by user.");
						
						PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
						ClientStatusData status = new ClientStatusData(paymentHeader);
						PaymentUtil.runPurchaseCallback(status,
								paymentHeader.getProductId(),
								ClientStatus.getClientStatus(paymentHeader.getStatus()),
								ClientStatusCode.USER_CANCELED,
								524296,
								status.getDetailMessage(),
								ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"), null);
						
						// Runs after the callback because the callback reads the current header,
						// and the next line clears it.
						PaymentStateManager.setPurchaseResult(PaymentStateManager.PurchaseResult.CANCEL);
						PaymentStateManager.setCurrentPaymentHeader(null);
					}
				});
				
				mActivity.finish();
				return; 
			}
		});
		
		Log.d(TAG, LOGPREF + "MycardPgPaymentActivity onCreate - productId:" + productId + ", txId:" + txId);
		
		Intent intent = getIntent();
		// JSON object whose "pgInfo" string lists the methods; if the extra is missing or
		// malformed, pgInfoString stays null and no buttons are built.
		String pgListInfoString = intent.getStringExtra("MycardInfoPgList");
		
		JSONObject pgListInfo;
		String pgInfoString = null;
		try {
			pgListInfo = new JSONObject(pgListInfoString);
			pgInfoString = pgListInfo.getString("pgInfo");
		} catch (JSONException e) {
			Log.d(TAG, LOGPREF + "JSONException : " + e);
		}
		
		Log.d(TAG, LOGPREF + "pgInfoString : " + pgInfoString);
		
		// Mycard 의 결제수단이 있다면,
		if(pgInfoString != null)
		{
			// Entries are separated by '#', and each entry is "serviceId|logoKey".
			String [] pgInfos = pgInfoString.split("#");
			
			// Counts only the buttons that are actually added, so that skipped entries do not
			// break the row layout.
			int nNum = 0;
			
			LinearLayout pgRows = new LinearLayout(mActivity);
			 LinearLayout.LayoutParams layoutRowsParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.MATCH_PARENT);
			 layoutRowsParams.setMargins(30, 30, 30, 0);
			 
			 // pgInfos 별로 PG결제수단 버튼을 만든다.
			 for(String info : pgInfos) {
				 // info 값은 'pginfo' 값
				 final String [] keyValue = info.split("\\|");
				 // A button is made for every entry, but it is only added to a row if a logo
				 // drawable resolves for it.
				 ImageButton btnSubmit = new ImageButton(mActivity);
				 btnSubmit.setOnClickListener(new View.OnClickListener()
				 {
					 public void onClick(View v) {
						 try
						 {	
							 PaymentUtil.showProgressDialog(mActivity, ResourceUtil.getString("hsp.payment.msg.processing"));
							 
							 // Request body built by string concatenation from the trimmed service
							 // id, for example {"myCardServiceId":"X"}.
							 String mycardData = "{\"myCardServiceId\":\"" + keyValue[0].trim() + "\"}";
							 Log.d(TAG, LOGPREF + "2) Call prepare to server.");
							 Log.d(TAG, LOGPREF + "mycardData = '" + mycardData + "'");
							 
							 // Prepare runs off the UI thread; the callback below decides whether
							 // the web page opens or this activity finishes.
							 HSPThreadPoolManager.execute(new MycardPrepareCommand(mActivity, mycardData, new MycardRequestResultCB() {
	 								@Override
	 								public void onResult(HSPPaymentResult result) {
										Log.d(TAG, LOGPREF + "Prepare result = " + result);
										
	 									  // Code 0 counts as success, but the web page opens only
	 									  // if the result also holds a non-empty authCode.
	 									  if (result != null && result.getCode() == 0) {
	 										  String authCode = (String)result.getJsonInfos("authCode");
	 										  Log.d(TAG,LOGPREF + "mycard  authCode = '" + authCode + "'" );
	 										  
	 										  if(authCode != null && !authCode.isEmpty()) {
	 											 Log.d(TAG, LOGPREF + "2-1) Success to prepare from server");
	 											 Intent intent = new Intent(mActivity, MycardPgWebViewActivity.class);
	 											 intent.putExtra("authCode", authCode);
	 											 intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	 											// The web view's outcome comes back to
	 											// onActivityResult under REQUEST_CODE.
	 											mActivity.startActivityForResult(intent, REQUEST_CODE);
	 										  }
	 										  else {
	 											 Log.w(TAG, LOGPREF + "2-2) Failed to get authcode from server. ");
	 											mActivity.finish();
	 										  }
	 									  }
	 									  else {
											  Log.w(TAG, LOGPREF + "2-2) Fail to prepare from server");
											  mActivity.finish();
	 									  }
	 								}
	 				        	}));
						 }
						 catch (Exception e)
						 {
							 // Only a failure while starting the prepare lands here; it is
							 // reported as a library exception at the prepare stage.
							 final ClientStatusData status = new ClientStatusData(paymentHeader);
							 status.setDetailMessage("Fail to start MycardPrepareCommand");
							 PaymentUtil.runPurchaseCallback(status,
									 paymentHeader.getProductId(),
					                 ClientStatus.CL200_PREPARE_PURCHASE,
					                 ClientStatusCode.LIBRARY_EXCEPTION,
					                 528387,
					                 status.getDetailMessage(),
					                 ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
							 mActivity.finish();
						 }
					 } // .onClick()
				 });
				 
				 Log.d(TAG, LOGPREF + "keyValue[0].trim() : " + keyValue[0].trim());
				 Log.d(TAG, LOGPREF + "keyValue[1].trim() : " + keyValue[1].trim());
				 
				 // 로고 이미지가 등록된 결제수단만 버튼으로 노출.
				 if(pgLogoMap.get(keyValue[1].trim()) != "")
				 {
					 // The value is null when the key is not in the map, and then no button is
					 // added.
					 String logoImgName = pgLogoMap.get(keyValue[1].trim());
					 
					 Log.d(TAG, LOGPREF + "logoImgName : " + logoImgName);
					 
					 if(logoImgName != null && logoImgName != "")
					 {
						 try
						 {
							 // If loading the drawable throws, the error is only logged; the
							 // button is skipped and nNum does not advance.
							 Drawable pgLogoImg = ResourceUtil.getDrawable(logoImgName);
							 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								 btnSubmit.setBackground(pgLogoImg);
							 } else {
								 btnSubmit.setBackgroundDrawable(pgLogoImg);
							 }
							 
							 LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							 titleParams.leftMargin = 30;
							 titleParams.topMargin = 30;
							 
							 pgRows.addView(btnSubmit, titleParams);
							 
							 // row 가 차면 목록에 추가하고 새 row 를 만든다.
							 if(nNum % 3 == 2) {
								 LinearLayout ll = (LinearLayout) listLayout;
								 ll.addView(pgRows);
								 pgRows = new LinearLayout(mActivity);
							 }
							 nNum++;
						 }
						 catch(Exception e)
						 {
							 Log.d(TAG, LOGPREF + e);
						 }
					 }
				 }
			 }
			 
			// 마지막 row 를 추가
			LinearLayout ll = (LinearLayout) listLayout;
			// Always appended; it is empty when the button count is a multiple of three.
			ll.addView(pgRows);
		}
		else
		{
			Log.d(TAG, LOGPREF + "PgInfo is empty.");
		}
		
		setContentView(v);
	}
	
	/**
	 * Handles the result sent by MycardPgWebViewActivity.onResult, which reads the same three
	 * extra keys.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, LOGPREF + "onActivityResult");
		
	    try {
	    	super.onActivityResult(requestCode, resultCode, intent);
	    	
	    	// Other request codes and non-OK results are ignored, and this activity stays open.
	    	if( requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK ) {
	    		
	    		Bundle extraBundle = intent.getExtras();
	    		
	    		String paymentSuccess = extraBundle.getString("PaymentSuccess");
	    		String mycardResultCode = extraBundle.getString("MycardResultCode");
	    		String mycardResultMessage = extraBundle.getString("MycardResultMessage");
	    		
	    		Log.d(TAG, LOGPREF + "paymentSuccess='" + paymentSuccess + "', mycardResultCode='" + mycardResultCode + "', mycardResultCode='" + mycardResultMessage + "'");
	    		
	    		// 결제 successed, failed, canceld
	    		if (paymentSuccess.equalsIgnoreCase("Y")) {
	    			PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
	    			final ClientStatusData clientStatusData = new ClientStatusData(paymentHeader);
	    			// Success is reported with an empty receipt and the add-item stage,
	    			// CL500_ADD_ITEM.
	    			clientStatusData.setReceipt("");
	    			Log.d(TAG, LOGPREF + "Mycard purchase success");
	    			clientStatusData.setDetailMessage("Mycard purchase success");
	    			PaymentUtil.updateClientStatus(ResourceUtil.getContext(), clientStatusData, ClientStatus.CL500_ADD_ITEM, ClientStatusCode.SUCCESS);
	    			PaymentUtil.runPurchaseCallback(clientStatusData,
	    					paymentHeader.getProductId(),
	    					ClientStatus.CL500_ADD_ITEM,
	    					ClientStatusCode.SUCCESS,
	    					0,
	    					clientStatusData.getDetailMessage(),
	    					ResourceUtil.getString("hsp.payment.err.msg.purchase.successed"), null);
	    			mActivity.finish();
	    		}
	    		else {
	    			 // Any value other than "Y", including the "N" cancel sent by the web view's
	    			 // close and back, runs add-item; this activity finishes when the command
	    			 // answers, whatever the result.
	    			 Log.d(TAG, LOGPREF + "3) Call addItem to server.");
	    			 PaymentUtil.showProgressDialog(mActivity, ResourceUtil.getString("hsp.payment.msg.processing"));
						
	    			 HSPThreadPoolManager.execute(new MycardAddItemCommand(mActivity, new MycardRequestResultCB() {
								@Override
								public void onResult(HSPPaymentResult result) {
									Log.d(TAG, LOGPREF + "3) Complete to call addItem from server.");
									mActivity.finish();
								}
			         	}));
	    		}
	    		
	    	}
	    } catch (Exception e) {
	    	// Exceptions are only logged, so a failure here leaves the activity open with no
	    	// callback.
	    	Log.e(TAG, LOGPREF + "onActivityResult Exception", e);
	    }
	}

	/**
	 * Same cancel path as the close button: report on a pool thread, mark CANCEL, clear the
	 * header, and finish at once.
	 */
	@Override
	public void onBackPressed() {
		try {
			HSPThreadPoolManager.execute(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, LOGPREF + "Payment was canceled by user.");
					
					PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
					ClientStatusData status = new ClientStatusData(paymentHeader);
					PaymentUtil.runPurchaseCallback(status,
							paymentHeader.getProductId(),
							ClientStatus.getClientStatus(paymentHeader.getStatus()),
							ClientStatusCode.USER_CANCELED,
							524296,
							status.getDetailMessage(),
							ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"), null);
					
					PaymentStateManager.setPurchaseResult(PaymentStateManager.PurchaseResult.CANCEL);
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
		try {
			// Lifecycle calls are wrapped so that an exception from the superclass is logged and
			// does not propagate.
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
	}
}
