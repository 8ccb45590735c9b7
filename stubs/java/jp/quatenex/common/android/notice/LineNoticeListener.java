/* Stand-in for the notice-board SDK's listener (not the real SDK). */
package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.notification.model.NotificationData;

public interface LineNoticeListener {
	void onShowBanner(NotificationData data);

	void onReceiveAppLink(String linkInfo);
}
