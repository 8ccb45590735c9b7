/* Stand-in for the notice-board SDK's service domain (not the real SDK). */
package jp.quatenex.common.android.notice.model;

public enum LineNoticeDomain {
	LINE3RD
}
