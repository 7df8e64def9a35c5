/*
 * Tracks one OBS video feed shown as a button icon: the source to capture, how often to capture
 * it, the capture resolution, and every page and button position that shows it.
 * requestVideoDataIfRequired asks Obs for a new frame once the interval has passed. pushVideo
 * sends the received image to each connection whose current page holds one of the locations, each
 * send on its own UpdateVideoImageThread. When the entry is created for the current, previous or
 * preview scene, the source name follows scene changes through processObsStatusChangedInfo, and
 * the location list shrinks through isStillValidFor and the remove methods.
 */
package app.integrations.obs.v2;

import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.connection.multiv2.UpdateVideoImageThread;
import app.core.objects.IntStringPair;
import app.core.objects.PageControlLocation;
import app.frames.Messages;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ObsVideoUpdaterData {

	/**
	 * The ids rise with resolution (see getResolution), so addLocation can keep the highest id as
	 * the best quality.
	 */
	public static final int QUALITY_LOW = 1;
	public static final int QUALITY_MEDIUM = 2;
	public static final int QUALITY_HIGH = 3;
	public static final int QUALITY_360 = 4;
	public static final int QUALITY_480 = 5;
	public static final int QUALITY_HD = 6;

	/**
	 * Holds the id and display label for each quality level, filled once by the static block in
	 * ascending order.
	 */
	public static ArrayList<IntStringPair> qualityCollection = new ArrayList<>();

	static {
		qualityCollection.add(new IntStringPair(QUALITY_LOW, "Low"));
		qualityCollection.add(new IntStringPair(QUALITY_MEDIUM, "Medium"));
		qualityCollection.add(new IntStringPair(QUALITY_HIGH, "High"));
		qualityCollection.add(new IntStringPair(QUALITY_360, "360p"));
		qualityCollection.add(new IntStringPair(QUALITY_480, "480p"));
		qualityCollection.add(new IntStringPair(QUALITY_HD, "HD"));
	}

	private long interval;
	/**
	 * Starts at construction time, so the first frame is requested only after one full interval
	 * has passed.
	 */
	private long lastUpdate = System.currentTimeMillis();
	private long now;

	private String sourcename;
	private int quality;

	/**
	 * Capture size passed to Obs.updateVideo; these defaults match QUALITY_LOW and are replaced by
	 * updateResolution in the constructor.
	 */
	private int outputX = 128;
	private int outputY = 72;

	private boolean isCurrentScene = false;
	private boolean isPreviousScene = false;
	private boolean isCurrentPreviewScene = false;

	private ArrayList<PageControlLocation> locations = new ArrayList<PageControlLocation>();
	private JSONObject changeObject = new JSONObject();

	/**
	 * The localized names for previous, current and preview scene are compared case-insensitively.
	 * On a match the matching flag is set and the actual scene name is read from the StateStore;
	 * otherwise the given name is used as the source.
	 */
	public ObsVideoUpdaterData(long interval, String sourcename, int x, int y, String pagename, int quality) {

		changeObject.put("type", "updateButtonBg64");

		this.interval = interval;
		this.quality = quality;
		locations.add(new PageControlLocation(pagename, x, y));

		updateResolution();

		if (sourcename.equalsIgnoreCase(Messages.getString("OnSourceOutputToIconEvent.previous_scene"))) {
			isPreviousScene = true;
			this.sourcename = StateStore.getInstance().getStringState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED");
		} else if (sourcename.equalsIgnoreCase(Messages.getString("OnSourceOutputToIconEvent.current_scene"))) {
			isCurrentScene = true;
			this.sourcename = StateStore.getInstance().getStringState("STATE_ID_ON_OBS_SCENE_CHANGED");
		} else if (sourcename.equalsIgnoreCase(Messages.getString("OnSourceOutputToIconEvent.current_preview_scene"))) {
			isCurrentPreviewScene = true;
			this.sourcename = StateStore.getInstance().getStringState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED");
		} else {
			this.sourcename = sourcename;
		}

	}

	/**
	 * A location already present (same page ignoring case, same x and y) returns early, so its
	 * interval and quality are not merged. A new location lowers the interval to the shortest one
	 * requested and raises quality to the highest id, recomputing the resolution only when quality
	 * changes. Example: 1000 ms at QUALITY_MEDIUM plus a new 500 ms at QUALITY_HIGH gives 500 ms
	 * at 336×189.
	 */
	public void addLocation(String pagename, int x, int y, long interval, int quality) {

		// First check if it is already in the list.
		for (PageControlLocation location : locations) {
			if (location.getPage().equalsIgnoreCase(pagename) && location.getLocation().x == x
					&& location.getLocation().y == y) {
				// It is already here, don't add it.
				return;
			}
		}

		// If no return before, this means its not in the list, lets add it now.
		locations.add(new PageControlLocation(pagename, x, y));

		// We need to take the smallest interval of the all.
		if (this.interval > interval) {
			this.interval = interval;
		}

		if (this.quality < quality) {
			this.quality = quality;
			// Quality is updated, so lets recalculate the image resolution.
			updateResolution();
		}
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public String getSourcename() {
		return sourcename;
	}

	public void setSourcename(String sourcename) {
		this.sourcename = sourcename;
	}

	public int getQuality() {
		return quality;
	}

	/**
	 * Unlike addLocation, this does not call updateResolution, so outputX and outputY keep their
	 * earlier values.
	 */
	public void setQuality(int quality) {
		this.quality = quality;
	}

	public ArrayList<PageControlLocation> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<PageControlLocation> locations) {
		this.locations = locations;
	}

	/**
	 * A location can match several connections showing the same page, and each match gets its own
	 * thread, with the page title in the form Tools chooses for that connection.
	 */
	public void pushVideo(String imgDataString) {
		for (PageControlLocation location : locations) {
			// Loop over all connections and find "this location".
			for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
				if (connection.getCurrentPagePath().equalsIgnoreCase(location.getPage())) {

					// Send data here.
					changeObject.put("btnIcon64", imgDataString);
					changeObject.put("btnX", location.getX());
					changeObject.put("btnY", location.getY());
					changeObject.put("pageTitle", Tools.backwardsCompatiblePageTitle(location.getPage(), connection));

					UpdateVideoImageThread updateThread = new UpdateVideoImageThread(connection, changeObject,
							location.getX(), location.getY());
					updateThread.start();

				}
			}
		}
	}

	public void requestVideoDataIfRequired() {
		now = System.currentTimeMillis();
		// lastUpdate moves only when a frame is requested, so calls within the interval do
		// nothing.
		if (now - lastUpdate >= interval) {
			Obs.get().updateVideo(sourcename, outputX, outputY);
			lastUpdate = now;
		}
	}

	/**
	 * Only "high" and "medium" are recognised, in any case; every other string, including names of
	 * the resolution levels, maps to QUALITY_LOW.
	 */
	public static int translateQualityStringToId(String s) {

		if (s.equalsIgnoreCase("high")) {
			return QUALITY_HIGH;
		} else if (s.equalsIgnoreCase("medium")) {
			return QUALITY_MEDIUM;
		} else {
			return QUALITY_LOW;
		}
	}

	/**
	 * Unknown ids fall through to the QUALITY_LOW size of 128×72.
	 */
	private int[] getResolution(int qualityId) {

		switch (qualityId) {
		case QUALITY_360:
			return new int[] { 480, 270 };
		case QUALITY_480:
			return new int[] { 720, 405 };
		case QUALITY_HD:
			return new int[] { 1080, 608 };
		case QUALITY_HIGH:
			return new int[] { 336, 189 };
		case QUALITY_MEDIUM:
			return new int[] { 228, 128 };
		case QUALITY_LOW:
		default:
			return new int[] { 128, 72 };
		}

	}

	private void updateResolution() {
		int[] qaulityResolution = getResolution(quality);
		outputX = qaulityResolution[0];
		outputY = qaulityResolution[1];
	}

	public boolean isCurrentScene() {
		return isCurrentScene;
	}

	public void setCurrentScene(boolean isCurrentScene) {
		this.isCurrentScene = isCurrentScene;
	}

	public boolean isPreviousScene() {
		return isPreviousScene;
	}

	public void setPreviousScene(boolean isPreviousScene) {
		this.isPreviousScene = isPreviousScene;
	}

	public boolean isCurrentPreviewScene() {
		return isCurrentPreviewScene;
	}

	public void setCurrentPreviewScene(boolean isCurrentPreviewScene) {
		this.isCurrentPreviewScene = isCurrentPreviewScene;
	}

	/**
	 * The source name is replaced only by an event of the kind this entry was created for; an
	 * entry for a fixed source ignores all of these events.
	 */
	public void processObsStatusChangedInfo(String eventId, String sourcename) {
		if ((isCurrentScene && eventId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED"))
				|| (isPreviousScene && eventId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED"))
				|| (isCurrentPreviewScene && eventId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED"))) {
			this.sourcename = sourcename;
		}
	}

	/**
	 * Drops every location whose page is not in the list, matched exactly with contains, and
	 * returns true if at least one location remains.
	 */
	public boolean isStillValidFor(ArrayList<String> pages) {

		boolean result = false;

		Iterator<PageControlLocation> it = locations.iterator();

		while (it.hasNext()) {
			PageControlLocation location = it.next();

			if (pages.contains(location.getPage())) {
				result = true;
			} else {
				it.remove();
			}
		}
		return result;
	}

	/**
	 * Removes every location at that position on that page (page name ignoring case) and returns
	 * how many locations are left, so a result of 0 means the entry has none.
	 */
	public int removeLocation(int x, int y, String pagePath) {

		Iterator<PageControlLocation> it = locations.iterator();

		while (it.hasNext()) {
			PageControlLocation pcl = it.next();

			if (pcl.getX() == x && pcl.getY() == y && pcl.getPage().equalsIgnoreCase(pagePath)) {
				it.remove();
			}
		}
		return locations.size();
	}

	public int removeLocationByPage(String path) {

		Iterator<PageControlLocation> it = locations.iterator();

		while (it.hasNext()) {
			PageControlLocation pcl = it.next();

			if (pcl.getPage().equalsIgnoreCase(path)) {
				it.remove();
			}
		}

		return locations.size();
	}

}
