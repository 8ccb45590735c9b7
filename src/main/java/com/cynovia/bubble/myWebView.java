/*
 * Puts one WebView over the activity at a fixed position and size, in two kinds: a plain web view
 * (type 1) and a notice view (type 2), plus a key-input type 1 view that is built through the
 * notice builder. The URL, rect, type, state and key-input flag are static, and a failed add nulls
 * only the view, so onResume and visibleView can rebuild from them while the state is 1 or 2.
 * onCreate must run first, because every builder makes its views from mActivity. The show methods
 * build a view when mWebView is null and otherwise only load the new URL into it; removeWebView
 * tears the view down and clears the saved URL and rect.
 */
package com.cynovia.bubble;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.cynovia.Debug;
import com.cynovia.kakao.Natives;

//-----------------------------------------------------
// class name	: myWebView.java
//-----------------------------------------------------
public class myWebView 
{
	Activity mActivity = null;
	
	private static String strwebUrl		= null;
	/**
	 * 1 after showWebView or showWebViewKeyInput, 2 after showNoticeView; onResume uses it to pick
	 * which builder rebuilds a lost view.
	 */
	private static int nViewType		= 0;
	private static int nViewState		= 0; // 0:remove 1:show 2:hide
	private WebView mWebView			= null;
	private ViewGroup mWebViewLayOut    = null;
	/**
	 * Holds x and y in left and top, but width and height in right and bottom rather than edges;
	 * adding at (10,20) with size 300x400 stores (10,20,300,400).
	 */
	public static Rect viewRect	        = new Rect();
	/**
	 * False makes the builders install a key listener that consumes keys; true leaves keys to the
	 * page and, in addNoticeView, turns on JavaScript.
	 */
	private static boolean iskeyInput = false;
	
	public void onCreate(Activity act) {
		mActivity = act;
	}
	
