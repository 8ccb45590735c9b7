/* Stand-in for the platform SDK's service domain check (not the real SDK): the game belongs to the
 * other messenger's domain only when configuration key HSP_OTHER_MESSENGER_DOMAIN is "true" (absent: no). */
package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPConfiguration;

public class HSPServiceDomain {

	public static boolean isKakaoGame() {
		return Boolean.parseBoolean(HSPConfiguration.getInstance(null).getValue("HSP_OTHER_MESSENGER_DOMAIN"));
	}
}
