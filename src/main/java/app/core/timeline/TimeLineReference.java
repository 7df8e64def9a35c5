/*
 * One entry of TimeLineManager's registry: a running Timeline with the grid cell (x, y) of the
 * button it animates, or (-1, -1) for animations that belong to no single button.
 */
package app.core.timeline;

import javafx.animation.Timeline;

public class TimeLineReference {

	private final Timeline ref;
	private int x = -1;
	private int y = -1;

	public TimeLineReference(Timeline ref) {
		this.ref = ref;
	}

	public Timeline getRef() {
		return ref;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
