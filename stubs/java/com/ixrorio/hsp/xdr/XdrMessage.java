/* Stand-in for the platform SDK's wire message base (not the real SDK): type name, header, then the message's own fields. */
package com.ixrorio.hsp.xdr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class XdrMessage {
	public XdrHeader header = new XdrHeader();

	protected void writeBody(DataOutputStream out) throws IOException {}

	protected void readBody(DataInputStream in) throws IOException {}

	public byte[] encode() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(getClass().getSimpleName());
			header.write(out);
			writeBody(out);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Fills this message from data; throws IllegalArgumentException if data is not this message type. */
	public void decode(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			String type = in.readUTF();
			if (!type.equals(getClass().getSimpleName())) {
				throw new IllegalArgumentException("expected " + getClass().getSimpleName() + ", got " + type);
			}
			header.read(in);
			readBody(in);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String typeOf(byte[] data) {
		try {
			return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		} catch (IOException e) {
			return null;
		}
	}

	protected static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) out.writeUTF(s);
	}

	protected static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
