/*
 * Maps each event id to an ordered set of subscribed locations, keeping both ids and subscribers
 * in insertion order.
 */
package app.section.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EventRegistryEventsContainer {
	
	private final LinkedHashMap<String, LinkedHashSet<EventLocation>> map = new LinkedHashMap<>();
	
	public void clear() {
		map.clear();
	}
	
	public void put(String key, EventLocation value) {
		map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
	}
	
	public LinkedHashSet<EventLocation> get(String key){
		// For an unknown key the returned set is new and not stored in the map, so adding to it
		// registers nothing.
		return map.getOrDefault(key, new LinkedHashSet<EventLocation>());
	}
	
	public Set<Map.Entry<String, LinkedHashSet<EventLocation>>> getAll(){
		// The returned view can't be changed, but the sets inside it are the live, editable ones.
		return Collections.unmodifiableSet(map.entrySet());
	}
}
