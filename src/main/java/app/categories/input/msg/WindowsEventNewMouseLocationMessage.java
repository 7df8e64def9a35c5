/*
 * Posted when the Windows services report the current mouse location, in reply to a
 * RequestMouseLocation. x and y are screen coordinates in pixels.
 */
package app.categories.input.msg;

public class WindowsEventNewMouseLocationMessage {

	private int x;
	private int y;

	public WindowsEventNewMouseLocationMessage(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

}
