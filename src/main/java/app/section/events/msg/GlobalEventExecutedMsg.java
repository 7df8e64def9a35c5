/*
 * Message posted when a global event has started its flow, carrying the event's id so the events
 * list can flash that row.
 */
package app.section.events.msg;

public class GlobalEventExecutedMsg {

    private int id = -1;

    public GlobalEventExecutedMsg(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
