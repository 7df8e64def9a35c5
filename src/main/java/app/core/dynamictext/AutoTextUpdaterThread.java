/*
 * Keeps button text on connected devices in step with state values. Event handlers reached through
 * PubSub add, update and drop DynamicTextTracker entries in trackersMap, keyed by page path. About
 * every 500 ms, the run loop formats each tracker's template through StateStore. It sends the
 * result to every connection showing that page when the text changed or the tracker has gone 5000
 * ms without a send. The handlers and the loop share the same HashMap; a
 * ConcurrentModificationException only ends the current pass, which is retried on the next cycle.
 */
package app.core.dynamictext;

import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.dynamictext.msg.ClearTrackersForPageEvent;
import app.core.dynamictext.msg.PageHasUpdaterEvent;
import app.core.dynamictext.msg.RemoveTrackersEvent;
import app.core.dynamictext.msg.UpdateTrackersEvent;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AutoTextUpdaterThread extends Thread{
	private boolean isRunning = true;
	/**
	 * Maps a page path to that page's trackers; the loop only reads it, while the event handlers
	 * add and remove entries.
	 */
	private HashMap<String, DynamicTextPageTracker> trackersMap = new HashMap<>();
	
	public AutoTextUpdaterThread() {
		// Registering in the constructor means events are handled as soon as the object exists,
		// even before the thread starts.
		PubSub.get().register(this);
	}
	
	public void run() {
		long start=0;
		while(isRunning) {
			start = System.currentTimeMillis();
			try {
			synchronized (this) {
			for (Map.Entry<String,DynamicTextPageTracker> trackersForPage: trackersMap.entrySet()) {
				Iterator<DynamicTextTracker> itemIterator = trackersForPage.getValue().getTrackers().iterator();
				while(itemIterator.hasNext()) {
					DynamicTextTracker tracker = itemIterator.next();
					if (tracker!=null) {
						String newFormattedText = StateStore.formatWithStateReplacement(tracker.getText(),null);
						// A new tracker has a null last text, so its first pass always sends.
						// The match is case-sensitive, so a change only in letter case is sent on
						// the next pass.
						if (newFormattedText.equals(tracker.getLastGeneratedText()) && (!tracker.needsUpdate())) { 
							// its the same as last time 
							// thats not a problem till the trigger time is elapsed
						} else {
							tracker.setLastGeneratedText(newFormattedText);
							tracker.lastUpdated(System.currentTimeMillis());
							// change the text on the buttons that are currently on the active Mobile Connections
							for (MobileConnection connection: MultiConnectionManager.get().getConnections()) {
								// Matches the connection's page path to the map key ignoring case,
								// then fetches the page by the connection's own path.
								if (connection!=null && connection.getCurrentPagePath().equalsIgnoreCase(trackersForPage.getKey())) {
									connection.sendNewButtonTitle(PageManager.get().getPage(connection.getCurrentPagePath()), tracker.getBtnLocation(), newFormattedText);
								}
							}
						}
					}
				}
			}
			}
			} catch (ConcurrentModificationException e) {
				Logger.get().logError("System", "Dynamic Text Updater exception: "+e.getMessage());
			} catch (Exception e) {
				Logger.get().logError("System", "Dynamic Text Updater exception: "+e.getMessage());
			}
			try {
				if (trackersMap.size()>0) {
					// Keeps passes about 500 ms apart: a pass taking 120 ms sleeps 380 ms, and one
					// taking 600 ms sleeps the 10 ms floor. With no pages tracked it polls every
					// 2000 ms.
					sleep(Math.max(500-(System.currentTimeMillis()-start), 10));
				} else {
					sleep(2000);
				}
			} catch (InterruptedException e) {
			}			
		}
	}
	
	
	/**
	 * Allows one tracker per grid position per page. A repeat event for the same x and y only
	 * replaces the template and keeps the last sent text, so the next pass sends only if the
	 * formatted result differs.
	 */
	@Subscribe
	public synchronized void OnPageHasUpdaterEvent(PageHasUpdaterEvent event) {
		String page = event.getPagePath();
		if (page != null && !page.isBlank()) {
			DynamicTextPageTracker pageTracker = trackersMap.get(page);
			if (pageTracker==null) {
				pageTracker = new DynamicTextPageTracker(page);
				trackersMap.put(page, pageTracker);
			}
			
			boolean isPresentAlready = false;
			for (DynamicTextTracker t: pageTracker.getTrackers()) {
				if (t.getX() == event.getX() && t.getY()==event.getY()) {
					isPresentAlready=true;
					t.setText(event.getText());
					break;
				}
			}

			if (!isPresentAlready) {
				DynamicTextTracker tracker = new DynamicTextTracker();
				tracker.setButtonIndex(event.getX(), event.getY());
				tracker.setText(event.getText());
				pageTracker.getTrackers().add(tracker);
			}
			
		}
	}

	/**
	 * Drops whole page entries whose path is not in the manager's active page list. The contains
	 * check is exact and case-sensitive, unlike the loop's page match.
	 */
	@Subscribe
	public synchronized void OnUpdateTrackersEvent(UpdateTrackersEvent event) {
		// refresh the page trackers to reflect the pages that still exists
		ArrayList<String> pages = MultiConnectionManager.get().getActivePages();
		Iterator<Map.Entry<String,DynamicTextPageTracker>> it = trackersMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, DynamicTextPageTracker> item = it.next();
			if (!pages.contains(item.getKey())) {
				it.remove();
			}
		}
	}

	/**
	 * Removes every tracker at the given x and y. The page entry stays even when empty, so the
	 * loop keeps its 500 ms pace.
	 */
	@Subscribe
	public synchronized void OnRemoveTrackersEvent(RemoveTrackersEvent event) {
		String page = event.getPagePath();
		if (page != null && !page.isBlank()) {
			DynamicTextPageTracker pageTracker = trackersMap.get(page);
			if (pageTracker==null) {
				return;
			}
			
			Iterator<DynamicTextTracker> it = pageTracker.getTrackers().iterator();;
			while(it.hasNext()) {
				DynamicTextTracker tracker = it.next();
				if (tracker.getX() == event.getX() && tracker.getY()==event.getY()) {
					it.remove();
				}
			}
			
		}
	}

	/**
	 * Drops the page entry with all its trackers; a null, blank or unknown path does nothing.
	 */
	@Subscribe
	public synchronized void OnClearTrackersForPageEvent(ClearTrackersForPageEvent event) {
		String page = event.getPath();
		if (page != null && !page.isBlank()) {
			DynamicTextPageTracker pageTracker = trackersMap.get(page);
			if (pageTracker==null) {
				return;
			}
			trackersMap.remove(page);
		}
	}



}
