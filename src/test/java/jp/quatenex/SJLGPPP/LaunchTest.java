/*
 * Robolectric tests that start gameActivity through GameHost and check what the launch produces.
 * They check the printed native onInit line, which carries the storage root or error, "1.0.0", 1
 * and the language, and also the folders created and the shortcut and badge broadcasts sent. Each
 * GameHost.launch clears the recorded output, so natives("onInit") only sees lines printed since
 * the latest launch.
 */
package jp.quatenex.SJLGPPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher starts gameActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Counts the broadcasts with this action that Robolectric recorded for the application.
	 * GameHost.launch does not clear this record, so within one test the count keeps growing
	 * across launches.
	 */
	private static int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			n += action.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void launchWithCardMakesFoldersAndInitsNative() {
		GameHost.launch(true);
		String root = Environment.getExternalStorageDirectory() + "/everypong_line/";
		// With the card mounted, the first argument is the external storage directory plus
		// "everypong_line/", and the error argument is null.
		assertEquals("native onInit(\"" + root + "\", null, \"1.0.0\", 1, \"en\")", GameHost.natives("onInit").get(0));
		assertTrue(new File(root + "temp").isDirectory());
		assertTrue(new File(root + "sound").isDirectory());
		assertEquals(1, broadcasts("com.android.launcher.action.INSTALL_SHORTCUT"));
		assertEquals(1, broadcasts("android.intent.action.BADGE_COUNT_UPDATE"));

		// A second start of the same install asks for no second shortcut.
		GameHost.launch(true);
		assertEquals(1, broadcasts("com.android.launcher.action.INSTALL_SHORTCUT"));

		// Closed with Back and started again while the process lives: the new screen is set up too.
		gameActivity again = GameHost.relaunch();
		assertSame(again, gameActivity.getInstance());
		// relaunch does not clear the recorded lines, so the count is the second launch's onInit
		// plus the relaunch's. The second launch cleared the first launch's line.
		assertEquals(2, GameHost.natives("onInit").size());
	}

	@Test
	public void launchWithoutCardReportsStorageError() {
		GameHost.launch(false);
		// With the card removed, the error text is the storage_error_3 string followed by the
		// storage state, here Environment.MEDIA_REMOVED, and the root argument is null.
		String error = RuntimeEnvironment.getApplication().getString(R.string.storage_error_3) + Environment.MEDIA_REMOVED;
		List<String> init = GameHost.natives("onInit");
		assertEquals("native onInit(null, \"" + error + "\", \"1.0.0\", 1, \"en\")", init.get(0));
	}

	@Test
	public void japaneseDeviceGetsJa() {
		// The "ja" qualifier sets the device locale before launch, so the last onInit argument
		// becomes "ja".
		RuntimeEnvironment.setQualifiers("ja");
		GameHost.launch(true);
		assertTrue(GameHost.natives("onInit").get(0).endsWith(", 1, \"ja\")"));
	}
}
