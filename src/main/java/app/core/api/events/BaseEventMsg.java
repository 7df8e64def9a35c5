/*
 * Base for event messages, holding an event type string and a LocalStates object; the type setter
 * returns the message so calls can be chained.
 */
package app.core.api.events;

import app.core.objects.LocalStates;

public class BaseEventMsg {

    private String eventType;

    public String getEventType() {
        return this.eventType;
    }

    public BaseEventMsg setEventType(String eventType) {
        this.eventType = eventType;
        return this;
    }

    protected LocalStates localStates;

    public LocalStates getLocalStates() {
        return localStates;
    }

    public void setLocalStates(LocalStates localStates) {
        this.localStates = localStates;
    }

}
