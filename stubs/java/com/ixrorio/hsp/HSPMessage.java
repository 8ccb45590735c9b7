/* Stand-in for the platform SDK's messaging switch (not the real SDK): keeps the push notification flag
 * that HSPCore reads after login (subscribe when on). */
package com.ixrorio.hsp;

import java.util.Map;

public class HSPMessage {

	public interface HSPReceivePushNotificationListener {
		void onPushNotificationReceive(Map<String, Object> pushData);
	}

	private static volatile boolean sPushNotification = false;

	public static void setPushNotification(boolean enable) {
		sPushNotification = enable;
	}

	public static boolean isPushNotification() {
		return sPushNotification;
	}
}
