/*
 * Carries one command string, set when the message is constructed.
 */
package app.integrations.slobs.v2.msg;

public class NewStreamlabsObsCommandMsg {
    public String msg = "";

    public NewStreamlabsObsCommandMsg(String msg) {
        this.msg = msg;
    }
}
