/*
 * Message by which an event producer (timers, OBS, Hue, Twitch, connected devices, page manager)
 * triggers the events registered under one id in the EventRegistry. The id is the event type that
 * listeners registered for (an event class's TYPE), and it is also set as the message's event
 * type. Named values added by the producer (a timer name, a light id, a state ...) are read back
 * by each event's evaluate to decide whether it matches; local states travel as in every event
 * message.
 */
package app.section.events.msg;

import app.core.api.events.BaseEventMsg;

import java.util.HashMap;

public class EventRegistryTriggerMsg extends BaseEventMsg {

    /**
     * The same String instance the producer passed in, as some events compare it with ==.
     */
    private String id;
    private HashMap<String, Object> data = new HashMap<>();

    public EventRegistryTriggerMsg(String id) {
        this.id = id;
        setEventType(id);
    }

    public String getId() {
        return id;
    }

    /**
     * Values keep their own type (String, Integer, Double, Boolean ...); readers cast them back.
     */
    public void addData(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Null when nothing was added under the key.
     */
    public Object getData(String key) {
        return data.get(key);
    }

    @Override
    public String toString() {
        return "EventRegistryTriggerMsg -> id: " + id + ", data: " + data;
    }
}
