/* Stand-in for the platform SDK's message header (not the real SDK): status answered by the server, session member (-1 = none). */
package com.ixrorio.hsp.xdr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class XdrHeader {
	public int status;
	public int transactionId;
	public long memberNo = -1;

	void write(DataOutputStream out) throws IOException {
		out.writeInt(status);
		out.writeInt(transactionId);
		out.writeLong(memberNo);
	}

	void read(DataInputStream in) throws IOException {
		status = in.readInt();
		transactionId = in.readInt();
		memberNo = in.readLong();
	}
}
