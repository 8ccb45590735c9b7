/* Stand-in for the notice-board SDK's configuration (not the real SDK): setters keep their values;
 * the board reads the ones it shows. */
package jp.quatenex.common.android.notice;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;

/**
 * Each value is a static field guarded by the class lock. Several have no getter. setExtras keeps
 * the caller's map itself, and null replaces the starting empty map.
 */
public class LineNoticeConfig {

	private static long sBoardNewCountCacheInterval;
	private static BoardInfo sBoardInfo;
	private static String sAppId;
	private static LineNoticePhase sPhase;
	private static LineNoticeDomain sDomain;
	private static String sUserId;
	private static String sLanguage;
	private static String sCountry;
	private static String sDefaultLanguage;
	private static String sMarketCode;
	private static boolean sIsNewly;
	private static boolean sDebug;
	private static Map<String, Object> sExtras = new HashMap<String, Object>();
	private static int sNotificationOrientation;

	public static synchronized void setBoardNewCountCacheInterval(long seconds) { sBoardNewCountCacheInterval = seconds; }
	public static synchronized void setBoardInfo(BoardInfo boardInfo) { sBoardInfo = boardInfo; }
	public static synchronized void setAppId(String appId) { sAppId = appId; }
	public static synchronized void setPhase(LineNoticePhase phase) { sPhase = phase; }
	public static synchronized void setDomain(LineNoticeDomain domain) { sDomain = domain; }
	public static synchronized void setUserId(String userId) { sUserId = userId; }
	public static synchronized String getUserId() { return sUserId; }
	public static synchronized void setLanguage(String language) { sLanguage = language; }
	public static synchronized String getLanguage() { return sLanguage; }
	public static synchronized void setCountry(String country) { sCountry = country; }
	public static synchronized String getCountry() { return sCountry; }
	public static synchronized void setDefaultLanguage(String language) { sDefaultLanguage = language; }
	public static synchronized String getDefaultLanguage() { return sDefaultLanguage; }
	public static synchronized void setMarketCode(String marketCode) { sMarketCode = marketCode; }
	public static synchronized void setIsNewly(boolean isNewly) { sIsNewly = isNewly; }
	public static synchronized boolean isNewly() { return sIsNewly; }
	public static synchronized void setDebug(boolean debug) { sDebug = debug; }
	public static synchronized void setExtras(Map<String, Object> extras) { sExtras = extras; }
	public static synchronized Map<String, Object> getExtras() { return sExtras; }
	public static synchronized void setNotificationOrientation(int orientation) { sNotificationOrientation = orientation; }
}
