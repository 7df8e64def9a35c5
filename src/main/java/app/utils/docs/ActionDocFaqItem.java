/*
 * One FAQ link of an action's documentation, read from a "* @faq" doc-comment line: either
 * "url|title" (split into parts) or a bare url whose title the reader derives and sets.
 */
package app.utils.docs;

public class ActionDocFaqItem {

	private String url = "";
	private String title = "";

	public ActionDocFaqItem(String url) {
		this.url = url == null ? "" : url.trim();
	}

	/**
	 * Parts of the "url|title" form: the first is the link, the second (if any) its title.
	 */
	public ActionDocFaqItem(String[] parts) {
		if (parts.length > 0) {
			this.url = parts[0].trim();
		}
		if (parts.length > 1) {
			this.title = parts[1].trim();
		}
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
