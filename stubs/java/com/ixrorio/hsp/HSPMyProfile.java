/* Stand-in for the platform SDK's own-profile API (not the real SDK): answers the signed-in member from
 * the in-memory messenger account list (HSPLine.setAccounts); offline it answers 4105. */
package com.ixrorio.hsp;

import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.line.HSPLine;
import com.ixrorio.hsp.line.HSPLineProfile;

public class HSPMyProfile {

	public interface HSPLoadMyProfileCB {
		void onMyProfileLoad(HSPMyProfile myProfile, HSPResult result);
	}

	private final long mMemberNo;
	private final String mNickname;
	private final String mProfileImageUrl;

	private HSPMyProfile(long memberNo, String nickname, String profileImageUrl) {
		mMemberNo = memberNo;
		mNickname = nickname;
		mProfileImageUrl = profileImageUrl;
	}

	public static void loadMyProfile(final HSPLoadMyProfileCB cb) {
		final HSPMyProfile profile;
		final HSPResult result;
		HSPCore core = HSPCore.getInstance();
		if (core == null || core.getState() != HSPState.HSP_STATE_ONLINE) {
			profile = null;
			result = new HSPResult(HSPResult.CODE_NEED_LOGIN, "login required");
		} else {
			HSPLineProfile me = HSPLine.getMyLineProfile();
			profile = new HSPMyProfile(me.getMemberNo(), me.getDisplayName(), me.getPhotoUrl(true));
			result = new HSPResult(HSPResult.CODE_SUCCESS, "");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (cb != null) {
					cb.onMyProfileLoad(profile, result);
				}
			}
		});
	}

	public long getMemberNo() {
		return mMemberNo;
	}

	public String getNickname() {
		return mNickname;
	}

	public String getProfileImageURL(boolean thumbnail) {
		return mProfileImageUrl;
	}
}
