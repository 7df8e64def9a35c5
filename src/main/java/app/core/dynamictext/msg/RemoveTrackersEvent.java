/*
 * Removes the dynamic-text trackers of the button at x, y on the page at pagePath.
 */
package app.core.dynamictext.msg;

public class RemoveTrackersEvent {

	private int x;
	private int y;
	private String pagePath;

	public RemoveTrackersEvent(int x, int y, String pagePath) {
		this.x = x;
		this.y = y;
		this.pagePath = pagePath;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public String getPagePath() {
		return pagePath;
	}
}
