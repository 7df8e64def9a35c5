/*
 * Message posted when a global event was triggered while its cooldown was still running, carrying
 * the event's id so the events list can flash that row in the cooldown colour.
 */
package app.section.events.msg;

public class GlobalEventTriggeredButStillCoolingDownMsg {

    private int id = -1;

    public GlobalEventTriggeredButStillCoolingDownMsg(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
