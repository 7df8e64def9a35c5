/*
 * Removes every dynamic-text tracker of the page at the given path.
 */
package app.core.dynamictext.msg;

public class ClearTrackersForPageEvent {

	private String path;

	public ClearTrackersForPageEvent(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
