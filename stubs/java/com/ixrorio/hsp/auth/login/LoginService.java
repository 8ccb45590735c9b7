/* Stand-in for the platform SDK's login service (not the real SDK): the service user id is the
 * signed-in member number ("" when there is none). */
package com.ixrorio.hsp.auth.login;

import com.ixrorio.hsp.HSPCore;

public class LoginService {

	private static final LoginService sInstance = new LoginService();

	public static LoginService getLoginService() {
		return sInstance;
	}

	public String getUserId() {
		HSPCore core = HSPCore.getInstance();
		if (core == null || core.getMemberNo() == 0L) {
			return "";
		}
		return Long.toString(core.getMemberNo());
	}
}
