/*
 * Holds the dynamic text trackers for one page path; AutoTextUpdaterThread edits the list returned
 * by getTrackers directly.
 */
package app.core.dynamictext;

import java.util.ArrayList;

public class DynamicTextPageTracker {
	private String page = "";
	private int references=0;
	private ArrayList<DynamicTextTracker> trackers = new ArrayList<>();
	
	public DynamicTextPageTracker(String page) {
		this.page=page;
	}
	
	/**
	 * Returns the count before the change: from 0 it returns 0 and leaves 1; decrementReferences
	 * works the same way.
	 */
	public int incrementReferences() {
		return references++;
	}
	
	public int decrementReferences() {
		return references--;
	}
	
	public void addTracker(DynamicTextTracker tracker) {
		this.trackers.add(tracker);
	}
	
	public ArrayList<DynamicTextTracker> getTrackers(){
		return this.trackers;
	}
}
