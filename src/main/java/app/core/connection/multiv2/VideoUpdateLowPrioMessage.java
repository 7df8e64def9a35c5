/*
 * One ready-to-send line for a device that may wait behind all other messages. The button
 * position lets the connection keep only the newest queued line per button.
 */
package app.core.connection.multiv2;

public class VideoUpdateLowPrioMessage {

	private String msg;
	private int btnX;
	private int btnY;

	public VideoUpdateLowPrioMessage(String msg, int btnX, int btnY) {
		this.msg = msg;
		this.btnX = btnX;
		this.btnY = btnY;
	}

	public String getMsg() {
		return msg;
	}

	public int getBtnX() {
		return btnX;
	}

	public int getBtnY() {
		return btnY;
	}
}
