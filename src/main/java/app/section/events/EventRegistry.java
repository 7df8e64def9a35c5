/*
 * Holds the single application-wide table from event id to the locations subscribed to it.
 * addListener adds a subscription, and triggerEvents looks up the message's id and delivers the
 * message to each location in the order they were added. Page buttons receive it through their
 * TemplatePage, and global events receive it through GlobalEventManager.
 */
package app.section.events;

import app.core.connection.multiv2.MultiConnectionManager;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.LinkedHashSet;

/**
 * The Event Registry keeps the subscriptions of event ids and forwards
 * triggered events to the subscribed page buttons or global events.
 * 
 * A single event can have multiple subscribers.
 * 
 * @see EventLocation
 *
 */
public class EventRegistry {
	
	private static volatile EventRegistry instance = null;
	
	private EventRegistryEventsContainer registeredEvents = new EventRegistryEventsContainer();
	
	private EventRegistry() {
		init();
	}
	
	private void init() {
		// register nothing for now
	}
	
	/**
	 * The instance is created on the first call. The second null check inside the lock stops a
	 * thread that passed the outer check from building another instance.
	 */
	public static EventRegistry get() {
        if (instance == null) {
	        synchronized (EventRegistry.class) {
	            if (instance == null) {
	               instance = new EventRegistry();
	            }
	        }
        }

        return instance;
	}
	
	// events handling
	
	 /**
	   * Associates an eventId with registry location
	   * @param loc
	   * @param eventId
	   */
	  public void addListener(EventLocation loc, String eventId) {
		  // Adding an equal location twice under the same id keeps a single entry, because the
		  // container stores a set.
		  registeredEvents.put(eventId, loc);
	  }
	  
	  public void triggerEvents(EventRegistryTriggerMsg msg) {
		  // An id with no subscribers gives an empty set, so the loop does nothing.
		  LinkedHashSet<EventLocation> set = registeredEvents.get(msg.getId());
		  
		  for(var item : set) {
			  // Locations whose origin is LOCATION_NO_SET or any other value are skipped without a
			  // trace.
			  switch(item.getOrigin()) {
			  case EventLocation.LOCATION_PAGE: {
						// only pages that are currently active receive the event
						if(MultiConnectionManager.get().isPageActiveWithPath(item.getPagePath())){
							TemplatePage page = PageManager.get().getPage(item.getPagePath());
							page.triggerEvent(msg, msg.getLocalStates(), null, item.getButtonLocation());
						}
				}break;
			  case EventLocation.LOCATION_GLOBAL_EVENTS:{
				  GlobalEventManager.get().triggerEventById(item.getGlobalEventId(), msg);
			  }break;
			  }
		  }
		  
	  }
	  
	  
	
}
