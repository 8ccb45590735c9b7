/*
 * Checks the game's device-facing helpers under Robolectric. pagesAndMarket opens a URL and the
 * app's market page through Natives and reads the VIEW intents the shadow activity started. It
 * then opens an in-game page and finds it in a WebActivity. deviceChecks covers cheat-app
 * detection, folder creation on external storage, root and free-space checks, file save and load,
 * asset copy, vibration, device id and APK path, and ends with storage removed.
 */
package com.cynovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.cynovia.kakao.Natives;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.quatenex.SJLGPPP.GameHost;
import jp.quatenex.SJLGPPP.gameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Pages and market, and the device checks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	@Test
	public void pagesAndMarket() {
		gameActivity game = GameHost.launch(true);
		Natives.openUrl("http://127.0.0.1/help.html");
		// The looper is idled before the intent is read, so any work queued on the main thread has
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/help.html"), browser.getData());
		Natives.openMarket();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=jp.quatenex.SJLGPPP"), market.getData());

		game.openUrl("http://127.0.0.1/terms.html");
		GameHost.settle();
		// The page is taken as the first child of the top activity's content view.
		WebView page = (WebView) ((android.view.ViewGroup) GameHost.top().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(WebActivity.class, GameHost.top().getClass());
		assertEquals("http://127.0.0.1/terms.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void deviceChecks() throws Exception {
		gameActivity game = GameHost.launch(true);
		PackageInfo cheat = new PackageInfo();
		cheat.packageName = "com.example.cheat";
		shadowOf(game.getPackageManager()).installPackage(cheat);
		// Only an installed package name is reported; an unknown one gives false.
		assertEquals(true, GameHost.run("isInstallCheatApp|com.example.cheat"));
		assertEquals(false, GameHost.run("isInstallCheatApp|com.example.none"));

		assertEquals(true, GameHost.run("createSubDir|save/"));
		// The assertion shows that createSubDir builds under the everypong_line folder in external
		// storage.
		File root = new File(Environment.getExternalStorageDirectory(), "everypong_line");
		assertTrue(new File(root, "save").isDirectory());

		assertFalse(Util.IsRooting());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3000000, 2500000, 2000000);
		// Free space is available blocks times block size: 2000000 blocks at 4096 bytes give
		// 8192000000.
		assertEquals(2000000L * 4096, Util.GetAvaliveSpace());

		File saved = new File(root, "save/data.txt");
		assertTrue(Util.saveFile(saved.getPath(), "score=10"));
		assertEquals("score=10", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// loadFile is true for an existing file and false for a missing one.
		assertTrue(Util.loadFile(saved.getPath(), null));
		assertFalse(Util.loadFile(new File(root, "none.txt").getPath(), null));
		File empty = new File(root, "save/empty.txt");
		assertTrue(empty.createNewFile());
		// The empty file is loaded on another thread with a ten-second limit, so a load that never
		// returns fails the test instead of hanging it.
		assertTrue(CompletableFuture.supplyAsync(() -> Util.loadFile(empty.getPath(), null)).get(10, TimeUnit.SECONDS));

		File copy = new File(root, "HSPConfiguration.xml");
		// The copied file must match the asset byte for byte.
		assertTrue(Util.MoveFileFromAsset("HSPConfiguration.xml", copy.getPath()));
		try (InputStream asset = game.getAssets().open("HSPConfiguration.xml")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}

		Util.Vibrate();
		// Vibrate runs for 100 ms.
		assertEquals(100, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", Util.GetDeviceId());
		assertEquals(game.getApplicationInfo().sourceDir, Util.GetApkPath());

		// With storage reported as removed, createSubDir returns false and makes no folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(false, GameHost.run("createSubDir|other/"));
		assertFalse(new File(root, "other").exists());
	}
}
