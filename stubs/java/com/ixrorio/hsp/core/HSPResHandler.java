/* Stand-in for the platform SDK's server response handler (not the real SDK): called with the result and the encoded answer. */
package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPResult;

public interface HSPResHandler {
	void onReceive(Object context, HSPResult result, byte[] resData);
}
