/* Stand-in for the platform SDK's messenger profile (not the real SDK): a messenger account of the in-memory list
 * kept by HSPLine; member number -1 = a messenger friend without a game account. */
package com.ixrorio.hsp.line;

public class HSPLineProfile {

	private final long mMemberNo;
	private final String mMid;
	private final String mDisplayName;
	private final String mPhotoUrl;

	public HSPLineProfile(long memberNo, String mid, String displayName, String photoUrl) {
		mMemberNo = memberNo;
		mMid = mid;
		mDisplayName = displayName;
		mPhotoUrl = photoUrl;
	}

	public long getMemberNo() {
		return mMemberNo;
	}

	public String getMid() {
		return mMid;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getPhotoUrl(boolean thumbnail) {
		return mPhotoUrl;
	}

	@Override
	public String toString() {
		return "HSPLineProfile(" + mMemberNo + ", " + mMid + ", " + mDisplayName + ")";
	}
}
