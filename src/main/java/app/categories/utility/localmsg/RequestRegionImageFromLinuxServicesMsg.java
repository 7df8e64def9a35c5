/*
 * Asks the Linux services for a screenshot of one screen region. The id ties the request to the
 * reply that LinuxApi collects; x and y are the region's top-left corner and w and h its width
 * and height, all in screen pixels.
 */
package app.categories.utility.localmsg;

public class RequestRegionImageFromLinuxServicesMsg {

	private String id = "";
	private int x;
	private int y;
	private int w;
	private int h;

	public RequestRegionImageFromLinuxServicesMsg(String id, int x, int y, int w, int h) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public String getId() {
		return id;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

}
