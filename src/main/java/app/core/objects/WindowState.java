/*
 * Keeps a window's width, height, maximized flag and left/top position under keys w, h, isMax, l
 * and t of itself. Because it extends JSONObject, its toString is its saved form. The getters fall
 * back to fixed defaults for any key that is absent.
 */
package app.core.objects;

import app.core.logging.Logger;

import org.json.JSONObject;

public class WindowState extends JSONObject {

	
	public WindowState() {
		reset();
	}
	
	public WindowState(String json, double defWidth, double defHeight) {
		super(json == null || json.trim().isEmpty() ? "{}" : json);
		if (json == null || json.trim().isEmpty()) {
			reset();
			put("w", defWidth);
			put("h", defHeight);
		}
		
		makeScreenSave();
	}
	
	/**
	 * Currently does nothing
	 */
	private void makeScreenSave() {
	}
	
	/**
	 * These starting values (size 1.0, position 0,0) differ from the getter fallbacks, which apply
	 * only when a key is missing altogether.
	 */
	private void reset() {
		put("w", 1.0);
		put("h", 1.0);
		put("isMax", false);
		put("l", 0);
		put("t", 0);
	}
	
	
	public double getWidth() {
		return optDouble("w", 1200);
	}
	public void setWidth(double width) {
		put("w", width);
	}
	public double getHeight() {
		return optDouble("h", 700);
	}
	public void setHeight(double height) {
		put("h", height);
	}
	
	
	public boolean isMaximized() {
		return optBoolean("isMax", false);
	}
	public void setMaximized(boolean isMaximized) {
		put("isMax", isMaximized);
	}
	
	
	public int getLeft() {
		return optInt("l", 100);
	}
	public void setLeft(int left) {
		put("l", left);
	}
	public int getTop() {
		return optInt("t", 100);
	}
	public void setTop(int top) {
		put("t", top);
	}

	/**
	 * Logs each value, or a NO_ marker for an absent key. For example "[w] 800.0 [h] NO_HEIGHT"
	 * means w is set and h is not.
	 */
	public void logDebug(String title) {
		String w = has("w") ? ""+optDouble("w", -1) : "NO_WIDTH";
		String h = has("h") ? ""+optDouble("h", -1) : "NO_HEIGHT";
		String l = has("l") ? ""+optInt("l", -1) : "NO_LEFT";
		String t = has("t") ? ""+optInt("t", -1) : "NO_TOP";
		Logger.get().log("System", "[Window State] [" + title + "] [w] " + w + " [h] " + h + " [l] " + l + " [t] " + t);
	}
}
