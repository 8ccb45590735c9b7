/* Stand-in for the platform SDK's launching info (not the real SDK): the push server ("lighthouse") URL
 * is configuration key HSP_LIGHTHOUSE_URL. */
package com.ixrorio.hsp.auth.lnc;

import com.ixrorio.hsp.HSPConfiguration;

public class LncInfoManager {

	public static String getLightHouseUrl() {
		return HSPConfiguration.getInstance(null).getValue("HSP_LIGHTHOUSE_URL");
	}
}
