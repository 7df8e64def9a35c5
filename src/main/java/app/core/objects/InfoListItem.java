/*
 * One row of an information list: a description, the value shown beside it and, optionally, a
 * web address that a click on the value opens (without one the value is copied instead).
 */
package app.core.objects;

public class InfoListItem {

	private String desc;
	private String val;
	private String destination;

	public InfoListItem(String desc, String val) {
		this(desc, val, null);
	}

	public InfoListItem(String desc, String val, String destination) {
		this.desc = desc;
		this.val = val;
		this.destination = destination;
	}

	public String getDesc() {
		return desc;
	}

	public String getVal() {
		return val;
	}

	/**
	 * Address opened on click, or null when the value should be copied to the clipboard.
	 */
	public String getDestination() {
		return destination;
	}
}
