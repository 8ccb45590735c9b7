/* Stand-in for the notice-board SDK's board settings (not the real SDK): a plain holder. */
package jp.quatenex.common.android.notice.board.model;

public class BoardInfo {
	public String category;
	public String headerTitle;
	public int listSize;
	public int newMarkTerm;
	public boolean includeBody;
	public boolean pcView;
}
