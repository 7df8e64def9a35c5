/*
 * Names the place a registered event is delivered to. Origin LOCATION_PAGE uses the page path and
 * the button location, and LOCATION_GLOBAL_EVENTS uses the global event id. Equality and hashing
 * look at all four fields, so a location can act as a key or a set element in the registry.
 */
package app.section.events;

import app.core.objects.GridLocation;

import java.util.Objects;

/**
 * Location of an event listener in the registry, either a page button or a global event
 * @see EventRegistry
 *
 */
public class EventLocation {
	
	public static final int LOCATION_NO_SET = 0;
	public static final int LOCATION_PAGE = 1;
	public static final int LOCATION_GLOBAL_EVENTS = 2;
	
	/**
	 * The origin is fixed at construction. Only the target fields can be changed afterwards.
	 */
	private int locationOrigin = LOCATION_NO_SET;
	private String pagePath = "";
	private GridLocation buttonLocation = null;
	/**
	 * -1 stands for no global event assigned.
	 */
	private int globalEventId = -1;
	
	public EventLocation(int origin) {
		this.locationOrigin = origin;
	}
	
	public String getPagePath() {
		return pagePath;
	}
	
	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}
	
	public GridLocation getButtonLocation() {
		return buttonLocation;
	}
	
	public void setButtonLocation(GridLocation buttonLocation) {
		this.buttonLocation = buttonLocation;
	}
	
	/**
	 * Gives "" for a missing button location, so equals and hashCode can compare button locations
	 * as strings without a null check.
	 */
	public String getSafeButtonLocationString() {
		if(buttonLocation == null) {
			return "";
		}
		return buttonLocation.toString();
	}
	
	public int getOrigin() {
		return this.locationOrigin;
	}
	
	public int getGlobalEventId() {
		return globalEventId;
	}
	
	public void setGlobalEventId(int globalEventId) {
		this.globalEventId = globalEventId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		EventLocation other = (EventLocation) obj;
		// All four fields must match, even the ones the origin does not use. Two page locations
		// that differ only in globalEventId are therefore not equal.
		if(Objects.equals(pagePath, other.getPagePath()) &&
				globalEventId == other.getGlobalEventId() &&
				locationOrigin == other.getOrigin() &&
				Objects.equals(getSafeButtonLocationString(), other.getSafeButtonLocationString())) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		String btnLoc = "";
		if(buttonLocation != null) {
			btnLoc = buttonLocation.toString();
		}
		// Uses the same string form of the button location as equals, so equal locations always
		// hash the same and a LinkedHashSet drops the duplicates.
		return Objects.hash(globalEventId, locationOrigin, btnLoc, pagePath);
	}
	

}