	public void addWebView(final String url , int x, int y, int w, int h) {
		try {
			{
				// State only moves from 0 to 1 here, so a rebuild while hidden (state 2) keeps the
				// state at 2 even though the new view is visible.
				if (nViewState == 0) {
					nViewState = 1;
				}
				strwebUrl	= url;
				
				viewRect.left = x;
				viewRect.top = y;
				viewRect.right = w;
				viewRect.bottom = h;

				// A new WebView and layout are made on every call and an existing one is not
				// removed here; showWebView only calls this when mWebView is null.
				mWebView = new WebView(mActivity);
				
				mWebView.loadUrl(url);
				
				mWebView.setHorizontalScrollBarEnabled(false);
				if (!iskeyInput) {
					// Returning true for every key keeps all key events, the back key included,
					// away from the page.
					mWebView.setOnKeyListener(new View.OnKeyListener() {  
						public boolean onKey( View v, int keyCode, KeyEvent event) {  
							return true;  
						}  
					});
				}

				mWebViewLayOut = new AbsoluteLayout(mActivity);  
				mWebViewLayOut.addView(
						mWebView, 
						new AbsoluteLayout.LayoutParams(w, h, x, y));
				
				// The layout fills the screen over the existing content, and the WebView sits
				// inside it at (x,y) with size w by h.
				mActivity.addContentView(
						mWebViewLayOut, 
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
		catch (Exception e) {
			// Only the view fields are cleared; the state and saved URL and rect stay, so a later
			// onResume or visibleView tries to build again.
			mWebView = null;
			mWebViewLayOut = null;
			Debug.error(e.getMessage());
		}
	}

	public void invisibleView() {
		if (mWebView != null) {
			mWebView.setVisibility(View.INVISIBLE);
			// State 2 is set only when a view exists to hide.
			nViewState = 2;
		}
	}

	public void visibleView() {
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
		else {
			// A view rebuilt here is always a plain type 1 view with the consuming key listener,
			// whatever kind it was before.
			iskeyInput = false;
			
			addWebView(
					strwebUrl, 
					viewRect.left,
					viewRect.top,
					viewRect.right,
					viewRect.bottom);
		}
	}

	public boolean isShowView() {
		// True while shown or hidden; false before the first add and after removeWebView.
		return (nViewState != 0);
	}

	public boolean isFocusView() {
		boolean retval = false;
		if (mWebView != null) {
			retval = mWebView.hasFocus();
		}
		return retval;
	}

	public boolean canGoBak() {
		boolean retval = false;
		if (mWebView != null) {
			retval = mWebView.canGoBack();
		}
		return retval;
	}
	
	public void goBack() {
		if (mWebView != null) {
			mWebView.goBack();
		}
	}

	public void removeWebView() {
		nViewState = 0;
		
		if (mWebView != null) {
			try {
				// The layout is detached from its parent before the WebView is cleared and
				// destroyed.
				ViewManager parent = (ViewManager)mWebViewLayOut.getParent();
				parent.removeView(mWebViewLayOut);
				mWebView.clearCache(true);
				mWebView.destroyDrawingCache();
				mWebView.setFocusable(true);
				mWebView.removeAllViews();
				mWebView.clearHistory();
				mWebView.destroy();
				mWebView = null;
				mWebViewLayOut = null;
				// With the URL and rect cleared and the state at 0, onResume will not rebuild this
				// view.
				strwebUrl = null;
				viewRect.setEmpty();
			}
			catch (Exception e) {
				Debug.error(e.getMessage());
			}
		}
	}
	
	public void setWebView(String url) {
		try {
			// Needs an existing view; with mWebView null this throws a NullPointerException, which
			// is logged and leaves the state as it was.
			mWebView.loadUrl(url);
			nViewState = 1;
		}
		catch (Exception e) {
			Debug.error(e.getMessage());
		}
	}
	
	public void showWebView(String url, 
			int x, int y, 
			int w, int h) {
		nViewType = 1;
		// Reloading an existing view keeps whatever key listener and settings it already has.
		iskeyInput = false;
		if (mWebView == null) {
			addWebView(
					url, x, y, w, h);
		}
		else {
			setWebView(url);
		}
	}

	public void showWebViewKeyInput(String url, 
			int x, int y, 
			int w, int h) {
		nViewType = 1;
		iskeyInput = true;
		// Builds through the notice path because only addNoticeView enables JavaScript and a
		// WebViewClient when iskeyInput is set; a view that is already there gets them here, and
		// loses the key listener that an earlier show set.
		if (mWebView == null) {
			addNoticeView(
					url, x, y, w, h);
		}
		else {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.setOnKeyListener(null);
			setNoticeView(url);
		}

		// Taps ask for focus on both press and release so the page can get typing; returning false
		// lets the WebView still handle the touch.
		if (mWebView != null) {
			mWebView.setFocusable(true);
			mWebView.setFocusableInTouchMode(true);
			mWebView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						if (!v.hasFocus()) {
							v.requestFocus();
						}
					}
					break;
					case MotionEvent.ACTION_UP:      
					{
						if (!v.hasFocus()) {
							v.requestFocus();
						}
					}
					break;
					default:
						break;
					}
					return false;
				}

			});
		}
	}
	
	public void onResume() {
		// Nothing happens in state 0; with a live view only its timers are resumed.
		if (nViewState == 1 || 
				nViewState == 2) {
			if (mWebView != null) {
				mWebView.resumeTimers();
			}
			else {
				// View type picks which builder rebuilds it; a key-input view is built again as
				// one, and type 2 notice views come back invisible.
				if (nViewType == 1 && iskeyInput) {
					showWebViewKeyInput(strwebUrl,
							viewRect.left,
							viewRect.top,
							viewRect.right,
							viewRect.bottom);
				}
				else if (nViewType == 1) {
					addWebView(strwebUrl, 
							viewRect.left,
							viewRect.top,
							viewRect.right,
							viewRect.bottom);
				}
				else if (nViewType == 2) {
					addNoticeView(strwebUrl, 
							viewRect.left,
							viewRect.top,
							viewRect.right,
							viewRect.bottom);
					if (mWebView != null) {
						mWebView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Like addWebView, but JavaScript and a WebViewClient are on for key input, the back key goes
	 * to native code, and a failure leaves the view fields as they were.
	 */
	public void addNoticeView(final String url , int x, int y, int w, int h) {
		try {
			{
				if (nViewState == 0) {
					nViewState = 1;
				}
				strwebUrl	= url;
				
				viewRect.left = x;
				viewRect.top = y;
				viewRect.right = w;
				viewRect.bottom = h;

				mWebView = new WebView(mActivity);
				if (iskeyInput) {
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.setWebViewClient(new WebViewClient());
				}
				
				mWebView.loadUrl(url);
				
				mWebView.setHorizontalScrollBarEnabled(false);
				if (!iskeyInput) {
					mWebView.setOnKeyListener(new View.OnKeyListener() {  
						public boolean onKey(View v, int keyCode, KeyEvent event) {  
							if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击返回键  
								// The listener runs for each key event the view gets, press and
								// release alike, and returns true so other keys are swallowed too.
								Natives.onWebviewPopup();
							}  
							return true;  
						}  
					});
				}

				mWebViewLayOut = new AbsoluteLayout(mActivity);  
				mWebViewLayOut.addView(
						mWebView, 
						new AbsoluteLayout.LayoutParams(w, h, x, y));
				
				mActivity.addContentView(
						mWebViewLayOut, 
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
		catch (Exception e) {
			Debug.error(e.getMessage());
		}
	}

	public void setNoticeView(String url) {
		try {
			mWebView.loadUrl(url);
			nViewState = 1;
		}
		catch (Exception e) {
			Debug.error(e.getMessage());
		}
	}
	
	public void showNoticeView(String url, 
			int x, int y, 
			int w, int h) {
		// Turning key input off here gives a newly built notice view the back-key listener.
		nViewType = 2;
		iskeyInput = false;
		if (mWebView == null) {
			addNoticeView(
					url, x, y, w, h);
		}
		else {
			setNoticeView(url);
		}
	}
}
