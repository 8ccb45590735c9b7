/* Stand-in for the platform SDK's screen container (not the real SDK): holds a screen's address and view; the launcher drives its lifecycle. */
package com.ixrorio.hsp.ui;

import android.view.View;

public class ContentViewContainer {

    private final HSPUiUri mUri;
    private View mView;

    public ContentViewContainer(HSPUiUri uri) {
        mUri = uri;
    }

    protected void setView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public HSPUiUri getUri() {
        return mUri;
    }

    protected void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onClose() {
    }
}
