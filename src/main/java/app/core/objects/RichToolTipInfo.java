/*
 * Holds the header html, body html and documentation address for one rich tooltip, built from JSON
 * by fromJson. It also keeps a reference count and at most one window showing the tooltip. Callers
 * raise and lower the count, and hideWindows hides the window and forgets it.
 */
package app.core.objects;

import app.core.views.RichToolTip;

import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * Tracks the info for a single rich tool tip
 */
public class RichToolTipInfo {
	private String headerText = "";
	private String body = "";
	private String documentationLink = "";
	
	private Stage window = null;
	private int references = 0;
	
	/**
	 * Get the header html
	 * @return
	 */
	public String getHeaderText() {
		return headerText;
	}
	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}
	
	/**
	 * Get the description html
	 * @return
	 */
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	
	/**
	 * Documentation web address
	 * @return
	 */
	public String getDocumentationLink() {
		return documentationLink;
	}
	public void setDocumentationLink(String documentationLink) {
		this.documentationLink = documentationLink;
	}
	
	
	public static RichToolTipInfo fromJson(JSONObject json) {
		RichToolTipInfo info = new RichToolTipInfo();
		info.setHeaderText(json.optString("title", ""));
		info.setBody(json.optString("body", ""));
		// Unlike the two keys above, this passes no default, so org.json returns an empty string
		// when "docUrl" is missing.
		info.setDocumentationLink(json.optString("docUrl"));
		return info;
	}
	
	
	// Handling reference counting
	public void incRef() { references += 1; }
	public int getRefCount() { return references; }
	/**
	 * The count is not clamped here and can go below zero.
	 */
	public void decrementRef() { references -= 1; }
	public void hideWindows() {
		if (window != null) {
			window.hide();
		}
		// Cleared even when nothing was shown, so a second call does nothing.
		window = null;
	}
	public void addWindow(RichToolTip t) {
		// Replaces any earlier window, so hideWindows reaches only the one added last.
		window = t;
	}

	public void clearReferences() {
		references = 0;
	}
}
