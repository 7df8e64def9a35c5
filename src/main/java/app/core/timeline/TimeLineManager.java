/*
 * Keeps one shared registry of JavaFX Timelines, each tagged with a grid cell, so callers can stop
 * and forget every timeline or only those of one cell. A timeline stays registered until one of
 * the stop methods removes it.
 */
package app.core.timeline;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.animation.Timeline;

public class TimeLineManager {

	private ArrayList<TimeLineReference> timelines = new ArrayList<TimeLineReference>();

	public static TimeLineManager getInstance() {
		if (instance == null) {
			synchronized (TimeLineManager.class) {
				if (instance == null) {
					instance = new TimeLineManager();
				}
			}
		}

		return instance;
	}

	private static volatile TimeLineManager instance = null;

	private TimeLineManager() {

	}

	public void addButtonTimeline(int x, int y, Timeline t) {
		TimeLineReference ref = new TimeLineReference(t);
		ref.setX(x);
		ref.setY(y);
		timelines.add(ref);
	}

	public void stopAll() {
		Iterator<TimeLineReference> it = this.timelines.iterator();

		while (it.hasNext()) {
			TimeLineReference ref = it.next();
			ref.getRef().stop();
			// Removing through the iterator keeps the loop valid while the list shrinks; calling
			// remove on the list here would throw ConcurrentModificationException.
			it.remove();
		}
	}

	public void stopAllButtonTimelines(int gridX, int gridY) {
		Iterator<TimeLineReference> it = this.timelines.iterator();

		while (it.hasNext()) {
			TimeLineReference ref = it.next();
			if (ref.getX() == gridX && ref.getY() == gridY) {
				ref.getRef().stop();
				it.remove();
			}
		}
	}
}
