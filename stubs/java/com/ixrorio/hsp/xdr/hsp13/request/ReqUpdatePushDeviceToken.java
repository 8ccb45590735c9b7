/* Stand-in for the platform SDK's "update push device token" request (not the real SDK). */
package com.ixrorio.hsp.xdr.hsp13.request;

import com.ixrorio.hsp.xdr.XdrMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReqUpdatePushDeviceToken extends XdrMessage {
	public String oldDeviceToken;
	public String newDeviceToken;
	public String deviceId;

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		writeString(out, oldDeviceToken);
		writeString(out, newDeviceToken);
		writeString(out, deviceId);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		oldDeviceToken = readString(in);
		newDeviceToken = readString(in);
		deviceId = readString(in);
	}
}
