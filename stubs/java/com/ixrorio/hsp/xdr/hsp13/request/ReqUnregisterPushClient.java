/* Stand-in for the platform SDK's "unregister push client" request (not the real SDK). */
package com.ixrorio.hsp.xdr.hsp13.request;

import com.ixrorio.hsp.xdr.XdrMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReqUnregisterPushClient extends XdrMessage {
	public long memberNo;
	public int gameNo;
	public String deviceId;

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		out.writeLong(memberNo);
		out.writeInt(gameNo);
		writeString(out, deviceId);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		memberNo = in.readLong();
		gameNo = in.readInt();
		deviceId = readString(in);
	}
}
