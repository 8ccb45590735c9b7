/*
 * Posts one form field to a fixed URL on a background thread and passes the outcome to
 * Natives.onRecvPacket on the game's GL thread. doInBackground stores the response body in mData
 * and returns a status code. onPostExecute then reads both, so the callback runs only after the
 * request ends. onCancelled instead reports status 3 with an empty body.
 */
package com.cynovia.util;

import android.os.AsyncTask;

import com.cynovia.Debug;
import com.cynovia.kakao.Natives;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.SJLGPPP.gameActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpPacketAsyn extends AsyncTask<String, String, Integer> {
	
	private String mUrl;
	private String mData;
	
	public HttpPacketAsyn(String url) {
		mUrl = url;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Only params[0] is sent, as the "ep" field. The status is 0 when a body was read, 1 when the
	 * response had no entity, and 2 for any exception.
	 */
	protected Integer doInBackground(String... params) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			// Connecting may take up to 5000 ms and each read up to 10000 ms; exceeding either
			// throws, giving status 2.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			
	        HttpPost httpPost = new HttpPost(mUrl);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("ep",params[0]));
			
	        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
			httpPost.setEntity(ent);
			
			HttpResponse responsePOST = httpClient.execute(httpPost);
			HttpEntity resEntity = responsePOST.getEntity();
			if (resEntity != null)
			{
				mData = EntityUtils.toString(resEntity);
				return 0;
			}
			else {
				Debug.error("resEntity null");
				return 1;
			}
		}
		catch (Exception e) {
			return 2;
		}
	}

	protected void onPostExecute(Integer result) {
		// Copied into final locals so the anonymous Runnable can capture them.
		final int resultCode = result;
		// For statuses 1 and 2 mData is never assigned, so a new task passes null here.
		final String data = mData;
		final String url = mUrl;
		gameActivity.getInstance().runOnGLThread(new Runnable() {
		       public void run() {
		    	   Natives.onRecvPacket(resultCode, data, url);
		       }
		    });
	}

	protected void onCancelled() {
		final String url = mUrl;
		gameActivity.getInstance().runOnGLThread(new Runnable() {
		       public void run() {
				  Natives.onRecvPacket(3, "", url);
		       }
		    });
	}
}
