/*
 * Asks the Windows services to bring a window to the front. The tokens string holds the compare
 * mode, the process name and the window title, separated by the record separator character
 * (U+001E), and is sent to the services as it is.
 */
package app.categories.utility.localmsg;

public class ActivateWindowMsg {

	private String tokens = "";

	public ActivateWindowMsg(String tokens) {
		this.tokens = tokens;
	}

	public String getTokens() {
		return tokens;
	}

}
