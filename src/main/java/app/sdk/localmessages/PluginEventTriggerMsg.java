/*
 * Event message by which a plug-in fires one of its declared events. The event id names the
 * plug-in event to match, and the local states the plug-in sent along travel with the message
 * into the flow of each matching event.
 */
package app.sdk.localmessages;

import app.core.api.events.BaseEventMsg;
import app.core.objects.LocalStates;
import app.sdk.PluginEvent;

public class PluginEventTriggerMsg extends BaseEventMsg {

    private String eventId;

    public PluginEventTriggerMsg(String eventId, LocalStates localStates) {
        this.eventId = eventId;
        setEventType(PluginEvent.TYPE);
        setLocalStates(localStates);
    }

    public String getEventId() {
        return eventId;
    }
}
