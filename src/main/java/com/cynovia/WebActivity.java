/*
 * Shows a full-screen WebView that loads the static sUrl with JavaScript on. onCreate reads sUrl
 * once, so SetUrl must be called before the activity starts.
 */
package com.cynovia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;

public class WebActivity extends Activity {

	public static String sUrl = "http://slashdot.org/";
	private WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mWebView = new WebView(this);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(PluginState.ON_DEMAND);
		
		mWebView.loadUrl(sUrl);

		setContentView(mWebView);
	}
	
	public static void SetUrl(String _url) {
		sUrl = _url;
	}
}
