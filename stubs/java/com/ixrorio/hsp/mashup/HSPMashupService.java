/* Stand-in for the platform SDK's mashup (push registration) server connection (not the real SDK): an in-process server
   keeping push tokens per member and device. initialize opens the "connection" (needs a URL and an active network). */
package com.ixrorio.hsp.mashup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.xdr.XdrMessage;
import com.ixrorio.hsp.xdr.hsp13.request.ReqRegisterPushClient;
import com.ixrorio.hsp.xdr.hsp13.request.ReqUnregisterPushClient;
import com.ixrorio.hsp.xdr.hsp13.request.ReqUpdatePushDeviceToken;
import com.ixrorio.hsp.xdr.hsp13.response.AnsRegisterPushClient;
import com.ixrorio.hsp.xdr.hsp13.response.AnsUnregisterPushClient;
import com.ixrorio.hsp.xdr.hsp13.response.AnsUpdatePushDeviceToken;

import java.util.HashMap;
import java.util.Map;

public final class HSPMashupService {
	public static final int ERROR_INVALID_URL = 4108;
	public static final int ERROR_NETWORK = 4109;

	public static final int STATUS_OK = 0;
	public static final int STATUS_NOT_AUTHORIZED = 1;
	public static final int STATUS_NOT_FOUND = 2;

	private static boolean sConnected;
	private static String sUrl;
	private static long sConnectTimeout;

	/** memberNo -> (deviceId -> token); created on first use (not final, so a host can reset the static state). */
	private static Map<Long, Map<String, String>> sTokens;

	private HSPMashupService() {}

	public static synchronized HSPResult initialize(Context context, boolean withSession, String url, long connectTimeout) {
		if (url == null || url.trim().isEmpty()) {
			return new HSPResult(ERROR_INVALID_URL, "no server url");
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			sConnected = false;
			return new HSPResult(ERROR_NETWORK, "network unavailable");
		}
		sUrl = url;
		sConnectTimeout = connectTimeout;
		sConnected = true;
		return new HSPResult(0, "");
	}

	public static synchronized boolean isConnected() {
		return sConnected;
	}

	/** Tokens the server keeps for a member, deviceId -> token (a copy). */
	public static synchronized Map<String, String> getPushTokens(long memberNo) {
		Map<String, String> devices = tokens().get(memberNo);
		return devices == null ? new HashMap<String, String>() : new HashMap<String, String>(devices);
	}

	private static Map<Long, Map<String, String>> tokens() {
		if (sTokens == null) {
			sTokens = new HashMap<Long, Map<String, String>>();
		}
		return sTokens;
	}

	/** The server side: one encoded request in, the encoded answer out (null for an unknown request). */
	public static synchronized byte[] handle(byte[] reqData) {
		String type = XdrMessage.typeOf(reqData);
		XdrMessage req;
		XdrMessage ans;
		if ("ReqRegisterPushClient".equals(type)) {
			ReqRegisterPushClient r = new ReqRegisterPushClient();
			r.decode(reqData);
			req = r;
			ans = new AnsRegisterPushClient();
			if (r.header.memberNo != r.memberNo || r.deviceToken == null || r.deviceToken.isEmpty()) {
				ans.header.status = STATUS_NOT_AUTHORIZED;
			} else {
				Map<String, String> devices = tokens().get(r.memberNo);
				if (devices == null) {
					devices = new HashMap<String, String>();
					tokens().put(r.memberNo, devices);
				}
				devices.put(String.valueOf(r.deviceId), r.deviceToken);
				ans.header.status = STATUS_OK;
			}
		} else if ("ReqUpdatePushDeviceToken".equals(type)) {
			ReqUpdatePushDeviceToken r = new ReqUpdatePushDeviceToken();
			r.decode(reqData);
			req = r;
			ans = new AnsUpdatePushDeviceToken();
			ans.header.status = STATUS_NOT_FOUND;
			for (Map<String, String> devices : tokens().values()) {
				for (Map.Entry<String, String> e : devices.entrySet()) {
					if (e.getValue().equals(r.oldDeviceToken) && e.getKey().equals(String.valueOf(r.deviceId))) {
						e.setValue(r.newDeviceToken);
						ans.header.status = STATUS_OK;
					}
				}
			}
		} else if ("ReqUnregisterPushClient".equals(type)) {
			ReqUnregisterPushClient r = new ReqUnregisterPushClient();
			r.decode(reqData);
			req = r;
			ans = new AnsUnregisterPushClient();
			Map<String, String> devices = tokens().get(r.memberNo);
			if (r.header.memberNo != r.memberNo) {
				ans.header.status = STATUS_NOT_AUTHORIZED;
			} else if (devices == null || devices.remove(String.valueOf(r.deviceId)) == null) {
				ans.header.status = STATUS_NOT_FOUND;
			} else {
				ans.header.status = STATUS_OK;
			}
		} else {
			return null;
		}
		ans.header.transactionId = req.header.transactionId;
		return ans.encode();
	}
}
