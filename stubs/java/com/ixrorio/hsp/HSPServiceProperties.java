/* Stand-in for the platform SDK's service properties (not the real SDK): a server's address is the
 * HSPConfiguration value stored under the server enum constant's name. */
package com.ixrorio.hsp;

public class HSPServiceProperties {

	public enum HSPServerName {
		HSP_SERVERNAME_GAMESVR
	}

	private final HSPConfiguration mConfiguration;

	HSPServiceProperties(HSPConfiguration configuration) {
		mConfiguration = configuration;
	}

	public String getServerAddress(HSPServerName serverName) {
		if (serverName == null) {
			return null;
		}
		return mConfiguration.getValue(serverName.name());
	}
}
