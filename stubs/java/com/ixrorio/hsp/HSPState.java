/* Stand-in for the platform SDK's session states (not the real SDK). OFFLINE: a login was tried
 * (or the session was suspended or its account reset) but there is no online session. */
package com.ixrorio.hsp;

public enum HSPState {
	HSP_STATE_INIT,
	HSP_STATE_OFFLINE,
	HSP_STATE_ONLINE
}
