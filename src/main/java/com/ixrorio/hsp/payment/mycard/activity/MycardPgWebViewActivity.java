/*
 * Loads the gateway billing page for an authCode and passes the page's outcome back to the
 * activity that started it. onCreate chooses the live or test base address from HSPConfiguration,
 * appends the authCode, and registers a JavaScript bridge named "mycard". The page calls
 * getPaymentResult with JSON, which leads to onResult. Close and back call onResult directly with
 * a cancel. onResult puts three strings in the result intent and finishes.
 */
package com.ixrorio.hsp.payment.mycard.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.mycard.activity.view.MycardPaymentWebView;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MycardPgWebViewActivity extends Activity {
	private static final String TAG = "MycardPgWebViewActivity";
	private static final String LOGPREF = "[MyCard] "; // log prefix
	
	/**
	 * These two base addresses are chosen between in onCreate by isRealLaunchingZone.
	 */
	private static final String mycardPgUrlReal = "https://www.mycard520.com.tw/MyCardBilling/";
	private static final String mycardPgUrlAlpha = "https://test.mycard520.com.tw/MyCardBilling/";

	private WebView mWebView;
	private Activity mActivity;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		Intent intent = getIntent();
		// Set by MycardPgPaymentActivity after a successful prepare; it is appended to the query
		// string as it is.
		String authCode = intent.getStringExtra("authCode");
		
		View v = ResourceUtil.getLayout("hsp_payment_mycard_pg_webview");
		ImageButton btnClose = (ImageButton) v.findViewWithTag("hsp.payment.mycard.layout.close");
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// 닫기 버튼도 onResult 를 통해 호출한 쪽에 취소 결과를 전달한다.
				onResult("N", "524296",
						ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled")); 
			}
		});
		
		// 결제 정보
		final PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();

		// Reads the shared header only for logging, but a current header must exist or this
		// throws.
		long txId = paymentHeader.getTxId();
		final String productId = paymentHeader.getProductId();
		
		Log.d(TAG, LOGPREF + "MycardPgWebViewActivity onCreate - txId:" + txId + ", productId:" + productId + ", authCode=" + authCode);
		
		mWebView = (WebView)v.findViewWithTag("hsp.payment.mycard.layout.pg.webview.webviewer");
		WebSettings settings = mWebView.getSettings();
		// JavaScript is needed so the page can call the bridge registered below.
		settings.setJavaScriptEnabled(true);
		HSPConfiguration config = HSPConfiguration.getInstance(this);
		String url = (config.isRealLaunchingZone() ? mycardPgUrlReal : mycardPgUrlAlpha);
		url = url.concat("?AuthCode=" + authCode);
		Log.d(TAG, LOGPREF + "loadUrl : " + url);
		mWebView.loadUrl(url);
		
	
		mWebView.setWebViewClient(new MycardPaymentWebView(mActivity));
		
		// The page reaches getPaymentResult through the global object named "mycard".
		mWebView.addJavascriptInterface(new GetJsonJavaScriptInterface(), "mycard");
		
		setContentView(v);
	}

	/**
	 * The three extra keys must match those read in MycardPgPaymentActivity.onActivityResult.
	 * RESULT_OK is used even for failure or cancel, so the caller's handler always runs.
	 */
	public void onResult(String paymentSuccess, String mycardResultCode, String mycardResultMessage) {
        Intent intent = new Intent();
        Bundle extraBundle = new Bundle();
        
        extraBundle.putString("PaymentSuccess", paymentSuccess);
        extraBundle.putString("MycardResultCode", mycardResultCode);
        extraBundle.putString("MycardResultMessage", mycardResultMessage);
        
        intent.putExtras(extraBundle);
        mActivity.setResult(RESULT_OK, intent);
        mActivity.finish(); 
	}
	
	public class  GetJsonJavaScriptInterface {
		@JavascriptInterface
		public void getPaymentResult(String result) {
			try {
				// All three keys are required. Bad JSON or a missing key throws JSONException,
				// which only prints a stack trace, and the activity stays open.
				JSONObject jsonObject = new JSONObject(result);
				
				String paymentSuccess = jsonObject.getString("PaymentSuccess");
				String mycardResultCode = jsonObject.getString("MycardResultCode");
				String mycardResultMessage = jsonObject.getString("MycardResultMessage");
				
				Log.d(TAG, LOGPREF + "GetJsonJavaScriptInterface : " + result);
				
				String msg = "(" + mycardResultCode + "), " + mycardResultMessage;
				Log.d(TAG, LOGPREF + msg);
				
				// 결과 처리는 onResult 에 위임한다.
				if (paymentSuccess.equalsIgnoreCase("Y")) {
					onResult(paymentSuccess, mycardResultCode, mycardResultMessage);
				}
				else {
					onResult(paymentSuccess, mycardResultCode, mycardResultMessage);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// 뒤로가기도 onResult 를 통해 취소 결과를 전달한다.
			onResult("N", "524296",
					ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"));
		} catch (Exception e) {
			// Exceptions from onResult are logged, so the activity may stay open.
			Log.e(TAG, "onBackPressed Exception", e);
		}
	}

	@Override
	protected void onResume() {
		try {
			// The superclass call is wrapped so that an exception is logged and does not
			// propagate.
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
