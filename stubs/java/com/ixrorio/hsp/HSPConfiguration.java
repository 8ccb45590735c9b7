/* Stand-in for the platform SDK's configuration (not the real SDK): reads assets/HSPConfiguration.xml
 * (<configuration key="K" value="V"/>) once; tests may override a key with setValue. */
package com.ixrorio.hsp;

import android.content.Context;
import android.util.Log;

import com.ixrorio.hsp.ui.ResourceUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HSPConfiguration {

	private static final String TAG = "HSPConfiguration";
	private static final String ASSET = "HSPConfiguration.xml";
	private static final long DEFAULT_TIMEOUT_TCP = 20L;

	private static HSPConfiguration sInstance;

	private final Map<String, String> mValues = new HashMap<String, String>();

	private HSPConfiguration() {
	}

	public static synchronized HSPConfiguration getInstance(Context context) {
		if (sInstance != null) {
			return sInstance;
		}
		if (context == null) {
			context = ResourceUtil.getContext();
		}
		HSPConfiguration config = new HSPConfiguration();
		if (context == null) {
			// Nothing to read from yet: answer an empty configuration without keeping it.
			return config;
		}
		config.load(context);
		sInstance = config;
		return sInstance;
	}

	private void load(Context context) {
		InputStream is = null;
		try {
			is = context.getAssets().open(ASSET);
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new InputStreamReader(is, "UTF-8"));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "configuration".equals(parser.getName())) {
					String key = parser.getAttributeValue(null, "key");
					if (key != null) {
						mValues.put(key, parser.getAttributeValue(null, "value"));
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot read " + ASSET + ": " + e);
		} finally {
			if (is != null) {
				try { is.close(); } catch (Exception ignored) { }
			}
		}
	}

	public synchronized String getValue(String key) {
		return mValues.get(key);
	}

	public synchronized void setValue(String key, String value) {
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.put(key, value);
		}
	}

	public boolean isRealLaunchingZone() {
		String zone = getValue("HSP_LAUNCHING_ZONE");
		return zone == null || !zone.startsWith("ALPHA");
	}

	public long getTimeoutTCP() {
		String value = getValue("HSP_TIMEOUT_TCP");
		if (value != null) {
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				Log.w(TAG, "bad HSP_TIMEOUT_TCP: " + value);
			}
		}
		return DEFAULT_TIMEOUT_TCP;
	}
}
