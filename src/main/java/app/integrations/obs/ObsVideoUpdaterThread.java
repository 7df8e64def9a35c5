/*
 * Runs a background loop that keeps OBS source video updaters polling, and reacts to PubSub
 * messages that add, prune or feed those updaters. Updaters live in one map keyed by source name,
 * so a source shown in several places shares one ObsVideoUpdaterData holding all its locations.
 * The run loop and the subscriber methods all work on that map. The subscribers are only
 * registered once run has started, and kill stops the loop and unregisters them.
 */
package app.integrations.obs;

import app.core.connection.multiv2.MultiConnectionManager;
import app.core.states.localevents.StateChangeEvent;
import app.integrations.obs.msg.AddNewObsVideoListener;
import app.integrations.obs.msg.ClearObsVideoUpdatersForPageEvent;
import app.integrations.obs.msg.ObsSourceOutputImageAvailable;
import app.integrations.obs.msg.RemoveObsVideoListeners;
import app.integrations.obs.msg.UpdateObsVideoUpdaters;
import app.integrations.obs.v2.ObsVideoUpdaterData;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObsVideoUpdaterThread extends Thread {
	/**
	 * Loop period in milliseconds, and add only ever lowers it. After listeners are added at 1000
	 * and 250, it stays 250 even once the 250 listener is removed.
	 */
	private long interval = 1000;
	private volatile boolean isRunning = false;
	private HashMap<String, ObsVideoUpdaterData> videoUpdaters = new HashMap<String, ObsVideoUpdaterData>();
	
	@Override
	public void run() {
		PubSub.get().register(this);		
		long start = 0;
		this.isRunning = true;
		
		while(this.isRunning) {
			start = System.currentTimeMillis();
			
			synchronized(this) {
				for (Map.Entry<String, ObsVideoUpdaterData> trackersForPage : this.videoUpdaters.entrySet()) {
					trackersForPage.getValue().requestVideoDataIfRequired();
				}
			}		

			// Subtracts the time spent in this pass so each pass starts about one interval after
			// the last. For example, interval 1000 with a 150 ms pass sleeps 850.
			Tools.sleep(this.interval - (System.currentTimeMillis() - start));
		}
	}
	
	public void kill() {		
		// The loop checks this flag only at the top of each pass, so the thread ends after the
		// current pass and its sleep finish.
		this.isRunning = false;
		PubSub.get().unregister(this);
	}
	

	@Subscribe
	public synchronized void onObsSourceOutputImageAvailable(ObsSourceOutputImageAvailable event) {
		for (Map.Entry<String, ObsVideoUpdaterData> updater : this.videoUpdaters.entrySet()) {
			// Source names match ignoring case, so every key that differs only in case receives
			// the image.
			if(updater.getValue().getSourcename().equalsIgnoreCase(event.getSource())) {
				updater.getValue().pushVideo(event.getImg());
			}
		}
	}
	
	/**
	 * Listener for changes to OBS
	 * @param event
	 */
	@Subscribe
	public synchronized void onStateChangeEvent(StateChangeEvent event) {		
		if(this.videoUpdaters.size() < 1) {
			return;
		}
		
		// Only the three scene-related state ids are forwarded, each with its string value; every
		// other state change is ignored.
		if(event.getId().equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
			for (Map.Entry<String, ObsVideoUpdaterData> trackersForPage : this.videoUpdaters.entrySet()) {
				trackersForPage.getValue().processObsStatusChangedInfo(event.getId(), event.getStringValue());				
			}			
		} else if(event.getId().equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")) {
			for (Map.Entry<String, ObsVideoUpdaterData> trackersForPage : this.videoUpdaters.entrySet()) {
				trackersForPage.getValue().processObsStatusChangedInfo(event.getId(), event.getStringValue());				
			}	
		} else if(event.getId().equalsIgnoreCase("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED")) {
			for (Map.Entry<String, ObsVideoUpdaterData> trackersForPage : this.videoUpdaters.entrySet()) {
				trackersForPage.getValue().processObsStatusChangedInfo(event.getId(), event.getStringValue());				
			}	
		}
	}
	
	@Subscribe
	public synchronized void onUpdateObsVideoUpdaters(UpdateObsVideoUpdaters event) {
		ArrayList<String> pages = MultiConnectionManager.get().getActivePages();

		// Removing through the iterator keeps the map walk valid while entries are dropped. An
		// updater goes when isStillValidFor returns false for the current active pages.
		for(Iterator<Map.Entry<String, ObsVideoUpdaterData>> it = this.videoUpdaters.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, ObsVideoUpdaterData> item = it.next();			
			boolean needToKeep = item.getValue().isStillValidFor(pages);
			
			if(!needToKeep) { it.remove(); }
		}
	}
	
	@Subscribe
	public synchronized void onClearObsVideoUpdatersForPageEvent(ClearObsVideoUpdatersForPageEvent msg) {
		for(Iterator<Map.Entry<String, ObsVideoUpdaterData>> it = this.videoUpdaters.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, ObsVideoUpdaterData> item = it.next();
			
			// An entry is dropped when removeLocationByPage returns less than 1 after that page's
			// locations are removed.
			if(item.getValue().removeLocationByPage(msg.getPath()) < 1) {
				it.remove();
			}			
		}
	}
	
	@Subscribe
	public synchronized void onRemoveObsVideoListeners(RemoveObsVideoListeners msg) {
		for(Iterator<Map.Entry<String, ObsVideoUpdaterData>> it = this.videoUpdaters.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, ObsVideoUpdaterData> item = it.next();
			
			// Same rule for a single position: the entry goes when removeLocation returns less
			// than 1.
			if(item.getValue().removeLocation(msg.getX(), msg.getY(), msg.getPagePath()) < 1) {
				it.remove();
			}			
		}
	}
	
	@Subscribe
	public void onAddNewObsVideoListener(AddNewObsVideoListener event) {
		this.add(event.getInterval(), event.getSourceName(), event.getX(), event.getY(), event.getPagePath(), event.getQuality());
	}
	
	public synchronized void add(long interval, String sourcename, int x, int y, String pagename, int quality) {
		// Null or blank source names are ignored, since the source name is the map key.
		if(sourcename == null || sourcename.isBlank()) {
			return;
		}
			
		ObsVideoUpdaterData existingData = this.videoUpdaters.get(sourcename);
		
		// A known source gains another location instead of a second updater, and the interval and
		// quality are passed along with each location.
		if(existingData != null) {
			existingData.addLocation(pagename, x, y, interval, quality);
		} else {
			ObsVideoUpdaterData data = new ObsVideoUpdaterData(interval, sourcename, x, y, pagename, quality);
			this.videoUpdaters.put(sourcename, data);
		}
		
		// update the interval to the lowest available interval time
		if(this.interval > interval) {
			this.interval = interval;
		}
	}
	
	public boolean isRunning() {
		return this.isRunning;
	}
}
