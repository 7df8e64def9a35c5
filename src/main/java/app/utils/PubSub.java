/*
 * Holds one process-wide Guava EventBus, so every caller posts and subscribes on the same bus.
 */
package app.utils;

import com.google.common.eventbus.EventBus;

/**
 * Manages a pubsub line, simply singleton wrapper around 
 * Googles Eventbus.
 *
 */
public class PubSub {

	private static EventBus eventBus = new EventBus();
	
	/**
	 * Returns the eventbus  
	 */
	public static EventBus get() {
		return eventBus;
	}
}
