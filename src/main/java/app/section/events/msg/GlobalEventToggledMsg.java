/*
 * Message carrying the id of a toggled global event and whether that event is now enabled.
 */
package app.section.events.msg;

public class GlobalEventToggledMsg {

    /**
     * -1 and false are only defaults, because the sole constructor always overwrites both fields.
     */
    private int eventId = -1;
    private boolean isNewStateEnabled = false;

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public boolean isNewStateEnabled() {
        return isNewStateEnabled;
    }

    public void setNewStateEnabled(boolean isNewStateEnabled) {
        this.isNewStateEnabled = isNewStateEnabled;
    }


    public GlobalEventToggledMsg(int eventId, boolean enabled) {
        this.eventId = eventId;
        this.isNewStateEnabled = enabled;
    }
}
