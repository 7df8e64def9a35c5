/*
 * Asks the Windows helper service for information about one file (its icon and details); the
 * answer arrives as a FileInfoReceivedMsg. Holds the absolute path of that file.
 */
package app.os.windows;

public class RequestFileDataMsg {
	private String file;

	public RequestFileDataMsg(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}

}
