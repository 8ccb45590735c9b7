/* Stand-in for the notice-board SDK's server phase (not the real SDK). */
package jp.quatenex.common.android.notice.model;

public enum LineNoticePhase {
	REAL
}
