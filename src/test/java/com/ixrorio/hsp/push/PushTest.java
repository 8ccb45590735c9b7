/*
 * Checks the push flow that login starts: subscribing to the push service, sending its token to
 * the server, saving it in preferences, and delivering messages. The tests read three places: the
 * server's token map for the member, the HSP_SERVICE_ preferences named after the service id, and
 * the shadowed notification manager. device sets whether the app process is in front and whether
 * the screen is on, which decides whether a message goes to listeners or to a toast, an alert
 * screen and a notification. send passes a message with extra data {"k":"v"} to the push service
 * and settles so the delivery runs.
 */
package com.ixrorio.hsp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.mashup.HSPMashupService;
import com.ixrorio.hsp.ui.PushAlertActivity;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.nhn.npush.NPushService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.SJLGPPP.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Platform push, started by the push service stand-in after a login. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Service id used for the token, for the preferences file name and for the saved ServiceId.
	 */
	private static final String SERVICE = "SJLGPPP";
	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences saved() {
		return app.getSharedPreferences("HSP_SERVICE_" + SERVICE, Context.MODE_PRIVATE);
	}

	private Map<String, String> server() {
		// Server token map of the current member, keyed by device id.
		return HSPMashupService.getPushTokens(HSPCore.getInstance().getMemberNo());
	}

	private ShadowNotificationManager bar() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String appName() {
		return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
	}

	/** Launches, logs in (which subscribes) and answers the token the push service issued. */
	private String loggedIn() throws Exception {
		GameHost.launch(true);
		GameHost.run("login");
		return NPushService.getToken(SERVICE);
	}

	private void send(String message) {
		NPushService.sendMessage(app, NPushService.getToken(SERVICE), message, "{\"k\":\"v\"}");
		GameHost.settle();
	}

	private void device(boolean inFront, boolean screenOn) {
		// A single process entry for this package, whose importance sets foreground or background.
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		p.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// setProcesses replaces the whole list, so each call sets the full state.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(p));
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
	}

	@Test
	public void loginSubscribesAndRegistersTokenThenOfflineChangeUpdatesIt() throws Exception {
		String token = loggedIn();
		assertEquals("LINE." + SERVICE + ".1", token);
		String deviceId = HSPUtil.getUniqueDeviceID();
		// The server holds exactly one entry, mapping this device to this token.
		assertEquals(Map.of(deviceId, token), server());
		assertEquals(deviceId, saved().getString("DeviceId", null));
		assertEquals(token, saved().getString("OrgToken", null));
		assertEquals(20000L, saved().getLong("20", 0));
		assertEquals("http://127.0.0.1:8080/lighthouse", saved().getString("lightHouseUrl", null));
		SharedPreferences names = app.getSharedPreferences("PushService", Context.MODE_PRIVATE);
		assertEquals(appName(), names.getString("AppName", null));
		assertEquals(SERVICE, names.getString("ServiceId", null));

		// Paused (suspended, offline): a new token from the push service is sent to the server as an update.
		GameHost.game().pause();
		GameHost.settle();
		NPushService.refreshToken(app, SERVICE);
		GameHost.settle();
		String newToken = NPushService.getToken(SERVICE);
		// The server entry is replaced rather than added to: still one device.
		assertEquals(Map.of(deviceId, newToken), server());
		assertEquals(newToken, saved().getString("OrgToken", null));
	}

	@Test
	public void unsubscribeClearsNamesAndAccountResetClearsToken() throws Exception {
		loggedIn();
		// true means the unsubscribe started; settle lets it finish before the names are read.
		assertTrue(HSPPushManager.getInstance().requestUnsubscribe(app));
		GameHost.settle();
		SharedPreferences names = app.getSharedPreferences("PushService", Context.MODE_PRIVATE);
		// The names are blanked to empty strings rather than removed.
		assertEquals("", names.getString("AppName", null));
		assertEquals("", names.getString("ServiceId", null));
		assertEquals("", names.getString("LauncherAction", null));
		assertNull(NPushService.getToken(SERVICE));

		// Account reset (push off, so the login after it subscribes no more): the server and the saved token are cleared.
		long member = HSPCore.getInstance().getMemberNo();
		HSPMessage.setPushNotification(false);
		GameHost.run("unregister");
		// Uses the member number saved before unregister, because the reset changes the current
		// member.
		assertTrue(HSPMashupService.getPushTokens(member).isEmpty());
		assertEquals("", saved().getString("OrgToken", null));
		assertEquals("", saved().getString("DeviceId", null));
	}

	@Test
	public void messageInFrontGoesToEveryListener() throws Exception {
		loggedIn();
		device(true, true);
		List<Map<String, Object>> got = new ArrayList<Map<String, Object>>();
		// One listener leaves from inside its first message; the others still get that one.
		HSPPushManager.getInstance().addPushNotificationReceiveListener(new HSPMessage.HSPReceivePushNotificationListener() {
			@Override
			public void onPushNotificationReceive(Map<String, Object> pushData) {
				got.add(pushData);
				// It removes itself during its own call; the count of 3 below shows that the other
				// two still get that message.
				HSPPushManager.getInstance().removePushNotificationReceiveListener(this);
			}
		});
		// Each got::add makes a separate object, so the two registrations stay two listeners.
		HSPPushManager.getInstance().addPushNotificationReceiveListener(got::add);
		HSPPushManager.getInstance().addPushNotificationReceiveListener(got::add);
		send("{\"content\":\"Hi\",\"badge\":3,\"id\":7}");
		assertEquals(3, got.size());
		// The extra data's k is merged into the message fields, and numbers stay integers.
		assertEquals(Map.of("content", "Hi", "badge", 3, "id", 7, "k", "v"), got.get(0));
		send("{\"content\":\"Again\"}");
		// The second message reaches only the two remaining listeners: 3 + 2 = 5.
		assertEquals(5, got.size());
		// In front with the screen on, nothing goes to the notification bar or to a toast.
		assertTrue(bar().getAllNotifications().isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());

		// Push switched off in the game's preferences: dropped.
		PreferenceUtil.getPreferencesWithGameNo(app).edit().putBoolean("usePush", false).commit();
		// Moved behind so that the drop is not the in-front path; still no listener call,
		// notification or toast.
		device(false, true);
		send("{\"content\":\"Off\",\"id\":8}");
		assertEquals(5, got.size());
		assertTrue(bar().getAllNotifications().isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messageBehindShowsToastOrAlertAndNotification() throws Exception {
		loggedIn();
		List<Map<String, Object>> got = new ArrayList<Map<String, Object>>();
		// This listener must stay empty, because messages sent while behind or with the screen off
		// skip the listeners.
		HSPPushManager.getInstance().addPushNotificationReceiveListener(got::add);
		device(false, true);
		send("{\"content\":\"Hi\",\"badge\":3,\"id\":7}");
		// Behind with the screen on: a toast with the content, and a notification under the
		// message id.
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
		Notification n = bar().getNotification(7);
		assertEquals(appName(), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// In front but the screen off: the alert screen instead of a toast.
		device(true, false);
		send("{\"content\":\"Wake\",\"id\":9}");
		assertTrue(GameHost.top() instanceof PushAlertActivity);
		assertEquals(appName(), ((TextView) GameHost.find("hsp.push.alert.title")).getText().toString());
		assertEquals("Wake", ((TextView) GameHost.find("hsp.push.alert.message")).getText().toString());
		assertEquals("Wake", bar().getNotification(9).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A tap on the older notification opens the game with that push's data.
		assertTrue(shadowOf(bar().getNotification(7).contentIntent).getSavedIntent().getStringExtra("message").contains("Hi"));

		// Not JSON, or no message at all: id 0 and no text.
		send("plain words");
		// Text that is not JSON gives a notification with id 0 and no body text.
		assertNull(bar().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
		// Notification 0 was cancelled just before, so this check reads the one made for the null
		// message.
		send(null);
		assertNull(bar().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT));
		// None of the messages in this test reached the listener.
		assertTrue(got.isEmpty());
	}
}
