/* Stand-in for the game engine's base activity (not the real engine): a plain Activity whose content
 * view is an empty FrameLayout (the GL surface's place); "GL thread" work is posted to the UI thread. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

	private final Handler mGLHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}

	/**
	 * Runs the task on the UI thread here; Cocos2d-x queues it on the GL render thread.
	 */
	public void runOnGLThread(Runnable runnable) {
		mGLHandler.post(runnable);
	}
}
