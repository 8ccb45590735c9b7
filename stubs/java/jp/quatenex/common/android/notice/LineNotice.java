/* Stand-in for the notice-board SDK (not the real SDK): after init, showBoard/showBoardContent show a
 * plain AlertDialog on the current activity titled for the board's category (message: category or
 * document id). Before init they only log. */
package jp.quatenex.common.android.notice;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixrorio.hsp.ui.ResourceUtil;

import jp.quatenex.common.android.notice.res.NoticeLanguage;

/**
 * show prefers ResourceUtil's activity over the one given to init. titleKey maps "terms" to
 * board_title_terms_service and any other category to board_title_ plus the category.
 */
public class LineNotice {

	private static final String TAG = "LineNotice";

	private static volatile Activity sActivity;
	private static volatile LineNoticeListener sListener;

	public static void init(Activity activity) {
		sActivity = activity;
	}


	public static void setNoticeListener(LineNoticeListener listener) {
		sListener = listener;
	}


	public static void showBoard(String category) {
		show(category, null);
	}

	public static void showBoardContent(String category, String documentId) {
		show(category, documentId);
	}

	private static void show(final String category, final String documentId) {
		if (sActivity == null) {
			Log.w(TAG, "not initialized; board " + category + " not shown");
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Activity activity = ResourceUtil.getActivity();
				if (activity == null) {
					activity = sActivity;
				}
				if (activity == null || activity.isFinishing()) {
					Log.w(TAG, "no activity; board " + category + " not shown");
					return;
				}
				String title = NoticeLanguage.getString(titleKey(category));
				String message = documentId != null ? documentId : category;
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				Log.i(TAG, "board shown: " + category + (documentId != null ? "/" + documentId : ""));
			}
		});
	}

	private static String titleKey(String category) {
		if ("terms".equals(category)) {
			return "board_title_terms_service";
		}
		return "board_title_" + category;
	}
}
