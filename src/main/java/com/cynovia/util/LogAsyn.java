/*
 * Sends one text message as a form POST to a URL, on a background thread, and prints the response
 * body through Debug. The URL and text are fixed in the constructor, and any arguments passed to
 * execute are ignored. The result string goes unused because onPostExecute and onCancelled do
 * nothing.
 */
package com.cynovia.util;

import android.os.AsyncTask;

import com.cynovia.Debug;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class LogAsyn extends AsyncTask<String, String, String> {
	
	private String mUrl;
	private String mText;
	
	public LogAsyn(String _url, String _text) {
		mUrl = _url;
		mText = _text;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected String doInBackground(String... params) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost(mUrl);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        // Fixed destination and type fields go with every message; the text itself goes in the
	        // body field.
	        nameValuePairs.add(new BasicNameValuePair("destination","netmarble.pong.gameLog"));
	        nameValuePairs.add(new BasicNameValuePair("type","queue"));
	        nameValuePairs.add(new BasicNameValuePair("body",mText));
	        
	        UrlEncodedFormEntity ent = new UrlEncodedFormEntity( nameValuePairs, "UTF-8" );
	        httpPost.setEntity(ent);
			
			HttpResponse responsePOST = httpClient.execute(httpPost);
			HttpEntity resEntity = responsePOST.getEntity();
			if (resEntity != null)
			{
				Debug.print(EntityUtils.toString(resEntity));
			}
			else {
				Debug.error("send log error");
			}
		}
		catch (Exception e) {
			// Any exception, including a network failure, gives this result. A response with no
			// entity is logged but still counts as success.
			return "DOWN_RESULT_FAIL";
		}
		
		return "DOWN_RESULT_SUCCESS";
	}

	protected void onPostExecute(String result) {
	}

	protected void onCancelled() {
	}
}
