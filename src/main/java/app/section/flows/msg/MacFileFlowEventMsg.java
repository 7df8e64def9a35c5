/*
 * Message for the macOS services pipe about file flows (flows offered on files in Finder): the
 * message type ("addFileFlow", "removeFileFlow", "addAllFileFlows") and either the id of one flow
 * or the whole list of file flows.
 */
package app.section.flows.msg;

import org.json.JSONArray;

public class MacFileFlowEventMsg {

    private String type;
    /**
     * Set for single add/remove messages, null for the whole list.
     */
    private String id = null;
    /**
     * Set for the whole-list message, null for single add/remove messages.
     */
    private JSONArray ids = null;

    public MacFileFlowEventMsg(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public MacFileFlowEventMsg(String type, JSONArray ids) {
        this.type = type;
        this.ids = ids;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public JSONArray getIds() {
        return ids;
    }
}
