/* Stand-in for the platform SDK's messenger API (not the real SDK): answers from an in-memory messenger account
 * list, the signed-in member (whose member number is HSPCore's) plus friends, fed by tests with
 * HSPLine.setAccounts(myMid, myDisplayName, myPhotoUrl, friends). Without an online session
 * (HSPCore state not ONLINE) every call answers 4105. Callbacks run on the main thread. */
package com.ixrorio.hsp.line;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSPLine {

	public interface HSPRegisterLineTimelineActivityCB {
		void onLineTimelineActivityRegistered(HSPResult result);
	}

	public interface HSPQueryMidsCB {
		void onMidsReceive(Map<Long, String> mids, HSPResult result);
	}

	public interface HSPQueryLineFriendsCB {
		void onFriendsReceive(List<HSPLineProfile> lineFriends, int totalFriendCount, HSPResult result);
	}

	public interface HSPSendAppLinkMessageCB {
		void onMessageSend(HSPResult result);
	}

	private static final String TAG = "HSPLine";

	private static final class Accounts {
		final String myMid;
		final String myDisplayName;
		final String myPhotoUrl;
		final List<HSPLineProfile> friends;

		Accounts(String myMid, String myDisplayName, String myPhotoUrl, List<HSPLineProfile> friends) {
			this.myMid = myMid;
			this.myDisplayName = myDisplayName;
			this.myPhotoUrl = myPhotoUrl;
			this.friends = Collections.unmodifiableList(new ArrayList<HSPLineProfile>(friends));
		}
	}

	// Default session: a local user and a few friends, two of them without a game account.
	private static volatile Accounts sAccounts = new Accounts("u0001", "Player", photo("u0001"),
			Arrays.asList(
					new HSPLineProfile(100000001L, "u1234", "Aoi", photo("u1234")),
					new HSPLineProfile(100000002L, "u5678", "Ren", photo("u5678")),
					new HSPLineProfile(-1L, "u9012", "Mika", photo("u9012")),
					new HSPLineProfile(-1L, "u3456", "Sora", photo("u3456"))));

	private static String photo(String mid) {
		return "http://profile.invalid/" + mid + ".png";
	}

	/** The one call tests use to replace the messenger account list (the signed-in member and friends). */
	public static void setAccounts(String myMid, String myDisplayName, String myPhotoUrl, List<HSPLineProfile> friends) {
		sAccounts = new Accounts(myMid, myDisplayName, myPhotoUrl,
				friends == null ? new ArrayList<HSPLineProfile>() : friends);
	}

	/** The signed-in member's messenger profile; its member number is HSPCore's current one. */
	public static HSPLineProfile getMyLineProfile() {
		Accounts a = sAccounts;
		HSPCore core = HSPCore.getInstance();
		return new HSPLineProfile(core == null ? 0L : core.getMemberNo(), a.myMid, a.myDisplayName, a.myPhotoUrl);
	}

	private static boolean isOnline() {
		HSPCore core = HSPCore.getInstance();
		return core != null && core.getState() == HSPState.HSP_STATE_ONLINE;
	}

	private static HSPResult needLogin() {
		return new HSPResult(HSPResult.CODE_NEED_LOGIN, "login required");
	}

	private static HSPResult ok() {
		return new HSPResult(HSPResult.CODE_SUCCESS, "");
	}

	private static void onMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void registerLineTimelineActivity(long templateId, List<Long> objIds, Map<String, String> dynamicObjs,
			String title, String text, String subText, String aTargetUrl, String iTargetUrl, String aMarketUrl,
			String iMarketUrl, String thumbnailUrl, int thumbnailWidth, int thumbnailHeight,
			final HSPRegisterLineTimelineActivityCB cb) {
		final HSPResult result;
		if (!isOnline()) {
			result = needLogin();
		} else {
			Log.i(TAG, "timeline activity registered: template=" + templateId + " title=" + title
					+ " text=" + text + " objects=" + dynamicObjs);
			result = ok();
		}
		onMain(new Runnable() {
			@Override
			public void run() {
				if (cb != null) cb.onLineTimelineActivityRegistered(result);
			}
		});
	}

	public static void queryMids(List<Long> memberNos, final HSPQueryMidsCB cb) {
		final HSPResult result;
		final Map<Long, String> mids;
		if (!isOnline()) {
			result = needLogin();
			mids = null;
		} else if (memberNos == null) {
			result = new HSPResult(HSPResult.CODE_INVALID_PARAMETER, "memberNos is null");
			mids = null;
		} else {
			Accounts a = sAccounts;
			long me = HSPCore.getInstance().getMemberNo();
			mids = new HashMap<Long, String>();
			for (Long memberNo : memberNos) {
				if (memberNo == null || memberNo.longValue() == -1L) {
					continue;
				}
				if (memberNo.longValue() == me) {
					mids.put(memberNo, a.myMid);
					continue;
				}
				for (HSPLineProfile friend : a.friends) {
					if (friend.getMemberNo() == memberNo.longValue()) {
						mids.put(memberNo, friend.getMid());
						break;
					}
				}
			}
			result = ok();
		}
		onMain(new Runnable() {
			@Override
			public void run() {
				if (cb != null) cb.onMidsReceive(mids, result);
			}
		});
	}

	public static void queryLineFriends(int offset, int count, final HSPQueryLineFriendsCB cb) {
		final HSPResult result;
		final List<HSPLineProfile> page = new ArrayList<HSPLineProfile>();
		int total = 0;
		if (!isOnline()) {
			result = needLogin();
		} else if (offset < 0 || count <= 0) {
			result = new HSPResult(HSPResult.CODE_INVALID_PARAMETER, "offset " + offset + ", count " + count);
		} else {
			List<HSPLineProfile> friends = sAccounts.friends;
			total = friends.size();
			for (int i = offset; i < total && i < offset + count; i++) {
				page.add(friends.get(i));
			}
			result = ok();
		}
		final int totalCount = total;
		onMain(new Runnable() {
			@Override
			public void run() {
				if (cb != null) cb.onFriendsReceive(page, totalCount, result);
			}
		});
	}

	public static void sendAppLinkMessageWithMid(List<String> receiverMids, String message, Object linkParams,
			String linkText, String altText, String shortcut, Object androidParams, Object iosParams,
			final HSPSendAppLinkMessageCB cb) {
		HSPResult result;
		if (!isOnline()) {
			result = needLogin();
		} else if (receiverMids == null || receiverMids.isEmpty()) {
			result = new HSPResult(HSPResult.CODE_INVALID_PARAMETER, "no receiver");
		} else {
			result = ok();
			List<HSPLineProfile> friends = sAccounts.friends;
			for (String mid : receiverMids) {
				boolean known = false;
				for (HSPLineProfile friend : friends) {
					if (friend.getMid() != null && friend.getMid().equals(mid)) {
						known = true;
						break;
					}
				}
				if (!known) {
					result = new HSPResult(HSPResult.CODE_UNKNOWN_RECEIVER, "unknown receiver mid: " + mid);
					break;
				}
			}
			if (result.isSuccess()) {
				Log.i(TAG, "app link message sent to " + receiverMids + ": " + message + " (alt " + altText
						+ ", shortcut " + shortcut + ")");
			}
		}
		final HSPResult r = result;
		onMain(new Runnable() {
			@Override
			public void run() {
				if (cb != null) cb.onMessageSend(r);
			}
		});
	}
}
