/* Stand-in for the notice-board SDK's banner notification (not the real SDK): an empty holder. */
package jp.quatenex.common.android.notice.notification.model;

public class NotificationData {
}
