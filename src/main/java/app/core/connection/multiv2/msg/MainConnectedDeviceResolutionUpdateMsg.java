/*
 * Posted when the main device reports its button field size in the handshake, so the page
 * editor can preview pages at that resolution.
 */
package app.core.connection.multiv2.msg;

public class MainConnectedDeviceResolutionUpdateMsg {

	private int width;
	private int height;

	public MainConnectedDeviceResolutionUpdateMsg(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
