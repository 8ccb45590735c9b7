/* Stand-in for the platform SDK's "register push client" request (not the real SDK). */
package com.ixrorio.hsp.xdr.hsp13.request;

import com.ixrorio.hsp.xdr.XdrMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReqRegisterPushClient extends XdrMessage {
	public long memberNo;
	public int gameNo;
	public int osNo;
	public String deviceToken;
	public String deviceId;

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		out.writeLong(memberNo);
		out.writeInt(gameNo);
		out.writeInt(osNo);
		writeString(out, deviceToken);
		writeString(out, deviceId);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		memberNo = in.readLong();
		gameNo = in.readInt();
		osNo = in.readInt();
		deviceToken = readString(in);
		deviceId = readString(in);
	}
}
