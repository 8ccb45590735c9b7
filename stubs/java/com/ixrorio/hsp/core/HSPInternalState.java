/* Stand-in for the platform SDK's internal state (not the real SDK): a non-blocking "busy" lock flag
 * (lock/unlock may come from different threads, unlock without lock is harmless) and the current
 * internal state number. */
package com.ixrorio.hsp.core;

public class HSPInternalState {

	public static final int HSP_STATE_INIT = 0;
	public static final int HSP_STATE_MASHUP_ONLINE = 1;

	private static volatile boolean sLocked = false;
	private static volatile int sCurrentState = HSP_STATE_INIT;

	public static void lock() {
		sLocked = true;
	}

	public static void unlock() {
		sLocked = false;
	}


	public static synchronized void setCurrentStateWithUnlock(int state) {
		sCurrentState = state;
		sLocked = false;
	}

}
