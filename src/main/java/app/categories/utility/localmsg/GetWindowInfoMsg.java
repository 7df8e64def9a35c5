/*
 * Asks the Windows services for the information of one window. The id ties the request to the
 * reply that WindowsApi collects, the title holds the window title or process name to look for,
 * and partial selects the raw variant of the request.
 */
package app.categories.utility.localmsg;

public class GetWindowInfoMsg {

	private String id = "";
	private String title = "";
	private boolean partial = false;

	public GetWindowInfoMsg(String id, String title, boolean partial) {
		this.id = id;
		this.title = title;
		this.partial = partial;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isPartial() {
		return partial;
	}

}
