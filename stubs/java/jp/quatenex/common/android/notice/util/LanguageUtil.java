/* Stand-in for the notice-board SDK's language helper (not the real SDK): ISO codes of a Locale. */
package jp.quatenex.common.android.notice.util;

import java.util.Locale;

public class LanguageUtil {

	public static String getLanguageCode(Locale locale) {
		return locale == null ? "" : locale.getLanguage();
	}

	public static String getCountryCode(Locale locale) {
		return locale == null ? "" : locale.getCountry();
	}
}
