package com.ixrorio.hsp.payment.mycard.activity.view;

import android.app.Activity;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrorio.hsp.payment.mycard.activity.MycardPgWebViewActivity;
import com.ixrorio.hsp.util.Log;

/**
 * Keeps the billing pages inside the payment web view. A page that cannot be loaded ends the payment
 * through the activity's onResult("N", ...), once.
 */
public class MycardPaymentWebView extends WebViewClient {
	private static final String TAG = "MycardPaymentWebView";

	private final Activity mActivity;
	/**
	 * Set by the first failure, so an SSL error and a load error for the same page end the payment
	 * only once.
	 */
	private boolean mEnded = false;

	public MycardPaymentWebView(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// false: the web view itself loads the next page.
		Log.d(TAG, "load in view : " + url);
		return false;
	}

	// Newer platforms route main-frame load errors here too.
	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.d(TAG, "onReceivedError " + errorCode + " " + description + " : " + failingUrl);
		if (view != null) {
			// Stops the failed load before the payment is ended.
			view.stopLoading();
		}
		endPayment(String.valueOf(errorCode), description);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The billing page is never shown over a broken secure connection.
		Log.d(TAG, "onReceivedSslError " + error);
		// cancel, never proceed: the page load stops here.
		handler.cancel();
		endPayment("ssl", "SSL error");
	}

	private void endPayment(String code, String message) {
		if (mEnded) {
			return;
		}
		mEnded = true;
		// Any other activity is only finished, with no result reported.
		if (mActivity instanceof MycardPgWebViewActivity) {
			((MycardPgWebViewActivity) mActivity).onResult("N", code, message);
		} else if (mActivity != null) {
			mActivity.finish();
		}
	}
}
