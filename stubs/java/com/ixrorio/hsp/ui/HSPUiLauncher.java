/* Stand-in for the platform SDK's UI launcher (not the real SDK): shows named screens over the current activity and closes them. */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrorio.hsp.payment.tstore.TStoreIAPView;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HSPUiLauncher {

    private static final String TAG = "HSPUiLauncher";
    private static final HSPUiLauncher sInstance = new HSPUiLauncher();

    /** Open containers; touched on the main thread only. */
    private final List<ContentViewContainer> mOpen = new ArrayList<ContentViewContainer>();

    public static HSPUiLauncher getInstance() {
        return sInstance;
    }

    public void launch(final HSPUiUri uri) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(uri);
            }
        });
    }

    public void closeAllView() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<ContentViewContainer> open = new ArrayList<ContentViewContainer>(mOpen);
                mOpen.clear();
                for (ContentViewContainer c : open) {
                    close(c);
                }
            }
        });
    }

    private void show(HSPUiUri uri) {
        Activity activity = ResourceUtil.getActivity();
        if (activity == null || uri == null) {
            Log.w(TAG, "launch: no current activity or no uri: " + uri);
            return;
        }
        ContentViewContainer container;
        try {
            container = create(activity, uri);
        } catch (RuntimeException e) {
            Log.e(TAG, "launch: cannot create " + uri, e);
            return;
        }
        if (container == null) {
            Log.w(TAG, "launch: unknown screen " + uri.getName());
            return;
        }
        mOpen.add(container);
        View view = container.getView();
        if (view != null) {
            activity.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        container.onCreate();
        // onCreate may already have closed the screen.
        if (mOpen.contains(container)) {
            container.onResume();
        }
    }

    private ContentViewContainer create(Activity activity, HSPUiUri uri) {
        if ("webview".equals(uri.getName())) {
            return new WebViewContainer(activity, uri);
        }
        if ("tstoreiap".equals(uri.getName())) {
            return new TStoreIAPView(uri);
        }
        return null;
    }

    private void close(ContentViewContainer c) {
        try {
            c.onPause();
            c.onClose();
        } catch (RuntimeException e) {
            Log.e(TAG, "close: " + c.getUri(), e);
        }
        View view = c.getView();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void closeOne(ContentViewContainer c) {
        if (mOpen.remove(c)) {
            close(c);
        }
    }

    /** The "webview" screen: a WebView showing parameter weburl; back goes back in history, then closes. */
    private class WebViewContainer extends ContentViewContainer {

        WebViewContainer(Activity activity, HSPUiUri uri) {
            super(uri);
            final WebView web = new WebView(activity);
            web.getSettings().setJavaScriptEnabled(true);
            web.setWebViewClient(new WebViewClient());
            web.setFocusableInTouchMode(true);
            web.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                    if (web.canGoBack()) {
                        web.goBack();
                    } else {
                        closeOne(WebViewContainer.this);
                    }
                    return true;
                }
            });
            setView(web);
        }

        @Override
        protected void onCreate() {
            super.onCreate();
            String url = getUri().getParameter("weburl");
            Log.d(TAG, "webview loads " + url);
            if (url != null) {
                ((WebView) getView()).loadUrl(url);
            }
            getView().requestFocus();
        }

        @Override
        public void onClose() {
            super.onClose();
            ((WebView) getView()).destroy();
        }
    }
}
