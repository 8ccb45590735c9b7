/* Stand-in for the platform SDK's result object (not the real SDK): a code (0 = success) and a detail text. */
package com.ixrorio.hsp;

public class HSPResult {

	public static final int CODE_SUCCESS = 0;
	/** The call needs an online session: log in, then call again. */
	public static final int CODE_NEED_LOGIN = 4105;
	/** The device has no active connected network (login, account reset). */
	public static final int CODE_NETWORK_UNAVAILABLE = 0x00010001;
	/** A required argument is missing or out of range. */
	public static final int CODE_INVALID_PARAMETER = 0x00010002;
	/** A message receiver mid is not among the signed-in member's messenger friends. */
	public static final int CODE_UNKNOWN_RECEIVER = 0x00030001;

	private final int mCode;
	private final String mDetail;

	public HSPResult(int code, String detail) {
		mCode = code;
		mDetail = detail == null ? "" : detail;
	}

	public boolean isSuccess() {
		return mCode == CODE_SUCCESS;
	}

	public int getCode() {
		return mCode;
	}

	public String getDetail() {
		return mDetail;
	}

	@Override
	public String toString() {
		return "HSPResult(" + mCode + ", " + mDetail + ")";
	}
}
