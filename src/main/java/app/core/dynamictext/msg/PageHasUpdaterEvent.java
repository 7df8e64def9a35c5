/*
 * Registers a dynamic-text tracker: the button at x, y on the page at pagePath has an auto updater
 * whose title template is text. enabled tells whether that updater is switched on.
 */
package app.core.dynamictext.msg;

public class PageHasUpdaterEvent {

	private int x;
	private int y;
	private String text;
	private String pagePath;
	private boolean enabled;

	public PageHasUpdaterEvent(int x, int y, String text, String pagePath, boolean enabled) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.pagePath = pagePath;
		this.enabled = enabled;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public String getText() {
		return text;
	}

	public String getPagePath() {
		return pagePath;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
