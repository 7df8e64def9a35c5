/*
 * Turns one event object from the bridge's event stream into a message that holds its sub-events.
 * Only the "update" type with a "data" array gets sub-events, and other types give a message with
 * just its type and an empty list. processEvents then notifies each sub-event in order.
 */
package app.integrations.hue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhilipsHueEventMessage {

	 private String type = "";
	 private ArrayList<PhilipsHueSubEvent> subEvents = new ArrayList<>();

	
	/**
	 * A missing type becomes "", types are compared without regard to case, and sub-events that
	 * come back as null are dropped.
	 */
	public static PhilipsHueEventMessage from(JSONObject eventObj) {
		String eventType = eventObj.optString("type", "");

		PhilipsHueEventMessage newMessage = new PhilipsHueEventMessage();
		newMessage.setType(eventType);
		
		if(eventType.equalsIgnoreCase("update")) {
			
				if(eventObj.has("data")) {
					JSONArray subEventsArray = eventObj.getJSONArray("data");
					for (int i = 0; i < subEventsArray.length(); i++) {
						PhilipsHueSubEvent subEvent = PhilipsHueSubEvent.from(subEventsArray.getJSONObject(i));
						if(subEvent != null) {
							newMessage.addSubEvent(subEvent);			
						}
					}
					
					
					return newMessage;
		
				}	
			}else if(eventType.equalsIgnoreCase("button")) {
				
			}else if(eventType.equalsIgnoreCase("light")) {
				
			}

		return newMessage;
	}

	private void addSubEvent(PhilipsHueSubEvent subEvent) {
		if(subEvents == null) {
			subEvents = new ArrayList<>();
		}
		
		subEvents.add(subEvent);		
	}
	


	/**
	 * With an empty list this does nothing.
	 */
	public void processEvents() {
		for (PhilipsHueSubEvent event : subEvents) {
			event.notifyTouchPortal();
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
