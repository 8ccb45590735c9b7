/* Stand-in for the notice-board SDK's strings (not the real SDK): board titles in Japanese or English
 * (LineNoticeConfig language, else default language); an unknown key answers itself. */
package jp.quatenex.common.android.notice.res;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.notice.LineNoticeConfig;

public class NoticeLanguage {

	private static final Map<String, String> EN = new HashMap<String, String>();
	private static final Map<String, String> JA = new HashMap<String, String>();

	static {
		EN.put("board_title_notice", "Notice");
		EN.put("board_title_help", "Help");
		EN.put("board_title_terms_service", "Terms of Service");
		JA.put("board_title_notice", "お知らせ");
		JA.put("board_title_help", "ヘルプ");
		JA.put("board_title_terms_service", "利用規約");
	}

	public static String getString(String key) {
		String language = LineNoticeConfig.getLanguage();
		if (language == null) {
			language = LineNoticeConfig.getDefaultLanguage();
		}
		Map<String, String> table = "ja".equals(language) ? JA : EN;
		String value = table.get(key);
		return value != null ? value : key;
	}
}
