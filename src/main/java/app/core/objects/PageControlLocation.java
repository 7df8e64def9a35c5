/*
 * Pairs a page name with a GridLocation, and getX and getY read straight through to that held
 * location.
 */
package app.core.objects;

/**
 * This object is used to hold a Page, x index, y index.
 */
public class PageControlLocation {

	private String page = "";
	private GridLocation location = new GridLocation(-1, -1);
	
	/**
	 * Writes into the GridLocation made by the field initialiser, so each object built this way
	 * owns its own location.
	 */
	public PageControlLocation(String page, int x, int y) {
		this.page = page;
		this.location.x = x;
		this.location.y = y;
	}
	public PageControlLocation(String page, GridLocation loc) {
		this.page = page;
		// Keeps the caller's GridLocation reference, so later changes the caller makes to loc show
		// through getX and getY.
		this.location = loc;
	}
	
	
	public String getPage() {
		return page;
	}
	public void setPage(String page) {
		this.page = page;
	}
	public GridLocation getLocation() {
		return location;
	}
	public void setLocation(GridLocation location) {
		this.location = location;
	}
	
	public int getX() {
		return this.location.x;
	}
	public int getY() {
		return this.location.y;
	}
	
}
