/*
 * Tests the local notification path. startAlram arguments run as GameHost commands, the alarm it
 * sets is read and fired through the shadow AlarmManager, and the shown notification and
 * badge-count broadcasts are checked. The tests expect sound and vibration at hour 14 and neither
 * at hour 2, so the default time zone is changed to pick the local hour. The @After hook restores
 * the zone saved when the test object was made.
 */
package com.cynovia.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.quatenex.SJLGPPP.GameHost;
import jp.quatenex.SJLGPPP.gameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Local push: startAlram sets an alarm; when it fires localpushService shows the notification with the badge count. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static Notification shown() {
		// Reads the notification posted under pushNotification.NOTIFICATION_ID, which is the one
		// most recently shown under that id.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(pushNotification.NOTIFICATION_ID);
	}

	private static List<Integer> badges() {
		List<Integer> out = new ArrayList<Integer>();
		// Collects badge counts in broadcast order from every BADGE_COUNT_UPDATE intent, checking
		// that each names this package and gameActivity. A missing count reads as -1.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
				assertEquals("jp.quatenex.SJLGPPP", i.getStringExtra("badge_count_package_name"));
				assertEquals("jp.quatenex.SJLGPPP.gameActivity", i.getStringExtra("badge_count_class_name"));
				out.add(i.getIntExtra("badge_count", -1));
			}
		}
		return out;
	}

	/** Sets the default time zone so that the local hour now is the given one (what Calendar.getInstance reads). */
	private static void localHour(int hour) {
		// Example: UTC hour 20 and wanted hour 2 give (2-20)%24 = -18, then +36 = 18, %24 = 18,
		// -12 = 6, so GMT+06:00, and 20+6 = 26 is hour 2. Adding 12 and taking 12 off keeps the
		// offset in -12..11.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int offset = ((hour - utc) % 24 + 24 + 12) % 24 - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	@Test
	public void alarmFiresNotificationWithBadge() throws Exception {
		localHour(14);
		GameHost.launch(true);
		long before = System.currentTimeMillis();
		// As the assertions show, the arguments are seconds, title, text and request code, with
		// %20 standing for spaces.
		GameHost.run("startAlram|60|Come%20back|Hearts%20are%20full|1");
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger is 60 s after some moment between before and the command's return.
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		assertEquals(1, shadowOf(alarm.operation).getRequestCode());

		alarms().fireAlarm(alarm);
		GameHost.settle();
		Notification n = shown();
		assertEquals("Come back", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hearts are full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// number holds the pending count, 1 after the first alarm.
		assertEquals(1, n.number);
		// At hour 14 both the sound and vibration defaults are set.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

		// A second one counts on from the pending count; the launch broadcast 0 first.
		GameHost.run("startAlram|1|x|y|5");
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		GameHost.settle();
		// Request code 5 differs from the first alarm's, yet the same notification id is reused
		// and its number reaches 2.
		assertEquals(2, shown().number);
		assertEquals(List.of(0, 1, 2), badges());
	}

	@Test
	public void localMessageAtNightIsQuiet() throws Exception {
		localHour(2);
		GameHost.launch(true);
		GameHost.run("startAlram|5|Night|Sleep|0");
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		GameHost.settle();
		assertEquals("Night", shown().extras.getString(Notification.EXTRA_TITLE));
		// At hour 2 the notification is still shown, but without sound or vibration.
		assertEquals(0, shown().defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
	}

	@Test
	public void resumeResetsBadgeAndCancelsCodesZeroAndOne() throws Exception {
		GameHost.launch(true);
		GameHost.run("startAlram|60|a|b|0");
		GameHost.run("startAlram|60|a|b|1");
		GameHost.run("startAlram|60|a|b|2");
		// Only one of the three alarms fires, so one notification is pending.
		alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
		GameHost.settle();
		assertEquals(1, gameActivity.getPendingNotificationsCount());

		// Resume resets the pending count and the badge to 0 and cancels the alarms with request
		// codes 0 and 1, leaving only code 2.
		GameHost.game().pause().resume();
		GameHost.settle();
		assertEquals(0, gameActivity.getPendingNotificationsCount());
		assertEquals(List.of(0, 1, 0), badges());
		List<ScheduledAlarm> left = alarms().getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals(2, shadowOf(left.get(0).operation).getRequestCode());
	}
}
