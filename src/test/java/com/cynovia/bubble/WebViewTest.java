/*
 * Tests the in-game web views and the loading overlay by running GameHost commands, then finding
 * views in the game window's view tree. first does a depth-first search for the first view of a
 * class. rect compares an AbsoluteLayout position and size as one string, so a failure shows all
 * four numbers. touch swaps the view's private provider for proxies that forward view calls to
 * WebView's own super methods, so back-key handling can be tested on a focused view.
 */
package com.cynovia.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.cynovia.util.LoadingLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import jp.quatenex.SJLGPPP.GameHost;
import jp.quatenex.SJLGPPP.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In-game web views and the loading overlay. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	private static <T extends View> T first(View v, Class<T> c) {
		// The view itself is checked before its children, so a match at the root wins; children
		// are searched in index order.
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		// For a view that is not a ViewGroup the loop never runs, and the method falls through to
		// null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = first(((ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static <T extends View> T onGame(Class<T> c) {
		// Searches from the decor view, so views added anywhere in the game window are found.
		return first(GameHost.game().get().getWindow().getDecorView(), c);
	}

	private static void rect(View v, int x, int y, int w, int h) {
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
		// Example: a view at 10,20 sized 300x400 must read "10,20 300x400".
		assertEquals(x + "," + y + " " + w + "x" + h, p.x + "," + p.y + " " + p.width + "x" + p.height);
	}

	/**
	 * The device's WebView engine does the view part as the platform's does (Robolectric's engine does
	 * nothing): the view is focusable, takes its frame, a touch focuses it, focus and keys go to View.
	 * Then a frame passes and the finger touches the view. Called once for each view.
	 */
	private static void touch(final WebView w) throws Exception {
		// mProvider is WebView's private engine field, read and later replaced through reflection.
		Field f = WebView.class.getDeclaredField("mProvider");
		f.setAccessible(true);
		final WebViewProvider engine = (WebViewProvider) f.get(w);
		// PrivateAccess exposes WebView's super_ methods, which run the plain View behaviour.
		final WebView.PrivateAccess view = w.new PrivateAccess();
		// The view delegate proxy sends dispatchKeyEvent, requestFocus and setFrame to those super
		// methods and turns onTouchEvent into a requestFocus call. Every other method goes to the
		// engine's own delegate.
		final Object delegate = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
				(p, m, a) -> m.getName().equals("dispatchKeyEvent") ? view.super_dispatchKeyEvent((KeyEvent) a[0])
						: m.getName().equals("requestFocus") ? view.super_requestFocus((Integer) a[0], (Rect) a[1])
						: m.getName().equals("setFrame") ? view.super_setFrame((Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3])
						: m.getName().equals("onTouchEvent") ? w.requestFocus() : m.invoke(engine.getViewDelegate(), a));
		// The provider proxy returns that delegate from getViewDelegate and forwards every other
		// call to the original engine.
		f.set(w, Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
				(p, m, a) -> m.getName().equals("getViewDelegate") ? delegate : m.invoke(engine, a)));
		w.setFocusable(true);
		w.setFocusableInTouchMode(true);
		// A new layout, then 20 ms of main-looper time, so the frame runs and setFrame sizes the
		// view before it is touched.
		w.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// A down and an up at 5,5 inside the view; the proxied onTouchEvent gives it focus.
		w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void webViewShowsReloadsHidesAndRemoves() throws Exception {
		GameHost.launch(true);
		// The arguments are url, x, y, width and height.
		GameHost.run("showWebView|http://127.0.0.1/a.html|10|20|300|400");
		WebView view = onGame(WebView.class);
		rect(view, 10, 20, 300, 400);
		assertEquals("http://127.0.0.1/a.html", shadowOf(view).getLastLoadedUrl());

		GameHost.run("showWebView|http://127.0.0.1/b.html|10|20|300|400");
		// A second showWebView reuses the same view and only loads the new URL.
		assertSame(view, onGame(WebView.class));
		assertEquals("http://127.0.0.1/b.html", shadowOf(view).getLastLoadedUrl());

		GameHost.run("invisibleView");
		assertEquals(View.INVISIBLE, view.getVisibility());
		GameHost.run("visibleView");
		assertEquals(View.VISIBLE, view.getVisibility());
		GameHost.run("hideWebView");
		// hideWebView leaves the view in place and only makes it invisible.
		assertEquals(View.INVISIBLE, view.getVisibility());

		// Pause and resume keep the hidden view as it is.
		GameHost.game().pause().resume();
		GameHost.settle();
		assertSame(view, onGame(WebView.class));
		assertEquals(View.INVISIBLE, view.getVisibility());

		GameHost.run("removeWebView");
		assertNull(onGame(WebView.class));
		// removeWebView takes the view out of the window and destroys it; a later resume does not
		// bring it back.
		assertTrue(shadowOf(view).wasDestroyCalled());
		GameHost.game().pause().resume();
		GameHost.settle();
		assertNull(onGame(WebView.class));
	}

	@Test
	public void backKeyInWebViews() throws Exception {
		GameHost.launch(true);
		// A notice view's own key listener tells the game on back, even with a page behind.
		GameHost.run("showNoticeView|http://127.0.0.1/notice.html|0|0|320|400");
		WebView notice = onGame(WebView.class);
		// touch focuses the notice so the back key reaches it. goBack stays at zero invocations
		// despite the two history entries.
		touch(notice);
		shadowOf(notice).pushEntryToHistory("http://127.0.0.1/notice.html");
		shadowOf(notice).pushEntryToHistory("http://127.0.0.1/notice2.html");
		GameHost.run("@back");
		assertFalse(GameHost.natives("onWebviewPopup").isEmpty());
		assertEquals(0, shadowOf(notice).getGoBackInvocations());
		GameHost.run("removeWebView");

		// The key-input variant turns on JavaScript, sets a WebViewClient and makes the view
		// focusable in touch mode, as checked below.
		GameHost.run("showWebViewKeyInput|http://127.0.0.1/form.html|0|50|320|300");
		WebView view = onGame(WebView.class);
		rect(view, 0, 50, 320, 300);
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(view).getWebViewClient() != null);
		assertTrue(view.isFocusableInTouchMode());
		touch(view);
		assertTrue(view.hasFocus());
		// Popup count taken before the back presses, so only new onWebviewPopup calls are counted.
		int popups = GameHost.natives("onWebviewPopup").size();

		// With a page behind, back goes back in the page history; with none, it tells the game.
		shadowOf(view).pushEntryToHistory("http://127.0.0.1/form.html");
		shadowOf(view).pushEntryToHistory("http://127.0.0.1/sent.html");
		GameHost.run("@back");
		// First back: one goBack and no new popup.
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertEquals(popups, GameHost.natives("onWebviewPopup").size());
		// Second back: the goBack count stays at 1, one popup is added, and the activity is not
		// finishing.
		GameHost.run("@back");
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertEquals(popups + 1, GameHost.natives("onWebviewPopup").size());
		assertFalse(GameHost.game().get().isFinishing());

		// The game closed and started again while the page is open: it comes back as a key-input page.
		GameHost.relaunch();
		WebView rebuilt = onGame(WebView.class);
		// The rebuilt view keeps the 0,50 320x300 rectangle and the key-input settings.
		rect(rebuilt, 0, 50, 320, 300);
		assertTrue(rebuilt.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(rebuilt).getWebViewClient() != null);

		// A key-input page opened over a shown web view makes that view a key-input view.
		GameHost.run("removeWebView");
		// showWebView first makes a plain view. The key-input call over it reuses that view and
		// gives it the key-input settings, so back then goes back in its history.
		GameHost.run("showWebView|http://127.0.0.1/a.html|0|50|320|300");
		GameHost.run("showWebViewKeyInput|http://127.0.0.1/form.html|0|50|320|300");
		WebView reused = onGame(WebView.class);
		assertTrue(reused.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(reused).getWebViewClient() != null);
		touch(reused);
		shadowOf(reused).pushEntryToHistory("http://127.0.0.1/a.html");
		shadowOf(reused).pushEntryToHistory("http://127.0.0.1/form.html");
		GameHost.run("@back");
		assertEquals(1, shadowOf(reused).getGoBackInvocations());
	}

	@Test
	public void loadingOverlay() throws Exception {
		GameHost.launch(true);
		// Three rectangles, each as x, y, width and height: the background image, the animation
		// and the text image.
		GameHost.run("addLoading|0|0|320|480|100|200|64|64|60|280|200|40");
		LoadingLayout loading = onGame(LoadingLayout.class);
		assertEquals(3, loading.getChildCount());
		ImageView bg = (ImageView) loading.getChildAt(0);
		ImageView anim = (ImageView) loading.getChildAt(1);
		ImageView text = (ImageView) loading.getChildAt(2);
		rect(bg, 0, 0, 320, 480);
		rect(anim, 100, 200, 64, 64);
		rect(text, 60, 280, 200, 40);
		// The background and text images come from loading_short_02 and loading_txt. The animation
		// is a running four-frame AnimationDrawable set as the middle view's background.
		assertEquals(R.drawable.loading_short_02, shadowOf(bg.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.loading_txt, shadowOf(text.getDrawable()).getCreatedFromResId());
		AnimationDrawable frames = (AnimationDrawable) anim.getBackground();
		assertEquals(4, frames.getNumberOfFrames());
		assertTrue(frames.isRunning());

		// A second addLoading keeps the same overlay with three children and only moves the
		// animation to 10,20.
		GameHost.run("addLoading|0|0|320|480|10|20|64|64|60|280|200|40");
		assertEquals(3, loading.getChildCount());
		rect(loading.getChildAt(1), 10, 20, 64, 64);

		// removeLoading empties the overlay and stops the animation.
		GameHost.run("removeLoading");
		assertEquals(0, loading.getChildCount());
		assertFalse(frames.isRunning());
	}
}
