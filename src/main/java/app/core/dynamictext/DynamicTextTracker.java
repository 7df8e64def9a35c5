/*
 * Tracks one button's text template at a grid position, the last text produced from it and when
 * that text was last sent. The setters keep x, y and btnLocation in step. needsUpdate reports when
 * MAX_NOT_UPDATING_TIME has passed since the last send.
 */
package app.core.dynamictext;

import app.core.objects.GridLocation;

public class DynamicTextTracker {
	public static final long MAX_NOT_UPDATING_TIME = 5000;
	private int x,y;
	private String originalText;
	private String lastGeneratedText;
	/**
	 * Starts at (-1, -1) until setButtonIndex or setX/setY write into this same object.
	 */
	private GridLocation btnLocation = new GridLocation(-1, -1);
	private long lastUpdatedTime=0;

	public void setButtonIndex(int x, int y) {
		this.x=x;
		this.y=y;
		this.btnLocation.x=x;
		this.btnLocation.y=y;
	}

	public void setText(String text) {
		this.originalText=text;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
		this.btnLocation.x=x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
		this.btnLocation.y=y;
	}

	public String getText() {
		return originalText;
	}

	public String getLastGeneratedText() {
		return lastGeneratedText;
	}

	public void setLastGeneratedText(String lastGeneratedText) {
		this.lastGeneratedText = lastGeneratedText;
	}

	public GridLocation getBtnLocation() {
		return btnLocation;
	}

	/**
	 * Replaces the object without touching x and y, so getX and getY can then differ from the
	 * location sent to devices.
	 */
	public void setBtnLocation(GridLocation btnLocation) {
		this.btnLocation = btnLocation;
	}

	public void lastUpdated(long currentTimeMillis) {
		this.lastUpdatedTime=currentTimeMillis;
	}
	
	/**
	 * Requires strictly more than 5000 ms: a send at time 10000 makes this true from 15001. A
	 * tracker never sent keeps time 0, so it is due at once.
	 */
	public boolean needsUpdate() {
		if (this.lastUpdatedTime+MAX_NOT_UPDATING_TIME<System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
}
